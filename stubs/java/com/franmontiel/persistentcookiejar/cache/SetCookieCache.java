/*
 * Replacement of PersistentCookieJar's SetCookieCache (see PersistentCookieJar): the jar's cookies
 * in memory, one per name, domain and path, a newer cookie replacing an older one.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public SetCookieCache() {
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            // Identity here ignores secure and hostOnly, which the library's cache also compares.
            cookies.put(cookie.name() + "|" + cookie.domain() + cookie.path(), cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
