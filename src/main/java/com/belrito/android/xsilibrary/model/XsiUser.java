package com.belrito.android.xsilibrary.model;

/**
 * An XSI user that can be called.
 */
public class XsiUser {

	private final String userId;
	private final String number;

	public XsiUser(String userId, String number) {
		this.userId = userId;
		this.number = number;
	}

	public String getUserId() {
		return userId;
	}

	/** The number a call to this user dials, may be null. */
	public String getNumber() {
		return number;
	}
}
