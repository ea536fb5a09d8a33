/*
 * Checked exception carrying a message and, if given, the cause, as readToken does when it wraps
 * XML parse errors.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * A request to the XSI server failed or was refused.
 */
public class XsiException extends Exception {

	public XsiException(String message) {
		super(message);
	}

	public XsiException(String message, Throwable cause) {
		super(message, cause);
	}
}
