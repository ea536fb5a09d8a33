/*
 * Single factory for explicit intents that start the library's activities.
 */
package com.belrito.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents that start the library's activities.
 */
public class IntentFactory {

	private IntentFactory() {
	}

	/** An intent for the activity class; started from a non-activity context it opens a new task. */
	public static Intent createIntent(Context context, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);

		// Starting an activity from an application or service context needs
		// FLAG_ACTIVITY_NEW_TASK; from an activity the new one joins that activity's task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}
}
