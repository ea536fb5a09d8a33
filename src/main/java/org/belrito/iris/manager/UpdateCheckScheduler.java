/*
 * Keeps a single delayed check on the main looper, due one day after the last check time stored in
 * the preferences.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.util.AppPreferences;

/**
 * Schedules the automatic update checks of the running app: one a day after the last check. A
 * check that finds an update keeps it (ServerClient.checkForUpdate) and schedules the next.
 */
public class UpdateCheckScheduler {

    /** Time between two automatic checks, in ms. */
    public static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final UpdateCheckScheduler instance = new UpdateCheckScheduler();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel whatever postDelayed
     * queued earlier.
     */
    private final Runnable check = () -> ServerClient.getInstance().checkForUpdate(null, null, true);

    private UpdateCheckScheduler() {
    }

    public static UpdateCheckScheduler getInstance() {
        return instance;
    }

    /**
     * Schedules the next check a day after the last one, at once when that is past, in place of
     * one scheduled before.
     */
    public void scheduleNextCheck(Context context) {
        long due = AppPreferences.getLastUpdateCheckTime() + CHECK_INTERVAL;
        handler.removeCallbacks(check);
        // Example: a last check 20 hours ago gives a delay of 4 hours; one 30 hours ago gives a
        // negative difference, which is clamped to 0, so the check runs at once.
        handler.postDelayed(check, Math.max(0, due - System.currentTimeMillis()));
    }
}
