/*
 * Shows the calling library's call UI full screen in a dialog, added as a child fragment. The
 * "CALL_TYPE" argument picks the fragment from CallController2: 1 selects the call activity
 * fragment and also registers this dialog for call events, and 2 selects the call screen fragment.
 * onCreate registers an unread-count broadcast receiver, and onCreateView reads the type and sets
 * window flags and a back-key handler. onViewCreated posts the child fragment transaction, and
 * onDestroy removes the listener and the receiver. A back press hides the dialog without
 * dismissing it, while onCallEnded dismisses it and resets the call state.
 */
package org.belrito.iris.call.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.activity.call.BaseCallFragment;
import com.belrito.android.common.activity.call.CallActivityFragment;
import com.belrito.android.common.activity.call.CallScreenFragment;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;

import it.vodafone.android.smart.business.communication.R;

import java.util.List;

import org.belrito.iris.call.CallController2;
import org.belrito.iris.chat.BaseDialogFragment;
import org.belrito.iris.chat.CallFragment;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.manager.ChatWindowManager;

public class CallDialogFragment extends DialogFragment implements CallScreenFragment.Host, CommunicationEventsListener {

    private CallActivityFragment callActivityFragment;
    private CallScreenFragment callScreenFragment;

    // Call type read from the "CALL_TYPE" argument
    private int callType = -1;
    /**
     * Captured in onCreate and used in onDestroy to unregister the receiver after super.onDestroy.
     */
    private Context context;

    // Handles all the delayed UI-related actions
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
        // Paired with the unregister call in onDestroy; a broadcast received between the two
        // refreshes the call screen's unread count.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(unreadCountReceiver, new IntentFilter(MessageStore.ACTION_UPDATE_UNREAD_COUNT));
    }

    //Inflate the view
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_layout, null, false);

        // getInt returns 0 when the key is missing, and 0 matches neither type, so no child
        // fragment is added.
        callType = getArguments().getInt("CALL_TYPE");

        // The flags are added to the dialog window. One second later the same flags are cleared
        // from the host activity's window, but only if the fragment is still attached.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
        }, 1000);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back key-up clears the unread count and hides the dialog. It then calls show
                // again on each BaseDialogFragment whose dialog reports itself as showing, and
                // consumes the event.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (getDialog() != null) {
                        clearUnreadCount();
                        getDialog().hide();
                    }

                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment cf : fragments) {
                        if (cf instanceof BaseDialogFragment) {
                            BaseDialogFragment bdf = (BaseDialogFragment) cf;
                            if (bdf.getDialog() != null && bdf.getDialog().isShowing()) {
                                bdf.getDialog().show();
                            }
                        }
                    }

                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    markMessageRead();
                    return true;
                }

                // All other keys fall through to the default dialog handling.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so the transaction runs on a later loop pass, once the view returned by
        // onCreateView is in place.
        handler.post(new Runnable() {
            @Override
            public void run() {

                BaseCallFragment fragment = null;

                if (callType == 1) {
                    // Only type 1 registers for call events; onDestroy unregisters under the same
                    // condition.
                    CallController2.getInstance().registerCallListener(CallDialogFragment.this);
                    callActivityFragment = CallController2.getInstance().getCallActivityFragment();
                    fragment = callActivityFragment;
                } else if (callType == 2) {
                    callScreenFragment = CallController2.getInstance().getCallScreenFragment();
                    fragment = callScreenFragment;
                }

                if (fragment != null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.add(R.id.viewContainerId, fragment, "CallFragment");
                    ft.addToBackStack(null);
                    // commitAllowingStateLoss avoids an exception if the state has already been
                    // saved. executePendingTransactions then applies the add at once, and the
                    // entry also goes on the child back stack.
                    ft.commitAllowingStateLoss();
                    getChildFragmentManager().executePendingTransactions();
                }
            }
        });
    }


    @Override
    public void onStart() {
        // The fullscreen flags are set before super.onStart runs.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // When disable_screenshot is true, FLAG_SECURE stops the dialog's contents from being
        // captured in screenshots.
        if (getResources().getBoolean(R.bool.disable_screenshot) == true) {
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        if (callType == 1) {
            CallController2.getInstance().unregisterCallListener(CallDialogFragment.this);
        }
        // The unread count is cleared on destroy as well as on a back press.
        clearUnreadCount();
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(unreadCountReceiver);
    }


    // Refreshes the call screen's unread count when the unread count changes
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively. Only the call screen fragment is
            // refreshed, so for type 1 the broadcast has no visible effect.
            if (intent != null && intent.getAction().equalsIgnoreCase(MessageStore.ACTION_UPDATE_UNREAD_COUNT)) {
                if (callScreenFragment != null) {
                    callScreenFragment.refreshUnreadCount();
                }
            }
        }
    };

    private void clearUnreadCount() {
        // The CallFragment is looked up by CallFragment.TAG in the manager that holds this dialog,
        // not the child manager; if it is absent, nothing happens.
        CallFragment callFragment = (CallFragment) getFragmentManager().findFragmentByTag(CallFragment.TAG);
        if (callFragment != null) {
            callFragment.clearUnreadCount();
        }
    }

    private void markMessageRead() {
        CallFragment callFragment = (CallFragment) getFragmentManager().findFragmentByTag(CallFragment.TAG);
        if (callFragment != null) {
            MessageBean messageBean = callFragment.getCurrentMessage();
            if (messageBean != null) {
                // The chat window is marked read only when it has more than zero unread messages.
                int unreadCount = ChatWindowManager.getInstance().getUnreadCount(messageBean.getWindowId());
                if (messageBean != null && unreadCount > 0) {
                    ChatWindowManager.getInstance().setMessageStatus(messageBean.getWindowId(), MessageBean.STATUS_READ);
                }
            }
        }
    }

    @Override
    public void onCallEnded() {
        // The dialog is dismissed while allowing state loss. If the call was minimized, the call
        // bar is refreshed and the flag cleared, and the call state is reset last.
        dismissAllowingStateLoss();
        if (CallController2.getInstance().isCallMinimized()) {
            CallController2.getInstance().refreshCallBar();
            CallController2.getInstance().setCallMinimized(false);
        }
        CallController2.getInstance().resetCallState();
    }

    public boolean isIncomingCall() {
        // True only when CALL_TYPE was 1.
        return callType == 1;
    }

    @Override
    public void onCallScreenDismissed() {

    }

    @Override
    public void onCallScreenVisibilityChanged(boolean visible) {

    }

    @Override
    public boolean handlesBackPress() {
        // Back presses are not claimed through the host interface; the dialog's key listener
        // handles them.
        return false;
    }

    @Override
    public void onCallScreenReady() {

    }

    @Override
    public int getContainerViewId() {
        // The same container the child fragment is added to in onViewCreated.
        return R.id.viewContainerId;
    }

    @Override
    public void onCallsUpdated() {

    }
}
