/*
 * Mutable holder of the call's number, which stays null until setNumber is called.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A call on another of the user's devices that can be pulled to this one.
 */
public class PullCallDetails {

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
