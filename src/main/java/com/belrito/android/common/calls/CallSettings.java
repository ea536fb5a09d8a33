/*
 * Single shared holder of the outgoing call option, reached through getInstance. clear resets the
 * option to 0 on that one instance, so every holder of the instance sees the reset.
 */
package com.belrito.android.common.calls;

/**
 * The user's call settings: how outgoing calls are placed.
 */
public class CallSettings {

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final CallSettings instance = new CallSettings();

	private int outgoingCallOption;

	private CallSettings() {
	}

	public static CallSettings getInstance() {
		return instance;
	}

	/** Resets the settings to their defaults (sign-out). */
	public static void clear() {
		instance.outgoingCallOption = 0;
	}

	/** How outgoing calls are placed; 3 is VoIP, 0 when not set. */
	public int getOutgoingCallOption() {
		return outgoingCallOption;
	}

	public void setOutgoingCallOption(int outgoingCallOption) {
		this.outgoingCallOption = outgoingCallOption;
	}

	/** The user's own number, already registered with the server; it is not kept. */
	public void setOwnPhoneNumber(String phoneNumber) {
	}
}
