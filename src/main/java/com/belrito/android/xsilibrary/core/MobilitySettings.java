/*
 * Mutable model of the mobility settings: an active flag, the mobile number, a phonesToRing string
 * and five boolean options, each with a get/set pair. Booleans start false and strings start null,
 * and no setter checks or changes another field.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's BroadWorks Mobility settings.
 */
public class MobilitySettings {

	private boolean active;
	/**
	 * Stored and returned as given, with no formatting or validation.
	 */
	private String mobilePhoneNumber;
	/**
	 * Held as a free string; nothing here limits it to a fixed set of values.
	 */
	private String phonesToRing;
	private boolean alertClickToDialCalls;
	private boolean alertGroupPagingCalls;
	/**
	 * Diversion inhibitor, answer confirmation and call control are separate flags like those of
	 * AnywhereLocation, but the two classes share no code.
	 */
	private boolean enableDiversionInhibitor;
	private boolean requireAnswerConfirmation;
	private boolean broadworksCallControl;

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getPhonesToRing() {
		return phonesToRing;
	}

	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}

	public boolean getAlertClickToDialCalls() {
		return alertClickToDialCalls;
	}

	public void setAlertClickToDialCalls(boolean alertClickToDialCalls) {
		this.alertClickToDialCalls = alertClickToDialCalls;
	}

	public boolean getAlertGroupPagingCalls() {
		return alertGroupPagingCalls;
	}

	public void setAlertGroupPagingCalls(boolean alertGroupPagingCalls) {
		this.alertGroupPagingCalls = alertGroupPagingCalls;
	}

	public boolean getEnableDiversionInhibitor() {
		return enableDiversionInhibitor;
	}

	public void setEnableDiversionInhibitor(boolean enableDiversionInhibitor) {
		this.enableDiversionInhibitor = enableDiversionInhibitor;
	}

	public boolean getRequireAnswerConfirmation() {
		return requireAnswerConfirmation;
	}

	public void setRequireAnswerConfirmation(boolean requireAnswerConfirmation) {
		this.requireAnswerConfirmation = requireAnswerConfirmation;
	}

	public boolean getBroadworksCallControl() {
		return broadworksCallControl;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		this.broadworksCallControl = broadworksCallControl;
	}
}
