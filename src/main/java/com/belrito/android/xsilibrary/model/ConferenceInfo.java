/*
 * Immutable holder of one conference number, fixed in the constructor.
 */
package com.belrito.android.xsilibrary.model;

/**
 * A conference the user can call into.
 */
public class ConferenceInfo {

	private final String number;

	public ConferenceInfo(String number) {
		this.number = number;
	}

	/** The dial-in number of the conference bridge, may be null. */
	public String getNumber() {
		return number;
	}
}
