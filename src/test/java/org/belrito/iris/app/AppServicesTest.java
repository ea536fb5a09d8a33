/*
 * Exercises three app-wide services under Robolectric: NotificationStore handing notifications to
 * a registered NavigationListener, Analytics writing events under the "Analytics" log tag with an
 * optional call origin, and CallFeatureWidgetProvider drawing the sign-in state from
 * AppPreferences. NotificationStore and Analytics are singletons that live across tests. tearDown
 * therefore empties the store and clears the origin, so a later test does not see earlier
 * notifications or an origin suffix on its events.
 */
package org.belrito.iris.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.listener.NavigationListener;
import org.belrito.iris.manager.NotificationStore;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * Robolectric's application instance, used here only to reach the shadowed AppWidgetManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NotificationStore.getInstance().clear();
        Analytics.getInstance().setCallOrigin(null);
    }

    /** The store hands the newest pending notification to the registered screen. */
    @Test
    public void notificationStoreHandsTheNewestOnToTheScreen() {
        // Records every argument of dispatchUpdate in order, null included, so the later indices
        // trace each delivery.
        final List<Notification> shown = new ArrayList<>();
        NavigationListener screen = new NavigationListener() {
            @Override
            public void showNotificationSnackbar(Notification notification) {
            }

            @Override
            public void dispatchUpdate(Notification notification) {
                shown.add(notification);
            }
        };
        NotificationStore store = NotificationStore.getInstance();
        // Two different ids go in before anyone listens; 1018 is added last, so it is the newest.
        store.add(new Notification(1012, "Offline"));
        store.add(new Notification(1018, "No voicemail"));

        // Registering only schedules the hand-over: shown stays empty until the main looper is
        // idled on the next line.
        store.register(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No voicemail", shown.get(0).getText());

        // the same id again replaces the pending one and becomes the newest
        store.add(new Notification(1012, "Still offline"));
        // Still 2, not 3: re-adding 1012 replaced its entry instead of duplicating it.
        assertEquals(2, store.getCount());
        // Trace of the deliveries: the re-add already sent "Still offline" (index 1); removing
        // 1012 sends the next newest, 1018 (index 2); removing 1018 sends null (index 3).
        store.remove(1012);
        store.remove(1018);
        // A second removal of an id that is already gone delivers nothing, which the size check of
        // 4 below depends on.
        store.remove(1018);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Still offline", shown.get(1).getText());
        assertEquals(1018, shown.get(2).getId());
        // Null is what the screen receives once the store has nothing left.
        assertNull(shown.get(3));
        assertEquals(4, shown.size());
        assertEquals(0, store.getCount());
    }

    @Test
    public void analyticsRecordsEventsWithTheCallOrigin() {
        Analytics analytics = Analytics.getInstance();
        // Logged before any origin is set, so this event carries no origin suffix.
        analytics.trackEvent("Calling", "Incoming", "voip");
        analytics.setCallOrigin("Dial Pad");
        // With an origin set, the pull-call event gets " / Dial Pad" appended after its category
        // and action.
        analytics.trackPullCall(null);
        assertEquals("Calling / Pull Call / Dial Pad", last());

        // Signing out clears the origin, as the shorter message on the next check shows.
        analytics.onSignOut();
        analytics.trackPullCall(null);
        assertEquals("Calling / Pull Call", last());

        // The tracker logs deep-link events as "Deep Link / reason / uri", with the reason placed
        // before the link.
        analytics.getTracker().trackDeepLink("iris://call?to=1", "unrecognized scheme");
        assertEquals("Deep Link / unrecognized scheme / iris://call?to=1", last());
    }

    /** The last event written to the log. */
    private static String last() {
        // Robolectric's captured log for the tag; with no entries, indexing at size minus one
        // throws instead of returning null.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Analytics");
        return events.get(events.size() - 1).msg;
    }

    /** A placed widget shows who is signed in and opens the call settings. */
    @Test
    public void widgetShowsTheSignInStateAndOpensTheSettings() {
        // Each createWidget call runs the provider for a new id, so a widget reflects the
        // preferences as they stand when it is created.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(CallFeatureWidgetProvider.class, R.layout.widget_call_feature);
        View view = widgets.getViewFor(id);
        TextView status = view.findViewById(R.id.widget_status);
        assertEquals("Signed out", status.getText().toString());

        AppPreferences.putString("uName", "anna.rossi@belrito.com");
        AppPreferences.putString("uToken", "token");
        // Seconds since the epoch plus 3600, so the token is still valid for an hour when the
        // second widget is drawn.
        AppPreferences.putLong("uTokenExpiration", System.currentTimeMillis() / 1000 + 3600);
        // A second widget is placed rather than reusing the first, because the first was drawn
        // before the credentials existed.
        id = widgets.createWidget(CallFeatureWidgetProvider.class, R.layout.widget_call_feature);
        status = widgets.getViewFor(id).findViewById(R.id.widget_status);
        assertEquals("Signed in as anna.rossi@belrito.com", status.getText().toString());

        widgets.getViewFor(id).findViewById(R.id.widget_settings).performClick();
        // The settings button is expected to start an activity whose intent action is
        // "widget_settings".
        assertEquals("widget_settings", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
