package com.j2.fax.rest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar of the Retrofit clients. Every cookie the servers set (the login session, "sidc",
 * "brand", "cuskey", ...) is kept in the SharedPreferences file "restCookies", so it outlives the
 * process, until it expires or removeAll() is called.
 */
public class PersistentCookieStore implements CookieJar {

    private static final String COOKIE_PREFS = "restCookies";

    private final SharedPreferences cookiePrefs;
    // key "name|domain|path" -> cookie
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        // Stored as the Set-Cookie text of each cookie; host-only cookies carry no domain there, so
        // they are parsed back against their own host.
        for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
            String[] key = entry.getKey().split("\\|", 3);
            if (key.length < 3 || !(entry.getValue() instanceof String)) {
                continue;
            }
            HttpUrl url = HttpUrl.parse("http://" + key[1] + key[2]);
            Cookie cookie = url == null ? null : Cookie.parse(url, (String) entry.getValue());
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
        removeExpired();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
        SharedPreferences.Editor editor = cookiePrefs.edit();
        for (Cookie cookie : responseCookies) {
            String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
            // A cookie set with a date in the past is the server deleting it.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                editor.putString(key, cookie.toString());
            }
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        removeExpired();
        List<Cookie> matching = new ArrayList<>();
        for (Cookie cookie : cookies.values()) {
            if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }

    /**
     * The value of the cookie with the given name (case-insensitive), whatever its domain, or ""
     * when there is none.
     */
    public synchronized String getCookieValue(String name) {
        removeExpired();
        String value = "";
        for (Cookie cookie : cookies.values()) {
            if (cookie.name().equalsIgnoreCase(name)) {
                value = cookie.value();
            }
        }
        return value;
    }

    public synchronized void removeAll() {
        cookies.clear();
        cookiePrefs.edit().clear().apply();
    }

    private void removeExpired() {
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            if (entry.getValue().expiresAt() < System.currentTimeMillis()) {
                if (editor == null) {
                    editor = cookiePrefs.edit();
                }
                editor.remove(entry.getKey());
                it.remove();
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }
}
