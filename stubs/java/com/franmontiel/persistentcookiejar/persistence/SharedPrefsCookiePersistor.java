/*
 * Replacement of PersistentCookieJar's SharedPrefsCookiePersistor (see PersistentCookieJar): keeps
 * cookies in SharedPreferences, each as its Set-Cookie text under its name, domain and path.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // The key is "secure|domain|path|name"; the cookie is read back as set by that host.
            String[] parts = key.split("\\|", 4);
            HttpUrl url = new HttpUrl.Builder().scheme(parts[0].equals("true") ? "https" : "http")
                    .host(parts[1]).encodedPath(parts[2]).build();
            Cookie cookie = Cookie.parse(url, (String) entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            // Stores the cookie's Set-Cookie text, unlike the library, which stores a serialized
            // encoding of the cookie.
            editor.putString(key(cookie), cookie.toString());
        }
        editor.commit();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.commit();
    }

    private static String key(Cookie cookie) {
        // The library's key is instead scheme, "://", domain and path, then "|" and the name.
        return cookie.secure() + "|" + cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
    }
}
