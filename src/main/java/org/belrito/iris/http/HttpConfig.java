/*
 * Carries the timeout, in seconds, that callers such as ServerClient pass when they build an HTTP
 * client.
 */
package org.belrito.iris.http;

/**
 * Settings the app's HTTP clients are built with.
 */
public class HttpConfig {

    private final long timeoutSeconds;

    public HttpConfig(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Connect, read and write timeout, in seconds. */
    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
