/*
 * Wraps one SharedPreferences file behind static typed getters and setters, plus a few instance
 * methods reached through getInstance. init stores the file handle in a static field. Until init
 * runs that field is null, so every accessor throws NullPointerException. Setters use apply, which
 * updates the in-memory values at once and writes to disk in the background. Getters return the
 * caller's default when a key is absent, and reading a key stored under another type throws
 * ClassCastException.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

import it.vodafone.android.smart.business.communication.R;

/**
 * The app's stored settings and login state, in the app's default shared preferences. init must run
 * once at start (IrisApp does it) before any accessor is used.
 */
public class AppPreferences {

    /**
     * Holds no state of its own; it exists so the instance methods can be called, and all data
     * lives in the static preferences field.
     */
    private static final AppPreferences instance = new AppPreferences();
    private static SharedPreferences preferences;

    private AppPreferences() {
    }

    public static void init(Context context) {
        // The platform also uses package name + "_preferences" for the default preferences, so
        // this is the same file that PreferenceManager's default preferences use; MODE_PRIVATE
        // limits it to this app.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public static boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        // apply returns before the disk write, so a value is visible to later reads at once but
        // can be lost if the process dies first.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public static void putString(String key, String value) {
        // Under SharedPreferences rules, putting a null string removes the key, so a later
        // getString returns the default.
        preferences.edit().putString(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /** Writes pending changes to disk now. */
    public static void commit() {
        preferences.edit().commit();
    }

    /** Last time (ms) the password-expiry dialog was shown to that user, 0 when never. */
    public long getPasswordExpiryDialogTime(String userId) {
        // The key is per user: userId "u42" gives "passwordExpiryDialogTime_u42", and a null id
        // gives the suffix "null".
        return preferences.getLong("passwordExpiryDialogTime_" + userId, 0L);
    }

    /** Records when (ms) the password-expiry dialog was shown to that user. */
    public void setPasswordExpiryDialogTime(String userId, long time) {
        preferences.edit().putLong("passwordExpiryDialogTime_" + userId, time).apply();
    }

    /** Forgets the saved password and token; the user name stays for the login screen. */
    public void clearCredentials() {
        // The three removals share one editor, so one apply drops them together. "uName" and other
        // keys are left in place.
        preferences.edit().remove("uPassword").remove("uToken").remove("uTokenExpiration").apply();
    }

    /** The server the app signs in to: the "uServerAdd" preference, else the bundled address. */
    public static String getServerAddress(Context context) {
        // The bundled address is used only when the key is absent; a stored empty string is
        // returned as it is.
        return preferences.getString("uServerAdd", context.getString(R.string.server_address));
    }

    public static String getSavedPassword() {
        // Null when no password is stored, so callers must test for null rather than emptiness.
        return preferences.getString("uPassword", null);
    }

    public static String getToken() {
        return preferences.getString("uToken", null);
    }

    /** Token expiry in seconds, -1 when not stored. */
    public static Long getTokenExpiration() {
        // The long is boxed into a Long, so the result is never null.
        return preferences.getLong("uTokenExpiration", -1L);
    }

    /** Time (ms) of the newest message the app holds, 0 when none. */
    public static long getLastMessageTimestamp() {
        return preferences.getLong("lastMessageTimestamp", 0L);
    }

    /** Time (ms) of the last update check, 0 when never checked. */
    public static long getLastUpdateCheckTime() {
        return preferences.getLong("lastUpdateCheckTime", 0L);
    }

    public static String getPhoneNumber(String def) {
        return preferences.getString("phoneNumber", def);
    }

    public static String getMobileNumber(String def) {
        return preferences.getString("deviceMobileNo", def);
    }
}
