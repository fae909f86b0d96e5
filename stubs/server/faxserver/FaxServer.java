// Part of the stand-in of the remote fax service (stubs/server): the HTTP server and its route table.
package faxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static faxserver.Json.obj;

/**
 * Serves the web API (myaccount/...) and the mobile API (signup/v1/...) on one localhost port,
 * from the in-memory State seeded by stubs/server/seed.txt (read relative to the working directory).
 */
public final class FaxServer {
    /**
     * Paths are matched without a leading slash (the 404 message puts one back), so every route
     * regex starts with one of these prefixes or with a bare segment.
     */
    private static final String M = "myaccount/", MAPI = "signup/v1/";
    /**
     * A 12-hour clock with an AM/PM marker; Locale.US keeps the marker in English whatever the
     * default locale is.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yy hh:mm a", Locale.US);
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("MM/dd/yy", Locale.US);

    /**
     * Bound to the loopback address only, so the service cannot be reached from another machine.
     */
    private final HttpServer http;
    /**
     * Handler threads may run at once, but dispatch makes them take turns on the state monitor, so
     * the pool only overlaps reading requests and writing replies.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final State state;
    /**
     * Each entry is {compiled Pattern, Boolean needsSession, Route}. Entries are tried in the
     * order on() added them, and the first full match wins.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /**
     * Written and read only while holding the state monitor (acceptPayments, and the handlers run
     * inside dispatch's lock), so a change is seen by the next request.
     */
    private boolean acceptPayments;

    /**
     * args holds the URL-decoded capture groups of the route's regex. s is the session from the
     * sidc cookie, which can be null only on routes registered with needsSession false. A returned
     * Reply is sent as it is; any other value is written as JSON with status 200.
     */
    interface Route {
        Object run(Request q, State.Session s, String[] args) throws Exception;
    }

    /** An answer other than a JSON object with status 200. */
    static final class Reply {
        /**
         * HTTP status code that dispatch sends.
         */
        final int status;
        /**
         * Sent as the Content-Type header.
         */
        final String type;
        /**
         * An empty array makes dispatch send no body at all.
         */
        final byte[] body;
        /**
         * Each entry is sent as its own Set-Cookie header, with "; Path=/" appended by dispatch.
         */
        final List<String> cookies = new ArrayList<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /**
         * Serialises value with Json.write and encodes it as UTF-8, matching the charset named in
         * the type.
         */
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json;charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Fully built before it returns: routes are registered before the server starts, so no request
     * can find the table empty.
     */
    private FaxServer(int port, State state) throws IOException {
        this.state = state;
        // Must run before http.start(): dispatch reads the routes list without copying it.
        routes();
        // A backlog of 0 lets HttpServer use the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context at the root sends every path to dispatch, which does its own matching
        // against the route table.
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the service on a localhost port (0: any free one). */
    public static FaxServer start(int port) throws IOException {
        // Turns on AWT headless mode only when no value was set, so a value given with -D on the
        // command line is kept.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        // The seed path is relative, so the process must be started from the directory that holds
        // stubs/.
        return new FaxServer(port, new State(Paths.get("stubs/server/seed.txt")));
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the port, 8080 when none is given. Passing 0 picks a free port,
        // and the line below prints the port actually bound.
        FaxServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fax service stand-in at http://localhost:" + server.port() + "/");
    }

    public int port() {
        // Reads the bound address, so after start(0) this gives the real port, not 0.
        return http.getAddress().getPort();
    }

    public void stop() {
        // stop(0) closes at once without waiting for open exchanges. shutdownNow then interrupts
        // any handler thread still running.
        http.stop(0);
        executor.shutdownNow();
    }

    /** Payments are declined until test code switches them on. */
    public void acceptPayments(boolean accept) {
        // Uses the same monitor as dispatch, so the switch never flips while a request is being
        // handled.
        synchronized (state) {
            acceptPayments = accept;
        }
    }

    /** The service's data, for tests to look into (read it while no request runs). */
    public State state() {
        // This is the live object. To read it while requests may run, synchronize on it as
        // dispatch does.
        return state;
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        // Parsing runs outside the lock; only routing and the handler run under it.
        Reply reply;
        try {
            Request q = new Request(ex);
            // One request at a time touches state, so handlers need no locking of their own.
            synchronized (state) {
                reply = route(q);
            }
        } catch (Exception e) {
            // Any exception, including one thrown while parsing the request, becomes a 500 JSON
            // answer whose message is the exception's toString.
            e.printStackTrace();
            reply = Reply.json(500, obj("error", "SERVER_ERROR", "message", String.valueOf(e)));
        }
        // Cookies must be added before sendResponseHeaders, which commits the headers.
        for (String c : reply.cookies) ex.getResponseHeaders().add("Set-Cookie", c + "; Path=/");
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpServer that no body follows. Any other value fixes the
        // Content-Length to the exact byte count.
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // Writing an empty array here is harmless when -1 was sent above.
            out.write(reply.body);
        }
        ex.close();
    }

    /**
     * Scans the whole table for each request; the first pattern that matches the entire path
     * decides the handler.
     */
    private Reply route(Request q) throws Exception {
        for (Object[] r : routes) {
            Matcher m = ((Pattern) r[0]).matcher(q.path);
            if (!m.matches()) continue;
            // The session is looked up for every matched route, even when none is needed, so
            // routes like getPage still get a session when the cookie is present.
            State.Session s = state.session(q.cookies.get("sidc"));
            // A route that needs a session answers 401 with result -1111 when there is none, and
            // its handler never runs.
            if ((Boolean) r[1] && s == null) {
                return Reply.json(401, obj("result", -1111, "message", "Not logged in, or the session has ended."));
            }
            // groupCount counts only capturing groups. The optional (?:myaccount/) prefixes
            // therefore add no argument, while "addressBook/(add|update)" yields one: "add" or
            // "update".
            String[] args = new String[m.groupCount()];
            for (int i = 0; i < args.length; i++) args[i] = decode(m.group(i + 1));
            Object out = ((Route) r[2]).run(q, s, args);
            // Handlers that report failure through a plain map, such as folderError, still answer
            // with status 200.
            return out instanceof Reply ? (Reply) out : Reply.json(200, out);
        }
        // No pattern matched the path.
        return Reply.json(404, obj("error", "NOT_FOUND", "message", "No such path: /" + q.path));
    }

