/*
 * Mutable model of one location: a number, a description and four boolean flags, each with a
 * get/set pair. The boolean getters use the get prefix rather than is; all flags start false and
 * both strings start null.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One BroadWorks Anywhere location: its number, description and call-control flags.
 */
public class AnywhereLocation {

	private String phoneNumber;
	private String description;
	/**
	 * Whether this location is on; false in a new instance.
	 */
	private boolean active;
	private boolean broadworksCallControl;
	/**
	 * The three call-control flags are independent; no setter changes another.
	 */
	private boolean useDiversionInhibitor;
	private boolean answerConfirmationRequired;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getBroadworksCallControl() {
		return broadworksCallControl;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		this.broadworksCallControl = broadworksCallControl;
	}

	public boolean getUseDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean getAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}
}
