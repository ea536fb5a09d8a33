/*
 * Immutable token wrapper: the constructor parses the expiry once, and isValid compares it with
 * the clock.
 */
package com.belrito.android.xsilibrary.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XSI login token. A token is "<hex>.<expiry in epoch seconds>", so its validity is read from
 * the token itself, without asking the server.
 */
public class XsiResponse {

	/**
	 * The whole string must match; allowing at most 18 digits keeps parseLong from overflowing,
	 * and uppercase hex fails the match.
	 */
	private static final Pattern TOKEN = Pattern.compile("[0-9a-f]+\\.(\\d{1,18})");

	private final String token;
	private final long expiry;

	/** Wraps a token; anything that is not a token (a password, null) gets expiry -1. */
	public XsiResponse(String token) {
		Matcher matcher = (token != null) ? TOKEN.matcher(token) : null;

		this.token = token;
		this.expiry = (matcher != null && matcher.matches()) ? Long.parseLong(matcher.group(1)) : -1;
	}

	public String getToken() {
		return token;
	}

	/** Expiry in epoch seconds, -1 when this is no token. */
	public long getExpiry() {
		return expiry;
	}

	/** The token has not expired yet. */
	public boolean isValid() {
		// Example: ab12.1700000000 has expiry 1700000000 and is valid while the clock in seconds
		// is below that value; an expiry of -1 is never valid.
		return expiry > System.currentTimeMillis() / 1000;
	}
}
