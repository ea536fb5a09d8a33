/*
 * Interface the app implements for the signed-in session, reached through LoginManager. It covers
 * identity and credentials, the server, domain and token, and the service lifecycle through
 * startService, stopService and reset. It also has hooks for an activity's resume and pause, and
 * call state such as in-call, mute and speaker. DeviceUtils.getLoginUsers uses getContext through
 * LoginManager.
 */
package com.belrito.android.common.session;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;

/**
 * The signed-in session as the library sees it: who the user is, the server and token, the
 * session service and the call state. LoginManager forwards to the app's implementation.
 */
public interface SessionProvider {

	boolean isAuthenticated();

	Context getContext();

	String getUserId();

	boolean isServiceReady();

	String getDomain();

	String getServer();

	String getDefaultUser();

	boolean isUvsEnabled();

	boolean isVideoEnabled();

	String getToken();

	void setUserId(String id);

	String getPassword();

	void setPassword(String password);

	String getDisplayName();

	void setDisplayName(String displayName);

	String getLoginUser();

	void setLoginUser(String loginUser);

	String getLastError();

	int getStatus();

	String getRegion();

	void loadImage(Context context, ImageView avatarView, int desiredWidth);

	/**
	 * Pairs a ScreenHandler with the activity it works for.
	 */
	void attach(ScreenHandler handler, Activity activity);

	void onActivityResume(Activity activity);

	boolean isRegistered();

	String getVersion();

	void onActivityPause(Activity activity);

	void startService();

	void stopService();

	void reset();

	SpannableStringBuilder getStatusText();

	String getCallerId();

	void setListener(ViewListener listener);

	boolean isInCall();

	boolean isMuted();

	void setSpeakerOn(boolean speakerOn);

	String getUpdateMessage();

	void refresh();
}
