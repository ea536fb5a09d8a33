/*
 * Keeps one lazily built OkHttp client behind synchronized static methods, so all threads see the
 * same instance. cancelAllRequests works through its dispatcher and reset evicts its pool. After
 * reset, the next getClient call builds a fresh client with its own pool and dispatcher.
 */
package org.belrito.iris.http;

import okhttp3.OkHttpClient;

/**
 * Holds the app's base HTTP client. Every client of the app is built from it, so they share one
 * connection pool and one dispatcher, and its requests can be cancelled all at once.
 */
public class HttpUtils {

    private static OkHttpClient client;

    private HttpUtils() {
    }

    /** The base client, built on first use. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Cancels every queued and running request of the app. */
    public static synchronized void cancelAllRequests() {
        if (client != null) {
            client.dispatcher().cancelAll();
        }
    }

    /** Closes the pooled connections and drops the base client; the next request builds a new one. */
    public static synchronized void reset() {
        if (client != null) {
            client.connectionPool().evictAll();
            client = null;
        }
    }
}
