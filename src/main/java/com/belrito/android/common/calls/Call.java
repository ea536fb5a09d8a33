/*
 * Data of one call. Number, name and direction are fixed when the object is made. The conference,
 * video, feature-access-code and transfer-talk-first flags start false and are set as the call
 * changes. BaseCallFragment reads the name and number, and CallController.canAddVideo reads the
 * video flag.
 */
package com.belrito.android.common.calls;

/**
 * A call of the call library: its number, name, direction and the kind of call it has become.
 */
public class Call {

	private final String originalDialedNumber;
	private final String displayName;
	private final boolean outgoing;
	/**
	 * These four flags start false and are the only state that changes after construction.
	 */
	private boolean conference;
	private boolean video;
	private boolean fac;
	private boolean transferTalkFirst;

	public Call(String originalDialedNumber, String displayName, boolean outgoing) {
		this.originalDialedNumber = originalDialedNumber;
		this.displayName = displayName;
		this.outgoing = outgoing;
	}

	public String getOriginalDialedNumber() {
		return originalDialedNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public boolean isConference() {
		return conference;
	}

	public void setConference(boolean conference) {
		this.conference = conference;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	/** A feature access code call. */
	public boolean isFAC() {
		return fac;
	}

	public void setFAC(boolean fac) {
		this.fac = fac;
	}

	/** A call set up by "transfer talk first", before the transfer completes. */
	public boolean isTransferTalkFirst() {
		return transferTalkFirst;
	}

	public void setTransferTalkFirst(boolean transferTalkFirst) {
		this.transferTalkFirst = transferTalkFirst;
	}
}