    /**
     * Compiled once at startup. matches() anchors the regex at both ends, so "proxy/getMail" does
     * not also match "proxy/getMailX".
     */
    private void on(String regex, boolean needsSession, Route route) {
        routes.add(new Object[]{Pattern.compile(regex), needsSession, route});
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // login and account
        on(M + "mobile/login", false, this::login);
        // The session check in route guarantees s is non-null here.
        on(M + "mobile/getAccountInfo", true, (q, s, a) -> accountInfo(s));
        // Looks up the seed row keyed by country. A missing row gives the text "null" for both
        // fields, not a JSON null.
        on(M + "mobile/getTSCS", false, (q, s, a) -> {
            // Columns 2 and 3 of the row are returned as ts and cs.
            String[] r = state.row("tscs", q.get("country"));
            return obj("result", 1, "ts", r == null ? "null" : r[2], "cs", r == null ? "null" : r[3]);
        });
        // did is the number the session logged in with, which may differ from the account's first
        // number.
        on(M + "mobile/getFreeUpgradeInfo", true, (q, s, a) ->
                obj("result", 1, "did", s.did, "j2Role", s.account.plan, "offercode", s.account.offer));
        on(M + "mobile/upgradeFreeToPaid", true, this::upgrade);
        // Reports the numbers of every active account whose contact e-mail matches, ignoring case.
        on(M + "forgotPhoneNumber/forgotPhoneNumber", false, (q, s, a) -> {
            String email = q.get("email").trim();
            List<State.Account> found = state.accounts.stream().filter(x -> x.active && x.email.equalsIgnoreCase(email))
                    .collect(Collectors.toList());
            // Checks run in order and the first failure picks the code: an empty address gives
            // -3600, a malformed one -3601, no active match -2, otherwise 1.
            int result = email.isEmpty() ? -3600 : emailError(email) != null ? -3601 : found.isEmpty() ? -2 : 1;
            if (result == 1) {
                // One mail covers all matches. With two accounts holding 1111 and 2222, 3333, the
                // body lists "1111, 2222, 3333".
                state.mail(email, "Your fax number", "Your fax numbers: "
                        + found.stream().map(x -> String.join(", ", x.numbers)).collect(Collectors.joining(", ")));
            }
            return obj("result", result);
        });
        // Sends the PIN of the account that owns the given number to that account's contact
        // e-mail.
        on(M + "forgotPin/forgotPin", false, (q, s, a) -> {
            String user = q.get("username").trim();
            State.Account acct = state.account(user);
            // The username may contain only digits, spaces and ( ) + . -, so a name such as "bob"
            // gives -3701. An unknown or inactive account gives -2.
            int result = user.isEmpty() ? -3700 : !user.matches("[\\d\\s()+.-]+") ? -3701 : acct == null || !acct.active ? -2 : 1;
            // state.numberOf picks which of the account's numbers the mail names.
            if (result == 1) state.mail(acct.email, "Your PIN", "The PIN of fax number " + state.numberOf(acct, user) + " is " + acct.pin + ".");
            return obj("result", result);
        });
        // The myaccount/ prefix is optional, and no session is required: phone number and PIN are
        // checked on every call instead.
        on("(?:" + M + ")?setAllowMarketingEmails", false, (q, s, a) -> {
            State.Account acct = state.account(q.get("phoneNumber"));
            // A wrong PIN and an unknown number give the same -2.
            if (acct == null || !acct.pin.equals(q.get("pin"))) return obj("result", -2);
            // Only the exact value "1" turns marketing mail on; any other value, including a
            // missing one, turns it off.
            acct.marketingEmails = "1".equals(q.get("MARKETING_EMAILS_ENABLED"));
            return obj("result", 1);
        });
        // An id of "contactEmail" updates the e-mail. Any other id, including none, updates the
        // name.
        on(M + "account/updateCustomer", true, (q, s, a) -> {
            State.Account acct = s.account;
            String code;
            if ("contactEmail".equals(q.get("id"))) {
                String email = q.get("contactEmailAddress").trim();
                // The confirmation is compared ignoring case, then emailError's own code is
                // returned as it is. The address is stored as typed, after trimming.
                code = !email.equalsIgnoreCase(q.get("confirmEmail").trim()) ? "ma_validation" : emailError(email);
                if (code == null) acct.email = email;
            } else {
                String first = q.get("firstName").trim(), last = q.get("lastName").trim();
                // Both names must be non-empty after trimming, or nothing changes.
                code = first.isEmpty() || last.isEmpty() ? "ma_validation" : null;
                if (code == null) {
                    acct.firstName = first;
                    acct.lastName = last;
                }
            }
            return myAccountResult(code);
        });
        // All three conditions must hold: the current PIN matches exactly, the confirmation
        // matches, and the new PIN is 4 to 10 digits. "12a4" and "123" both fail.
        on(M + "account/updatePin", true, (q, s, a) -> {
            String pin = q.get("newPIN");
            boolean ok = s.account.pin.equals(q.get("currentPIN")) && pin.equals(q.get("confirmPIN")) && pin.matches("\\d{4,10}");
            if (ok) s.account.pin = pin;
            return myAccountResult(ok ? null : "ma_validation");
        });

        // account preferences
        on(M + "account/getAccountPrefs", true, (q, s, a) -> {
            // Builds the preferences view of the session's account.
            State.Account acct = s.account;
            // The offer row, when the account's offer exists, supplies the product name from
            // column 2; otherwise the plan is shown.
            String[] offer = state.row("offer", acct.offer);
            // The default send address is always the first entry of sendEmails, the position
            // updateSendPrefs moves the chosen one to.
            return obj("messageCode", "ma_success", "data", obj(
                    "sendPrefs", obj("faxCSID", acct.csid, "defaultEmailAddress", acct.sendEmails.isEmpty() ? "" : acct.sendEmails.get(0),
                            "emailAddressList", acct.sendEmails, "sendPendingSemails", acct.pendingSendEmails),
                    "receivePrefs", obj("emailAddressList", acct.receiveEmails),
                    "customer", obj("product", offer == null ? acct.plan : offer[2])));
        });
        // Sets the CSID and which verified send address is the default.
        on(M + "account/updateSendPrefs", true, (q, s, a) -> {
            State.Account acct = s.account;
            String csid = q.get("faxCSID"), email = q.get("defaultEmailAddress").trim();
            // The CSID may be at most 20 characters. The default must already be a verified send
            // address, compared exactly, including case.
            String code = csid.length() > 20 || !acct.sendEmails.contains(email) ? "ma_validation" : null;
            if (code == null) {
                acct.csid = csid;
                // Removing and reinserting at 0 moves the address to the front without duplicating
                // it: [a, b, c] with c chosen becomes [c, a, b].
                acct.sendEmails.remove(email);
                acct.sendEmails.add(0, email);
            }
            return messageCode(code);
        });
        // The first check that fails decides the code: format, then an existing verified or
        // pending entry (ignoring case), then the limit.
        on(M + "account/updateSendEmailPrefs/addEmail", true, (q, s, a) -> {
            State.Account acct = s.account;
            String email = q.get("sendEmail").trim();
            String code = emailError(email);
            if (code == null && (containsIgnoreCase(acct.sendEmails, email) || pending(acct, email) != null)) code = "ma_email_exists_error";
            // Verified and pending addresses share a limit of 5. With 3 verified and 2 pending,
            // any new address is refused.
            if (code == null && acct.sendEmails.size() + acct.pendingSendEmails.size() >= 5) code = "ma_send_email_max_limit_error";
            // New addresses only become pending here; state.pendingEmail decides what happens
            // next.
            if (code == null) state.pendingEmail(acct, email);
            return messageCode(code);
        });
        // Removes a pending entry if one matches, otherwise a verified one.
        on(M + "account/updateSendEmailPrefs/deleteEmail", true, (q, s, a) -> {
            State.Account acct = s.account;
            String email = q.get("sendEmail").trim();
            // The || stops after a pending removal, so only one list changes. With no pending
            // match, remove(null) finds nothing and the verified list is tried, matching case
            // exactly.
            boolean removed = acct.pendingSendEmails.remove(pending(acct, email)) || acct.sendEmails.remove(email);
            return messageCode(removed ? null : "ma_validation");
        });
        // Mails again only for an address still pending; a verified or unknown address gives
        // ma_validation.
        on(M + "account/reSendEmailVerification", true, (q, s, a) -> {
            Map<String, Object> p = pending(s.account, q.get("sendEmail").trim());
            if (p != null) {
                // The mail names the account's first number, not the number the session logged in
                // with.
                state.mail((String) p.get("email"), "Verify your send address", "Confirm that faxes may be sent from "
                        + p.get("email") + " for fax number " + s.account.numbers.get(0) + ".");
            }
            return messageCode(p == null ? "ma_validation" : null);
        });
        // Replaces all receive addresses at once, and only when every one is valid.
        on(M + "account/updateReceivePrefs", true, (q, s, a) -> {
            List<String> emails = new ArrayList<>();
            String code = null;
            // Reads receiveEmail1, receiveEmail2 and so on up to the first empty parameter. A gap
            // ends the list, so sending only 1 and 3 keeps just the first.
            for (int i = 1; !q.get("receiveEmail" + i).isEmpty(); i++) {
                String email = q.get("receiveEmail" + i).trim();
                // Only the first error is kept, but the loop still runs to the end of the list.
                if (code == null) code = emailError(email);
                if (code == null && containsIgnoreCase(emails, email)) code = "ma_email_exists_error";
                emails.add(email);
            }
            // At least 1 and at most 5 addresses are required.
            if (code == null && (emails.isEmpty() || emails.size() > 5)) code = "ma_validation";
            if (code == null) {
                // Clear and addAll keep the same list object the account holds.
                s.account.receiveEmails.clear();
                s.account.receiveEmails.addAll(emails);
            }
            return messageCode(code);
        });

        // folders and messages
        on(M + "proxy/getFolders", true, (q, s, a) ->
                obj("result", state.folders(mailbox(q, s)).stream().map(f -> obj("folder", f)).collect(Collectors.toList())));
        // An unknown folder gives an empty page with total "0", not an error.
        on(M + "proxy/getMail", true, (q, s, a) -> {
            // state.folder turns the (possibly double-encoded) name into the stored folder name,
            // or null.
            String did = mailbox(q, s), folder = state.folder(did, clean(q.get("folder")));
            List<State.Message> list = folder == null ? List.of() : state.messages(did, folder);
            // Paging defaults to start 0 and limit 40. With 95 messages, start=40 returns messages
            // 41 to 80 and total "95".
            int start = number(q.get("start"), 0), limit = number(q.get("limit"), 40);
            // Totals are sent as strings.
            return obj("result", list.stream().skip(start).limit(limit).map(this::messageJson).collect(Collectors.toList()),
                    "total", String.valueOf(list.size()), "totalMessages", String.valueOf(list.size()));
        });
        // Searches every folder of the mailbox, ignoring any folder parameter.
        on(M + "proxy/searchMail", true, (q, s, a) -> {
            String did = mailbox(q, s);
            // searchString wins when present, otherwise searchTag is used. Matching is a
            // lower-case substring test, so an empty text matches every message in the mailbox.
            String text = (q.get("searchString").isEmpty() ? q.get("searchTag") : q.get("searchString")).trim().toLowerCase(Locale.ROOT);
            // Subject, sender, recipient and tags are joined with newlines so one contains()
            // covers them all.
            List<State.Message> found = state.messages.stream().filter(m -> m.did.equals(did)
                            && (m.subject + "\n" + m.from + "\n" + m.to + "\n" + String.join("\n", m.tags)).toLowerCase(Locale.ROOT).contains(text))
                    .sorted(Comparator.comparing((State.Message m) -> m.date).reversed()).collect(Collectors.toList());
            return obj("result", found.stream().map(this::messageJson).collect(Collectors.toList()), "total", String.valueOf(found.size()));
        });
        // Looks the message up only among the session account's messages.
        on(M + "proxy/getMessageBody", true, (q, s, a) -> {
            State.Message m = state.message(s.account, q.get("messageId"));
            if (m == null) return obj("error", obj("message", "No such message."));
            // A message without stored HTML gets a generated summary of its sender, recipient,
            // subject, date and page count.
            String body = m.body != null ? m.body : "<div style=\"font-size:14px\">Fax from " + m.from + " to " + m.to
                    + "<br>Subject: " + m.subject + "<br>Received: " + m.date.format(SHOWN) + "<br>Pages: " + m.pages.size() + "</div>";
            return obj("result", List.of(obj("body", body)));
        });
        // Sets or clears the read flag of one message.
        on(M + "proxy/setMessageReadFlag", true, (q, s, a) -> {
            State.Message m = state.message(s.account, q.get("mid"));
            if (m == null) return obj("error", obj("message", "No such message."));
            // "1" or "true" (in any case) marks the message read; any other value, including a
            // missing one, marks it unread.
            m.read = "1".equals(q.get("flag")) || "true".equalsIgnoreCase(q.get("flag"));
            return obj("result", "1");
        });
        // Deletes for good rather than moving to Trash. Without messageId, the ids are read from
        // sendMessageId.
        on(M + "proxy/deleteMessage", true, (q, s, a) -> {
            // All or nothing: if any listed id is not the account's, messages returns null and
            // nothing is deleted.
            List<State.Message> found = messages(q, s, q.get("messageId").isEmpty() ? "sendMessageId" : "messageId");
            if (found == null) return obj("result", "-1", "error", obj("message", "No such message."));
            state.messages.removeAll(found);
            return obj("result", "1");
        });
        // Every message and its target folder are checked before any message moves, so a bad
        // folder leaves all messages where they were.
        on(M + "proxy/moveMessage", true, (q, s, a) -> {
            List<State.Message> found = messages(q, s, "messageId");
            String name = clean(q.get("newFolder"));
            if (found == null) return obj("result", "-1", "error", obj("message", "No such message."));
            // The folder is looked up in each message's own mailbox, since the ids may come from
            // several of the account's numbers.
            if (found.stream().anyMatch(m -> state.folder(m.did, name) == null)) {
                return obj("result", "-1", "error", obj("message", "There is no folder " + name + "."));
            }
            // Stores the folder's stored spelling as returned by state.folder, not the name as
            // requested.
            found.forEach(m -> m.folder = state.folder(m.did, name));
            return obj("result", "1");
        });
        // All listed messages go out in a single mail, one line each.
        on(M + "proxy/forwardMessages", true, (q, s, a) -> {
            List<State.Message> found = messages(q, s, q.get("mid").isEmpty() ? "sendMessageId" : "mid");
            String email = q.get("emailAddress").trim();
            if (found == null) return obj("result", "-1:No such message");
            if (emailError(email) != null) return obj("result", "-1:Invalid e-mail address");
            state.mail(email, "Fax forwarded by " + s.did, found.stream()
                    .map(m -> "Fax " + m.mid + " (" + m.pages.size() + " pages): " + m.subject).collect(Collectors.joining("\n")));
            return obj("result", "1:OK");
        });
        // Both this route and the two after it accept the path with or without the myaccount/
        // prefix.
        on("(?:" + M + ")?proxy/createFolder", true, (q, s, a) -> {
            // The name is URL-cleaned before trimming, so an encoded space at the edges is trimmed
            // too.
            String did = mailbox(q, s), name = clean(q.get("folder")).trim();
            if (name.isEmpty()) return folderError("Enter a folder name.");
            // state.folder decides what counts as the same name.
            if (state.folder(did, name) != null) return folderError("A folder named " + name + " already exists.");
            state.folders(did).add(name);
            return obj("result", "1");
        });
        // Deleting a folder moves its messages to Trash instead of deleting them.
        on("(?:" + M + ")?proxy/deleteFolder", true, (q, s, a) -> {
            String did = mailbox(q, s), folder = state.folder(did, clean(q.get("folder")));
            if (folder == null) return folderError("There is no folder " + clean(q.get("folder")) + ".");
            // System folders cannot be deleted.
            if (State.SYSTEM_FOLDERS.contains(folder)) return folderError("The " + folder + " folder cannot be deleted.");
            // Messages are moved out before the folder leaves the list.
            state.messages(did, folder).forEach(m -> m.folder = State.TRASH);
            state.folders(did).remove(folder);
            return obj("result", "1");
        });
        // Renames a folder and moves its messages to the new name.
        on("(?:" + M + ")?proxy/renameFolder", true, (q, s, a) -> {
            String did = mailbox(q, s), folder = state.folder(did, clean(q.get("oldFolder"))), name = clean(q.get("newFolder")).trim();
            if (folder == null) return folderError("There is no folder " + clean(q.get("oldFolder")) + ".");
            if (State.SYSTEM_FOLDERS.contains(folder)) return folderError("The " + folder + " folder cannot be renamed.");
            if (name.isEmpty()) return folderError("Enter a folder name.");
            if (state.folder(did, name) != null) return folderError("A folder named " + name + " already exists.");
            // Messages are pointed at the new name first, then the folder is replaced at its old
            // index so folder order is kept.
            state.messages(did, folder).forEach(m -> m.folder = name);
            state.folders(did).set(state.folders(did).indexOf(folder), name);
            return obj("result", "1");
        });
        // Unknown ids give an empty list rather than an error.
        on(M + "proxy/getMessageTags", true, (q, s, a) -> {
            List<State.Message> found = messages(q, s, "messageId");
            // Tags of all listed messages are merged. The first spelling wins among those
            // differing only in case, so "Urgent" then "urgent" yields just "Urgent".
            return obj("result", found == null ? List.of() : found.stream().flatMap(m -> m.tags.stream()).filter(distinctIgnoringCase())
                    .map(t -> obj("tag", t)).collect(Collectors.toList()));
        });
        // Adds one tag to every listed message.
        on(M + "proxy/saveTag", true, (q, s, a) -> {
            List<State.Message> found = messages(q, s, q.get("messageId").isEmpty() ? "sendMessageId" : "messageId");
            String tag = q.get("tag").trim();
            if (found == null) return obj("result", "-1", "error", obj("message", "No such message."));
            // Commas are refused because messageJson joins a message's tags with commas.
            if (tag.isEmpty() || tag.contains(",")) return obj("result", "-1", "error", obj("message", "Enter a tag without commas."));
            // Messages that already carry the tag in any case are skipped, so nothing is
            // duplicated.
            found.stream().filter(m -> m.tags.stream().noneMatch(tag::equalsIgnoreCase)).forEach(m -> m.tags.add(tag));
            return obj("result", "1");
        });
        // Removes a tag, ignoring case, from every listed message.
        on(M + "proxy/deleteTag", true, (q, s, a) -> {
            List<State.Message> found = messages(q, s, "messageId");
            String tag = q.get("tag").trim();
            boolean removed = false;
            // |= never short-circuits, so every message is processed. An unknown id makes the list
            // null, handled as empty.
            for (State.Message m : found == null ? List.<State.Message>of() : found) removed |= m.tags.removeIf(tag::equalsIgnoreCase);
            // Succeeds if the tag came off at least one message.
            if (!removed) return obj("result", "-1", "error", obj("message", "No such tag."));
            return obj("result", "1");
        });

        // fax pages and signatures
        on(M + "digitizedSignature/init", true, (q, s, a) -> {
            // s.doc remembers this message for saveNewDoc, sendEmailDoc and forwardByFax called
            // without mid.
            State.Message m = state.message(s.account, q.get("imageID"));
            if (m == null) return apiResult(-1);
            s.doc = m.mid;
            // Opening the document marks it read unless keep_unread is exactly "1".
            if (!"1".equals(q.get("keep_unread"))) m.read = true;
            return obj("apiResult", obj("returnCode", 1, "result", obj("pageCount", m.pages.size())));
        });
        // Opens a document and hands out a tokenised URL for one page.
        on(M + "digitizedSignature/initAndGetPage", true, (q, s, a) -> {
            State.Message m = state.message(s.account, q.get("imageID"));
            // Pages are numbered from 1, and 1 is the default. Anything outside 1..page count
            // gives -1.
            int page = number(q.get("pageNum"), 1);
            if (m == null || page < 1 || page > m.pages.size()) return apiResult(-1);
            s.doc = m.mid;
            String token = state.randomKey();
            // A new token is stored on every call, and none is ever removed here. The token maps
            // to {message id, page}.
            state.pageTokens.put(token, new int[]{m.mid, page});
            // The URL is built from the request's Host header via base, so it works for whatever
            // address the client used.
            String url = base(q) + "/" + M + "digitizedSignature/getPage?imageID=" + m.mid + "&pageNum=" + page + "&token=" + token;
            return obj("apiResult", obj("returnCode", 1, "result",
                    obj("url", url, "pageNum", page, "emMessageId", String.valueOf(m.mid), "pageCount", m.pages.size())));
        });
        // the page URL handed out above carries its own token, so it is fetched without the session too
        on(M + "digitizedSignature/getPage", false, (q, s, a) -> page(q, s, 1));
        // The scale defaults to 1. A value that is not a number throws, which dispatch turns into
        // a 500.
        on(M + "digitizedSignature/getThumbnail", true, (q, s, a) -> page(q, s, Double.parseDouble(q.get("scale").isEmpty() ? "1" : q.get("scale"))));
        // Lists the account's stored signature overlays by id and name.
        on(M + "digitizedSignature/getOvrlys", true, (q, s, a) -> obj("apiResult", obj("returnCode", 1, "result", obj("ovrlys",
                s.account.signatures.stream().map(x -> obj("id", x.id, "name", x.name)).collect(Collectors.toList())))));
        // Unknown ids give a real 404 status, unlike most handlers here.
        on(M + "digitizedSignature/getOvrlyImage", true, (q, s, a) -> {
            State.Signature sig = signature(s.account, q.get("ovrlyID"));
            // The type is guessed from the first byte: JPEG data starts with 0xFF, and anything
            // else is labelled PNG.
            return sig == null ? Reply.json(404, obj("error", "NOT_FOUND", "message", "No such signature."))
                    : new Reply(200, sig.image.length > 1 && (sig.image[0] & 0xff) == 0xff ? "image/jpeg" : "image/png", sig.image);
        });
        // The image must come as the multipart part ovrlyImage.
        on(M + "digitizedSignature/storeOvrly", true, (q, s, a) -> {
            List<Request.Part> parts = q.parts("ovrlyImage");
            // The request is refused unless the image part exists, Pages.read gives a non-null
            // result for it, and the name is not blank.
            if (parts.isEmpty() || Pages.read(parts.get(0).data) == null || q.get("ovrlyName").isBlank()) return apiResult(-1);
            State.Signature sig = new State.Signature();
            sig.id = String.valueOf(state.nextId());
            sig.name = q.get("ovrlyName").trim();
            // The uploaded bytes are stored as received, not re-encoded.
            sig.image = parts.get(0).data;
            s.account.signatures.add(sig);
            return apiResult(1);
        });
        // An unknown id makes signature return null; remove(null) is then false and the answer is
        // -1.
        on(M + "digitizedSignature/removeOvrlys", true, (q, s, a) ->
                apiResult(s.account.signatures.remove(signature(s.account, q.get("id"))) ? 1 : -1));
        // Needs a document opened by init or initAndGetPage in this session.
        on(M + "digitizedSignature/saveNewDoc", true, (q, s, a) -> {
            State.Message src = s.doc == null ? null : state.message(s.account, String.valueOf(s.doc));
            if (src == null) return apiResult(-1);
            // Creates a new message in the SIGNED folder of the same mailbox. The source keeps its
            // pages, because stamped works on a copy.
            State.Message m = state.add(src.did, State.SIGNED, src.from, src.to, "Signed: " + src.subject);
            m.pages.addAll(stamped(src, q, s.account));
            // A newly signed copy starts out read.
            m.read = true;
            return apiResult(1);
        });
        // Needs an opened document and a valid address; either missing gives -9000.
        on(M + "digitizedSignature/sendEmailDoc", true, (q, s, a) -> {
            State.Message src = s.doc == null ? null : state.message(s.account, String.valueOf(s.doc));
            String to = q.get("emailForm[toEmail]").trim();
            if (src == null || emailError(to) != null) return apiResult(-9000);
            // The mail only describes the attachment. stamped runs here just to count the pages
            // after overlays.
            state.mail(to, q.get("emailForm[from_subject]"), "From " + q.get("emailForm[from_from]") + ": "
                    + q.get("emailForm[from_message]") + "\nAttached: fax " + src.mid + ", " + stamped(src, q, s.account).size() + " pages");
            return apiResult(1);
        });

        // sending
        on(M + "mobile/sendFaxImage|uiapi/myaccount/sendFax", true, this::sendFax);
        // The full path is myaccount/myaccount/sendFax. The route above splits at "|" over its
        // whole pattern, so it covers myaccount/mobile/sendFaxImage and uiapi/myaccount/sendFax.
        on(M + "myaccount/sendFax", true, this::forwardByFax);

        // address book
        on(M + "addressBook/(add|update)", true, (q, s, a) -> {
            // a[0] is the captured verb. Updating an unknown id gives ma_validation.
            boolean add = a[0].equals("add");
            State.Contact c = add ? new State.Contact() : contact(s.account, q.get("id"));
            // contactError runs only when there is a contact to work on.
            String code = c == null ? "ma_validation" : contactError(q);
            String fax = q.get("fax").trim(), email = q.get("email").trim();
            // Another contact is a duplicate when its first and last names and e-mail match
            // ignoring case and its fax matches digit for digit. "(02) 123 4567" and "021234567"
            // count as the same fax.
            if (code == null && s.account.contacts.stream().anyMatch(x -> x != c && x.firstName.equalsIgnoreCase(q.get("firstName").trim())
                    && x.lastName.equalsIgnoreCase(q.get("lastName").trim()) && x.fax.replaceAll("\\D", "").equals(fax.replaceAll("\\D", ""))
                    && x.email.equalsIgnoreCase(email))) {
                code = "ma_duplicate_addedit_contact";
            }
            // Failures answer returnCode -1 with the code; success answers 200.
            if (code != null) return obj("apiResult", obj("returnCode", -1), "messageCode", code);
            // All fields are stored trimmed, on add and on update alike.
            c.firstName = q.get("firstName").trim();
            c.lastName = q.get("lastName").trim();
            c.company = q.get("company").trim();
            c.country = q.get("country").trim();
            c.fax = fax;
            c.email = email;
            if (add) {
                // Only new contacts get an id; an update keeps the old one.
                c.id = String.valueOf(state.nextId());
                s.account.contacts.add(c);
            }
            return obj("apiResult", obj("returnCode", 200), "messageCode", "ma_success");
        });
        // An unknown id makes contact return null, so remove fails and -1 is returned.
        on(M + "addressBook/remove", true, (q, s, a) ->
                obj("apiResult", obj("returnCode", s.account.contacts.remove(contact(s.account, q.get("id"))) ? 200 : -1)));
        on(M + "addressBook/listPage", true, (q, s, a) -> {
            // Sorted by first name, then last name, both lower-cased. DESC reverses both keys.
            Comparator<State.Contact> order = Comparator.comparing((State.Contact c) -> c.firstName.toLowerCase(Locale.ROOT))
                    .thenComparing(c -> c.lastName.toLowerCase(Locale.ROOT));
            if ("DESC".equalsIgnoreCase(q.get("dir"))) order = order.reversed();
            // Pages are 0-based, with 1000 rows by default. page=2 with rowsPerPage=25 skips 50
            // contacts.
            int rows = number(q.get("rowsPerPage"), 1000);
            // The product is cast to long so a large page times rows cannot overflow int.
            List<Map<String, Object>> entries = s.account.contacts.stream().sorted(order).skip((long) number(q.get("page"), 0) * rows).limit(rows)
                    .map(c -> obj("id", c.id, "firstName", c.firstName, "lastName", c.lastName, "company", c.company,
                            "country", c.country, "fax", c.fax, "email", c.email)).collect(Collectors.toList());
            // totalCount counts all contacts, not just this page.
            return obj("apiResult", obj("returnCode", 200, "totalCount", s.account.contacts.size(), "entries", entries));
        });

        // mobile API: numbers, billing, offers, signup
        on(MAPI + "geolocation", false, (q, s, a) -> {
            // Takes the part after the last "-" or "_" of the locale: "en_US" gives "US" and
            // "en-gb" gives "GB". A locale with neither, such as "fr", is used whole, giving "FR".
            String cc = q.get("locale").replaceAll(".*[-_]", "").toUpperCase(Locale.ROOT);
            // Recommends the first city of that country whose column 7 is empty (not toll free,
            // see cities) and that has a free number.
            String[] city = state.rows("city").stream().filter(c -> c[2].equals(cc) && c[7].isEmpty() && available(c[1])).findFirst().orElse(null);
            // Falls back to the code itself when no country row names it.
            String[] country = state.row("country", cc);
            return obj("geolocation", obj("country", obj("code", cc, "name", country == null ? cc : country[2]),
                    "recommended_city", city == null ? null : city[1], "inventory_region", city == null ? null : city[3],
                    "postal_codes", city == null ? List.of() : List.of(city[6])));
        });
        // Regions are sent as null, not as an empty list, when a country has none.
        on(MAPI + "inventory/paid/countries", false, (q, s, a) -> obj("countries", state.rows("country").stream().map(c -> {
            // A region is available when one of its cities has an unreserved, untaken number.
            List<Map<String, Object>> regions = state.rows("region").stream().filter(r -> r[1].equals(c[1]))
                    .map(r -> obj("code", r[2], "name", r[3], "has_availability", cities(c[1], r[2], null, null).stream().anyMatch(x -> available(x[1]))))
                    .collect(Collectors.toList());
            // Country availability looks at all of its cities directly, regions or not.
            return obj("code", c[1], "name", c[2], "has_availability", state.rows("city").stream().anyMatch(x -> x[2].equals(c[1]) && available(x[1])),
                    "regions", regions.isEmpty() ? null : regions);
        }).collect(Collectors.toList())));
        // toll_free is never left unset here: "true" selects toll-free cities and any other value
        // selects local ones. A postal code narrows the list further.
        on(MAPI + "inventory/paid/countries/([^/]+)/cities", false, (q, s, a) ->
                citiesJson(cities(a[0], null, "true".equals(q.get("toll_free")), q.get("postal_code"))));
        // No toll-free or postal filter applies here.
        on(MAPI + "inventory/paid/countries/([^/]+)/regions/([^/]+)/cities", false, (q, s, a) ->
                citiesJson(cities(a[0], a[1], null, null)));
        // Lists the untaken numbers of one city.
        on(MAPI + "inventory/paid/cities/([^/]+)/phone_numbers", false, (q, s, a) -> {
            // With limit=1, at most one number that is not reserved is returned. Otherwise every
            // untaken number is listed, reserved ones included, with their flag.
            boolean one = "1".equals(q.get("limit"));
            return obj("phone_numbers", state.inventory.stream().filter(n -> a[0].equals(n.city) && !state.taken(n) && !(one && n.reserved))
                    .limit(one ? 1 : Long.MAX_VALUE).map(n -> obj("phone_number", n.number, "international_format", n.intl, "is_reserved", n.reserved))
                    .collect(Collectors.toList()));
        });
        // a[0] chooses the free or paid inventory, and a[1] is the number.
        on(MAPI + "inventory/(paid|free)/phone_numbers/([^/]+)", false, (q, s, a) -> {
            State.Num n = state.num(a[1], a[0].equals("free"));
            if (n == null) return mapiError(404, "INVALID_VALUE", "No such number.");
            // A number that already belongs to an account cannot be reserved or released.
            if (state.taken(n)) return mapiError(409, "NUMBER_NOT_AVAILABLE", "The number is taken.");
            // "true" reserves the number; any other value releases it.
            n.reserved = q.get("is_reserved").equals("true");
            return obj("phone_number", n.number, "international_format", n.intl, "is_reserved", n.reserved);
        });
        // Finds and reserves the first matching free number.
        on(MAPI + "inventory/free/phone_numbers", false, (q, s, a) -> {
            State.Num n = freeNumber(q.get("country_code"));
            // No free number left gives an empty object with status 200.
            if (n == null) return obj();
            n.reserved = true;
            return obj("phone_numbers", List.of(obj("phone_number", n.number, "international_format", n.intl, "formatted", n.formatted)));
        });
        // Builds billing settings per country from the billing seed rows.
        on(MAPI + "billing/countries", false, (q, s, a) -> obj("countries", state.rows("billing").stream().map(b -> {
            // Column 3 holds "code:name" pairs separated by commas, such as
            // "ON:Ontario,QC:Quebec". An empty column means the country has no regions.
            List<Map<String, Object>> regions = b[3].isEmpty() ? List.of() : List.of(b[3].split(",")).stream()
                    .map(r -> obj("code", r.split(":")[0], "name", r.split(":")[1])).collect(Collectors.toList());
            // An empty column 4 means no postal code is asked for. Otherwise it is the label of
            // that field.
            return obj("code", b[1], "name", b[2], "has_regions", !regions.isEmpty(), "regions", regions,
                    "has_postal_code", !b[4].isEmpty(), "postal_code_label", b[4], "marketing_email_option", b[5]);
        }).collect(Collectors.toList())));
        // Groups payment rows by method (column 1), keeping first-seen order. Each card lists
        // comma-separated currencies (column 3) and countries (column 4).
        on(MAPI + "billing/payment_methods", false, (q, s, a) -> obj("payment_methods", state.rows("payment").stream()
                .map(p -> p[1]).distinct().map(method -> obj("code", method, "cards", state.rows("payment").stream().filter(p -> p[1].equals(method))
                        .map(p -> obj("code", p[2], "currencies", List.of(p[3].split(",")), "allowed_countries", List.of(p[4].split(","))))
                        .collect(Collectors.toList()))).collect(Collectors.toList())));
        // Looks up an offer by the offer_code parameter; an unknown code gives 404.
        on(MAPI + "signup/offers", false, (q, s, a) -> {
            String[] o = state.row("offer", q.get("offer_code"));
            return o == null ? mapiError(404, "INVALID_VALUE", "Unknown offer code.") : offerJson(o);
        });
        // Creates a new order on every call, even for the same e-mail. signup later reuses the
        // first such order that has no account yet.
        on(MAPI + "signup/demographics", false, (q, s, a) -> {
            if (emailError(q.get("email")) != null) return mapiError(400, "EMAIL_INVALID", "The e-mail address is not valid.");
            return orderJson(order(q.get("email"), q.get("offer_code"), q.get("first_name"), q.get("last_name")));
        });
        // a[0] is "free" or "paid". This pattern and the next cannot both match one path, because
        // matches() is anchored.
        on(MAPI + "signup/(free|paid)_accounts", false, this::signup);
        // Activates a free account through the encrypted order number sent in its signup mail.
        on(MAPI + "signup/free_accounts/([^/]+)", false, (q, s, a) -> {
            Map<String, String> order = state.orders.get(a[0]);
            // The order's "account" entry holds the number that signup stored there.
            State.Account acct = order == null ? null : state.account(String.valueOf(order.get("account")));
            if (acct == null) return mapiError(404, "INVALID_VALUE", "Unknown order number.");
            // Activating twice does no harm and gives the same answer again.
            acct.active = true;
            return obj("phone_number", acct.numbers.get(0), "pin", acct.pin);
        });
    }

