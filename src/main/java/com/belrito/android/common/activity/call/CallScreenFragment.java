/*
 * In-call fragment: a vertical layout holding the call description and the count of messages in
 * the app's store, both read through CallController. Its lifecycle is reported to a Host, found
 * first in the parent fragment and then in the activity. The host hears ready after the view is
 * created, visibility on hide and show, and dismissed on destroy. Outside code can call
 * refreshUnreadCount again to update the count.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;

/**
 * The in-call screen: the current call and the count of messages, told to its host as it comes
 * and goes.
 */
public class CallScreenFragment extends BaseCallFragment {

	/**
	 * The fragment or activity that holds the call screen.
	 */
	public interface Host {

		void onCallScreenDismissed();

		void onCallScreenVisibilityChanged(boolean visible);

		/** The host handles back presses itself. */
		boolean handlesBackPress();

		void onCallScreenReady();

		/** The id of the host's container view for the call fragment. */
		int getContainerViewId();
	}

	/**
	 * Kept so refreshUnreadCount can update the count after creation; it is null until
	 * onCreateView runs.
	 */
	private TextView unreadView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView callView = new TextView(inflater.getContext());
		callView.setText(describeCall());
		unreadView = new TextView(inflater.getContext());
		layout.addView(callView);
		layout.addView(unreadView);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The count is filled here, after onCreateView has set unreadView, so this first refresh
		// always finds the view.
		refreshUnreadCount();

		if (callScreenHost() != null) {
			callScreenHost().onCallScreenReady();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (callScreenHost() != null) {
			// hidden is inverted because the host is told whether the screen is visible.
			callScreenHost().onCallScreenVisibilityChanged(!hidden);
		}
	}

	@Override
	public void onDestroy() {
		// The host is told before the base class finishes destroying the fragment.
		if (callScreenHost() != null) {
			callScreenHost().onCallScreenDismissed();
		}
		super.onDestroy();
	}

	/** Shows the app's message count again; nothing before the view exists. */
	public void refreshUnreadCount() {
		ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
		// With no registered callbacks the count is zero. Zero shows as empty text rather than
		// "0"; a count of 3 shows "3".
		int count = (callbacks != null) ? callbacks.getMessageCount() : 0;

		if (unreadView != null) {
			unreadView.setText((count > 0) ? String.valueOf(count) : "");
		}
	}

	private Host callScreenHost() {
		// A parent fragment that is a Host wins over the activity. The result is null when neither
		// is one, so every caller checks it for null.
		if (getParentFragment() instanceof Host) {
			return (Host) getParentFragment();
		}

		return (getActivity() instanceof Host) ? (Host) getActivity() : null;
	}
}
