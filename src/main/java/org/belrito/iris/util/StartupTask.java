/*
 * Makes sure the downloaded images folder exists under the app's storage path, then has the call
 * controller reload its stored call settings, both on a thread of its own. The constructor only
 * names the thread and logs the activity, so nothing is done until the thread runs.
 */
package org.belrito.iris.util;

import android.app.Activity;

import com.belrito.android.logging.Logger2;

import org.belrito.iris.call.CallController2;

/**
 * Start-up work once the home screen is ready, on its own thread: the storage of the downloaded
 * images, and the stored call settings brought back into the call layer.
 */
public class StartupTask extends Thread {

    private static final String TAG = "StartupTask";

    public StartupTask(Activity activity) {
        super("StartupTask");
        Logger2.d(TAG, "Start-up work for " + activity.getLocalClassName());
    }

    @Override
    public void run() {
        // The folder comes first and the settings second.
        AppUtils.ensureDirectory(AppUtils.getStoragePath(), BrandingUtils.imagesPath);
        CallController2.getInstance().reloadSettings();
    }
}
