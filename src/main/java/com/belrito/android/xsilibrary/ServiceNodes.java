/*
 * Constant holder: the private constructor stops instances, and nodeNameFor turns one of the seven
 * int ids (200 to 206) into its service name.
 */
package com.belrito.android.xsilibrary;

/**
 * Names of the XSI service nodes of the user's profile.
 */
public class ServiceNodes {

	public static final int DO_NOT_DISTURB = 200;
	public static final int CALL_FORWARDING_ALWAYS = 201;
	public static final int CALL_FORWARDING_NO_ANSWER = 202;
	public static final int CALL_FORWARDING_BUSY = 203;
	public static final int CALL_FORWARDING_NOT_REACHABLE = 204;
	public static final int REMOTE_OFFICE = 205;
	public static final int ANONYMOUS_CALL_REJECTION = 206;

	private ServiceNodes() {
	}

	/** The XML root element (and service path) of a forwarding type, or null for an unknown one. */
	public static String nodeNameFor(int fwdType) {
		// Any int outside 200..206 falls to default and yields null, so a caller that builds a
		// path from the result must check it before appending it.
		switch (fwdType) {
			case DO_NOT_DISTURB :
				return "DoNotDisturb";
			case CALL_FORWARDING_ALWAYS :
				return "CallForwardingAlways";
			case CALL_FORWARDING_NO_ANSWER :
				return "CallForwardingNoAnswer";
			case CALL_FORWARDING_BUSY :
				return "CallForwardingBusy";
			case CALL_FORWARDING_NOT_REACHABLE :
				return "CallForwardingNotReachable";
			case REMOTE_OFFICE :
				return "RemoteOffice";
			case ANONYMOUS_CALL_REJECTION :
				return "AnonymousCallRejection";
			default :
				return null;
		}
	}
}
