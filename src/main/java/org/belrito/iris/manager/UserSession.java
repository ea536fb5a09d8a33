package org.belrito.iris.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.session.ScreenHandler;
import com.belrito.android.common.session.SessionProvider;
import com.belrito.android.common.session.ViewListener;

import org.belrito.iris.util.AppPreferences;

/**
 * The app's session, the delegate LoginManager forwards to: who signs in, the server and token
 * from the stored settings, the session service and the call state. IrisApp binds it at start.
 */
public class UserSession implements SessionProvider {

    private static final UserSession instance = new UserSession();

    private Context context;
    private String userId;
    private String loginUser;
    private String password;
    private String displayName;
    private String lastError;
    private String updateMessage;
    private int state;
    private boolean serviceReady;
    private ScreenHandler screenHandler;
    private ViewListener listener;
    private Activity currentActivity;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    /** Binds the session to the application at start, with nothing signed in yet in memory. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /** A token is stored and has not expired. */
    @Override
    public boolean isAuthenticated() {
        return !TextUtils.isEmpty(getToken()) && AppPreferences.getTokenExpiration() > System.currentTimeMillis() / 1000;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String id) {
        this.userId = id;
    }

    @Override
    public boolean isServiceReady() {
        return serviceReady;
    }

    /** The domain of the login user ("belrito.com" of "anna@belrito.com"), null without one. */
    @Override
    public String getDomain() {
        String user = !TextUtils.isEmpty(loginUser) ? loginUser : getDefaultUser();
        int at = (user != null) ? user.indexOf('@') : -1;
        return (at >= 0) ? user.substring(at + 1) : null;
    }

    @Override
    public String getServer() {
        return AppPreferences.getServerAddress(context);
    }

    /** The user name saved at the last sign-in. */
    @Override
    public String getDefaultUser() {
        return AppPreferences.getString("uName", null);
    }

    @Override
    public boolean isUvsEnabled() {
        return CallController.getInstance().getUCConfiguration().isUvsEnabled();
    }

    @Override
    public boolean isVideoEnabled() {
        return CallController.getInstance().isVideoEnabled();
    }

    @Override
    public String getToken() {
        return AppPreferences.getToken();
    }

    /** The password given for this sign-in, else the saved one. */
    @Override
    public String getPassword() {
        return (password != null) ? password : AppPreferences.getSavedPassword();
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getLoginUser() {
        return loginUser;
    }

    @Override
    public void setLoginUser(String loginUser) {
        this.loginUser = loginUser;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    @Override
    public int getStatus() {
        return state;
    }

    /** The session state; 1 while signing out. */
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getRegion() {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    /** No picture of the user is known here: the view shows the default one at the wanted width. */
    @Override
    public void loadImage(Context context, ImageView avatarView, int desiredWidth) {
        avatarView.setAdjustViewBounds(true);
        avatarView.setMaxWidth(desiredWidth);
        avatarView.setImageResource(android.R.drawable.ic_menu_myplaces);
    }

    @Override
    public void attach(ScreenHandler handler, Activity activity) {
        this.screenHandler = handler;
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResume(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPause(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /** The session service runs with a valid token. */
    @Override
    public boolean isRegistered() {
        return serviceReady && isAuthenticated();
    }

    @Override
    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void startService() {
        serviceReady = true;
    }

    @Override
    public void stopService() {
        serviceReady = false;
    }

    /** Forgets the in-memory session; what is stored in the preferences stays. */
    @Override
    public void reset() {
        userId = null;
        loginUser = null;
        password = null;
        displayName = null;
        lastError = null;
        updateMessage = null;
        state = 0;
        serviceReady = false;
        screenHandler = null;
        listener = null;
        currentActivity = null;
    }

    /** The user's name for display: the display name, else the login user. */
    @Override
    public SpannableStringBuilder getStatusText() {
        String name = !TextUtils.isEmpty(displayName) ? displayName : loginUser;
        return new SpannableStringBuilder(name != null ? name : "");
    }

    /** The user's own number as stored. */
    @Override
    public String getCallerId() {
        return AppPreferences.getPhoneNumber(null);
    }

    @Override
    public void setListener(ViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInCall() {
        return CallController.getInstance().getCurrentCall() != null;
    }

    @Override
    public boolean isMuted() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
    }

    @Override
    public void setSpeakerOn(boolean speakerOn) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerOn);
    }

    @Override
    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    /** Reads the stored state again: the saved password, and the saved user when none is signing in. */
    @Override
    public void refresh() {
        password = null;

        if (TextUtils.isEmpty(loginUser)) {
            loginUser = getDefaultUser();
        }
    }
}