    // ------------------------------------------------------------------ handlers

    private Object login(Request q, State.Session s, String[] a) {
        // The username is a fax number; the password is the PIN, compared untrimmed.
        String user = q.get("username").trim(), pin = q.get("password");
        State.Account acct = state.account(user);
        // The first failure decides the code: empty user -3150, empty PIN -3152, unknown or
        // inactive account -3, wrong PIN -2, otherwise 1. The code is sent as a string.
        int code = user.isEmpty() ? -3150 : pin.isEmpty() ? -3152 : acct == null || !acct.active ? -3 : !acct.pin.equals(pin) ? -2 : 1;
        if (code != 1) return obj("result", String.valueOf(code));
        // The session is tied to the number the user typed, which state.numberOf resolves.
        State.Session ses = state.login(acct, state.numberOf(acct, user));
        String token = q.exchange.getRequestHeaders().getFirst("j2-handset-token");
        // A handset token from the header is added to the account once and never repeated.
        if (token != null && !token.isEmpty() && !acct.handsets.contains(token)) acct.handsets.add(token);
        Reply r = Reply.json(200, obj("result", "1"));
        // route later finds the session through this sidc cookie, via state.session. Its parts are
        // separated by "!!".
        r.cookies.add("sidc=" + ses.id + "!!" + ses.did + "!!" + acct.inboxKey() + "!!" + acct.sendKey());
        r.cookies.add("brand=" + acct.brand);
        r.cookies.add("cuskey=" + acct.customerKey());
        return r;
    }

