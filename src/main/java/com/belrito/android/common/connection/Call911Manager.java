/*
 * Warns about emergency calls on devices without telephony, with a toast shown at most once per
 * process.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import it.vodafone.android.smart.business.communication.R;

/**
 * Emergency calling: emergency numbers need the device's own phone line.
 */
public class Call911Manager {

	/**
	 * Static, so it lasts as long as the process; it is never cleared, and later activities get no
	 * toast.
	 */
	private static boolean warned;

	private Call911Manager() {
	}

	/** On a device without telephony, tells the user once per run that emergency calls are not possible. */
	public static void checkEmergencyCalling(Activity activity) {
		// warned is checked first, so the package manager is not asked again once the warning has
		// shown.
		if (!warned && !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			warned = true;
			Toast.makeText(activity, R.string.emergency_calls_unavailable, Toast.LENGTH_LONG).show();
		}
	}
}
