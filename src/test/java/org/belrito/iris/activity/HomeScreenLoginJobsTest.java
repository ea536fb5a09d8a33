/*
 * Checks how HomeScreenActivity signs in, fetches its config and signs out under Robolectric,
 * against a local StandInServer. Some tests sign in through a real LoginActivity and start the
 * home screen with the intent that screen opens. Others save a login with saveLogin so the home
 * screen's fast login runs by itself. The LOGIN_STATUS preference, the drawer entries and the
 * shown dialogs are then polled with await. SwitchedOffApp turns fast login and presence off for
 * the tests that need that build, and tearDown resets the sessions, call state, settings and cache
 * so no test inherits another's.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.session.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.vodafone.android.smart.business.communication.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.app.TestIrisApp;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.VoiceMailFragment;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import org.belrito.iris.util.FastLoginHelper;
import org.belrito.iris.util.LocalCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The home screen's sign-in and sign-out jobs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenLoginJobsTest {

    /**
     * MARCO's config has no dial-pad entry (menu id 1009), which one test relies on.
     */
    private static final String ANNA = "anna.rossi@belrito.com";
    private static final String MARCO = "marco.bianchi@belrito.com";

    /** The app of a build with fast login and presence switched off. */
    public static class SwitchedOffApp extends TestIrisApp {

        /**
         * Made on the first call and returned from then on, so every caller gets the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base's assets, display metrics and configuration and
                // changes only getBoolean.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // The two ids short-circuit to false and never reach the base; any other
                        // id gets the base's answer, so a bool that is true in the build stays
                        // true.
                        return id != R.bool.fast_login_enabled && id != R.bool.presence_enabled && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    private StandInServer server;
    private ActivityController<HomeScreenActivity> controller;

    @Before
    public void setUp() throws IOException {
        // Any free port; the saved server address points every request at this server.
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        FastLoginHelper.launched.set(false);
    }

    @After
    public void tearDown() {
        // Null when a test failed before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        ServerClient.getInstance().shutdown();
        UserSession.getInstance().reset();
        AppState.signedIn.set(false);
        FastLoginHelper.launched.set(false);
        // Beyond the shared resets, the current call, CallController2's call state, CallSettings
        // and LocalCache are cleared, because tests here set a call and an outgoing option.
        CallController.getInstance().setCurrentCall(null);
        CallController2.getInstance().resetCallState();
        CallSettings.clear();
        LocalCache.getInstance().clear();
    }

    /** Saves a login as an earlier sign-in leaves it; returns the saved token. */
    private String saveLogin(String user, String password) {
        // Besides name and password, it saves a token the server issues for TOKEN_LIFETIME and the
        // XSI token type; the token is returned so tests can check it is still saved afterwards.
        String token = server.issueToken(user, StandInServer.TOKEN_LIFETIME);
        AppPreferences.putString("uName", user);
        AppPreferences.putString("uPassword", password);
        AppPreferences.putString("uToken", token);
        AppPreferences.putInt("uTokenType", LoginActivity.TOKEN_TYPE_XSI);
        return token;
    }

    /** Signs in on the login screen of that intent; the intent it opens the home screen with. */
    private static Intent signIn(Intent login, String user, String password) throws InterruptedException {
        // Fills in the two fields, clicks sign-in and waits until the login screen finishes. The
        // intent that screen started is returned after the login screen is destroyed.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
        LoginActivity screen = loginScreen.get();
        ((EditText) screen.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_sign_in).performClick();
        await(screen::isFinishing);
        Intent signedIn = shadowOf(screen).getNextStartedActivity();
        loginScreen.pause().stop().destroy();
        return signedIn;
    }

    private HomeScreenActivity start(Intent intent, Bundle savedState) {
        controller = Robolectric.buildActivity(HomeScreenActivity.class, intent);
        // A bundle is passed to setup(savedState) as a recreated activity's state, while null runs
        // a fresh setup. Nothing is awaited here; each test waits for what it checks.
        return (savedState == null ? controller.setup() : controller.setup(savedState)).get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 s, running due main-looper tasks between polls; the
        // final assertTrue fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The dialog shown with that message, null when none is. */
    private static AlertDialog dialogSaying(String message) {
        // Goes over every dialog ShadowDialog recorded, not only the latest. Only a dialog still
        // showing whose message view holds exactly that text matches; dialogs without a message
        // view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static HomeScreenAdapter menu(HomeScreenActivity activity) {
        return (HomeScreenAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
    }

    private static int loginStatus() {
        // -1 when the preference was never written; the tests read 100, 101 or 102 after different
        // sign-in paths.
        return AppPreferences.getInt("LOGIN_STATUS", -1);
    }

    /** Taps the drawer row of that menu id, as a finger would. */
    private static void tap(HomeScreenActivity activity, int menuId) {
        // The row is scrolled into view and the looper idled so its view holder is laid out (a
        // null holder would throw). A down and an up 50 ms later go to the row's centre, so the
        // drawer's own touch handling runs the item.
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        int position = menu(activity).getPositionById(menuId);
        drawer.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = drawer.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(application = SwitchedOffApp.class)
    public void withoutASavedLoginTheLoginScreenSignsInAndTheDrawerFollowsTheConfig() throws Exception {
        // without presence, nothing but the sign-in brings the config
        ActivityController<HomeScreenActivity> launcher = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // With no intent and no saved login, the home screen starts LoginActivity and finishes
        // itself.
        Intent login = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());
        launcher.pause().stop().destroy();

        // The login intent the home screen sent is the one signed in on.
        HomeScreenActivity home = start(signIn(login, ANNA, "Anna-2026"), null);
        // her config: a direct web link and call pull
        await(() -> menu(home).getItemById(1018) != null);
        assertNotNull(menu(home).getItemById(1029));
        assertFalse(home.isFinishing());
    }

    @Test
    public void signingInChecksForAnUpdateThatTheHomeScreenOffersWhenItComesBack() throws Exception {
        // 0 shows that no update check has run before the sign-in.
        assertEquals(0L, AppPreferences.getLastUpdateCheckTime());
        HomeScreenActivity home = start(signIn(new Intent(LoginActivity.ACTION_LOGIN), ANNA, "Anna-2026"), null);
        String offer = home.getString(R.string.update_available_text, "2.1");
        await(() -> offer.equals(LoginManager.getInstance().getUpdateMessage()));

        // Stopping and restarting brings the activity back, and the update offer is shown then.
        controller.pause().stop().restart().start().resume();
        await(() -> dialogSaying(offer) != null);
    }

    @Test
    @Config(application = SwitchedOffApp.class)
    public void configFailingAfterTheSignInShowsWhyAndOkDownloadsItAgain() throws Exception {
        // The server's users field is read by reflection and ANNA's config removed, so the config
        // request fails with the HTTP 404 that the message quotes; the element is kept to put
        // back.
        JsonObject anna = ReflectionHelpers.<JsonObject>getField(server, "users").getAsJsonObject(ANNA);
        JsonElement config = anna.remove("config");
        HomeScreenActivity home = start(signIn(new Intent(LoginActivity.ACTION_LOGIN), ANNA, "Anna-2026"), null);
        // Set to true after sign-in, so the check after OK shows that OK clears it.
        AppPreferences.putBoolean("autoLogin", true);
        String reason = home.getString(R.string.config_error, "HTTP 404");
        await(() -> dialogSaying(reason) != null);
        assertNull(menu(home).getItemById(1018));

        // Put back before OK, so the download that OK starts succeeds.
        anna.add("config", config);
        dialogSaying(reason).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // her config's direct web link
        await(() -> menu(home).getItemById(1018) != null);
        assertFalse(AppPreferences.getBoolean("autoLogin", true));
    }

    @Test
    public void fastLoginOpensTheVoicemailOfTheLaunchAndBringsTheCallsUpToDate() throws Exception {
        saveLogin(ANNA, "Anna-2026");
        // the app knows of her waiting voicemail, and the call library holds a call
        CallController2.getInstance().refreshServices();
        await(() -> CallController2.getInstance().hasVoicemail());
        CallController.getInstance().setCurrentCall(new Call("+390612340002", "Marco Bianchi", true));

        HomeScreenActivity activity = start(new Intent("action_voicemail"), null);
        // The launch's action_voicemail opens VoiceMailFragment only after the fast login reaches
        // status 100.
        await(() -> loginStatus() == 100);
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VoiceMailFragment);
        assertNotNull(menu(activity).getItemById(1025));
        await(() -> activity.findViewById(R.id.call_progress_bar).getVisibility() == View.VISIBLE);
        assertTrue(CallController2.getInstance().hasActiveCall());
    }

    @Test
    public void fastLoginAfterAnExpiredSavedTokenShowsNoConfigError() throws Exception {
        saveLogin(ANNA, "Anna-2026");
        // A token issued with a negative lifetime replaces the saved one, so it has already
        // expired when the app starts.
        AppPreferences.putString("uToken", server.issueToken(ANNA, -3600));
        HomeScreenActivity activity = start(null, null);
        await(() -> loginStatus() == 100 && menu(activity).getItemById(1018) != null);
        assertNull(dialogSaying(activity.getString(R.string.config_error, "HTTP 401")));
    }

    @Test
    public void refusedFastLoginClearsTheSessionAndGoesBackToTheLoginScreen() throws Exception {
        // the password was changed since it was saved
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uPassword", "Anna-2025");
        HomeScreenActivity activity = start(null, null);
        await(activity::isFinishing);

        // A refused login writes 102; the home screen then finishes, opens the login screen with
        // ACTION_LOGIN, marks app_loggedout and clears signedIn.
        assertEquals(102, loginStatus());
        assertEquals(LoginActivity.ACTION_LOGIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(AppPreferences.getBoolean("app_loggedout", false));
        assertFalse(AppState.signedIn.get());
    }

    @Test
    @Config(application = SwitchedOffApp.class)
    public void withFastLoginOffTheSavedTokenStaysAndOnlyTheConfigIsFetched() throws Exception {
        String token = saveLogin(MARCO, "Marco-2026");
        // The outgoing option is set before start and is left untouched by the test.
        CallSettings.getInstance().setOutgoingCallOption(1);
        HomeScreenActivity activity = start(null, null);
        // 101 is written during setup itself, with fast login off.
        assertEquals(101, loginStatus());
        // his config has no dial pad, which the call layer would allow
        await(() -> ServerClient.getInstance().isFastLoginReady() && menu(activity).getItemById(1009) == null);
        assertFalse(CallController2.getInstance().isDialpadDisabled());
        // The token saved by saveLogin is still the one in preferences.
        assertEquals(token, AppPreferences.getToken());
    }

    @Test
    public void fastLoginThatCannotReachTheServerRebuildsTheMenu() throws Exception {
        // A loopback server socket that never accepts: the app's requests connect but get no reply
        // until the socket is closed below.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AppPreferences.putString("uServerAdd", "http://127.0.0.1:" + silent.getLocalPort());
            // a saved token that is still valid signs in without the server
            AppPreferences.putString("uName", ANNA);
            AppPreferences.putString("uPassword", server.issueToken(ANNA, StandInServer.TOKEN_LIFETIME));
            HomeScreenActivity activity = start(null, null);
            // The 1007 entry from before the failure is kept, so the await can tell that the menu
            // was rebuilt with a new entry object.
            MenuEntry directory = menu(activity).getItemById(1007);
            silent.close();
            await(() -> menu(activity).getItemById(1007) != directory);
            // -1 means no login status was written on this path.
            assertEquals(-1, loginStatus());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    @Config(application = SwitchedOffApp.class)
    public void recreatedFromSavedStateReinitializesWithoutSigningInAgain() throws Exception {
        String token = saveLogin(ANNA, "Anna-2026");
        // fast login already ran in this process
        FastLoginHelper.launched.set(true);
        // An empty Bundle makes setup pass a saved state, as after recreation.
        HomeScreenActivity activity = start(null, new Bundle());
        await(() -> menu(activity).getItemById(1018) != null);
        assertEquals(token, AppPreferences.getToken());
        assertEquals(-1, loginStatus());
    }

    @Test
    public void signOutFromTheDrawerClearsTheCredentialsAndOpensTheLoginScreen() throws Exception {
        saveLogin(ANNA, "Anna-2026");
        HomeScreenActivity activity = start(null, null);
        // her branding's logo is downloaded
        File logo = new File(AppUtils.getStoragePath() + BrandingUtils.imagesPath, "logo-top");
        await(() -> loginStatus() == 100 && logo.length() > 0);
        // Menu id 1021 is tapped like a finger would tap it.
        tap(activity, 1021);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_LOGIN, login.getAction());
        // FLAG_ACTIVITY_CLEAR_TASK is tested as a bit, because other flags may be set with it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(AppPreferences.getSavedPassword());
        assertNull(AppPreferences.getToken());
        assertNull(ServerClient.getInstance().getConfigDetails());
        // opened again, the app tears the session down: the next user's logo is downloaded
        start(null, null);
        // Checked right after the second start, with no await.
        assertFalse(logo.exists());
    }

    @Test
    public void signOutBroadcastKeepsARememberedPassword() throws Exception {
        saveLogin(ANNA, "Anna-2026");
        // rememberPwd set means a sign-out by broadcast keeps the saved password.
        AppPreferences.putBoolean("rememberPwd", true);
        HomeScreenActivity activity = start(null, null);
        await(() -> loginStatus() == 100);
        // The local broadcast reaches the activity's receiver only when the looper runs, hence the
        // idle.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginActivity.ACTION_LOGIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Anna-2026", AppPreferences.getSavedPassword());
        assertFalse(ServerClient.getInstance().isLoggedIn());
    }

    @Test
    public void forcedLogoutOfTheCallLibrarySignsOut() throws Exception {
        saveLogin(ANNA, "Anna-2026");
        HomeScreenActivity activity = start(null, null);
        await(() -> loginStatus() == 100);
        // The forced logout comes through the callbacks the activity registered with the call
        // library; without rememberPwd, the saved password is cleared too.
        CallController.getInstance().getCallCallbacks().onForceLogout();

        assertEquals(LoginActivity.ACTION_LOGIN, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(AppPreferences.getSavedPassword());
        assertFalse(ServerClient.getInstance().isLoggedIn());
    }
}
