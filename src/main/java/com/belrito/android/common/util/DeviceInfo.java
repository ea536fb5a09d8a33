/*
 * Immutable set of four strings fixed at construction and joined into a User-Agent value;
 * DeviceUtils.getDeviceInfo fills them from the package manager and Build.
 */
package com.belrito.android.common.util;

/**
 * What the app tells the server about itself and the device it runs on.
 */
public class DeviceInfo {

	private final String appName;
	private final String appVersion;
	private final String model;
	private final String osVersion;

	public DeviceInfo(String appName, String appVersion, String model, String osVersion) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.model = model;
		this.osVersion = osVersion;
	}

	/** The User-Agent header value, e.g. "Iris/1.0 (Android 15; Pixel 8)". */
	public String getUserAgent() {
		// An app "Calls" at version 2.1 on a ModelX with Android 14 gives "Calls/2.1 (Android 14;
		// ModelX)".
		return appName + "/" + appVersion + " (Android " + osVersion + "; " + model + ")";
	}
}