    private Object accountInfo(State.Session s) {
        State.Account a = s.account;
        String[] offer = state.row("offer", a.offer);
        // Column 11 of the offer row is the trial length in days, and column 10 the number of free
        // pages (see offerJson).
        int trial = offer == null ? 0 : Integer.parseInt(offer[11]);
        // Only non-paid accounts can run out. With 10 free pages and 10 sent, depleted is true and
        // sending is switched off.
        boolean paid = "PAID".equals(a.plan), depleted = !paid && a.sentPages >= (offer == null ? 0 : Integer.parseInt(offer[10]));
        // The trial end is the creation date plus the trial days, for paid accounts only. The next
        // charge falls on the 1st of the month after today.
        return obj("result", 1, "did", s.did, "didlist", a.numbers, "j2Role", a.plan, "search_visible", true, "homePage", "MessageCenter",
                "firstName", a.firstName, "lastName", a.lastName, "contactEmail", a.email, "offercode", a.offer,
                "freeTrialEndDate", paid && trial > 0 ? a.created.plusDays(trial).format(SHORT_DATE) : null,
                "formattedNextChargeDate", paid ? LocalDate.now().withDayOfMonth(1).plusMonths(1).format(SHORT_DATE) : null,
                "send_emails", a.sendEmails, "sendPendingSemails", a.pendingSendEmails,
                "isSendGiftDepleted", depleted, "isSendGiftExpired", false, "isFSTORStorage", false, "usingNewStorage", true,
                "isStorageEnabled", true, "isSecureStorageEnabled", false, "isSendEnabled", !depleted, "iosInappPurchaseAccount", false);
    }

