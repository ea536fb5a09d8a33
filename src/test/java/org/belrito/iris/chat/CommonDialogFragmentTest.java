/*
 * Opens HomeScreenActivity against a StandInServer and drives its common dialog by the fragmentId
 * argument. A first id shows a detail screen loaded from the server, and updateArguments on the
 * open dialog swaps it for another screen. Everything the activity touches is shared across tests,
 * so the finally block stops the activity and server and resets the client, session and static
 * flags.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppState;
import org.belrito.iris.util.FastLoginHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogFragmentTest {

    /** The screen shown in the home screen's common dialog. */
    private static Fragment screen(HomeScreenActivity home) {
        // Returns null when no dialog is open yet, so the await predicates stay false instead of
        // throwing.
        CommonDialogFragment dialog = (CommonDialogFragment) home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG);
        return (dialog == null) ? null : dialog.getChildFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void showsTheScreenOfItsFragmentId() throws Exception {
        StandInServer server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
        AppPreferences.putString("uName", ScreenHost.ANNA);
        AppPreferences.putString("uPassword", "Anna-2026");
        // This token lifetime is shorter than in the other tests, but the test finishes well
        // within it.
        AppPreferences.putString("uToken", server.issueToken(ScreenHost.ANNA, 600));
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity home = controller.get();
        try {
            Bundle detail = new Bundle();
            detail.putInt("fragmentId", 2005);
            home.showCommonDialog(detail);
            // The screen fills its number from the server asynchronously, so the test waits for
            // the text, not just for the fragment.
            ScreenHost.await(() -> screen(home) instanceof AnyWhereDetailFragment && "3471234567".equals(
                    ((TextView) screen(home).requireView().findViewById(R.id.location_number)).getText().toString()));

            Bundle menuItem = new Bundle();
            // Changing the id on the already open dialog replaces its child screen instead of
            // opening a second dialog.
            menuItem.putInt("fragmentId", 1013);
            ((CommonDialogFragment) home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG)).updateArguments(menuItem);
            ScreenHost.await(() -> screen(home) instanceof CallForwardFragment);
            // The new screen receives a call_fwd_id argument of 201 from the dialog.
            assertEquals(201, screen(home).requireArguments().getInt("call_fwd_id"));
        } finally {
            // The activity is stopped before the server, so no requests are left running against a
            // closed port.
            controller.pause().stop().destroy();
            server.stop();
            ServerClient.getInstance().shutdown();
            UserSession.getInstance().reset();
            AppState.signedIn.set(false);
            FastLoginHelper.launched.set(false);
        }
    }
}
