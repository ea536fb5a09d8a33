/*
 * Single platform check for content observers; it returns what ContactsSupport answers, so the two
 * checks always agree.
 */
package com.belrito.android.common.compat;

import com.belrito.android.common.contacts.ContactsSupport;

/**
 * Checks of what the platform supports.
 */
public class CompatUtils {

	private CompatUtils() {
	}

	/** A content observer can watch the contacts; the same check that guards its registration. */
	public static boolean isContentObserverSupported() {
		return ContactsSupport.isSupported();
	}
}
