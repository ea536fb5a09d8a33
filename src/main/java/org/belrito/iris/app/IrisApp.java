/*
 * Wires the app together at process start in onCreate: preferences, app context, session, message
 * store, call callbacks and a tracker of the foreground activity. Sign-in arrives as a local
 * broadcast that starts the SessionManager. Sign-out cleanup and the launcher badge are offered to
 * callers.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.logging.Logger2;

import org.belrito.iris.call.CallCallbacksImpl;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * The application: creates and connects what the app needs at start, and holds the local message
 * store and the signed-in session.
 */
public class IrisApp extends Application {

    private static final String TAG = "IrisApp";

    private MessageStore messageStore;
    /**
     * Created with the application; start is called only on sign-in.
     */
    private final SessionManager sessionManager = new SessionManager();

    /** The user's config has been downloaded: the user is signed in. */
    private final BroadcastReceiver configCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ever passes true; this receiver has no path that signs out.
            setLoggedIn(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
        AppUtils.setAppContext(this);
        UserSession.getInstance().init(this);
        LoginManager.getInstance().setDelegate(UserSession.getInstance());
        messageStore = new MessageStore(this);
        // A local broadcast, so only this process can send "on_config_complete"; the receiver
        // stays registered for the life of the application.
        LocalBroadcastManager.getInstance(this).registerReceiver(configCompleteReceiver, new IntentFilter("on_config_complete"));
        CallController.getInstance().setCallCallbacks(new CallCallbacksImpl(this));
        // No activity exists yet during Application.onCreate, so every activity is seen by the
        // tracker.
        registerActivityLifecycleCallbacks(foregroundTracker);
    }

    /** Keeps CallController2's current activity on the activity in the foreground. */
    private final ActivityLifecycleCallbacks foregroundTracker = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            CallController2.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // When switching activities, the next one is resumed before the old one is destroyed,
            // so this check keeps the newer activity from being cleared.
            if (CallController2.getInstance().getCurrentActivity() == activity) {
                CallController2.getInstance().setCurrentActivity(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    /** Debug builds only: lets the app's web views be inspected. */
    public void initializeApp() {
        // The setting is process-wide and applies to every WebView in the app.
        Logger2.d(TAG, "Initializing the debug build");
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /** The local store, read on worker threads. */
    public MessageStore getDbHelper() {
        return messageStore;
    }

    /** The app's message store. */
    public MessageStore getMessageStore() {
        return messageStore;
    }

    /** Signing in starts the session. */
    public void setLoggedIn(boolean loggedIn) {
        // false has no effect here; the session is not stopped.
        if (loggedIn) {
            sessionManager.start();
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Deletes the signed-out user's stored contacts, groups and messages. */
    public void clearData() {
        // The stored timestamp is removed together with the messages, so it cannot refer to
        // messages that are gone.
        messageStore.clear();
        AppPreferences.remove("lastMessageTimestamp");
    }

    /**
     * Shows the count on the app's launcher icon, on launchers that take the badge broadcast; 0
     * removes it.
     */
    public void setBadgeCount(int count) {
        // The launch intent may be null; the broadcast then carries only the count and the package
        // name, without a class name.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", getPackageName());
        if (launch != null && launch.getComponent() != null) {
            badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        sendBroadcast(badge);
    }
}
