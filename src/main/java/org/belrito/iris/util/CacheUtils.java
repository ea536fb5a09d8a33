/*
 * Gives the periodic refresh one static entry point, which asks the shared ServerClient for new
 * messages only while a session token is present.
 */
package org.belrito.iris.util;

import org.belrito.iris.http.ServerClient;

/**
 * The periodic refresh of the session's data.
 */
public class CacheUtils {

    private CacheUtils() {
    }

    /**
     * Fetches the messages newer than the newest one the message store holds, for the session of
     * cacheToken; without a session token nothing is fetched.
     */
    public static void refresh(String cacheToken) {
        if (cacheToken != null) {
            ServerClient.getInstance().refreshMessages();
        }
    }
}
