/*
 * Wraps an optional PullCallDetails; a new instance holds null, so callers must check it before
 * reading the number.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The server's answer to a call pull query: the call to pull, null when there is none.
 */
public class PullCallResponse {

	private PullCallDetails pullCallDetails;

	public PullCallDetails getPullCallDetails() {
		return pullCallDetails;
	}

	public void setPullCallDetails(PullCallDetails pullCallDetails) {
		this.pullCallDetails = pullCallDetails;
	}
}
