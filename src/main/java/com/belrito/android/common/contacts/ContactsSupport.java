/*
 * Gate behind CompatUtils.isContentObserverSupported. It compares the running SDK level with
 * ECLAIR and answers false only below that level.
 */
package com.belrito.android.common.contacts;

import android.os.Build;

/**
 * Whether the platform's contacts can be watched for changes.
 */
public class ContactsSupport {

	private ContactsSupport() {
	}

	/** ContactsContract.Contacts and its change notifications exist from Android 2.0 (API 5). */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}
}
