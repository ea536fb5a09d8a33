/*
 * Fragment that shows the current call as one centred line of text, built from describeCall when
 * the view is created.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The call-activity screen: the incoming or active call.
 */
public class CallActivityFragment extends BaseCallFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView callView = new TextView(inflater.getContext());
		callView.setGravity(Gravity.CENTER);
		// The text is set once, so it does not follow later changes of the current call until the
		// view is created again.
		callView.setText(describeCall());
		return callView;
	}
}
