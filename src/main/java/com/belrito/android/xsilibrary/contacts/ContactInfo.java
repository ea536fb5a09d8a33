/*
 * Mutable contact record with settable id, name, IMP id, e-mail address, number and room address.
 * The local-contact flag and the local image path have no setters in this class, so an instance
 * handled only through these methods keeps false and null for them.
 */
package com.belrito.android.xsilibrary.contacts;

/**
 * A contact found in the directory or in the phone book, with the keys its image and vCard are looked up by.
 */
public class ContactInfo {

	/**
	 * All string fields start null, so callers must check each one before using it as a lookup
	 * key.
	 */
	private String userId;
	private String displayName;
	private String impId;
	private String emailAddress;
	private String number;
	private String roomAddress;
	private boolean localContact;
	private String localImagePath;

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

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getRoomAddress() {
		return roomAddress;
	}

	public void setRoomAddress(String roomAddress) {
		this.roomAddress = roomAddress;
	}

	public boolean isLocalContact() {
		return localContact;
	}

	public String getLocalImagePath() {
		return localImagePath;
	}
}
