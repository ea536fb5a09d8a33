/*
 * Static helpers for the login: device info from the package manager and Build, connectivity from
 * ConnectivityManager, and one stored login user in the private "login_users" preferences.
 * LoginActivity writes the user through saveLoginUser with its own context. getLoginUsers and
 * hasLoginUsers read it back through LoginManager's context, which opens the same app preferences
 * file because the file is chosen by name.
 */
package com.belrito.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.session.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Device facts for the login: device info, network state and the login user stored on this device.
 */
public class DeviceUtils {

	private static final String LOGIN_USERS = "login_users";
	/**
	 * There is only one key, so only the last saved user is kept and each save overwrites the one
	 * before.
	 */
	private static final String KEY_LOGIN_NAME = "loginName";

	private DeviceUtils() {
	}

	/** The app's name and version and the device's model and Android version. */
	public static DeviceInfo getDeviceInfo(Context context) {
		String version;

		try {
			// A missing package gives a null version, and a null or empty version becomes "0"
			// below.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = null;
		}

		return new DeviceInfo(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
				TextUtils.isEmpty(version) ? "0" : version, Build.MODEL, Build.VERSION.RELEASE);
	}

	/** A network is connected. */
	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as no network.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;

		return info != null && info.isConnected();
	}

	public static boolean hasLoginUsers() {
		return !getLoginUsers().isEmpty();
	}

	/** The login users stored on this device, read through the session's context; empty when none. */
	public static List<LoginUser> getLoginUsers() {
		List<LoginUser> users = new ArrayList<LoginUser>();
		String loginName = store(LoginManager.getInstance().getContext()).getString(KEY_LOGIN_NAME, null);

		// An absent or empty name gives an empty list; otherwise the list holds exactly one user,
		// never more.
		if (!TextUtils.isEmpty(loginName)) {
			users.add(new LoginUser(loginName));
		}

		return users;
	}

	/** Stores the user the login screen signs in as the login user of this device. */
	public static void saveLoginUser(Context context, String loginName) {
		// apply writes to disk in the background, but the new value is visible to getLoginUsers at
		// once.
		store(context).edit().putString(KEY_LOGIN_NAME, loginName).apply();
	}

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences(LOGIN_USERS, Context.MODE_PRIVATE);
	}
}
