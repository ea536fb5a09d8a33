/*
 * Plain holder of the UC feature flags and the guest join link. CallController creates one
 * instance and hands it out, so setters called on it change what every caller of
 * getUCConfiguration sees. All flags start false.
 */
package com.belrito.android.common.config;

/**
 * The UC feature configuration the call library was given at login.
 */
public class UCConfiguration {

	private boolean ucEnabled;
	private boolean uvsEnabled;
	private boolean meetingInviteEnabled;
	/**
	 * Null until setGuestJoinLink is called.
	 */
	private String guestJoinLink;

	public boolean isUcEnabled() {
		return ucEnabled;
	}

	public void setUcEnabled(boolean ucEnabled) {
		this.ucEnabled = ucEnabled;
	}

	public boolean isUvsEnabled() {
		return uvsEnabled;
	}

	public void setUvsEnabled(boolean uvsEnabled) {
		this.uvsEnabled = uvsEnabled;
	}

	/** Meeting invites can be sent from the app. */
	public boolean isMeetingInviteEnabled() {
		return meetingInviteEnabled;
	}

	public void setMeetingInviteEnabled(boolean meetingInviteEnabled) {
		this.meetingInviteEnabled = meetingInviteEnabled;
	}

	/** The link guests join the user's meetings with; empty when there is none. */
	public String getGuestJoinLink() {
		return guestJoinLink;
	}

	public void setGuestJoinLink(String guestJoinLink) {
		this.guestJoinLink = guestJoinLink;
	}
}
