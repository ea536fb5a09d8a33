/*
 * Value object holding one stored login name. DeviceUtils.getLoginUsers builds it, and both
 * getters return that same name.
 */
package com.belrito.android.common.util;

/**
 * A login user stored on this device by the login screen.
 */
public class LoginUser {

	private final String loginName;

	public LoginUser(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return loginName;
	}

	/** The name shown for the stored user: the name it signs in with. */
	public String getDisplayName() {
		return loginName;
	}
}
