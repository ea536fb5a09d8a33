/*
 * Contract the app's main activity fulfils for the library: the activity binds its views first and
 * then initializes. After that it receives call-state changes, call bar updates, number-entry
 * requests and switches between tabs. The library only calls these methods; all of the behaviour
 * lives in the activity.
 */
package com.belrito.android.common.activity;

import android.view.View;

import com.belrito.android.common.calls.Call;

/**
 * What the library asks of the app's main activity: binding its views, the call UI and the tabs.
 */
public interface ActivityCallbacks {

	/** Binds the activity's views; view is null at start-up, the decor root after a configuration change. */
	void getUiControls(View view);

	/** Set-up that runs once the views are bound. */
	void initialize();

	void onCallStateChanged(Call call, boolean status);

	/** Shows or hides the call bar as the call state now asks. */
	void updateCallProgressVisibility();

	/** The text of the call bar while it shows: the call's running time. */
	void setCallProgressText(String text);

	/** Opens the number entry the call library asked for: 1 a new call, 2 a transfer, 3 a conference. */
	void showFragmentOfType(int id);

	void showXsiCall();

	void showChatTab();

	void showDialpadTab();

	void showVoiceMailOrDialpad();

	void showCallLogTab();

	/** The set of current calls changed. */
	void updateCurrentCalls();

	void onListenerStarted();

	void onListenerStopped();
}
