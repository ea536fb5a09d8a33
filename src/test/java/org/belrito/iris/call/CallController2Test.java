/*
 * Tests CallController2 in two areas: the voicemail state it reads from the server's services for
 * the signed-in user, and the call bar and call dialog on HomeScreenActivity as a call starts, is
 * minimised, reopened and ends. The controller is a singleton, so the UI test releases it, along
 * with the other shared flags and clients, in a finally block. The server and LocalCache are reset
 * after every test.
 */
package org.belrito.iris.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.xsilibrary.XsiClient;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.time.Duration;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigManager;
import org.belrito.iris.util.FastLoginHelper;
import org.belrito.iris.util.LocalCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallController2Test {

    private static final String ANNA = "anna.rossi@belrito.com";

    /**
     * Shared singleton; state from an earlier refresh persists until the next refreshServices or
     * release.
     */
    private final CallController2 controller = CallController2.getInstance();
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start(0);
        AppPreferences.putString("uServerAdd", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        LocalCache.getInstance().clear();
    }

    /** Signs user in and reads the voicemail state from the stand-in. */
    private String refreshAs(String user) {
        // A token is issued per user, so the same helper can switch accounts between checks.
        String token = server.issueToken(user, 3600);
        AppPreferences.putString("uName", user);
        AppPreferences.putString("uToken", token);
        // The refresh runs on the background looper; idling that looper completes it, so the
        // getters below read the updated state.
        controller.refreshServices();
        shadowOf(AppUtils.getBackgroundLooper()).idle();
        // The token is returned so the caller can write services as that same user.
        return token;
    }

    @Test
    public void voicemailFollowsTheUsersVoiceMessagingService() throws Exception {
        String token = refreshAs(ANNA);
        // Visual voicemail: the unheard message is counted in the app's list.
        assertTrue(controller.isVoicemailEnabled() && controller.isVisualVoiceMailEnabled() && controller.hasVoicemail());
        // In visual mode the unheard message shows up in the unread count, and the plain count
        // stays 0.
        assertEquals(1, controller.getUnreadVoicemailCount());
        assertEquals(0, controller.getVoicemailCount());
        assertEquals("+390612349999", controller.getVoiceMailNumber());

        // Voicemail reached by number: the voice portal counts it.
        XsiClient.putService(server.getUrl(), ANNA, token, "services/VoiceMessaging", "<VoiceMessaging><active>true</active>"
                + "<visualVoiceMail>false</visualVoiceMail><voicePortalNumber>+390612349999</voicePortalNumber></VoiceMessaging>");
        refreshAs(ANNA);
        assertFalse(controller.isVisualVoiceMailEnabled());
        // The counts swap: the message is now counted as 1 plain voicemail and 0 unread.
        assertEquals(1, controller.getVoicemailCount());
        assertEquals(0, controller.getUnreadVoicemailCount());
        assertTrue(controller.isVoiceMailAvailable() && CallController2.hasVoiceMailNumber());

        // No voice messaging service.
        refreshAs("marco.bianchi@belrito.com");
        // The second user has no voice messaging service on the server, so voicemail reads as
        // disabled and every availability check is false.
        assertTrue(controller.isVoicemailDisabled());
        assertFalse(controller.isVoiceMailAvailable() || controller.hasVoicemail() || CallController2.hasVoiceMailNumber());
        assertNull(controller.getVoiceMailNumber());
    }

    /** Runs the main thread's work of the next 300 ms (the call bar waits 200 ms while the screen starts). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void callBarFollowsTheCallAndTheMinimisedCallScreen() {
        AppPreferences.putString("uName", ANNA);
        AppPreferences.putString("uPassword", "Anna-2026");
        // A static flag shared by all tests; it is set before the home screen is built and reset
        // in the finally block.
        FastLoginHelper.launched.set(true);
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        try {
            View bar = home.get().findViewById(R.id.call_progress_bar);
            Call call = new Call("+390612340002", "Marco Bianchi", true);
            ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
            // The library's current call is set first, because notifyInCall and the duration
            // update concern that call.
            CallController.getInstance().setCurrentCall(call);
            callbacks.notifyInCall();
            // The duration text is passed through to the bar's text view unchanged.
            callbacks.onCurrentCallDurationChanged(call, "00:05");
            settle();
            assertTrue(controller.hasActiveCall());
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals("00:05", ((TextView) bar.findViewById(R.id.callProgressText)).getText().toString());

            // A tap on the bar shows the call; another tab minimises it to the bar.
            controller.showActiveCall();
            settle();
            assertTrue(controller.isCallDialogShowing());
            // Minimising takes effect at once, so no settle is needed before the check.
            controller.minimizeCallView();
            assertTrue(controller.isCallMinimized() && !controller.isCallDialogShowing());
            controller.showActiveCall();
            settle();
            assertTrue(controller.isCallDialogShowing() && !controller.isCallMinimized());

            // The call ends: its screen closes and the bar goes.
            CallController.getInstance().setCurrentCall(null);
            // refreshCalls finds no current call in the library, then closes the call screen and
            // hides the bar.
            controller.refreshCalls();
            settle();
            assertFalse(controller.isCallDialogShowing() || controller.hasActiveCall());
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            // Runs even when an assertion fails. It destroys the activity and resets every shared
            // singleton and flag, which would otherwise leak into later tests.
            home.pause().stop().destroy();
            controller.release();
            ServerClient.getInstance().shutdown();
            ConfigManager.reset();
            FastLoginHelper.launched.set(false);
        }
    }
}
