// Part of the stand-in fax service (stubs/server): one HTTP request with its query, form, multipart or JSON body and cookies.
package faxserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Request {
    final String method;
    final String path;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, Part> parts = new LinkedHashMap<>();
    final Map<String, String> cookies = new HashMap<>();
    final Map<String, Object> json;
    final HttpExchange exchange;

    /** A multipart part: its headers' file name and content type, and its bytes. */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String p = exchange.getRequestURI().getPath();
        path = p.replaceAll("/+", "/").replaceAll("^/|/$", "");
        addParams(exchange.getRequestURI().getRawQuery());
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String c : cookieHeader.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> parsed = null;
        if (type.startsWith("multipart/")) {
            readMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (type.contains("json") && body.length > 0) {
            Object value = Json.read(new String(body, StandardCharsets.UTF_8));
            if (value instanceof Map) parsed = (Map<String, Object>) value;
        } else if (body.length > 0) {
            // Every body that is neither multipart nor JSON is split as URL-encoded form pairs,
            // whatever its Content-Type says, including a missing one.
            addParams(new String(body, StandardCharsets.UTF_8));
        }
        json = parsed == null ? new HashMap<>() : parsed;
    }

    private void addParams(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void readMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headStart = at + delimiter.length();
            if (text.startsWith("--", headStart)) break;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = text.substring(headStart, headEnd);
            String name = match(head, "name=\"([^\"]*)\"");
            String fileName = match(head, "filename=\"([^\"]*)\"");
            String contentType = match(head, "(?i)content-type: *([^\r\n]*)");
            byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Part part = new Part(fileName, contentType, data);
            String key = name == null ? "" : name;
            // a part name may carry its own file name, as in: ovrlyImage"; filename="x.jpg
            if (parts.containsKey(key)) {
                int n = 2;
                while (parts.containsKey(key + "#" + n)) n++;
                key = key + "#" + n;
            }
            parts.put(key, part);
            if (fileName == null) params.computeIfAbsent(name, k -> new ArrayList<>()).add(part.text());
            at = next + 2;
        }
    }

    private static String match(String text, String regex) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** The first value of a query, form or text-part parameter, or of a top-level JSON field; "" when absent. */
    String get(String name) {
        List<String> values = params.get(name);
        if (values != null && !values.isEmpty()) return values.get(0);
        Object value = json.get(name);
        return value == null ? "" : value instanceof Double && (Double) value == Math.rint((Double) value)
                ? String.valueOf(((Double) value).longValue()) : value.toString();
    }

    List<String> all(String name) {
        return params.getOrDefault(name, new ArrayList<>());
    }

    /** The parts whose name is the given one (the first, then name#2, name#3, ...). */
    List<Part> parts(String name) {
        List<Part> found = new ArrayList<>();
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            String key = e.getKey().replaceAll("#\\d+$", "");
            if (key.equals(name) || key.startsWith(name + "\"")) found.add(e.getValue());
        }
        return found;
    }
}
