/*
 * Formats analytics events as one debug log line each, through a single eagerly created instance.
 * A call origin set beforehand is kept until it is replaced, cleared with null or cleared by
 * sign-out, and labels pull-call events that bring no origin of their own.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger2;

/**
 * Records the app's analytics events: screens shown, calls, settings opened, deep links and
 * sign-out. Events are written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static final Analytics instance = new Analytics();

    private final Tracker tracker = new Tracker();
    private String callOrigin;

    /** Records deep-link attempts. */
    public class Tracker {

        /** Records a deep link with its status, e.g. "OK" or "unrecognized scheme". */
        public void trackDeepLink(String uri, String status) {
            // Tracker is an inner class, so this goes through the one Analytics instance.
            trackEvent("Deep Link", status, uri);
        }
    }

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    /** Where the next call is placed from; it labels the pull-call event. Null clears it. */
    public void setCallOrigin(String origin) {
        callOrigin = origin;
    }

    /** Records a screen shown. */
    public void trackScreen(String screenName) {
        trackEvent("Screen", screenName, null);
    }

    /** Records a sign-out and forgets the call origin. */
    public void onSignOut() {
        trackEvent("Session", "Sign Out", null);
        callOrigin = null;
    }

    /** Records a pulled call, labelled with the given origin, else the call origin set. */
    public void trackPullCall(String origin) {
        // E.g. after setCallOrigin("menu"), trackPullCall(null) labels the event "menu" while
        // trackPullCall("dialer") uses "dialer"; the origin is not cleared here.
        trackEvent("Calling", "Pull Call", origin != null ? origin : callOrigin);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    /** Records an event: its category, its name and a label (may be null). */
    public void trackEvent(String category, String action, String label) {
        // Logs e.g. "Calling / Pull Call / menu"; a null label drops the last part.
        Logger2.d(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }
}
