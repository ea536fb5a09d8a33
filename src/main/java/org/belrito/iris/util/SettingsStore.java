/*
 * Keeps the call library's settings in a private SharedPreferences file and reads line ports from
 * the downloaded config. Of CallSettings only the outgoing call option is persisted, once under a
 * fixed key and again under restore entries that share a prefix. The name orders come from flags
 * in AppUtils.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

/**
 * The call library's stored settings: the call settings and the restore info it keeps across
 * restarts, and the line ports and name orders it asks the app for.
 */
public class SettingsStore {

    private static final String PREFERENCES = "call_settings";
    private static final String KEY_OUTGOING_CALL_OPTION = "outgoingCallOption";
    /**
     * The prefix is how clearRestoreInfo finds restore entries: storeRestoreInfo("call1", s)
     * writes "restore.call1".
     */
    private static final String RESTORE_PREFIX = "restore.";

    private SettingsStore() {
    }

    /**
     * The preferences are looked up again on every call through the app context, so that context
     * must be set first.
     */
    private static SharedPreferences store() {
        return AppUtils.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Keeps the call settings: the outgoing call option. */
    public static void storeCallSettings(CallSettings callSettings) {
        // apply writes to disk in the background, but the new value is visible to getInt at once.
        store().edit().putInt(KEY_OUTGOING_CALL_OPTION, callSettings.getOutgoingCallOption()).apply();
    }

    /** The stored outgoing call option, 0 when none is stored. */
    public static int getOutgoingCallOption() {
        return store().getInt(KEY_OUTGOING_CALL_OPTION, 0);
    }

    /** Keeps the call settings to restore under key. */
    public static void storeRestoreInfo(String key, CallSettings callSettings) {
        // Storing again under the same key overwrites the earlier option.
        store().edit().putInt(RESTORE_PREFIX + key, callSettings.getOutgoingCallOption()).apply();
    }

    /** Forgets every restore info. */
    public static void clearRestoreInfo() {
        SharedPreferences.Editor editor = store().edit();
        // Keys are read from a getAll snapshot and removed through one editor, so all removals
        // land in one apply. The unprefixed outgoing call option is kept.
        for (String key : store().getAll().keySet()) {
            if (key.startsWith(RESTORE_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Shared call appearance ports of the user's lines, from the config; null when not configured. */
    public static String getScaIncomingLinePort() {
        return getConfigParameter("scaIncomingLinePort");
    }

    /**
     * Returns the configured "scaOutgoingLinePort" value, or null when there is no config or no
     * such parameter.
     */
    public static String getScaOutgoingLinePort() {
        return getConfigParameter("scaOutgoingLinePort");
    }

    public static String getOwnLinePort() {
        return getConfigParameter("ownLinePort");
    }

    /** The order of short names, as contacts are sorted: "FIRST_LAST" or "LAST_FIRST". */
    public static String getShortNameOrder() {
        return AppUtils.sortByFirstName ? "FIRST_LAST" : "LAST_FIRST";
    }

    /** The order names are displayed in: "FIRST_LAST" or "LAST_FIRST". */
    public static String getNameDisplayOrder() {
        return AppUtils.displayFirstNameFirst ? "FIRST_LAST" : "LAST_FIRST";
    }

    /**
     * Scans the parameters in order and returns the first match, so a later duplicate key is
     * ignored. Calling equals on key means a parameter with a null key is simply skipped.
     */
    private static String getConfigParameter(String key) {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        if (config != null && config.getParameters() != null) {
            for (CallSettingParameter parameter : config.getParameters()) {
                if (key.equals(parameter.getKey())) {
                    return parameter.getValue();
                }
            }
        }
        return null;
    }
}