    /**
     * Turns a FREE account into a PAID one with a new offer and, optionally, a reserved number.
     */
    private Object upgrade(Request q, State.Session s, String[] a) {
        State.Account acct = s.account;
        // Fields are checked in this order, and the first blank one picks the code: a blank
        // cardNumber gives -3310 when the earlier fields are filled.
        String[][] required = {{"newOfferCode", "-3308"}, {"cardType", "-3326"}, {"cardNumber", "-3310"}, {"verificationNumber", "-3311"},
                {"expMonth", "-3329"}, {"expYear", "-3331"}, {"firstName", "-3333"}, {"lastName", "-3335"}, {"addressLine1", "-3313"},
                {"city", "-3315"}, {"countryISOCode", "-3318"}};
        // A 0 means no error so far. An account that is not FREE fails at once with -3321, as does
        // an unknown offer.
        int code = "FREE".equals(acct.plan) ? 0 : -3321;
        for (String[] r : required) if (code == 0 && q.get(r[0]).isBlank()) code = Integer.parseInt(r[1]);
        if (code == 0 && state.row("offer", q.get("newOfferCode")) == null) code = -3321;
        // The reserved number is looked up in the paid inventory. A given number that is unknown
        // or already owned gives -3324.
        State.Num n = q.get("reservedDID").isBlank() ? null : state.num(q.get("reservedDID"), false);
        if (code == 0 && !q.get("reservedDID").isBlank() && (n == null || state.taken(n))) code = -3324;
        // Validation errors answer 400, and a payment that is switched off answers 402. Either way
        // the account is left unchanged.
        if (code != 0) return Reply.json(400, obj("result", code, "message", "The upgrade request is not valid."));
        if (!acceptPayments) return Reply.json(402, obj("result", -3323, "message", "The card payment was declined."));
        acct.plan = "PAID";
        acct.offer = q.get("newOfferCode");
        if (n != null) {
            // The number stops being reserved once it belongs to the account.
            n.reserved = false;
            state.addNumber(acct, n.number);
        }
        return obj("result", 1, "updatedAccountInfo", obj("didlist", acct.numbers));
    }

