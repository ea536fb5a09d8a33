/*
 * Mutable holder of one setting, whether click-to-dial calls alert all locations; it starts false.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's BroadWorks Anywhere settings.
 */
public class AnywhereSettings {

	private boolean alertAllLocationsForClickToDialCalls;

	public boolean getAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}
}
