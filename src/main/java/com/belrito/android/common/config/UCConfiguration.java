package com.belrito.android.common.config;

/**
 * The UC feature configuration the call library was given at login.
 */
public class UCConfiguration {

	private boolean ucEnabled;
	private boolean uvsEnabled;

	public boolean isUcEnabled() {
		return ucEnabled;
	}

	public void setUcEnabled(boolean ucEnabled) {
		this.ucEnabled = ucEnabled;
	}

	public boolean isUvsEnabled() {
		return uvsEnabled;
	}

	public void setUvsEnabled(boolean uvsEnabled) {
		this.uvsEnabled = uvsEnabled;
	}
}
