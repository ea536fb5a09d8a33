/*
 * Holds two flags of the SIP side, both false until set. CallController creates the instance it
 * hands out through getSipCallManager.
 */
package com.belrito.android.common.calls;

/**
 * SIP side of the call library: what the registration allows for calls.
 */
public class SipCallManager {

	private boolean transferSupported;
	private boolean privacyEnabled;

	/** The SIP server accepts transfers (REFER). */
	public boolean isTransferSupported() {
		return transferSupported;
	}

	public void setTransferSupported(boolean transferSupported) {
		this.transferSupported = transferSupported;
	}

	/** Privacy is on for the user's calls. */
	public boolean isPrivacyEnabled() {
		return privacyEnabled;
	}

	public void setPrivacyEnabled(boolean privacyEnabled) {
		this.privacyEnabled = privacyEnabled;
	}
}
