/*
 * Process-wide singleton holding the call layer's state: the configuration and SIP objects it
 * creates itself, the app's registered callbacks, the current call and the feature flags. The app
 * registers its ICallCallbacks first. onLogin then clears the current call and copies the chat
 * flag and own room from those callbacks, so calling onLogin before setCallCallbacks leaves the
 * chat flag and room unchanged. Fragments read the current call and the flags from here.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.SipCallManager;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.xsilibrary.conference.ConferenceData;

/**
 * The call library's controller: the configuration it was given at login, the SIP side and the
 * current call.
 */
public class CallController {

	private static final CallController instance = new CallController();

	/**
	 * Created once with the controller and never replaced, so every caller gets the same objects
	 * for the life of the process and sees changes made through them.
	 */
	private final UCConfiguration ucConfiguration = new UCConfiguration();
	private final SipCallManager sipCallManager = new SipCallManager();
	/**
	 * Starts as empty data, and setMyRoomInfoData keeps it non-null.
	 */
	private ConferenceData myRoomInfoData = new ConferenceData();
	/**
	 * Null when there is no call; describeCall and canAddVideo check for that.
	 */
	private Call currentCall;
	private ICallCallbacks callCallbacks;
	private boolean videoEnabled;
	private boolean uvsAudioEnabled;
	private boolean uvsVideoEnabled;
	private boolean tabletSpecific;
	private boolean functionChat;

	private CallController() {
	}

	public static CallController getInstance() {
		return instance;
	}

	public UCConfiguration getUCConfiguration() {
		return ucConfiguration;
	}

	public SipCallManager getSipCallManager() {
		return sipCallManager;
	}

	/** The app's answers to the call library; null until the app registers them. */
	public ICallCallbacks getCallCallbacks() {
		return callCallbacks;
	}

	public void setCallCallbacks(ICallCallbacks callCallbacks) {
		this.callCallbacks = callCallbacks;
	}

	/**
	 * Login finished: the call layer starts without a call and takes the app's chat flag and own
	 * room from the registered callbacks.
	 */
	public void onLogin() {
		// A login starts with no call, even if one was set before.
		currentCall = null;

		// Without registered callbacks the chat flag and the room keep their previous values.
		if (callCallbacks != null) {
			functionChat = callCallbacks.hasFunctionChat();
			setMyRoomInfoData(callCallbacks.getMyRoomInfoData());
		}
	}

	public Call getCurrentCall() {
		return currentCall;
	}

	public void setCurrentCall(Call currentCall) {
		this.currentCall = currentCall;
	}

	/** Video can be added: video is enabled and the current call is an audio call. */
	public boolean canAddVideo() {
		// False when there is no call. With video enabled, an audio call gives true and a video
		// call gives false.
		return videoEnabled && (currentCall != null) && !currentCall.isVideo();
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isUvsAudioEnabled() {
		return uvsAudioEnabled;
	}

	public void setUvsAudioEnabled(boolean uvsAudioEnabled) {
		this.uvsAudioEnabled = uvsAudioEnabled;
	}

	public boolean isUvsVideoEnabled() {
		return uvsVideoEnabled;
	}

	public void setUvsVideoEnabled(boolean uvsVideoEnabled) {
		this.uvsVideoEnabled = uvsVideoEnabled;
	}

	/** The call screens run in the tablet layout, where chat has its own pane. */
	public boolean isTabletSpecific() {
		return tabletSpecific;
	}

	public void setTabletSpecific(boolean tabletSpecific) {
		this.tabletSpecific = tabletSpecific;
	}

	/** Chat is available during calls. */
	public boolean hasFunctionChat() {
		return functionChat;
	}

	public void setFunctionChat(boolean functionChat) {
		this.functionChat = functionChat;
	}

	/** The user's own meet-me room; empty data until it is known, never null. */
	public ConferenceData getMyRoomInfoData() {
		return myRoomInfoData;
	}

	public void setMyRoomInfoData(ConferenceData myRoomInfoData) {
		// Null is replaced by empty data, so getMyRoomInfoData never returns null.
		this.myRoomInfoData = (myRoomInfoData != null) ? myRoomInfoData : new ConferenceData();
	}
}
