package com.belrito.android.common.session;

import java.util.TreeMap;

/**
 * Source of the call functions shown for the current call, keyed by position.
 */
public interface CallFunctionSource {

	/** Copy of the function codes enabled for the status bar. */
	TreeMap<Integer, Integer> getEnabledFunctions();

	/** Copy of the status-bar functions shown for the current call. */
	TreeMap<Integer, Integer> getPrimaryFunctions();
}
