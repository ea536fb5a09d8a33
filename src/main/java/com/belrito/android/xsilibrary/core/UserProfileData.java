/*
 * Mutable profile record with get/set pairs for id, names, IMP id, e-mail address, own number and
 * password expiry; all of them start null.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The signed-in user's XSI profile.
 */
public class UserProfileData {

	private String userId;
	private String firstName;
	private String lastName;
	private String impId;
	private String emailAddress;
	/**
	 * The user's own number as given; no formatting is applied when it is set.
	 */
	private String ownPhoneNumber;
	/**
	 * The days until the password expires are held as a string, so callers must parse it and
	 * handle null or non-numeric text.
	 */
	private String passwordExpiresDays;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getOwnPhoneNumber() {
		return ownPhoneNumber;
	}

	public void setOwnPhoneNumber(String ownPhoneNumber) {
		this.ownPhoneNumber = ownPhoneNumber;
	}

	public String getPasswordExpiresDays() {
		return passwordExpiresDays;
	}

	public void setPasswordExpiresDays(String passwordExpiresDays) {
		this.passwordExpiresDays = passwordExpiresDays;
	}
}
