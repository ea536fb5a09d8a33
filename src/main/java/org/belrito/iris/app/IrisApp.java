package org.belrito.iris.app;

import android.app.Application;

/**
 * The application: creates and connects what the app needs at start.
 */
public class IrisApp extends Application {
}
