/*
 * Two-outcome callback: the answer body as a string on success, or an XsiException on failure.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * Listener of an XSI request's answer.
 */
public interface XsiResponseListener {

	void onSuccess(String response);

	void onError(XsiException exception);
}
