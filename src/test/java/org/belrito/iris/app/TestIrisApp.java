/*
 * Test Application that clears process-wide singletons by reflection before IrisApp starts up.
 */
package org.belrito.iris.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.util.BrandingUtils;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application of each test: a fresh process, so the local broadcast manager of an earlier
 * test, with the receivers its activities left registered, is dropped, the network state is
 * followed in this application and the logo is kept in its files.
 */
public class TestIrisApp extends IrisApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setField(ConnectivityChecker.getInstance(), "followed", null);
        BrandingUtils.logoDir = null;
        // The resets must come before super.onCreate, so that startup builds fresh state instead
        // of reusing the previous test's.
        super.onCreate();
    }
}
