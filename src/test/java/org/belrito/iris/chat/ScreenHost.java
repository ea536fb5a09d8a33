/*
 * Hosts one fragment under test in a bare AppCompatActivity that Robolectric builds, after
 * starting a local server and storing its URL, the ANNA user name and a token from that server in
 * AppPreferences. The constructor must run first. After it, show adds a fragment to the content
 * frame, and current, view and text read whichever fragment now sits in that frame. xsi fetches a
 * document from the server with the stored token, and await pumps the main looper until a
 * condition holds. close takes down the activity and the server and removes the three keys the
 * constructor wrote, so every test should call it.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belrito.android.xsilibrary.XsiClient;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.belrito.iris.util.AppPreferences;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * A plain activity with the toolbar's Save button and a content frame, signed in as Anna against
 * a stand-in server, that shows the screen under test.
 */
public class ScreenHost {

    /**
     * The user the preferences sign in as; tests also use it to expect the sender of messages they
     * send.
     */
    public static final String ANNA = "anna.rossi@belrito.com";

    public final StandInServer server;
    public final AppCompatActivity activity;
    private final ActivityController<? extends AppCompatActivity> controller;

    public ScreenHost() throws IOException {
        this(AppCompatActivity.class);
    }

    public ScreenHost(Class<? extends AppCompatActivity> type) throws IOException {
        server = StandInServer.start(0);
        // The preferences are written before the activity is built, so they are in place from the
        // activity's first lifecycle step.
        AppPreferences.putString("uServerAdd", server.getUrl());
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uToken", server.issueToken(ANNA, 600));
        // setup runs the activity through create, start and resume; its layout is then replaced
        // below.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // The layout is built in code: a vertical root with the Save view above the content_frame
        // that fragments are added to.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView save = new TextView(activity);
        // The Save view takes the id toolbar_cancel, which is the id the tests look up and click
        // to save.
        save.setId(R.id.toolbar_cancel);
        root.addView(save);
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.content_frame);
        root.addView(frame);
        activity.setContentView(root);
    }

    public void close() {
        // The activity goes through pause, stop and destroy before the server stops; removing the
        // keys afterwards means the next host starts with no stored session.
        controller.pause().stop().destroy();
        server.stop();
        for (String key : new String[] {"uServerAdd", "uName", "uToken"}) {
            AppPreferences.remove(key);
        }
    }

    public <T extends Fragment> T show(T screen, Bundle args) {
        screen.setArguments(args);
        // commitNow adds the fragment synchronously, tagged with its simple class name, so its
        // view exists when show returns; a second show adds to the same frame rather than
        // replacing.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, screen, screen.getClass().getSimpleName()).commitNow();
        return screen;
    }

    public Fragment current() {
        // Pending transactions run first, so a fragment a screen has just committed, such as one
        // it navigates to, is the one found; findFragmentById returns the most recently added
        // fragment in the frame.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public <V extends View> V view(int id) {
        // requireView throws if the current fragment has no view yet; a missing id gives null,
        // which the unchecked cast to V passes on.
        return current().requireView().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The user's XSI document on the server, "" when it cannot be read. */
    public String xsi(String path) {
        try {
            // Any failure, including a refused token, yields the empty string, so callers test
            // with contains and an unreadable document never matches.
            return XsiClient.getService(server.getUrl(), ANNA, AppPreferences.getToken(), path);
        } catch (Exception e) {
            return "";
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds, at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // The ten-second deadline is wall-clock time, while idleFor moves the looper's simulated
        // clock on by 10 ms each turn.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives background threads, such as ones making server requests,
                // time to progress between looper turns; an interrupt is re-flagged and the loop
                // carries on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more, so a condition still false at the deadline fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
