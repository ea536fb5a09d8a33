/*
 * Exercises what the home screen does with local broadcasts, push messages, timers, connectivity
 * changes and warnings, with each user's data held by a StandInServer that tests edit through data
 * before or after start. start saves a valid token and the login, registers a counter of config
 * downloads, builds the activity and waits for fast login and the first downloads before zeroing
 * the counter. send and push deliver broadcasts and drain the main looper; await and settle let
 * asynchronous requests answer; shown counts dialogs by message prefix. tearDown resets the
 * singletons, stores and room state a test may change.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.session.LoginManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.chat.AnyWhereDetailFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.UpdatePasswordFragment;
import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.IntentRouter;
import org.belrito.iris.manager.NotificationStore;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.push.PushService;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.FastLoginHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The broadcasts, pushes and warnings the home screen answers, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenBroadcastJobsTest {

    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";
    /**
     * The room id every push built by push carries; tearDown leaves it, because the join-accepted
     * test makes it active.
     */
    private static final String ROOM = "marco.bianchi-room";

    private StandInServer server;
    private ActivityController<HomeScreenActivity> controller;
    /**
     * Counts "on_config_complete" broadcasts; start zeroes it once the start-up downloads are
     * over, so a test counts only the downloads it triggers.
     */
    private final AtomicInteger configDownloads = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        FastLoginHelper.launched.set(false);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        ServerClient.getInstance().shutdown();
        UserSession.getInstance().reset();
        // Notifications and the joined room live in singletons, so they are cleared here or the
        // next test would see them.
        NotificationStore.getInstance().clear();
        IntentRouter.getInstance().leaveRoom(ROOM, false);
        AppState.signedIn.set(false);
        FastLoginHelper.launched.set(false);
    }

    /** Starts the home screen of a user whose login is saved, once the fast login is done. */
    private HomeScreenActivity start(String user) throws InterruptedException {
        // A token issued by the server itself, so fast login against it succeeds without a
        // password sign-in.
        AppPreferences.putString("uToken", server.issueToken(user, StandInServer.TOKEN_LIFETIME));
        AppPreferences.putInt("uTokenType", LoginActivity.TOKEN_TYPE_XSI);
        // The expiration is in seconds since the epoch: current milliseconds divided by 1000, plus
        // the lifetime; the sign-in warning test overwrites it in the same unit.
        AppPreferences.putLong("uTokenExpiration", System.currentTimeMillis() / 1000 + StandInServer.TOKEN_LIFETIME);
        AppPreferences.putString("uName", user);
        // The saved password has to match the account of the chosen user.
        AppPreferences.putString("uPassword", user.equals(ANNA) ? "Anna-2026" : "Marco-2026");
        // Registered before the activity is built, so downloads triggered during setup are counted
        // too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                configDownloads.incrementAndGet();
            }
        }, new IntentFilter("on_config_complete"));
        controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity activity = controller.get();
        // Start-up counts as done once LOGIN_STATUS reads 100 and at least two config downloads
        // have finished.
        await(() -> AppPreferences.getInt("LOGIN_STATUS", -1) == 100 && configDownloads.get() >= 2);
        // Lets requests still under way answer before the counter is zeroed, so a late start-up
        // download is not counted against the test.
        settle();
        configDownloads.set(0);
        return activity;
    }

    /**
     * Polls every 20 ms while draining the main looper, for at most 10000 ms; the final assertTrue
     * fails if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the requests under way answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static HomeScreenAdapter menu(HomeScreenActivity activity) {
        return (HomeScreenAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
    }

    private static Drawable navIcon(HomeScreenActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.menu_tool_bar)).getNavigationIcon();
    }

    /** The layers of the menu icon: 2 with the voicemail or message badge, 4 with notifications. */
    private static int badgeLayers(HomeScreenActivity activity) {
        Drawable icon = navIcon(activity);
        return icon instanceof LayerDrawable ? ((LayerDrawable) icon).getNumberOfLayers() : 0;
    }

    /** What the stand-in keeps for a user. */
    private JsonObject data(String user) {
        // Reads the server's private users field reflectively; Gson hands back the stored object
        // itself, so edits made to it change what the server answers from then on.
        return ((JsonObject) ReflectionHelpers.getField(server, "users")).getAsJsonObject(user);
    }

    /** A chat message sent from another device. */
    private void write(String from, String to, String body) throws IOException {
        // Runs synchronously on the test thread and closes the response; the body is built by
        // concatenation, so to and body must not contain quotes or backslashes.
        new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/ums/messages")
                .header("Authorization", "BroadWorksSSO " + server.issueToken(from, 600))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"to\":\"" + to + "\",\"body\":\"" + body + "\"}"))
                .build()).execute().close();
    }

    private static void send(HomeScreenActivity activity, Intent intent) {
        // LocalBroadcastManager delivers on the main looper, so idle makes the receivers run
        // before send returns.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The push of that type, as the push service hands it on, about the room ROOM. */
    private static void push(HomeScreenActivity activity, String type) {
        // Laid out as the push service forwards it: a type string plus a nested data bundle that
        // names the room.
        Bundle message = new Bundle();
        message.putString("type", type);
        Bundle data = new Bundle();
        data.putString("roomId", ROOM);
        message.putBundle("data", data);
        send(activity, new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
    }

    /** How many dialogs were shown with a message that starts so. */
    private static int shown(String message) {
        // ShadowDialog keeps every dialog shown in the test, closed ones too, so the count is
        // cumulative; dialogs without a standard message view are skipped, and a prefix match
        // counts formatted messages.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && text.getText().toString().startsWith(message)) {
                count++;
            }
        }
        return count;
    }

    /** The home screen goes to the background and comes back. */
    private void returnToApp() throws InterruptedException {
        // Walks the lifecycle a return from the background takes, then lets the requests it starts
        // answer.
        controller.pause().stop().restart().start().resume();
        settle();
    }

    @Test
    public void dndStaysThroughAMenuRebuildAndABroadcastWithoutTheValueEndsIt() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        String action = activity.getString(R.string.call_fwd_donotdisturb);
        // Switching do-not-disturb on first, then rebuilding the menu through a config download,
        // checks that the title survives the rebuild.
        send(activity, new Intent(action).putExtra("donotdisturb_value", true));
        activity.refreshData(false);
        await(() -> configDownloads.get() == 1);
        assertEquals(R.string.dnd_enabled, menu(activity).getItemById(1027).getTitleResId());

        // A broadcast without the extra switches it off; the preference is read with default true,
        // so false proves the value false was stored.
        send(activity, new Intent(action));
        assertEquals(0, menu(activity).getItemById(1027).getTitleResId());
        assertFalse(AppPreferences.getBoolean("donotdisturb", true));
    }

    @Test
    public void newTextPushFetchesTheMessageAndBadgesTheMenuIcon() throws Exception {
        HomeScreenActivity activity = start(MARCO);
        // Counted before the push, so the check does not depend on how many messages the start-up
        // load brought in.
        int held = ((IrisApp) activity.getApplication()).getMessageStore().getMessageCount();
        // Anna writes to Marco from another device
        write(ANNA, MARCO, "Ciao");

        push(activity, "NewText");
        // The badge appears at once, because send drained the looper; the fetch itself is awaited
        // below.
        assertEquals(2, badgeLayers(activity));
        await(() -> ((IrisApp) activity.getApplication()).getMessageStore().getMessageCount() == held + 1);
    }

    @Test
    public void pushedNewTextBringsTheMessageToTheMessagesList() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        int held = ((IrisApp) activity.getApplication()).getMessageStore().getMessageCount();
        write(MARCO, ANNA, "Ciao Anna");

        // the push host hands the push to the app's push service
        PushService push = Robolectric.buildService(PushService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder(ANNA).addData("type", "NewText").addData("from", MARCO).build());
        ListView list = activity.findViewById(R.id.settings_list);
        // The newest row is expected first, with the message body as its last line.
        await(() -> list.getCount() > 0 && String.valueOf(list.getItemAtPosition(0)).endsWith("\nCiao Anna"));
        assertEquals(held + 1, ((IrisApp) activity.getApplication()).getMessageStore().getMessageCount());
    }

    @Test
    public void newTextOnTheMessagesScreenLeavesTheMenuIcon() throws Exception {
        // Removed before start, so no voicemail badge can account for layers and 0 shows the push
        // added none either.
        data(ANNA).getAsJsonObject("services").remove("services/VoiceMessaging");
        HomeScreenActivity activity = start(ANNA);
        push(activity, "NewText");
        assertEquals(0, badgeLayers(activity));
    }

    @Test
    public void voicemailLeftBadgesTheMenuIconAtTheNextCallRefresh() throws Exception {
        HomeScreenActivity activity = start(MARCO);
        assertEquals(0, badgeLayers(activity));
        // Only the voicemail documents are copied from ANNA's data, and only after start, so
        // MARCO's badge can come only from a later refresh.
        JsonObject services = new JsonObject();
        for (String document : new String[] {"services/VoiceMessaging", "VoiceMessagingMessages"}) {
            services.add(document, data(ANNA).getAsJsonObject("services").get(document));
        }
        data(MARCO).add("services", services);

        // the calls are refreshed every hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        await(() -> badgeLayers(activity) == 2);
    }

    @Test
    public void selfPresencePushRedrawsTheHeaderWithThePresenceRead() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        push(activity, "SelfPresence");
        // The presence text sits in the drawer's header, which is child 0.
        TextView presence = ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getChildAt(0).findViewById(R.id.header_presence);
        await(() -> "Available - In the office".contentEquals(presence.getText()));
    }

    @Test
    public void mucInvitePushShowsTheInvite() throws Exception {
        HomeScreenActivity activity = start(MARCO);
        push(activity, "MucInvite");
        // One MUC invite dialog is expected for the single push.
        assertEquals(1, shown(activity.getString(R.string.muc_invite)));
    }

    @Test
    public void joinRequestPushesShowTheRequest() throws Exception {
        HomeScreenActivity activity = start(MARCO);
        push(activity, "gcjoin");
        push(activity, "MUC_JOIN_REQUEST");
        push(activity, "muc_join_request");
        // Three type spellings are sent and exactly two dialogs are expected, so one of the three
        // pushes must not show the request.
        assertEquals(2, shown(activity.getString(R.string.muc_join_request)));
    }

    @Test
    public void joinAcceptedPushJoinsTheRoom() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        push(activity, "MUC_JOIN_ACCEPTED");
        // The granted message is formatted with the room id, and joining makes that room both
        // active and the most recent.
        assertEquals(1, shown(activity.getString(R.string.muc_access_granted, ROOM)));
        assertTrue(IntentRouter.getInstance().isRoomActive(ROOM));
        assertEquals(ROOM, IntentRouter.getInstance().getRecentRoomId());
    }

    @Test
    public void joinRejectedPushSaysSo() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        push(activity, "MUC_JOIN_REJECTED");
        assertEquals(1, shown(activity.getString(R.string.muc_rejected)));
        // A rejection shows its message but leaves the room inactive.
        assertFalse(IntentRouter.getInstance().isRoomActive(ROOM));
    }

    @Test
    public void configDownloadRebuildsTheMenuAndReloadsAMovedLandingPage() throws Exception {
        // Edited before start, so the first config makes a web page at /ums/start the landing
        // screen.
        JsonObject deployment = data(ANNA).getAsJsonObject("config").getAsJsonObject("deploymentModel");
        deployment.addProperty("landingPage", "WEB_VIEW");
        JsonObject link = new JsonObject();
        link.addProperty("url", server.getUrl() + "/ums/start");
        link.addProperty("enabled", true);
        deployment.add("landingPageLink", link);
        HomeScreenActivity activity = start(ANNA);
        PrimaryWebFragment page = (PrimaryWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        WebView web = page.getView().findViewById(R.id.webview);
        assertEquals(server.getUrl() + "/ums/start", shadowOf(web).getLastLoadedUrl());

        // the administrator moves the landing page and takes the web links away
        link.addProperty("url", server.getUrl() + "/ums/home");
        // Taking linkBean out of the config is expected to remove entry 1018 from the rebuilt
        // menu.
        data(ANNA).getAsJsonObject("config").remove("linkBean");
        activity.refreshData(false);
        await(() -> configDownloads.get() == 1);
        assertEquals(server.getUrl() + "/ums/home", shadowOf(web).getLastLoadedUrl());
        assertNull(menu(activity).getItemById(1018));

        // the same landing page again is not loaded again
        web.loadUrl("about:blank");
        activity.refreshData(false);
        await(() -> configDownloads.get() == 2);
        // A config whose landing page is unchanged leaves the marker in place, so the page was not
        // loaded again.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void connectivityShowsTheBannerAndRetriesFastLoginAt101() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        View banner = activity.findViewById(R.id.network_error_bar);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network looks like no connection to the app; the system broadcast then
        // reaches the receiver the activity registered.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // back online after a failed login: no retry
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With LOGIN_STATUS at 102, regaining the network hides the banner but leaves the status,
        // so no login was retried.
        AppPreferences.putInt("LOGIN_STATUS", 102);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(102, AppPreferences.getInt("LOGIN_STATUS", -1));

        // with fast login left out (101) it is tried with the saved token
        AppPreferences.putInt("LOGIN_STATUS", 101);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // At 101 the retry uses the saved token, and success sets the status back to 100.
        await(() -> AppPreferences.getInt("LOGIN_STATUS", -1) == 100);
    }

    @Test
    public void copyingAndBroadcastsReachTheScreenUntilItIsGone() throws Exception {
        HomeScreenActivity activity = start(MARCO);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // While the screen is alive, a new clip makes it show the content-copied toast.
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "+390612340002"));
        assertEquals(activity.getString(R.string.content_copied), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        ShadowToast.reset();
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "+390612340001"));
        // After destroy, neither the clipboard nor the do-not-disturb broadcast reaches the
        // screen, and no receiver for the background-restriction action is left registered.
        assertNull(ShadowToast.getLatestToast());
        send(activity, new Intent(activity.getString(R.string.call_fwd_donotdisturb)).putExtra("donotdisturb_value", true));
        assertFalse(AppPreferences.getBoolean("donotdisturb", false));
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("android.net.conn.RESTRICT_BACKGROUND_CHANGED")));
    }

    @Test
    public void notificationsShowInTheLayerAndOpenWhatTheyAreAbout() throws Exception {
        HomeScreenActivity activity = start(MARCO);
        // the screen takes notifications half a second after its set-up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two notifications are added; the one added last is the one shown, with a count of 2.
        NotificationStore.getInstance().add(new Notification(1012, "Set up Anywhere"));
        NotificationStore.getInstance().add(new Notification(7, "Voicemail full"));
        settle();
        assertEquals("Voicemail full", ((TextView) activity.findViewById(R.id.notification)).getText().toString());
        assertEquals(activity.getString(R.string.notification_count, 2),
                ((TextView) activity.findViewById(R.id.notificationCount)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
        // the side menu's header marks them
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sliderNotificationPanel).getVisibility());

        // The more button starts the notifications list for a result; that activity is built from
        // the captured intent and its result is handed back with receiveResult.
        activity.findViewById(R.id.more).performClick();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity notifications = Robolectric.buildActivity(SystemNotificationsActivity.class, list).setup().get();
        ListView rows = notifications.findViewById(R.id.notifications_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Robolectric does not route the result between separately built activities, so it is
        // delivered here by hand.
        shadowOf(activity).receiveResult(list, shadowOf(notifications).getResultCode(), shadowOf(notifications).getResultIntent());
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AnyWhereDetailFragment.TAG));
        assertEquals(activity.getString(R.string.notification_count, 1),
                ((TextView) activity.findViewById(R.id.notificationCount)).getText().toString());

        // back on the calls screen the menu icon tells of the pending one
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // Back on the calls screen, the 4 layers mean the notification badge is shown.
        assertEquals(4, badgeLayers(activity));
    }

    @Test
    public void passwordAboutToExpireIsWarnedOnceADay() throws Exception {
        // The server reports the days as a string; the message below is formatted with 5 as a
        // long.
        data(ANNA).addProperty("passwordExpiresDays", "5");
        HomeScreenActivity activity = start(ANNA);
        String warning = activity.getString(R.string.password_expiry_message, 5L);
        await(() -> shown(warning) == 1);

        // The dialog list is cumulative, so still 1 after coming back means no second warning that
        // day.
        returnToApp();
        assertEquals(1, shown(warning));
    }

    @Test
    public void expiredPasswordOpensTheUpdatePage() throws Exception {
        // With 0 days left the update-password page opens instead of a warning.
        data(ANNA).addProperty("passwordExpiresDays", "0");
        HomeScreenActivity activity = start(ANNA);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG) != null);
    }

    @Test
    public void signInEndingWithinFourDaysIsWarned() throws Exception {
        HomeScreenActivity activity = start(ANNA);
        // The token from start has its full lifetime, so no sign-in warning is expected.
        assertEquals(0, shown("Your sign-in expires"));

        // the token of the sign-in ends in 50 hours
        AppPreferences.putLong("uTokenExpiration", System.currentTimeMillis() / 1000 + 50 * 3600);
        returnToApp();
        assertEquals(1, shown(activity.getString(R.string.token_expiry_message, 2)));
    }

    @Test
    public void updateIsCheckedADayAfterTheLastCheckAndOffered() throws Exception {
        // 25 hours is more than a day since the last check, so a check is expected soon after
        // start.
        AppPreferences.putLong("lastUpdateCheckTime", System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        HomeScreenActivity activity = start(ANNA);
        await(() -> "2.1".equals(AppPreferences.getString("update_available", null)));
        assertEquals(activity.getString(R.string.update_available_text, "2.1"), LoginManager.getInstance().getUpdateMessage());

        returnToApp();
        // The offer is expected as exactly one dialog once the screen has come back.
        assertEquals(1, shown(activity.getString(R.string.update_available_text, "2.1")));
    }

    @Test
    public void updateCheckWithinADayWaitsForItsTime() throws Exception {
        // One hour after the last check, none runs at start; idling 23 more hours reaches a full
        // day since it.
        AppPreferences.putLong("lastUpdateCheckTime", System.currentTimeMillis() - Duration.ofHours(1).toMillis());
        start(ANNA);
        settle();
        assertNull(AppPreferences.getString("update_available", null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
        await(() -> "2.1".equals(AppPreferences.getString("update_available", null)));
    }

    @Test
    public void noUpdateCheckBeforeTheFirstOne() throws Exception {
        start(ANNA);
        // With no check time ever stored, two days of looper time still leave it at 0, so no check
        // was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        settle();
        assertEquals(0L, AppPreferences.getLastUpdateCheckTime());
    }
}
