/*
 * Immutable holder of one dialable number, set once in the constructor.
 */
package com.belrito.android.xsilibrary.model;

/**
 * An XSI user that can be called.
 */
public class XsiUser {

	private final String number;

	public XsiUser(String number) {
		this.number = number;
	}

	/** The number a call to this user dials, may be null. */
	public String getNumber() {
		return number;
	}
}