    private Object sendFax(Request q, State.Session s, String[] a) {
        // Everything but digits is dropped. 7 to 15 digits must remain, so "+1 (212) 555-0100"
        // keeps 11 digits and passes.
        String number = q.get("faxNumber").replaceAll("\\D", "");
        boolean cover = "on".equals(q.get("coverPage"));
        // Only parts named "data" that have a file name and content count. Each such file becomes
        // exactly one page.
        List<Request.Part> files = q.parts("data").stream().filter(p -> p.fileName != null && p.data.length > 0).collect(Collectors.toList());
        int count = files.size() + (cover ? 1 : 0);
        // An example of -71: with a 10-page allowance, 8 pages sent and 2 files plus a cover, 8 +
        // 3 = 11 exceeds 10. Paid accounts are never limited.
        int code = number.length() < 7 || number.length() > 15 || count == 0 ? -1 : !sendAllowed(s.account, count) ? -71 : 1;
        if (code != 1) return obj("result", code, "apiResult", obj("returnCode", code));
        // A blank subject becomes "Fax to" followed by the digits.
        String subject = q.get("subject").isBlank() ? "Fax to " + number : q.get("subject");
        State.Message m = state.add(s.did, State.SENT, q.get("fromAddress"), number, subject);
        // The cover page always comes first and knows the total page count.
        if (cover) {
            m.pages.add(Pages.cover(m.mid, count, q.get("recipientName"), q.get("recipientCompany"), number,
                    q.get("fromAddress"), subject, q.get("textBody")));
        }
        // pages.size()+1 is the page's position. With a cover, the first file is page 2 of count.
        for (Request.Part p : files) m.pages.add(Pages.upload(m.mid, m.pages.size() + 1, count, p.data, p.fileName));
        m.read = true;
        // The cover counts toward the free allowance.
        s.account.sentPages += count;
        return obj("result", 1, "apiResult", obj("returnCode", 1));
    }

    /**
     * Faxes existing messages to a number, with overlays applied.
     */
    private Object forwardByFax(Request q, State.Session s, String[] a) {
        String number = q.get("faxNumber").replaceAll("\\D", "");
        // Without mid, the document opened in this session is sent.
        List<State.Message> srcs = q.get("mid").isEmpty() ? Collections.singletonList(state.message(s.account, String.valueOf(s.doc)))
                : messages(q, s, "mid");
        boolean cover = "true".equals(q.get("coverPage")) || "on".equals(q.get("includeCoverPage"));
        // Any source that is not found gives -9000, as does a number with fewer than 7 or more
        // than 15 digits.
        if (srcs == null || srcs.contains(null) || number.length() < 7 || number.length() > 15) return apiResult(-9000);
        State.Message src = srcs.get(0);
        // Pages of all sources are joined in the order of the ids.
        List<byte[]> pages = new ArrayList<>();
        // Overlays apply to each source's pages by page number, so the same overlay request is
        // applied to every source.
        for (State.Message m : srcs) pages.addAll(stamped(m, q, s.account));
        // The allowance is checked against stamped pages plus the cover before anything is stored.
        int count = pages.size() + (cover ? 1 : 0);
        if (!sendAllowed(s.account, count)) return apiResult(-71);
        // A blank subject becomes "Fwd: " plus the first source's subject.
        String subject = q.get("faxSubject").isBlank() ? "Fwd: " + src.subject : q.get("faxSubject");
        State.Message m = state.add(s.did, State.SENT, q.get("fromAddress"), number, subject);
        if (cover) {
            m.pages.add(Pages.cover(m.mid, count, q.get("recipientName"), q.get("recipientCompany"), number,
                    q.get("fromAddress"), subject, q.get("faxBody")));
        }
        m.pages.addAll(pages);
        m.read = true;
        s.account.sentPages += count;
        return apiResult(1);
    }

