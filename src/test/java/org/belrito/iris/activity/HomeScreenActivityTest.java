/*
 * Checks how the home screen starts for a user whose login is already saved, against a fresh
 * StandInServer on a free port for every test. setUp points the app at that server and clears the
 * fast-login flag; start saves the credentials and builds the activity; await then polls, draining
 * the main looper, until asynchronous loading shows a result. tearDown takes the activity down and
 * resets the shared singletons and static flags, so no state carries into the next test run in the
 * same process.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.belrito.iris.adapter.HomeScreenAdapter;
import org.belrito.iris.chat.CallsFragment;
import org.belrito.iris.chat.ConversationListFragment;
import org.belrito.iris.datamodel.MenuEntry;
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
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    private StandInServer server;
    /**
     * Kept so tearDown can take the started activity through pause, stop and destroy; it stays
     * null in a test that never calls start.
     */
    private ActivityController<HomeScreenActivity> controller;

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        // The flag is static and outlives a test, so it is cleared before the next activity
        // starts.
        FastLoginHelper.launched.set(false);
    }

    @After
    public void tearDown() {
        // Skipped when start was never reached, since there is no activity to take down then.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // The client, the session and the signed-in flag are shared singletons; resetting them
        // keeps one test's login out of the next.
        ServerClient.getInstance().shutdown();
        UserSession.getInstance().reset();
        AppState.signedIn.set(false);
        FastLoginHelper.launched.set(false);
    }

    /** Starts the home screen for a user whose login is saved, as after an earlier sign-in. */
    private HomeScreenActivity start(String user, String password) {
        AppPreferences.putString("uName", user);
        AppPreferences.putString("uPassword", password);
        // setup runs create, start, post-create and resume, so the screen is showing when this
        // returns; the saved user and password must be stored before it.
        controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        return controller.get();
    }

    /**
     * Checks the condition about every 20 ms and drains the main looper between checks, so results
     * posted back from network threads are delivered; after 10000 ms, roughly 500 rounds, it stops
     * and the final assertTrue fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static HomeScreenAdapter menu(HomeScreenActivity activity) {
        // The adapter can still be null before the menu is built, which is why callers wait for it
        // to be non-null first.
        return (HomeScreenAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
    }

    private static Fragment landing(HomeScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    @Test
    public void startsSignedInWithTheDrawerOfTheUsersConfig() throws Exception {
        HomeScreenActivity activity = start("anna.rossi@belrito.com", "Anna-2026");
        // The entries come from the user's config, which loads asynchronously after start.
        await(() -> menu(activity) != null && menu(activity).getItemById(1018) != null);

        assertFalse(activity.isFinishing());
        assertTrue(landing(activity) instanceof ConversationListFragment);
        HomeScreenAdapter menu = menu(activity);
        // her config: a direct web link, call pull on, and messages as the landing screen
        MenuEntry link = menu.getItemById(1018);
        assertTrue(link.getLink().getUrl().startsWith("https://intranet.belrito.com/people"));
        assertNotNull(menu.getItemById(1029));
        assertNull(menu.getItemById(1001));
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        // Child 0 of the drawer is the header row; the name is filled in later, so it is awaited
        // rather than asserted.
        await(() -> "Anna Rossi".contentEquals(((TextView) drawer.getChildAt(0).findViewById(R.id.header_name)).getText()));

        // the call-type entry takes no room until do-not-disturb is switched on
        int dnd = menu.getPositionById(1027);
        // The entry is expected to be laid out but collapsed to zero height while do-not-disturb
        // is off.
        assertEquals(0, drawer.findViewHolderForAdapterPosition(dnd).itemView.getHeight());
        // The same local broadcast the app uses for do-not-disturb changes, carrying the value
        // true.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.call_fwd_donotdisturb)).putExtra("donotdisturb_value", true));
        // The receiver's update and the relayout run on the main looper, so the height is polled
        // through await.
        await(() -> drawer.findViewHolderForAdapterPosition(dnd).itemView.getHeight() > 0);
        TextView title = drawer.findViewHolderForAdapterPosition(dnd).itemView.findViewById(R.id.menu_title);
        assertEquals(activity.getString(R.string.dnd_enabled), title.getText().toString());
    }

    @Test
    public void configThatMovesTheLandingScreenBringsItUp() throws Exception {
        HomeScreenActivity activity = start("marco.bianchi@belrito.com", "Marco-2026");
        // The landing fragment is replaced only after the config arrives, so the test waits for
        // the switch.
        await(() -> landing(activity) instanceof CallsFragment);

        HomeScreenAdapter menu = menu(activity);
        assertNull(menu.getItemById(1010));
        assertNull(menu.getItemById(1018));
        assertNull(menu.getItemById(1029));
        // Exactly one back-stack entry is expected after the landing screen is moved to the calls
        // screen.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
