package org.belrito.iris.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application of each test: a fresh process, so the local broadcast manager of an earlier
 * test, with the receivers its activities left registered, is dropped.
 */
public class TestIrisApp extends IrisApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
    }
}
