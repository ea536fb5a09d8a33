/*
 * Gates the session's start behind a running flag so the service start and the message refresh run
 * once per session; stop clears the flag, so the next start runs both again.
 */
package org.belrito.iris.app;

import com.belrito.android.logging.Logger2;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;

/**
 * Runs the signed-in session: the session service, and the message history fetched into the
 * message store when the session starts. IrisApp starts it once the user is signed in; sign-out
 * stops it.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";

    private boolean running;

    /** Starts the session service and fetches the messages the store does not hold yet. */
    synchronized void start() {
        // A repeated start while running does nothing; synchronized keeps two callers from both
        // passing this check.
        if (running) {
            return;
        }
        running = true;
        Logger2.d(TAG, "Session started");
        UserSession.getInstance().startService();
        ServerClient.getInstance().refreshMessages();
    }

    /** Stops the session service. */
    public synchronized void stop() {
        running = false;
        UserSession.getInstance().stopService();
        Logger2.d(TAG, "Session stopped");
    }
}
