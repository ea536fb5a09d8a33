package org.belrito.iris.app;

import android.app.Application;

import org.belrito.iris.util.AppPreferences;

/**
 * The application: creates and connects what the app needs at start.
 */
public class IrisApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }
}
