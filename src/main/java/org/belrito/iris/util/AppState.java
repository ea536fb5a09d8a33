/*
 * Flags shared across threads; the AtomicBoolean lets any thread read or set signedIn without
 * locking.
 */
package org.belrito.iris.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide state of the app.
 */
public class AppState {

    /** A user is signed in: set by a successful login, cleared last in the session teardown. */
    public static final AtomicBoolean signedIn = new AtomicBoolean(false);

    private AppState() {
    }
}
