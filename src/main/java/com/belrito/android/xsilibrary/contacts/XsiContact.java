/*
 * Mutable directory contact with get/set pairs for id, names, e-mail address, three numbers and
 * IMP id. Every field starts null, and nothing here checks one field or derives it from another;
 * for example, displayName is not built from firstName and lastName.
 */
package com.belrito.android.xsilibrary.contacts;

/**
 * A directory contact as the XSI server lists it.
 */
public class XsiContact {

	private String userId;
	private String displayName;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * The mobile, work and extension numbers are held separately; which one to dial is for the
	 * caller to pick.
	 */
	private String mobileNumber;
	private String workNumber;
	/**
	 * Kept as a string, so leading zeros survive.
	 */
	private String extension;
	private String impId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getWorkNumber() {
		return workNumber;
	}

	public void setWorkNumber(String workNumber) {
		this.workNumber = workNumber;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/** The IM&P id, may be null. */
	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}
}
