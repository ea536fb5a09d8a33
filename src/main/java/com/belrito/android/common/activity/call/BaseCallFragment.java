/*
 * Shared base of the call fragments. Subclasses build their view around describeCall, which reads
 * the current call from the CallController singleton on every call, so any text built from it is a
 * snapshot of that moment.
 */
package com.belrito.android.common.activity.call;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * Base of the library's call fragments: they show the call library's current call.
 */
public abstract class BaseCallFragment extends Fragment {

	/** "Name (number)" of the current call, empty when there is no call. */
	protected String describeCall() {
		Call call = CallController.getInstance().getCurrentCall();

		if (call == null) {
			return "";
		}

		// Without a display name only the number shows: "Support (100)" with a name, "100" without
		// one.
		return TextUtils.isEmpty(call.getDisplayName()) ? call.getOriginalDialedNumber()
				: call.getDisplayName() + " (" + call.getOriginalDialedNumber() + ")";
	}
}
