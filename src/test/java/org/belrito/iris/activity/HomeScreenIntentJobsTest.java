/*
 * Drives HomeScreenActivity under Robolectric against a local StandInServer on a free port. It
 * checks where launch intents, deep links from a web-link page, message and room launches, and
 * call actions take the user. setUp points the saved server address at that server and clears the
 * fast-login flag. start() builds the activity with a saved login and waits until the drawer and
 * voicemail are ready, and deliver() passes later intents through onNewIntent and then lets the
 * main looper settle. CallManager, CallController2, IntentRouter, ServerClient and UserSession are
 * singletons that keep state between tests, so tearDown releases, leaves and resets them before
 * the next test runs.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiClient;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ChatFragment;
import org.belrito.iris.chat.CommonDialogFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.VoiceMailFragment;
import org.belrito.iris.chat.WebLinkFragment;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.IntentRouter;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.FastLoginHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Deep links and launch intents, messages and rooms, and calls, run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenIntentJobsTest {

    /**
     * ANNA is the user that start() signs in and owns the room and bridge. MARCO sends the stored
     * messages and is a directory contact: a contact launch for him dials +390612340002.
     */
    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";
    /**
     * Room id used by the MUC launch test; tearDown leaves it, so a room joined in one test is not
     * still active in the next.
     */
    private static final String ANNAS_ROOM = "anna.rossi-room";

    /**
     * The server is set in setUp for every test, while controller and home are set only once a
     * test builds the activity, so tearDown checks controller for null.
     */
    private StandInServer server;
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server take any free port, and its URL is saved as the server address
        // the app reads, so every request of the test reaches this server.
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        // Cleared here and again in tearDown, so each test's activity starts with fast login not
        // yet run in this process.
        FastLoginHelper.launched.set(false);
    }

    @After
    public void tearDown() {
        // The current call is released before the activity is paused, stopped and destroyed, and
        // CallController2 after it. The room is then left, the server stopped, the HTTP client
        // shut down, and the session and signed-in flag reset, so the next test starts signed out.
        CallManager.getInstance().release();
        // Null when a test failed before any activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CallController2.getInstance().release();
        IntentRouter.getInstance().leaveRoom(ANNAS_ROOM, false);
        server.stop();
        ServerClient.getInstance().shutdown();
        UserSession.getInstance().reset();
        AppState.signedIn.set(false);
        FastLoginHelper.launched.set(false);
    }

    /** Starts the app on Anna's saved login with the intent; she is signed in again first. */
    private void start(Intent intent) throws InterruptedException {
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uPassword", "Anna-2026");
        controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        home = controller.get();
        // menu() is checked for null first, because the adapter may not be set on the RecyclerView
        // yet.
        await(() -> menu() != null && menu().getItemById(1018) != null && CallController2.getInstance().isVoicemailEnabled());
    }

    /** Hands the running home screen a new intent, as a notification, widget or app does. */
    private void deliver(Intent intent) throws InterruptedException {
        // newIntent runs onNewIntent on the running activity; settle() then gives the work it
        // starts about a second to post its results.
        controller.newIntent(intent);
        settle();
    }

    /**
     * Polls every 20 ms for at most 10000 ms, running the main looper's due tasks between polls.
     * The final assertTrue turns a timeout into a test failure rather than a hang or a silent
     * pass.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets background work and what it posts run for a second. */
    private static void settle() throws InterruptedException {
        // 50 rounds of a 20 ms real sleep and a 30 ms advance of the looper clock: about 1 s of
        // wall time for background threads and 1.5 s of looper time for delayed posts.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    private HomeScreenAdapter menu() {
        // The drawer's adapter, read from the RecyclerView each time; it is null until the
        // activity has set it.
        return (HomeScreenAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
    }

    private Fragment content() {
        // Pending transactions run first, so the fragment found is the one just navigated to
        // rather than the one before it.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Builds a message from MARCO to ANNA with window and thread both set to window, saves it in
     * the app's message store and returns it. Launches can then find it by thread, and openMessage
     * can show it.
     */
    private static MessageBean stored(String id, String window) {
        MessageBean message = new MessageBean();
        message.setMessageId(id);
        message.setWindowId(window);
        message.setThreadId(window);
        message.setOwnerId(ANNA);
        message.setSender(MARCO);
        message.setBody("Call me back, please");
        message.setTimestamp(1767225600000L);
        ((IrisApp) RuntimeEnvironment.getApplication()).getMessageStore().saveMessage(message);
        return message;
    }

    /**
     * Always adds a recipients list, even when empty: launch("launch-type", "number") carries an
     * empty ArrayList rather than no extra.
     */
    private static Intent launch(String key, String value, String... recipients) {
        return new Intent().putExtra(key, value).putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList(recipients)));
    }

    /** The number of the call going on, null when there is none. */
    private static String dialled() {
        // The call library's current call, read directly; its original dialled number shows how
        // the app normalised the recipient, for example "+39 06 1234 0002" becomes
        // "+390612340002".
        Call call = CallController.getInstance().getCurrentCall();
        return call != null ? call.getOriginalDialedNumber() : null;
    }

    /** The last analytics event written to the log. */
    private static String lastEvent() {
        // ShadowLog keeps the lines logged under the Analytics tag in order, so the last one is
        // the newest; with none logged, get(-1) throws.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Analytics");
        return events.get(events.size() - 1).msg;
    }

    /** The page of Anna's web link, opened from the drawer, and the client its links go through. */
    private WebViewClient openWebLink() throws InterruptedException {
        // Navigates to menu id 1018 at its drawer position and waits for a WebLinkFragment. It
        // returns the client that Robolectric's WebView shadow holds, so tests can pass URLs to
        // shouldOverrideUrlLoading directly, with a null view.
        home.navigateToMenuItem(menu().getPositionById(1018), 1018, null, null);
        await(() -> content() instanceof WebLinkFragment);
        return shadowOf((WebView) content().requireView().findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    public void aLinkOfAWebPageOpensTheScreenItNames() throws Exception {
        start(new Intent());
        WebViewClient page = openWebLink();
        // true means the app took the URL itself instead of loading it; the directory opens as an
        // ActivityFragment and the event records the outcome and the URL.
        assertTrue(page.shouldOverrideUrlLoading(null, "iris://directory"));
        assertTrue(content() instanceof ActivityFragment);
        assertEquals("Deep Link / OK / iris://directory", lastEvent());
    }

    @Test
    public void deepLinkHostsFollowTheirRules() throws Exception {
        start(new Intent());
        WebViewClient page = openWebLink();
        // a page of the web, and a host the app does not know, load as pages
        assertFalse(page.shouldOverrideUrlLoading(null, "https://intranet.belrito.com/people"));
        assertFalse(page.shouldOverrideUrlLoading(null, "iris://nosuchscreen"));
        // a web link of the config by its ref; an unknown ref opens nothing
        assertTrue(page.shouldOverrideUrlLoading(null, "iris://weblink?ref=nobody"));
        // An unknown ref is still taken (true) but is logged as unrecognized, and the content
        // stays as it was.
        assertEquals("Deep Link / unrecognized scheme / iris://weblink?ref=nobody", lastEvent());
        // The current fragment is kept so the await can tell a new WebLinkFragment from the old
        // one, and so "close" can be checked to return to exactly this one.
        Fragment before = content();
        assertTrue(page.shouldOverrideUrlLoading(null, "iris://weblink?ref=People"));
        await(() -> content() instanceof WebLinkFragment && content() != before);
        // "close" closes the page, back to the one before
        assertTrue(shadowOf((WebView) content().requireView().findViewById(R.id.webview)).getWebViewClient()
                .shouldOverrideUrlLoading(null, "iris://close"));
        assertEquals(before, content());
    }

    @Test
    public void aMessageNotificationOnAColdStartOpensTheMessageOnceSignedIn() throws Exception {
        // Unlike start(), there is no wait for the drawer here; the only wait is for the message
        // screen, which the msgId extra opens after the automatic sign-in.
        MessageBean message = stored("m1", MARCO);
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uPassword", "Anna-2026");
        controller = Robolectric.buildActivity(HomeScreenActivity.class, new Intent().putExtra("msgId", "m1")).setup();
        home = controller.get();
        // once she is signed in again the message opens, and the progress shown meanwhile goes
        await(() -> content() instanceof CallFragment);
        // Compared by id, because the fragment's message is not necessarily the object that was
        // saved.
        assertEquals(message.getMessageId(), ((CallFragment) content()).getCurrentMessage().getMessageId());
        assertFalse(AppUtils.isProgressShowing());
    }

    @Test
    public void aMessageLaunchOpensItsThreadOrStartsAChatWithItsRecipients() throws Exception {
        stored("m1", MARCO);
        start(new Intent());
        // stored() set the thread to MARCO, so a message launch with that threadId opens m1 in a
        // CallFragment.
        deliver(launch("launch-action", "message", MARCO).putExtra("threadId", MARCO));
        assertEquals("m1", ((CallFragment) content()).getCurrentMessage().getMessageId());

        // A thread with no stored message and launch-type chat starts a ChatFragment with
        // chat_type 2 and one member, the single recipient.
        deliver(launch("launch-action", "message", MARCO).putExtra("threadId", "new-thread").putExtra("launch-type", "chat"));
        assertTrue(content() instanceof ChatFragment);
        assertEquals(2, content().getArguments().getInt("chat_type"));
        assertEquals(1, ((List<?>) content().getArguments().getSerializable("members")).size());

        // a thread with no messages and no recipients opens nothing
        Fragment chat = content();
        deliver(launch("launch-action", "message").putExtra("threadId", "other-thread"));
        assertEquals(chat, content());
    }

    @Test
    public void launchTypesCallTheNumberTheContactOrTheRoom() throws Exception {
        start(new Intent());
        // The recipient is dialled with its spaces removed: "+39 06 1234 0002" becomes
        // "+390612340002".
        deliver(launch("launch-type", "number", "+39 06 1234 0002"));
        assertEquals("+390612340002", dialled());
        // Released between cases, so dialled() reads null unless the next launch places a call.
        CallManager.getInstance().release();

        // a deep link with no recipients does nothing
        deliver(launch("launch-type", "number"));
        assertNull(dialled());

        // The contact is looked up in the directory and his number is dialled, the same number as
        // the launch above.
        deliver(launch("launch-type", "contact", MARCO));
        assertEquals("+390612340002", dialled());
        CallManager.getInstance().release();

        // someone the directory does not know: the search's progress goes, and no call
        deliver(launch("launch-type", "contact", "nobody@belrito.com"));
        assertFalse(AppUtils.isProgressShowing());
        assertNull(dialled());

        // a room: the owner's conference bridge
        deliver(launch("launch-type", "room", ANNA));
        // A room launch for the owner ANNA dials her bridge, +390612340100.
        assertEquals("+390612340100", dialled());
    }

    @Test
    public void sharedTextVoicemailAndTheCallNotificationReachTheirScreens() throws Exception {
        start(new Intent());
        // Plain text shared with ACTION_SEND opens a chat, with the text passed on as its
        // shared_text argument.
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at ten"));
        assertTrue(content() instanceof ChatFragment);
        assertEquals("See you at ten", content().getArguments().getString("shared_text"));

        deliver(new Intent("action_voicemail"));
        assertTrue(content() instanceof VoiceMailFragment);

        // the call notification of a call going on brings up its call screen
        deliver(launch("launch-action", "call", "+390612340002"));
        assertEquals("+390612340002", dialled());
        // action_voice_call while a call is going on shows CallController2's call dialog.
        deliver(new Intent("action_voice_call"));
        assertTrue(CallController2.getInstance().isCallDialogShowing());
    }

    @Test
    public void settingsOpenFromTheCallNotificationAndTheWidget() throws Exception {
        start(new Intent());
        // The first posted notification's content PendingIntent is read back through the shadows,
        // and its saved intent is delivered as a tap on it would deliver it.
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        deliver(tapped);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG));
        assertEquals("Settings - Notification / call control settings - notification", lastEvent());
        // The back-stack count is taken with settings open, so the widget intent below can be
        // checked to add no entry.
        int entries = home.getSupportFragmentManager().getBackStackEntryCount();

        // settings already open are not opened again
        deliver(new Intent("widget_settings"));
        assertEquals("Settings - Widget / call control settings - widget", lastEvent());
        assertEquals(entries, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletSettingsAndDeepLinkedScreensOpenInTheCommonDialog() throws Exception {
        start(new Intent());
        deliver(new Intent("widget_settings"));
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG);
        assertEquals(2006, dialog.getArguments().getInt("fragmentId"));

        WebViewClient page = openWebLink();
        assertTrue(page.shouldOverrideUrlLoading(null, "iris://dialpad"));
        // settle() lets the dialog's transaction and the posts it makes run before the fragment is
        // looked up by tag.
        settle();
        dialog = home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG);
        assertEquals(1009, dialog.getArguments().getInt("fragmentId"));
    }

    @Test
    public void roomsAreJoinedLeftAndCalledFromTheBanner() throws Exception {
        start(new Intent());
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        TextView join = home.findViewById(R.id.joinRoomId);
        TextView call = home.findViewById(R.id.callRoomId);
        // a MUC launch joins her room; in its window the banner offers to leave it
        deliver(new Intent().putExtra("launch-action", "muc-room").putExtra("roomId", ANNAS_ROOM));
        assertTrue(IntentRouter.getInstance().isRoomActive(ANNAS_ROOM));
        // The stored message's window is the room, so opening it puts the room's window in
        // content_frame.
        home.openMessage(stored("r1", ANNAS_ROOM));
        settle();
        // false opens the drawer without animation, so the banner's visibility and text can be
        // read at once.
        drawer.openDrawer(Gravity.START, false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rooms_layout_root).getVisibility());
        assertEquals(home.getString(R.string.menu_leave_room), join.getText().toString());
        // While the room is active, the click leaves it.
        join.performClick();
        assertFalse(IntentRouter.getInstance().isRoomActive(ANNAS_ROOM));

        // joining again takes up the room's window shown
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
        assertEquals(home.getString(R.string.join_room), join.getText().toString());
        // The window is kept so the test can check that joining does not replace the content.
        Fragment window = content();
        join.performClick();
        settle();
        assertEquals(window, content());

        // callRoomId is shown for the room, and its click dials the owner's bridge, as the room
        // launch did.
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        assertEquals("+390612340100", dialled());
    }

    @Test
    public void aCallFromTheDialPadShowsTheCallBarItsScreenAndEnds() throws Exception {
        start(new Intent());
        // Menu id 1010 is opened before 1009, so the back press below returns to the
        // CallsFragment, which shows the call bar.
        home.navigateToMenuItem(menu().getPositionById(1010), 1010, null, null);
        home.navigateToMenuItem(menu().getPositionById(1009), 1009, null, null);
        View pad = content().requireView();
        ((EditText) pad.findViewById(R.id.dialpad_number)).setText("+390612340002");
        pad.findViewById(R.id.dialpad_call).performClick();
        assertEquals("+390612340002", dialled());

        // back on the call history the bar shows the call; a tap brings its screen up
        home.onBackPressed();
        settle();
        assertTrue(content() instanceof CallsFragment);
        View bar = home.findViewById(R.id.call_progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        settle();
        assertTrue(CallController2.getInstance().isCallDialogShowing());

        // the call library asks for a number to transfer the call to
        CallController.getInstance().getCallCallbacks().requestNumber(2);
        settle();
        assertEquals(2, content().getArguments().getInt("type"));
        ((EditText) content().requireView().findViewById(R.id.new_call_number)).setText("+390655501234");
        content().requireView().findViewById(R.id.new_call_start).performClick();
        settle();
        assertEquals("+390655501234", dialled());

        // the call ends: its screen and bar go, and the history shows the call once it is logged
        String logs = XsiClient.getService(server.getUrl(), ANNA, AppPreferences.getToken(), "directories/CallLogs");
        XsiClient.putService(server.getUrl(), ANNA, AppPreferences.getToken(), "directories/CallLogs", logs.replace("<placed>",
                "<placed><callLogsEntry><phoneNumber>+390612340002</phoneNumber><name>Marco Bianchi</name>"
                + "<time>2026-01-04T10:00:00.000+01:00</time><callLogId>104</callLogId></callLogsEntry>"));
        // Clearing the library's current call and refreshing lets CallController2 see that no call
        // is left, which takes down the dialog and the bar.
        CallController.getInstance().setCurrentCall(null);
        CallController2.getInstance().refreshCalls();
        settle();
        assertFalse(CallController2.getInstance().isCallDialogShowing());
        assertEquals(View.GONE, bar.getVisibility());
        // After the refresh the history list counts 4 rows, including the entry inserted above.
        assertEquals(4, ((ListView) content().requireView().findViewById(R.id.calls_list)).getCount());
    }

    @Test
    public void aCallOnAnotherDeviceIsOfferedAndPulled() throws Exception {
        // A fresh token for ANNA is saved first, because the putService calls below send
        // AppPreferences.getToken() with each request.
        AppPreferences.putString("uToken", server.issueToken(ANNA, 600));
        XsiClient.putService(server.getUrl(), ANNA, AppPreferences.getToken(), "calls",
                "<Calls><call><address>tel:+39 06 5550 1234</address></call></Calls>");
        start(new Intent());
        // Menu id 1029 pulls the call listed on the server; its address "tel:+39 06 5550 1234" is
        // dialled as "+390655501234".
        home.navigateToMenuItem(menu().getPositionById(1029), 1029, null, null);
        settle();
        assertEquals("+390655501234", dialled());
        CallManager.getInstance().release();

        // nothing to pull: an error
        XsiClient.putService(server.getUrl(), ANNA, AppPreferences.getToken(), "calls", "<Calls/>");
        home.navigateToMenuItem(menu().getPositionById(1029), 1029, null, null);
        settle();
        assertNull(dialled());
        // With no call to pull, the latest dialog's message view holds pull_call_error.
        assertEquals(home.getString(R.string.pull_call_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theVoipSwitchMakesVoipTheOutgoingCallOption() throws Exception {
        start(new Intent());
        // The switch's menu id comes from an integer resource rather than a literal.
        int voip = home.getResources().getInteger(R.integer.menu_use_voip);
        // The option before the switch is kept, so turning the switch off can be checked to
        // restore it.
        int before = CallSettings.getInstance().getOutgoingCallOption();
        menu().getSwitch(voip).setChecked(true);
        settle();
        // Switching on sets option 3 both locally and in the server's OutgoingCallOption service,
        // and checks the menu entry.
        assertEquals(3, CallSettings.getInstance().getOutgoingCallOption());
        assertTrue(XsiClient.getService(server.getUrl(), ANNA, AppPreferences.getToken(), "services/OutgoingCallOption")
                .contains("<option>3</option>"));
        assertTrue(menu().getItemById(voip).isChecked());

        menu().getSwitch(voip).setChecked(false);
        settle();
        assertEquals(before, CallSettings.getInstance().getOutgoingCallOption());
        assertFalse(menu().getItemById(voip).isChecked());
    }
}
