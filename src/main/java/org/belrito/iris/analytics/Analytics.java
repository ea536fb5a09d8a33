package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's analytics events: screens shown, calls, settings opened, deep links and
 * sign-out. Events are kept in order, up to MAX_EVENTS, and written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static final int MAX_EVENTS = 500;

    private static final Analytics instance = new Analytics();

    private final List<Event> events = new ArrayList<>();
    private final Tracker tracker = new Tracker();
    private String callOrigin;

    /** One recorded event. */
    public static class Event {
        public final String category;
        public final String action;
        public final String label;
        public final long time;

        Event(String category, String action, String label) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.time = System.currentTimeMillis();
        }
    }

    /** Records deep-link attempts. */
    public class Tracker {

        /** Records a deep link with its status, e.g. "OK" or "unrecognized scheme". */
        public void trackDeepLink(String uri, String status) {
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
        synchronized (events) {
            if (events.size() == MAX_EVENTS) {
                events.remove(0);
            }
            events.add(new Event(category, action, label));
        }
        Logger2.d(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }

    /** The recorded events, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
