/*
 * Single-value enum; ENTERPRISE is the only directory type.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The XSI directory a search result comes from.
 */
public enum DirectoryType {
	ENTERPRISE
}
