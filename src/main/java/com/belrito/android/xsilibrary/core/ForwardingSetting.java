/*
 * Mutable model of one forwarding service with get/set pairs; a new instance is inactive, with no
 * number, zero rings and no ring splash.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A call forwarding service of the user's XSI profile: active flag, forward-to number, rings and ring splash.
 */
public class ForwardingSetting {

	private boolean active;
	private String phoneNumber;
	/**
	 * A plain int with no range check; it is also 0 before any set.
	 */
	private int numberOfRings;
	private boolean ringSplash;

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getNumberOfRings() {
		return numberOfRings;
	}

	public void setNumberOfRings(int numberOfRings) {
		this.numberOfRings = numberOfRings;
	}

	public boolean getRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}
}
