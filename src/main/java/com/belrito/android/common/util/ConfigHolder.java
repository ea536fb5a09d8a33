/*
 * Empty configuration object with only a no-argument constructor and no fields.
 */
package com.belrito.android.common.util;

/**
 * The library configuration handed to LoginManager.setConfig; an empty one when none was set.
 */
public class ConfigHolder {

	public ConfigHolder() {
	}
}
