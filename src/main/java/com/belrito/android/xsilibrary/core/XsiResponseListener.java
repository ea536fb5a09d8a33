package com.belrito.android.xsilibrary.core;

/**
 * Listener of an XSI request's answer.
 */
public interface XsiResponseListener {
}