    /** Free and paid signup: checks, the number, then (paid) the payment; the new account waits for activation (free). */
    private Object signup(Request q, State.Session s, String[] a) {
        // All details come from the JSON body through at(), so missing fields read as "".
        boolean free = a[0].equals("free");
        String email = at(q.json, "customer", "email").trim(), uuid = at(q.json, "customer", "machine_uuid");
        String offer = at(q.json, "service", "offer_code"), phone = at(q.json, "service", "phone_number");
        // Checks run in this order, and the first failure answers: e-mail format, e-mail already
        // used, device already used (free only), unknown offer.
        if (emailError(email) != null) return mapiError(400, "EMAIL_INVALID", "The e-mail address is not valid.");
        if (state.accountByEmail(email) != null) return mapiError(409, "DUPLICATED_EMAIL", "The e-mail address has an account.");
        // Only free signups are limited to one per device, and only when a machine_uuid is sent.
        if (free && !uuid.isEmpty() && state.accounts.stream().anyMatch(x -> uuid.equals(x.machineUuid))) {
            return mapiError(409, "DUPLICATED_MACHINE_UUID", "This device has an account.");
        }
        if (state.row("offer", offer) == null) return mapiError(400, "INVALID_VALUE", "Unknown offer code.");
        State.Num n;
        if (!phone.isBlank()) {
            // A requested number must be in the inventory for the plan, free or paid, and not
            // already owned.
            n = state.num(phone, free);
            if (n == null || state.taken(n)) return mapiError(409, "DID_NOT_AVAILABLE", "The number is not available.");
        } else {
            String city = at(q.json, "service", "phone_city_code");
            // For free signups, the country is taken from the city code by dropping a leading
            // "FREE-" and everything from the next hyphen: "FREE-US-NY" and "US-NY" both give
            // "US".
            n = free ? freeNumber(city.replaceAll("^FREE-|-.*$", ""))
                    : state.inventory.stream().filter(x -> city.equals(x.city) && !x.reserved && !state.taken(x)).findFirst().orElse(null);
            if (n == null) return mapiError(409, "NO_AVAILABLE_DIDS", "No number is available.");
        }
        // A paid signup needs a card account number, and payments must be switched on.
        if (!free && at(q.json, "customer", "payment_method", "account_number").isBlank()) {
            return mapiError(400, "INVALID_VALUE", "The payment details are missing.");
        }
        if (!free && !acceptPayments) return mapiError(402, "PAYMENT_DECLINED", "The card payment was declined.");
        State.Account acct = new State.Account();
        state.addNumber(acct, n.number);
        n.reserved = false;
        // The PIN is 4 digits, zero-padded: a draw of 42 gives "0042".
        acct.pin = String.format("%04d", state.random.nextInt(10000));
        acct.email = email;
        acct.firstName = at(q.json, "customer", "first_name");
        acct.lastName = at(q.json, "customer", "last_name");
        acct.plan = free ? "FREE" : "PAID";
        acct.offer = offer;
        acct.machineUuid = uuid;
        // Free accounts stay inactive until the activation link is opened; paid ones can log in at
        // once.
        acct.active = !free;
        // The signup address becomes both the first receive address and the first send address.
        acct.receiveEmails.add(email);
        acct.sendEmails.add(email);
        state.accounts.add(acct);
        // Reuses an order made earlier by demographics for the same e-mail (ignoring case) that
        // has no account yet. Otherwise a new order is made.
        Map<String, String> order = state.orders.values().stream().filter(o -> o.get("email").equalsIgnoreCase(email) && o.get("account") == null)
                .findFirst().orElseGet(() -> order(email, offer, acct.firstName, acct.lastName));
        // Links the order to the account's number, which is what signup/free_accounts/{enc} looks
        // up.
        order.put("account", n.number);
        // The encrypted order number is the order's key in state.orders, found by identity.
        String enc = state.orders.entrySet().stream().filter(e -> e.getValue() == order).findFirst().get().getKey();
        if (free) {
            // The activation link uses the Host the client reached.
            state.mail(email, "Activate your free fax number", "Open " + base(q) + "/" + MAPI + "signup/free_accounts/" + enc
                    + " to activate fax number " + n.intl + ".");
            Map<String, String> push = new java.util.LinkedHashMap<>();
            // Without the handset header, String.valueOf makes the token the text "null".
            push.put("token", String.valueOf(q.exchange.getRequestHeaders().getFirst("j2-handset-token")));
            push.put("body", Json.write(obj("message_type", "FREE_SIGNUP", "encrypted_order_number", enc)));
            // The push records the signup message in state.pushes together with the handset token.
            state.pushes.add(push);
        } else {
            // A paid account is active already, so its number and PIN are mailed at once.
            state.mail(email, "Your fax number", "Your fax number is " + n.intl + " and your PIN is " + acct.pin + ".");
        }
        return orderJson(order);
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, String> order(String email, String offer, String first, String last) {
        // LinkedHashMap keeps the JSON field order as inserted.
        Map<String, String> o = new java.util.LinkedHashMap<>();
        // A readable order number, unique through state.nextId.
        o.put("order_number", "ORD" + state.nextId());
        o.put("email", email);
        o.put("offer_code", offer);
        o.put("first_name", first);
        o.put("last_name", last);
        // Two random keys joined together form the map key that callers see as the encrypted order
        // number.
        state.orders.put(state.randomKey() + state.randomKey(), o);
        return o;
    }

    private Map<String, Object> orderJson(Map<String, String> order) {
        // Finds the key by identity (==), so the very map stored in orders must be passed. A map
        // that is not stored makes get() throw.
        String enc = state.orders.entrySet().stream().filter(e -> e.getValue() == order).findFirst().get().getKey();
        return obj("order_number", order.get("order_number"), "encrypted_order_number", enc);
    }

    private Map<String, Object> offerJson(String[] o) {
        // Offer row columns: 1 code, 2 plan, 3 billing period, 4 currency, 5 activation fee, 6
        // subscription fee, 7 inbound page rate, 8 free inbound pages, 9 free outbound amount, 10
        // free outbound pages, 11 trial days.
        String c = o[4];
        return obj("offer_code", o[1], "plan", o[2], "billing_period", Integer.parseInt(o[3]), "currency", c, "expired", false,
                "pricing", obj("activation_fee", Double.parseDouble(o[5]), "activation_fee_formatted", money(c, o[5], false),
                        "activation_fee_short_format", money(c, o[5], true),
                        "subscription_fee", Double.parseDouble(o[6]), "subscription_fee_formatted", money(c, o[6], false),
                        "subscription_fee_short_format", money(c, o[6], true),
                        "inbound_page_rate", Double.parseDouble(o[7]), "inbound_page_rate_formatted", money(c, o[7], false),
                        "inbound_page_rate_short_format", money(c, o[7], true),
                        "free_inbound_pages", Double.parseDouble(o[8]), "free_outbound_amount", Double.parseDouble(o[9]),
                        "free_outbound_amount_formatted", money(c, o[9], false), "free_outbound_amount_short_format", money(c, o[9], true),
                        "free_outbound_pages", o[10], "free_trial_duration", Integer.parseInt(o[11])));
    }

    private static String money(String currency, String amount, boolean shortForm) {
        // Unknown currencies are written as their code plus a space, such as "CHF 12.50".
        String symbol = Map.of("USD", "$", "JPY", "¥", "EUR", "€", "GBP", "£").getOrDefault(currency, currency + " ");
        double value = Double.parseDouble(amount);
        // A value is whole when it equals its rounding, such as 10.0.
        boolean whole = value == Math.rint(value);
        // JPY always drops decimals, truncating (99.7 gives "¥99"). The short form drops ".00"
        // only from whole values: 10 gives "$10" short and "$10.00" long, while 9.99 stays "$9.99"
        // in both.
        return symbol + (currency.equals("JPY") || shortForm && whole ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value));
    }

    /** Paid cities of a country, optionally of a region, toll free or local, near a postal code. */
    private List<String[]> cities(String country, String region, Boolean tollFree, String postal) {
        // City row columns: 2 country, 3 region, 6 postal prefix, 7 "T" for toll free. A city
        // matches a postal code that starts with its prefix, so prefix "10" matches "10115".
        return state.rows("city").stream().filter(c -> c[2].equalsIgnoreCase(country) && (region == null || c[3].equalsIgnoreCase(region))
                && (tollFree == null || tollFree == c[7].equals("T")) && (postal == null || postal.isEmpty() || postal.startsWith(c[6])))
                .collect(Collectors.toList());
    }

    private Map<String, Object> citiesJson(List<String[]> cities) {
        // Column 1 is the code, 4 the name, and 5 is shown in parentheses. The region is added to
        // the city form only when present.
        return obj("cities", cities.stream().map(c -> obj("code", c[1], "name", c[4], "local_by_area_code", c[4] + " (" + c[5] + ")",
                "local_by_city", c[4] + (c[3].isEmpty() ? "" : ", " + c[3]) + " (" + c[5] + ")")).collect(Collectors.toList()));
    }

    private boolean available(String city) {
        // A city has availability while any of its numbers is neither reserved nor owned.
        return state.inventory.stream().anyMatch(n -> city.equals(n.city) && !n.reserved && !state.taken(n));
    }

    private State.Num freeNumber(String country) {
        // Takes the first match in inventory order; the country is compared ignoring case.
        return state.inventory.stream().filter(n -> n.free && n.country.equalsIgnoreCase(country) && !n.reserved && !state.taken(n))
                .findFirst().orElse(null);
    }

    /** A free account sends only the free pages of its offer. */
    private boolean sendAllowed(State.Account a, int pages) {
        // An unknown offer gives an allowance of 0.
        String[] offer = state.row("offer", a.offer);
        // The limit is inclusive: with 5 free pages and 3 sent, 2 more pages are allowed but 3 are
        // not.
        return "PAID".equals(a.plan) || a.sentPages + pages <= (offer == null ? 0 : Integer.parseInt(offer[10]));
    }

