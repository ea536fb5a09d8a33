/*
 * Tests CallDialogFragment, hosted by a minimal ActivityCallbacks activity that is registered as
 * the controller's listener. The CALL_TYPE argument picks the child screen. An incoming-call
 * dialog is removed when the call ends. A call-screen dialog marks the chat read on the back key
 * and only hides itself. tearDown resets the CallController2 singleton and closes the host.
 */
package org.belrito.iris.call.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.activity.call.CallActivityFragment;
import com.belrito.android.common.activity.call.CallScreenFragment;
import com.belrito.android.common.calls.Call;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.chat.ScreenHost;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallDialogFragmentTest {

    /** An activity that shows the call UI, as the home screen does. */
    public static class CallHost extends AppCompatActivity implements ActivityCallbacks {
        /**
         * Every callback is a no-op; the class exists so that registerListener has an
         * ActivityCallbacks to hold.
         */
        @Override public void getUiControls(View view) { }
        @Override public void initialize() { }
        @Override public void onCallStateChanged(Call call, boolean status) { }
        @Override public void updateCallProgressVisibility() { }
        @Override public void setCallProgressText(String text) { }
        @Override public void showFragmentOfType(int id) { }
        @Override public void showXsiCall() { }
        @Override public void showChatTab() { }
        @Override public void showDialpadTab() { }
        @Override public void showVoiceMailOrDialpad() { }
        @Override public void showCallLogTab() { }
        @Override public void updateCurrentCalls() { }
        @Override public void onListenerStarted() { }
        @Override public void onListenerStopped() { }
    }

    private static final String MARCO = "marco.bianchi@belrito.com";

    private final CallController2 calls = CallController2.getInstance();
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        // ScreenHost is built with CallHost, which is what makes the cast of its activity below
        // valid.
        host = new ScreenHost(CallHost.class);
        calls.registerListener((CallHost) host.activity);
    }

    @After
    public void tearDown() {
        // The controller is shared, so cleanup and resetCallState clear the call and dialog state
        // one test leaves behind.
        calls.cleanup(true);
        calls.resetCallState();
        host.close();
    }

    private CallDialogFragment show(int callType) {
        CallDialogFragment dialog = new CallDialogFragment();
        Bundle args = new Bundle();
        args.putInt("CALL_TYPE", callType);
        dialog.setArguments(args);
        // CALL_DIALOG_TAG is the tag the controller and the assertions use to find the dialog.
        dialog.show(host.activity.getSupportFragmentManager(), CallController2.CALL_DIALOG_TAG);
        // Idling runs the pending show transaction, so the child fragment exists before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The call library's call is gone while the app still has one. */
    private void endCall() {
        calls.setInCall(true);
        calls.setCallMinimized(true);
        // refreshCalls sees the mismatch and ends the app's call; the following idle lets any
        // dismissal transaction run.
        calls.refreshCalls();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallDialogShowsTheCallAndClosesWhenItEnds() {
        // Type 1 yields the CallActivityFragment child and counts as an incoming call.
        CallDialogFragment dialog = show(1);
        assertTrue(dialog.getChildFragmentManager().findFragmentByTag("CallFragment") instanceof CallActivityFragment);
        assertTrue(dialog.isIncomingCall());
        endCall();
        // Ending the call removes the whole dialog from the activity and clears the minimised flag
        // as well.
        assertNull(host.activity.getSupportFragmentManager().findFragmentByTag(CallController2.CALL_DIALOG_TAG));
        assertFalse(calls.isCallMinimized());
        assertFalse(calls.hasActiveCall());
    }

    @Test
    public void callScreenDialogMarksTheChatReadOnBackAndHides() {
        MessageStore store = ((IrisApp) RuntimeEnvironment.getApplication()).getMessageStore();
        MessageBean received = new MessageBean();
        received.setMessageId("m1");
        received.setWindowId(MARCO);
        // The owner is the host's user and the sender is the contact, which makes it a received
        // message that counts as unread.
        received.setOwnerId(ScreenHost.ANNA);
        received.setSender(MARCO);
        Bundle args = new Bundle();
        args.putSerializable("message", received);
        host.show(new CallFragment(), args);
        // Type 2 yields a CallScreenFragment child instead.
        CallDialogFragment dialog = show(2);
        Fragment screen = dialog.getChildFragmentManager().findFragmentByTag("CallFragment");
        assertTrue(screen instanceof CallScreenFragment);

        // The store announces the new message; the call screen shows the count again.
        store.saveMessage(received);
        shadowOf(Looper.getMainLooper()).idle();
        // The second child of the screen's root view holds the unread count, which is refreshed
        // once the store's announcement has run on the main looper.
        assertEquals("1", ((TextView) ((ViewGroup) screen.requireView()).getChildAt(1)).getText().toString());
        assertEquals(1, store.getUnreadCount(MARCO));

        // The key-down of back is consumed: it marks the chat read and leaves the dialog showing.
        assertTrue(dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, store.getUnreadCount(MARCO));
        assertTrue(dialog.getDialog().isShowing());
        // The key-up hides the dialog without removing it, which is why it is still added after
        // the call ends.
        assertTrue(dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.getDialog().isShowing());
        // Not a call listener: the end of the call leaves the hidden dialog in place.
        endCall();
        assertTrue(dialog.isAdded());
    }
}
