/*
 * Acts as one shared session object. Most SessionProvider calls pass straight to a delegate
 * installed with setDelegate, while login-screen state lives here: the config, selected index,
 * saved user, remember flag and pending flag. performLogin checks a token on a worker thread and,
 * when allowed, asks the token server for a new one, reporting through a callback. Each delegated
 * method dereferences delegate directly, so setDelegate must run before any of them. That includes
 * getContext, which the failure screen, network check and server login use.
 */
package com.belrito.android.common.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.util.ConfigHolder;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.common.util.IntentFactory;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.model.XsiResponse;

public class LoginManager
		implements
			SessionProvider {
	/**
	 * The constructor sets nothing, so the instance cannot serve delegated calls until setDelegate
	 * runs.
	 */
	private static final LoginManager instance = new LoginManager();
	private SessionProvider delegate;
	private ConfigHolder config;
	/**
	 * Stays -1 until setSelectedIndex is called; no range check is made on set or get.
	 */
	private int selectedIndex = -1;
	/**
	 * Set true at the start of performLogin and back to false in its finally block, on the worker
	 * thread.
	 */
	private boolean pending = false;
	private String savedUser;
	private boolean rememberLogin = false;

	private LoginManager() {
		super();
	}

	public static LoginManager getInstance() {
		return instance;
	}

	public void setDelegate(SessionProvider delegate) {
		this.delegate = delegate;
	}

	public void startLoginActivity(Activity activity) {
		Intent intent = IntentFactory.createIntent(activity, LoginActivity.class);
		intent.setAction(LoginActivity.ACTION_LOGIN);
		activity.startActivity(intent);
	}

	/**
	 * Uses the delegate's context rather than an activity, and passes the message as an extra for
	 * the login screen to show.
	 */
	public void showLoginFailed(String message) {
		Intent intent = IntentFactory.createIntent(getContext(), LoginActivity.class);
		intent.setAction(LoginActivity.ACTION_LOGIN_FAILED);
		intent.putExtra(LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE, message);
		getContext().startActivity(intent);
	}
	
	/**
	 * Forwards to performLogin with retries allowed; userId goes in as the token argument.
	 */
	public void loginWithCallback(final String tokenServerUrl, final String userId, final LoginCallback callback) {
		performLogin(tokenServerUrl, userId, false, callback);
	}

	/**
	 * Each call starts a new thread, so the callback fires on that worker thread and not on the
	 * caller's. The callback may be null. Any exception inside the try block, including one thrown
	 * by onSuccess, ends in onFailure. The login is pending until the callback has run.
	 */
	public void performLogin(final String tokenServerUrl, final String token, final boolean noRetries, final LoginCallback callback) {
		setPending(true);
		new Thread() {
			@Override
			public void run() {
				String loginName;

				try {
					XsiResponse response = new XsiResponse(token);
					// An invalid token with noRetries true skips the server call and leads
					// straight to onFailure. Otherwise the response from XsiClient.login replaces
					// the first one and alone decides success.
					boolean loginSuccess = response.isValid();

					// the current token is not usable, so request a new one unless retries are disabled
					if (!loginSuccess && !noRetries) {
						loginName = getLoginName();
						response = XsiClient.login(DeviceUtils.getDeviceInfo(getContext()), loginName, tokenServerUrl, token);
						loginSuccess = response.isValid();
					}

					if (loginSuccess) {
						long expires = response.getExpiry();

						if (callback != null) {
							// Token and expiry come from whichever response succeeded, so the
							// token passed on may differ from the one given in.
							callback.onSuccess(response.getToken(), expires);
						}
					} else {
						if (callback != null) {
							callback.onFailure();
						}
					}

				} catch (Exception e) {
					if (callback != null) {
						callback.onFailure();
					}
				} finally {
					setPending(false);
				}
			}
		}.start();
	}

	public boolean isRememberLogin() {
		return rememberLogin;
	}

	public void setRememberLogin(boolean rememberLogin) {
		this.rememberLogin = rememberLogin;
	}

	public void setConfig(ConfigHolder config) {
		this.config = config;
	}

	public boolean hasNetwork() {
		return DeviceUtils.hasNetwork(getContext());
	}

	@Override
	public boolean isAuthenticated() {
		return delegate.isAuthenticated();
	}

	@Override
	public Context getContext() {
		return delegate.getContext();
	}

	@Override
	public String getUserId() {
		return delegate.getUserId();
	}

	@Override
	public boolean isServiceReady() {
		return delegate.isServiceReady();
	}

	@Override
	public String getDomain() {
		return delegate.getDomain();
	}

	@Override
	public String getServer() {
		return delegate.getServer();
	}

	@Override
	public String getDefaultUser() {
		return delegate.getDefaultUser();
	}

	@Override
	public boolean isUvsEnabled() {
		return delegate.isUvsEnabled();
	}

	@Override
	public boolean isVideoEnabled() {
		return delegate.isVideoEnabled();
	}

	@Override
	public String getToken() {
		return delegate.getToken();
	}

	@Override
	public void setUserId(String id) {
		delegate.setUserId(id);
	}

	@Override
	public String getPassword() {
		return delegate.getPassword();
	}

	@Override
	public void setPassword(String password) {
		delegate.setPassword(password);
	}

	@Override
	public String getDisplayName() {
		// Falls back in order: the delegate's name, then the display name of the first device
		// login user, then an empty string.
		String name = getDelegateDisplayName();

		if (!TextUtils.isEmpty(name)) {
			return name;
		}

		if (DeviceUtils.hasLoginUsers()) {
			return DeviceUtils.getLoginUsers().get(0).getDisplayName();
		} else {
			return "";
		}
	}

	@Override
	public void setDisplayName(String displayName) {
		delegate.setDisplayName(displayName);
	}

	@Override
	public String getLoginUser() {
		String loginUser = delegate.getLoginUser();

		// A null or empty login user falls back to the delegate's default user. getInstance here
		// returns this same object.
		return TextUtils.isEmpty(loginUser) ? getInstance().getDefaultUser() : loginUser;
	}

	@Override
	public void setLoginUser(String loginUser) {
		delegate.setLoginUser(loginUser);
	}

	@Override
	public String getLastError() {
		return delegate.getLastError();
	}

	@Override
	public int getStatus() {
		return delegate.getStatus();
	}

	@Override
	public String getRegion() {
		return delegate.getRegion();
	}

	@Override
	public void loadImage(Context context, ImageView avatarView, int desiredWidth) {
		delegate.loadImage(context, avatarView, desiredWidth);
	}

	@Override
	public void attach(ScreenHandler handler, Activity activity) {
		delegate.attach(handler, activity);
	}

	@Override
	public void onActivityResume(Activity activity) {
		delegate.onActivityResume(activity);
	}

	@Override
	public boolean isRegistered() {
		return delegate.isRegistered();
	}

	@Override
	public String getVersion() {
		return delegate.getVersion();
	}

	@Override
	public void onActivityPause(Activity activity) {
		delegate.onActivityPause(activity);
	}

	@Override
	public void startService() {
		delegate.startService();
	}

	@Override
	public void stopService() {
		delegate.stopService();
	}

	@Override
	public void reset() {
		delegate.reset();
	}
	
	public void setSavedUser(String savedUser) {
		this.savedUser = savedUser;
	}
	
	public String getSavedUser() {
		return savedUser;
	}

	public ConfigHolder getConfig() {
		// Created lazily on first read if setConfig was never called; a later setConfig replaces
		// it.
		if (config == null) {
			config = new ConfigHolder();
		}

		return config;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;

	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	private String getDelegateDisplayName() {
		return delegate.getDisplayName();
	}

	public String getLoginName() {
		String loginUser = getLoginUser();

		// The first device login user's name wins even when getLoginUser has a value. The empty
		// string comes back only when both are missing.
		if (DeviceUtils.hasLoginUsers()) {
			return DeviceUtils.getLoginUsers().get(0).getLoginName();
		} else if (!TextUtils.isEmpty(loginUser)) {
			return loginUser;
		} else {
			return "";
		}
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	@Override
	public SpannableStringBuilder getStatusText() {
		return delegate.getStatusText();
	}

	@Override
	public String getCallerId() {
		return delegate.getCallerId();
	}

	@Override
	public void setListener(ViewListener listener) {
		delegate.setListener(listener);
	}

	@Override
	public boolean isInCall() {
		return delegate.isInCall();
	}

	@Override
	public boolean isMuted() {
		return delegate.isMuted();
	}

	@Override
	public void setSpeakerOn(boolean speakerOn) {
		delegate.setSpeakerOn(speakerOn);
	}

	@Override
	public String getUpdateMessage() {
		return delegate.getUpdateMessage();
	}

	@Override
	public void refresh() {
		delegate.refresh();
	}
}