    /** The overlays of the request (ovrlyArray[] id|page|x|y|w|h, txtArray[] page,font,size,x,y,w,h,text) drawn on copies of the pages. */
    private List<byte[]> stamped(State.Message m, Request q, State.Account acct) {
        // A new list over the same page arrays. set() replaces entries in the copy, so m.pages
        // stays untouched.
        List<byte[]> pages = new ArrayList<>(m.pages);
        for (String o : q.all("ovrlyArray[]")) {
            // Each overlay is id|page|x|y|w|h. Fewer than 6 fields, an unknown signature or a page
            // out of range skip the overlay silently.
            String[] f = o.split("\\|");
            State.Signature sig = f.length < 6 ? null : signature(acct, f[0]);
            int p = f.length < 6 ? 0 : number(f[1], 0);
            if (sig != null && p >= 1 && p <= pages.size()) {
                // number() rounds, so x "10.6" gives 11. Width and height default to 1 when not
                // numeric.
                pages.set(p - 1, Pages.stamp(pages.get(p - 1), sig.image, null, 0, number(f[2], 0), number(f[3], 0), number(f[4], 1), number(f[5], 1)));
            }
        }
        // Overlay images are drawn first, then text, onto the page as it stands by then.
        for (String t : q.all("txtArray[]")) {
            // The limit of 8 keeps commas inside the text: "1,f,14,10,20,100,30,Hello, world"
            // gives text "Hello, world".
            String[] f = t.split(",", 8);
            int p = f.length < 8 ? 0 : number(f[0], 0);
            if (p >= 1 && p <= pages.size()) {
                // The size defaults to 12.
                pages.set(p - 1, Pages.stamp(pages.get(p - 1), null, f[7], number(f[2], 12), number(f[3], 0), number(f[4], 0), number(f[5], 1), number(f[6], 1)));
            }
        }
        return pages;
    }

    /** A page PNG: by the token of initAndGetPage, or by imageID and pageNum within the session. */
    private Object page(Request q, State.Session s, double scale) {
        // A token from initAndGetPage wins over the other parameters. It names the message and
        // page directly, needing no session.
        int[] ref = state.pageTokens.get(q.get("token"));
        // With a token, the message is searched among all messages, not just the account's.
        State.Message m = ref != null ? state.messages.stream().filter(x -> x.mid == ref[0]).findFirst().orElse(null)
                : s == null ? null : state.message(s.account, q.get("imageID"));
        int page = ref != null ? ref[1] : number(q.get("pageNum"), 1);
        if (m == null || page < 1 || page > m.pages.size()) return Reply.json(404, obj("error", "NOT_FOUND", "message", "No such page."));
        // A scale of exactly 1 returns the stored bytes without re-encoding.
        return new Reply(200, "image/png", scale == 1 ? m.pages.get(page - 1) : Pages.scale(m.pages.get(page - 1), scale));
    }

    private Map<String, Object> messageJson(State.Message m) {
        // Numbers are sent as strings, and tags as a single comma-joined string.
        return obj("mid", String.valueOf(m.mid), "folder", m.folder, "Message-Id", "<" + m.mid + "@fax.stand-in>", "From", m.from,
                "To", m.to, "Subject", m.subject, "date_received", m.date.format(SHOWN), "flag_read", m.read ? "1" : "0",
                "tag", String.join(",", m.tags), "filename", "fax" + m.mid + ".pdf", "X-J2-Fax-Pages", String.valueOf(m.pages.size()),
                "X-J2FaxResultCode", "0");
    }

    /** Keeps the first of the tags that differ only in case. */
    private static Predicate<String> distinctIgnoringCase() {
        // A new set for each call, so each stream gets its own memory. It lasts only as long as
        // that stream.
        Set<String> seen = new HashSet<>();
        // add() returns false for a tag already seen in any case, which filters it out.
        return t -> seen.add(t.toLowerCase(Locale.ROOT));
    }

    /** The messages named by a comma list parameter, or null when one of them is not the account's. */
    private List<State.Message> messages(Request q, State.Session s, String param) {
        List<State.Message> found = new ArrayList<>();
        // The parameter is URL-cleaned, then split on commas: "12,13" names two messages.
        for (String id : clean(q.get(param)).split(",")) {
            State.Message m = state.message(s.account, id);
            // One id that is not the account's fails the whole list.
            if (m == null) return null;
            found.add(m);
        }
        return found;
    }

    /** The mailbox a call names by did (or sendDid): one of the account's numbers, else the number logged in with. */
    private String mailbox(Request q, State.Session s) {
        // did wins over sendDid; the value is URL-cleaned first.
        String d = clean(q.get("did").isEmpty() ? q.get("sendDid") : q.get("did"));
        // Cuts off anything from "@", so "5551234@example" becomes "5551234".
        d = d.contains("@") ? d.substring(0, d.indexOf('@')) : d;
        // A number the account does not own quietly falls back to the session's number rather than
        // failing.
        return s.account.numbers.contains(d) ? d : s.did;
    }

    private static State.Signature signature(State.Account a, String id) {
        // The requested id is trimmed before the exact comparison.
        return a.signatures.stream().filter(x -> x.id.equals(id.trim())).findFirst().orElse(null);
    }

    private static State.Contact contact(State.Account a, String id) {
        // Same trimmed, exact id match as signature().
        return a.contacts.stream().filter(x -> x.id.equals(id.trim())).findFirst().orElse(null);
    }

    private static Map<String, Object> pending(State.Account a, String email) {
        // Pending entries are maps whose "email" value is compared ignoring case.
        return a.pendingSendEmails.stream().filter(p -> email.equalsIgnoreCase((String) p.get("email"))).findFirst().orElse(null);
    }

    private static String contactError(Request q) {
        // digits keeps only the digits, to count the fax number's length.
        String fax = q.get("fax").trim(), email = q.get("email").trim(), digits = fax.replaceAll("\\D", "");
        // At least a first or a last name is required.
        if (q.get("firstName").isBlank() && q.get("lastName").isBlank()) return "ma_validation";
        // Either a fax or an e-mail is required. A fax, when given, may hold only digits, spaces
        // and + ( ) . - and must have 7 to 15 digits.
        if (fax.isEmpty() && email.isEmpty() || !fax.isEmpty() && (!fax.matches("[+\\d\\s().-]+") || digits.length() < 7 || digits.length() > 15)) {
            return "InvalidFaxFormat";
        }
        // An e-mail is checked only when one is given.
        return email.isEmpty() || emailError(email) == null ? null : "InvalidEmailFormat";
    }

    /** null for a good address, else the messageCode naming what is wrong with it. */
    private static String emailError(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return "ma_invalid_email_address";
        return email.substring(email.indexOf('@') + 1).matches("([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}") ? null : "ma_email_domain_invalid_error";
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        return list.stream().anyMatch(value::equalsIgnoreCase);
    }

    private static Map<String, Object> messageCode(String code) {
        // A null code means success.
        return obj("messageCode", code == null ? "ma_success" : code);
    }

    private static Map<String, Object> myAccountResult(String code) {
        // Success answers returnCode 200; any code answers -1 alongside it.
        return obj("apiResult", obj("returnCode", code == null ? 200 : -1), "messageCode", code == null ? "ma_success" : code);
    }

    private static Map<String, Object> apiResult(int code) {
        // Wraps a bare return code for the digitizedSignature and addressBook style replies.
        return obj("apiResult", obj("returnCode", code));
    }

    private static Map<String, Object> folderError(String message) {
        // Folder errors still answer with status 200, reporting failure in result "-1".
        return obj("result", "-1", "error", obj("message", message));
    }

    private static Reply mapiError(int status, String error, String message) {
        // The message is repeated as developer_message.
        return Reply.json(status, obj("error", error, "developer_message", message, "message", message));
    }

    /** A string in nested JSON maps, "" when absent. */
    @SuppressWarnings("unchecked")
    private static String at(Map<String, Object> json, String... path) {
        // Walks down the nested maps one key at a time. Reaching a value that is not a map before
        // the path ends yields null, so the result is "".
        Object value = json;
        for (String key : path) value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        // Non-string leaves are turned into text: a number 5 gives "5".
        return value == null ? "" : value.toString();
    }

    private static int number(String text, int otherwise) {
        try {
            // Accepts decimals and rounds half up: "2.5" gives 3 and "2.4" gives 2.
            return (int) Math.round(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            // Text that is not a number gives the fallback.
            return otherwise;
        }
    }

    /** Undoes the extra URL encoding some callers add (e.g. a did encoded twice). */
    private static String clean(String value) {
        // Decodes while a %XX sequence remains, at most 3 times: "%2535" becomes "%35", then "5".
        // Each round also turns "+" into a space.
        for (int i = 0; i < 3 && value.matches(".*%[0-9A-Fa-f]{2}.*"); i++) value = decode(value);
        return value;
    }

    private static String decode(String value) {
        try {
            // Decodes one layer of URL encoding as UTF-8.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed escapes such as "%zz" make URLDecoder throw; the value is then returned
            // unchanged.
            return value;
        }
    }

    private String base(Request q) {
        // The Host header is used as sent, so links point at whatever address the client reached.
        String host = q.exchange.getRequestHeaders().getFirst("Host");
        // With no Host header, links fall back to localhost and the bound port.
        return "http://" + (host == null ? "localhost:" + port() : host);
    }
}
