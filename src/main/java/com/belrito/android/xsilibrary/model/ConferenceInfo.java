package com.belrito.android.xsilibrary.model;

/**
 * A conference the user can call into.
 */
public class ConferenceInfo {

	private final String title;
	private final String number;

	public ConferenceInfo(String title, String number) {
		this.title = title;
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	/** The dial-in number of the conference bridge, may be null. */
	public String getNumber() {
		return number;
	}
}
