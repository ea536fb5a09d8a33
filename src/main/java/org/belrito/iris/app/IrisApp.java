package org.belrito.iris.app;

import android.app.Application;

import com.belrito.android.common.session.LoginManager;

import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * The application: creates and connects what the app needs at start.
 */
public class IrisApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
        AppUtils.setAppContext(this);
        UserSession.getInstance().init(this);
        LoginManager.getInstance().setDelegate(UserSession.getInstance());
    }
}
