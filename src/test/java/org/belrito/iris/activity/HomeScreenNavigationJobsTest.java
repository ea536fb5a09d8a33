/*
 * Drives the home screen activity under Robolectric against a StandInServer, checking drawer
 * navigation on phone and tablet layouts, toolbar search, Back handling, web link placeholders and
 * tokens, settings screens that write XSI services, and location-settings answers. setUp points
 * the server address preference at a fresh server and clears static login and call state. start()
 * then saves credentials, builds the activity and polls until the drawer holds a row that only the
 * user's config adds. The helpers sleep and then idle the main looper, so work finished off the
 * main thread can post back before assertions read views. tearDown destroys the activity before
 * stopping the server and resetting singletons, so each test begins without a session.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.vodafone.android.smart.business.communication.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.chat.AboutFragment;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.AddLocationFragment;
import org.belrito.iris.chat.AnyWhereDetailFragment;
import org.belrito.iris.chat.AnyWhereFragment;
import org.belrito.iris.chat.CallForwardFragment;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.CommonDialogFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.chat.DetailFragment;
import org.belrito.iris.chat.DialPadFragment;
import org.belrito.iris.chat.FavoritesFragment;
import org.belrito.iris.chat.GroupMemberFragment;
import org.belrito.iris.chat.GroupsFragment;
import org.belrito.iris.chat.PersonalAssistantFragment;
import org.belrito.iris.chat.PrimaryWebFragment;
import org.belrito.iris.chat.SupportLinksFragment;
import org.belrito.iris.chat.UpdatePasswordFragment;
import org.belrito.iris.chat.UserProfileFragment;
import org.belrito.iris.chat.VoiceMailFragment;
import org.belrito.iris.chat.WebCallSettingsFragment;
import org.belrito.iris.chat.WebLinkFragment;
import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The home screen's navigation jobs against the stand-in server: the drawer on phone and tablet,
 * the toolbar search, Back, the web links and the landing page, and the location settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenNavigationJobsTest {

    /**
     * Login name and also the key of this user's entry in the StandInServer users map, which
     * configure() and the voicemail test edit by reflection.
     */
    private static final String ANNA = "anna.rossi@belrito.com";
    /**
     * Robolectric qualifiers for a 600dp smallest-width, 1024 by 768 landscape screen; tests
     * annotated with it get the tablet layouts, where several entries open in CommonDialogFragment
     * instead of the content frame.
     */
    private static final String TABLET = "sw600dp-w1024dp-h768dp-land";

    /**
     * A new server and activity per test, so edits to the server's users map never carry over to
     * the next test.
     */
    private StandInServer server;
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        // Started before any preference is written, because the next line needs its URL.
        server = StandInServer.start(0);
        // Must be stored before start() builds the activity, since the activity reads this
        // preference when it signs in with the saved login.
        AppPreferences.putString("uServerAdd", server.getUrl());
        // A static flag that outlives the activity; it is cleared here and again in tearDown so
        // one test's launch does not decide the next test's start.
        FastLoginHelper.launched.set(false);
        // callFromChoiceIsFollowedByTheDrawer changes the outgoing call option, so the shared call
        // settings are cleared before every test.
        CallSettings.clear();
    }

    @After
    public void tearDown() {
        // Null only if a test failed before building the activity; then there is nothing to take
        // down.
        if (controller != null) {
            // The lifecycle is run backwards in the order Android uses, and before server.stop(),
            // so the activity ends while the server still answers.
            controller.pause().stop().destroy();
        }
        server.stop();
        // Singletons and static flags are reset last, once nothing is left that could set them
        // again during teardown.
        ServerClient.getInstance().shutdown();
        UserSession.getInstance().reset();
        AppState.signedIn.set(false);
        FastLoginHelper.launched.set(false);
    }

    /** Starts the home screen with a saved login and waits for the drawer of the user's config. */
    private void start(String user, String password, int configuredRow) throws InterruptedException {
        // Saved before setup() so the activity finds a stored login and signs in without a login
        // screen.
        AppPreferences.putString("uName", user);
        AppPreferences.putString("uPassword", password);
        // setup() runs create, start, resume and makes the activity visible in one call.
        controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        home = controller.get();
        // The drawer adapter appears only after the user's config arrives; configuredRow is a row
        // that config adds, 1018 for the ANNA user and 1001 for the second user, so its presence
        // proves the config was applied.
        await(() -> menu() != null && menu().getItemById(configuredRow) != null);
        // Extra rounds let work posted after the menu was filled run too.
        settle();
    }

    /** Gives Anna's config in the stand-in another landing page and links. */
    private void configure(String deploymentModel, String links) throws Exception {
        // The server keeps its users in a private JsonObject keyed by login, each entry holding a
        // config object, so reflection is the only way to reach it.
        Field users = StandInServer.class.getDeclaredField("users");
        users.setAccessible(true);
        JsonObject config = ((JsonObject) users.get(server)).getAsJsonObject(ANNA).getAsJsonObject("config");
        // Gson's JsonParser.parse(String) is lenient, which is why the tests can pass
        // single-quoted strings and unquoted names; tests call this before start(), so the sign-in
        // reads the changed config.
        config.add("deploymentModel", new JsonParser().parse(deploymentModel));
        config.add("linkBean", new JsonParser().parse(links));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A ten-second wall-clock deadline; asynchronous results that need longer make the test
        // fail.
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before each round, so a condition already true costs no sleep;
        // each round sleeps 20 ms for other threads, then runs what they posted to the main
        // looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecked after the loop so a timeout fails here, while a condition that turned true on
        // the last idle still passes.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets background work come back and the main thread run what it posted. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of a 20 ms sleep and an idle, about 300 ms of wall time, with no
        // condition to wait for.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private HomeScreenAdapter menu() {
        // The drawer is the RecyclerView with id RecyclerView; its adapter is the menu the tests
        // read rows from, and it is null until the config fills it.
        return (HomeScreenAdapter) ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter();
    }

    private Fragment content() {
        // The screen chosen from the drawer; null when only the landing page shows.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Fragment landing() {
        // The landing page, which is the conversation list, the calls list or a web page depending
        // on the user's config.
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    /** The screen shown in the tablet's common dialog, null without one. */
    private Fragment inDialog() {
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG);
        // The dialog hosts its screen in its own child manager under the same content_frame id,
        // which is why content() stays null on a tablet while this returns the screen.
        return dialog != null ? dialog.getChildFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    private int depth() {
        // The landing page alone counts as one entry: the tests expect 1 after returning to it and
        // 2 with one chosen screen over it.
        return home.getSupportFragmentManager().getBackStackEntryCount();
    }

    /** Taps the drawer row of a menu id as a finger does: down and up on the row. */
    private void tap(int id) throws InterruptedException {
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        // the drawer is laid out, and a second tap within the double-tap timeout would be a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int position = menu().getPositionById(id);
        // A row off screen has no view holder and findViewHolderForAdapterPosition would return
        // null, so the row is scrolled in and laid out first.
        drawer.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = drawer.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        // getX and getY are relative to the RecyclerView, the same coordinates dispatchTouchEvent
        // on the drawer expects, so the centre of the row is hit.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        // Down and up at the same point 50 ms apart make a click, neither a scroll nor a long
        // press; the drawer's touch handling opens the row as a real tap would.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Types into the toolbar search, expanding it first. */
    private void search(String query, boolean submit) throws InterruptedException {
        // The search item must be expanded first so its SearchView is attached and the activity's
        // listeners see the query.
        home.menuItem.expandActionView();
        ((SearchView) home.menuItem.getActionView()).setQuery(query, submit);
        // Three seconds of looper time runs work posted with a delay after the query, then
        // settle() lets background results return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    private static String loadedUrl(Fragment page) {
        // The shadow records the last URL handed to loadUrl; it stays null until the page loads
        // something, which the landing-page tests poll for.
        return shadowOf((WebView) page.requireView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Whether a dialog showing says the text. */
    private static boolean showing(String text) {
        // getShownDialogs also keeps dialogs that were dismissed, so isShowing is checked as well.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs with a standard message view can match; the rest have no
            // android.R.id.message and are skipped.
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private List<String> rows(Fragment list) {
        // Several screens use settings_list for their main list, so this reads conversations,
        // groups and members alike, as their items' toString text.
        ListView view = list.requireView().findViewById(R.id.settings_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            rows.add(view.getItemAtPosition(i).toString());
        }
        return rows;
    }

    @Test
    public void drawerEntriesOpenTheirScreensOnAPhone() throws Exception {
        // For this user 1018 is the direct web link row, which the loop below also taps last.
        start(ANNA, "Anna-2026", 1018);
        // Menu id and expected screen in tap order; the order matters because the back stack depth
        // checked below depends on the screen left before each tap.
        Object[][] screens = {{1007, ActivityFragment.class}, {1005, FavoritesFragment.class}, {1006, GroupsFragment.class},
                {1010, CallsFragment.class}, {1025, VoiceMailFragment.class}, {1034, WebCallSettingsFragment.class},
                {1015, DetailFragment.class}, {1018, WebLinkFragment.class}};
        for (Object[] screen : screens) {
            // Read before the tap, since the expected depth depends on the screen being left.
            boolean fromDirectory = content() instanceof ActivityFragment;
            tap((Integer) screen[0]);
            assertEquals(screen[1], content().getClass());
            // each choice replaces the one before over the landing list, except the directory,
            // which stays under it
            assertEquals(fromDirectory ? 3 : 2, depth());
            assertTrue(landing() instanceof ConversationListFragment);
        }
        // her direct web link, with the SIP user name in its placeholder
        assertEquals("https://intranet.belrito.com/people?user=anna.rossi", loadedUrl(content()));
        // 1019 opens AboutFragment as a dialog found by its tag, not in the content frame.
        tap(1019);
        DialogFragment about = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        assertTrue(about.getDialog().isShowing());
        assertEquals("Iris 1.0", ((TextView) about.requireView().findViewById(R.id.about_version)).getText().toString());
        // The error dialog for 1029 comes after background work, so it is polled rather than
        // checked at once.
        tap(1029);
        await(() -> showing(home.getString(R.string.pull_call_error)));
        // no help address is configured, so there is no help row
        assertEquals(RecyclerView.NO_POSITION, menu().getPositionById(1020));

        // the entries that deep links and the header open
        Object[][] others = {{1009, DialPadFragment.class}, {1013, CallForwardFragment.class},
                {1014, PersonalAssistantFragment.class}, {1032, UserProfileFragment.class}};
        for (Object[] screen : others) {
            // The same entry point the tap reaches, called with -1 and nulls; settle() runs the
            // fragment transaction before content() is read.
            home.navigateToMenuItem(-1, (Integer) screen[0], null, null);
            settle();
            assertEquals(screen[1], content().getClass());
        }
        home.navigateToMenuItem(-1, 1017, null, null);
        settle();
        // 1017 adds UpdatePasswordFragment under its own tag, outside the content frame.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG).isAdded());
        home.navigateToMenuItem(-1, 1033, null, null);
        // Starting an activity is recorded at once, so no settling is needed before reading the
        // dial intent.
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
        // 1002 places a call through CallController; the dialed number is read straight from its
        // current call.
        home.navigateToMenuItem(-1, 1002, null, null);
        // her room's dial-in bridge
        assertEquals("+390612340100", CallController.getInstance().getCurrentCall().getOriginalDialedNumber());
        // The current call is cleared because CallController is a singleton that tearDown does not
        // reset.
        CallController.getInstance().setCurrentCall(null);
        // 1001 clears the chosen screen and leaves only the landing list on the stack.
        home.navigateToMenuItem(-1, 1001, null, null);
        settle();
        assertNull(content());
        assertTrue(landing() instanceof ConversationListFragment);
        assertEquals(1, depth());
    }

    @Test
    public void doNotDisturbSetInTheSettingsTitlesTheCallEntry() throws Exception {
        // Opens the settings list with 1015; each loop round then enters the forwarding screen
        // again, first switching on and then off.
        start(ANNA, "Anna-2026", 1018);
        tap(1015);
        for (boolean on : new boolean[] {true, false}) {
            // Call forwarding, then the first of its types
            ((ListView) shown(R.id.settings_list)).performItemClick(null, 1, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // The forwarding screen fills its status while it loads; an empty status means the
            // read finished and the switch shows the server's state.
            await(() -> content() instanceof CallForwardFragment && ((TextView) shown(R.id.forward_status)).length() == 0);
            assertEquals("Do Not Disturb", home.getTitle().toString());
            SwitchCompat active = shown(R.id.forward_active);
            // in her branding's button colour
            assertEquals(0xFF0055AA, active.getThumbTintList().getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
            // Both values are covered, so the drawer title is checked going to dnd_enabled and
            // going back to no title.
            active.setChecked(on);
            // The toolbar button sends the switch state; the drawer row 1027 then takes the title
            // dnd_enabled when on and no title, 0, when off.
            home.findViewById(R.id.toolbar_cancel).performClick();
            await(() -> menu().getItemById(1027).getTitleResId() == (on ? R.string.dnd_enabled : 0));
            // Read back from the server with the app's own token, proving the change reached the
            // server and not only the screen.
            assertTrue(xsi("services/DoNotDisturb").contains("<active>" + on + "<"));
            // Back returns to the settings list, so the next round clicks the same rows again.
            home.getOnBackPressedDispatcher().onBackPressed();
            settle();
        }
    }

    /** A view of the screen in the content frame. */
    private <V extends View> V shown(int id) {
        // The cast to V is unchecked; asking for the wrong view type throws ClassCastException
        // where the result is used.
        return content().requireView().findViewById(id);
    }

    /** Anna's XSI document on the stand-in. */
    private String xsi(String path) throws Exception {
        // Uses the token stored by the app's sign-in, so it reads exactly what the app wrote.
        return XsiClient.getService(server.getUrl(), ANNA, AppPreferences.getToken(), path);
    }

    @Test
    public void anywhereFromTheSettingsAddsAndChangesLocations() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        tap(1015);
        ListView rows = shown(R.id.settings_list);
        // The first row gains a colon once the mobility state has loaded, so it is polled before
        // its text is compared.
        await(() -> String.valueOf(rows.getItemAtPosition(0)).contains(":"));
        assertEquals("BroadWorks Mobility\nOn: 3471234567", rows.getItemAtPosition(0));
        // Row 2 opens the anywhere screen; the poll also waits for the user's one existing
        // location.
        rows.performItemClick(null, 2, 0);
        await(() -> content() instanceof AnyWhereFragment && ((ListView) shown(R.id.anywhere_locations)).getCount() == 1);
        // the service under her branding's name
        assertEquals("Belrito Anywhere", home.getTitle().toString());

        // The add button opens the form; settle() lets its fields exist before text is typed.
        shown(R.id.anywhere_add).performClick();
        settle();
        ((EditText) shown(R.id.location_number_input)).setText("0698765");
        ((EditText) shown(R.id.location_description_input)).setText("Office");
        // The toolbar button submits the new location, and the list grows from one to two entries.
        home.findViewById(R.id.toolbar_cancel).performClick();
        await(() -> content() instanceof AnyWhereFragment && ((ListView) shown(R.id.anywhere_locations)).getCount() == 2);
        // Toggling alert-all writes the service; an empty status marks the write as done.
        shown(R.id.anywhere_alert_all).performClick();
        await(() -> ((TextView) shown(R.id.anywhere_status)).length() == 0);
        assertTrue(xsi("services/BroadWorksAnywhere").contains("<alertAllLocationsForClickToDialCalls>true<"));

        ((ListView) shown(R.id.anywhere_locations)).performItemClick(null, 0, 0);
        await(() -> content() instanceof AnyWhereDetailFragment && "0698765".contentEquals(((TextView) shown(R.id.location_number)).getText()));
        // Tapping the switch turns the location off; the poll waits for both an empty status and
        // an unchecked switch before reading the server.
        shown(R.id.location_active).performClick();
        await(() -> ((TextView) shown(R.id.location_status)).length() == 0 && !((SwitchCompat) shown(R.id.location_active)).isChecked());
        assertTrue(xsi("services/BroadWorksAnywhere/Location/0698765").contains("<description>Office</description><active>false<"));
        // Tapping the number opens the location for editing in AddLocationFragment.
        shown(R.id.location_number).performClick();
        settle();
        assertTrue(content() instanceof AddLocationFragment);
    }

    @Test
    public void callFromChoiceIsFollowedByTheDrawer() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        tap(1015);
        ((ListView) shown(R.id.settings_list)).performItemClick(null, 3, 0);
        settle();
        ListView options = shown(R.id.settings_list);
        // Choice 2 is stored as outgoing option 3, and the drawer follows at once by checking row
        // 1026 while keeping 1009.
        options.performItemClick(null, 2, 0);
        assertEquals(3, CallSettings.getInstance().getOutgoingCallOption());
        assertTrue(menu().getItemById(1026).isChecked());
        assertNotNull(menu().getItemById(1009));
        // Choice 0 unchecks row 1026, so the drawer tracks the choice both ways.
        options.performItemClick(null, 0, 0);
        assertFalse(menu().getItemById(1026).isChecked());
    }

    @Test
    public void anOpenVoicemailListFollowsTheNextVoiceMessagingRead() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        tap(1025);
        ListView messages = shown(R.id.settings_list);
        // The user starts with two messages on the server.
        await(() -> messages.getCount() == 2);
        // a caller leaves a message
        Field users = StandInServer.class.getDeclaredField("users");
        users.setAccessible(true);
        JsonObject services = ((JsonObject) users.get(server)).getAsJsonObject(ANNA).getAsJsonObject("services");
        services.addProperty("VoiceMessagingMessages", services.get("VoiceMessagingMessages").getAsString().replace("<messageInfoList>",
                "<messageInfoList><messageInfo><duration>5000</duration><callingPartyInfo><name>Luca Neri</name></callingPartyInfo>"
                        + "<time>2026-01-04T09:00:00.000+01:00</time><messageId>vm-3</messageId></messageInfo>"));

        // the calls, and with them voice messaging, are read again every hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        // The open screen must show the third message without being opened again.
        await(() -> messages.getCount() == 3);
    }

    @Test
    public void theConversationListIsHiddenFromAccessibilityWhileAScreenCoversIt() throws Exception {
        // Accessibility is switched on before the activity starts, so the home screen sees it
        // enabled from creation.
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        start(ANNA, "Anna-2026", 1018);
        tap(1015);
        // While a screen covers the conversation list, that list and its children are hidden from
        // accessibility.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, landing().requireView().getImportantForAccessibility());
        home.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // After Back the list is reachable again.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, landing().requireView().getImportantForAccessibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletTheListedEntriesOpenInTheDialog() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        // On a tablet these entries open in the common dialog instead of the content frame.
        Object[][] screens = {{1007, ActivityFragment.class}, {1025, VoiceMailFragment.class}, {1034, WebCallSettingsFragment.class},
                {1010, CallsFragment.class}};
        for (Object[] screen : screens) {
            tap((Integer) screen[0]);
            assertEquals(screen[1], inDialog().getClass());
            // The content frame stays empty while the dialog shows each screen.
            assertNull(content());
        }
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG)).dismiss();
        // a direct link opens in the content pane
        tap(1018);
        assertTrue(content() instanceof WebLinkFragment);

        // turning the tablet keeps both panes
        RuntimeEnvironment.setQualifiers("+port");
        // Applies the new portrait qualifier to the running activity, as turning the device would.
        controller.configurationChange();
        settle();
        assertTrue(landing() instanceof ConversationListFragment);
        assertTrue(content() instanceof WebLinkFragment);

        // Back beside the landing list sends the app to the background
        home.onBackPressed();
        // The chosen screen stays in place; Back sends the task back instead of popping it.
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertTrue(content() instanceof WebLinkFragment);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletMessagesOpenInTheSplitViewThatSearchAndBackReach() throws Exception {
        // Signed in by hand rather than with start(), because it also waits for CallsFragment as
        // this user's landing page.
        AppPreferences.putString("uName", "marco.bianchi@belrito.com");
        AppPreferences.putString("uPassword", "Marco-2026");
        controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        home = controller.get();
        await(() -> landing() instanceof CallsFragment && menu().getItemById(1001) != null);
        settle();
        tap(1001);
        // The split view is found by its tag, and the conversation list sits inside it in its own
        // child menu_frame.
        Fragment split = home.getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        Fragment messages = split.getChildFragmentManager().findFragmentById(R.id.menu_frame);
        assertTrue(messages instanceof ConversationListFragment);
        // A submitted query with no match leaves the list showing the conversations_empty text.
        search("zzz", true);
        assertEquals(home.getString(R.string.conversations_empty),
                ((TextView) messages.requireView().findViewById(R.id.settings_status)).getText().toString());
        // Search is collapsed first so Back reaches the split view rather than the search.
        home.menuItem.collapseActionView();
        home.onBackPressed();
        settle();
        // Back removes the split view and, unlike Back beside the landing list, does not move the
        // task back.
        assertFalse(split.isAdded());
        assertFalse(shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void toolbarSearchReachesTheConversationsAndTheDirectory() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        Fragment conversations = landing();
        // The unfiltered rows, kept to compare with the list after the search is cleared.
        List<String> all = rows(conversations);
        assertFalse(all.isEmpty());
        // The query is not submitted, yet the list filters as the text changes.
        search("zzz", false);
        assertTrue(rows(conversations).isEmpty());
        // an empty search is no search: every conversation again
        search("", true);
        assertEquals(all, rows(conversations));

        tap(1007);
        // A directory search; the match is expected at index 1 of the results.
        search("bianchi", true);
        ContactListAdapter results = (ContactListAdapter) ((RecyclerView) content().requireView()
                .findViewById(R.id.directory_list)).getAdapter();
        await(() -> results.getItemCount() > 1 && "Marco Bianchi".equals(((ContactItem) results.getItemAt(1)).getName()));
        // a query too short to search browses the stored contacts
        search("b", true);
        // Waits for one stored contact, the match now at index 0.
        await(() -> results.getItemCount() == 1 && "Marco Bianchi".equals(((ContactItem) results.getItemAt(0)).getName()));
        // Back closes the search and with it the directory
        home.onBackPressed();
        settle();
        // One Back collapses the search and removes the directory as well.
        assertFalse(home.menuItem.isActionViewExpanded());
        assertNull(content());
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThroughAWebLinksPages() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        tap(1018);
        Fragment link = content();
        WebView page = link.requireView().findViewById(R.id.webview);
        // the user followed a link on the page
        shadowOf(page).setCanGoBack(true);
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        // Opened without animation so it starts fully open.
        drawer.openDrawer(Gravity.START, false);
        // The first Back only closes the drawer and leaves the page alone.
        home.onBackPressed();
        // the drawer slides shut as the screen is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll runs the step of the drawer's slide that a drawn frame would run, so the
        // drawer ends closed.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        // With the drawer shut, Back steps back inside the page once and keeps the link screen.
        home.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(link, content());
        // Once the page has no history, Back removes the link screen, leaving only the landing
        // list.
        shadowOf(page).setCanGoBack(false);
        home.onBackPressed();
        settle();
        assertNull(content());
        assertEquals(1, depth());
    }

    @Test
    public void webLinksAndTheLandingPageGetTheirPlaceholdersAndToken() throws Exception {
        // Traced below: with encode true the user id placeholder is filled with the login and its
        // @ sent as %40, and the name placeholder with the first name; the ext help link gets a
        // token from the server, while the main status link gets the extension 2001 and 0 for its
        // optional token.
        configure("{landingPage: 'WEB_VIEW', landingPageLink: {url: 'https://portal.belrito.com/?user=%(BWUserID)&name=%(FirstName)&t=%(BWToken)',"
                + " target: 'main', enabled: true, encode: true}}",
                "{type: 'list', enabled: true, links: [{url: 'https://help.belrito.com/?lang=%(Language)&t=%(OptionalBWToken)', target: 'ext',"
                + " enabled: true, ref: 'help'}, {url: 'https://status.belrito.com/?ext=%(Extension)&t=%(OptionalBWToken)', target: 'main',"
                + " enabled: true, ref: 'status'}]}");
        start(ANNA, "Anna-2026", 1018);
        // The web landing page loads after sign-in, so its URL is polled until it is not null.
        await(() -> landing() instanceof PrimaryWebFragment && loadedUrl(landing()) != null);
        String url = loadedUrl(landing());
        assertTrue(url, url.startsWith("https://portal.belrito.com/?user=anna.rossi%40belrito.com&name=Anna&t="));
        // a token the stand-in issued to her
        assertEquals(ANNA, server.userForToken(url.substring(url.indexOf("&t=") + 3)));

        // With a list of links configured, 1018 opens SupportLinksFragment instead of a single web
        // link.
        tap(1018);
        assertTrue(content() instanceof SupportLinksFragment);
        ListView links = content().requireView().findViewById(R.id.settings_list);
        // The ext link leaves the app, so the started intent is polled and its data URL read.
        shadowOf(links).performItemClick(0);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // opened outside the app, where the optional token is required
        String help = shadowOf(home).getNextStartedActivity().getDataString();
        assertTrue(help, help.startsWith("https://help.belrito.com/?lang=en&t="));
        assertEquals(ANNA, server.userForToken(help.substring(help.indexOf("&t=") + 3)));
        // The main link loads inside the app's content frame.
        shadowOf(links).performItemClick(1);
        settle();
        assertEquals("https://status.belrito.com/?ext=2001&t=0", loadedUrl(content()));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletTheLandingPageFillsTheScreenAndKeepsBack() throws Exception {
        // A landing page and links without placeholders, for layout only.
        configure("{landingPage: 'WEB_VIEW', landingPageLink: {url: 'https://portal.belrito.com/', target: 'main', enabled: true}}",
                "{type: 'list', enabled: true, links: [{url: 'https://status.belrito.com/', target: 'main', enabled: true}]}");
        start(ANNA, "Anna-2026", 1018);
        await(() -> landing() instanceof PrimaryWebFragment);
        // On a tablet the web landing page takes the whole screen and the content pane is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.content_frame).getVisibility());
        // the support links open in the dialog
        tap(1018);
        assertTrue(inDialog() instanceof SupportLinksFragment);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG)).dismiss();
        // With the web page as landing, Back neither moves the task back nor replaces the landing
        // page.
        home.onBackPressed();
        assertFalse(shadowOf(home).isTaskMovedToBack());
        assertTrue(landing() instanceof PrimaryWebFragment);
    }

    @Test
    public void theOwnProfileShowsTheUsersVCard() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        // The profile needs the signed-in user, so the test waits for the session to hold one
        // first.
        await(() -> UserSession.getInstance().getCurrentUser() != null);
        home.navigateToMenuItem(-1, 1032, null, null);
        settle();
        // The name comes from the server after the screen opens, so it is polled; the email shown
        // is the login.
        await(() -> "Anna Rossi".equals(((TextView) content().requireView().findViewById(R.id.profile_name)).getText().toString()));
        assertEquals(ANNA, ((TextView) content().requireView().findViewById(R.id.profile_email)).getText().toString());
    }

    @Test
    public void theUsersGroupsFromTheServerOpenTheirMembers() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        // The groups reach the app's message store after sign-in; tapping earlier could show an
        // empty list.
        await(() -> !((IrisApp) home.getApplication()).getMessageStore().getGroups().isEmpty());
        tap(1006);
        // Each group row shows its member count in parentheses.
        assertEquals(List.of("Sales team (1)"), rows(content()));
        shadowOf((ListView) content().requireView().findViewById(R.id.settings_list)).performItemClick(0);
        settle();
        assertTrue(content() instanceof GroupMemberFragment);
        assertEquals(List.of("Marco Bianchi"), rows(content()));
    }

    @Test
    public void aUserWithoutCallsSeesAnEmptyHistoryAndHisSettings() throws Exception {
        // This user's config adds row 1001, and his landing page is the calls list.
        start("marco.bianchi@belrito.com", "Marco-2026", 1001);
        await(() -> home.getString(R.string.calls_empty).equals(
                ((TextView) landing().requireView().findViewById(R.id.calls_status)).getText().toString()));
        home.showSettingsScreen(null);
        settle();
        // An empty mobility status means the settings finished loading for a user with no calls.
        await(() -> ((TextView) content().requireView().findViewById(R.id.mobility_status)).getText().length() == 0);
    }

    @Test
    public void locationSettingsAnswerWithoutPlayServices() throws Exception {
        start(ANNA, "Anna-2026", 1018);
        // the client cannot connect here: the Play services error is shown
        assertTrue(showing("Google Play services"));
        // Granted before the request so the code goes past its permission check.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Boolean> answers = new ArrayList<>();
        // Each answer the home screen gives is collected in order.
        home.requestLocationUpdates(answers::add);
        settle();
        // the settings check waits for a connection that never comes
        assertTrue(answers.isEmpty());
        // With this request code a cancelled result adds nothing, and RESULT_OK then adds exactly
        // one true.
        home.onActivityResult(10010, Activity.RESULT_CANCELED, null);
        assertTrue(answers.isEmpty());
        home.onActivityResult(10010, Activity.RESULT_OK, null);
        assertEquals(List.of(true), answers);
    }
}
