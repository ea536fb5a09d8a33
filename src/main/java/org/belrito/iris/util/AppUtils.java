/*
 * Static helpers that share one application context. setAppContext must store that context before
 * most other methods run, since they read appContext directly. Feature switches read boolean
 * resources, so their values come from the build and the device configuration. Service checks scan
 * the server config held by ServerClient and answer false until it arrives. Contact names follow
 * ContactBean fields and the static display flags, which clearSharedState resets. Dialog helpers
 * go through runOnMain and share one progressDialog field, so at most one spinner is tracked at a
 * time.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.common.util.IntentFactory;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;

import it.vodafone.android.smart.business.communication.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.http.HttpConfig;
import org.belrito.iris.http.HttpUtils;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;

/**
 * Static helpers of the app: its context and storage, the language, drawables, the server config
 * and HTTP clients, the feature switches, contact names and numbers, and the app's dialogs and
 * notifications.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /** Contact fields of getContactField. */
    public static final int FIELD_WORK_NUMBER = 2;
    /**
     * getContactField switches on a single value, so a combined value such as FIELD_WORK_NUMBER |
     * FIELD_EXTENSION (6) matches no case and gives null.
     */
    public static final int FIELD_EXTENSION = 4;
    public static final int FIELD_MOBILE_NUMBER = 8;

    /** Notification ids of the call-control notification and of the voicemail notification. */
    public static final int CALL_CONTROL_NOTIFICATION_ID = 3001;
    /**
     * Fixed ids: posting again with the same id replaces the shown notification, and cancel with
     * it removes that one.
     */
    public static final int VOICEMAIL_NOTIFICATION_ID = 3002;
    /**
     * Channel id created on API 26 and later by updateCallNotification before each post.
     */
    private static final String CALL_CONTROL_CHANNEL = "call_control";

    /** Contact names are shown "First Last" rather than "Last, First"; restored from the preferences. */
    public static boolean displayFirstNameFirst = true;
    /** Contacts are sorted by first name; restored from the preferences. */
    public static boolean sortByFirstName = true;
    /** The user's own name is shown "First Last" rather than "Last, First"; reset with the contact sort. */
    public static boolean preferFirstName = true;
    /** Directory results keep the user's own contact. */
    public static boolean showSelfContact = false;

    /**
     * Null until setAppContext runs; every helper that reads it throws NullPointerException before
     * then.
     */
    private static Context appContext;
    /**
     * Created by the first getBackgroundLooper call and never quit here, so the thread lives as
     * long as the process.
     */
    private static HandlerThread backgroundThread;
    /**
     * Written and cleared only inside runOnMain actions, so on the main thread; isProgressShowing
     * reads it from any thread.
     */
    private static AlertDialog progressDialog;

    private AppUtils() {
    }

    /** Keeps the application context; IrisApp sets it at start. */
    public static void setAppContext(Context context) {
        // Taking the application context means a static reference never keeps a passed Activity
        // alive.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The current language code, e.g. "en". */
    public static String getLanguage() {
        // Follows the JVM default locale, which normally tracks the device language; the code is
        // lowercase.
        return Locale.getDefault().getLanguage();
    }

    /** The app's private storage directory. */
    public static String getStoragePath() {
        // The absolute path has no trailing separator, which matters to ensureDirectory.
        return appContext.getFilesDir().getAbsolutePath();
    }

    /** Creates the directory base + subDir when it does not exist. */
    public static void ensureDirectory(String base, String subDir) {
        // Plain concatenation: base "/data/files" with subDir "/logs" gives "/data/files/logs",
        // but subDir "logs" gives "/data/fileslogs". The boolean from mkdirs is ignored; it is
        // false both when the directory exists and when creation fails.
        new File(base + subDir).mkdirs();
    }

    /** Reads a stream to its end and closes it; on a read error, what was read so far. */
    public static byte[] readBytes(InputStream in) {
        // Grows as needed, so the whole stream is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            // Each pass appends at most 8192 bytes; read returns -1 only at end of stream, so a
            // 20000-byte stream takes at least three passes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Reached only after a complete read; when read throws, the stream is not closed here
            // and the caller still owns it.
            in.close();
        } catch (IOException e) {
            Logger2.logException(TAG, "readBytes failed", e);
        }
        return out.toByteArray();
    }

    /** Tints a drawable in place with a colour resource, branded where the branding sets it. */
    public static void tintDrawable(Drawable drawable, int colorResId) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha and replaces its colours, so the shape stays and
            // only the colour changes. The passed drawable is changed, and unless it was mutated,
            // others sharing its state change too.
            drawable.setColorFilter(BrandingUtils.getColor(appContext, colorResId), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints a drawable resource itself: the tint goes into the resource's shared state, so views
     * that load it later (the search view's back arrow) show it tinted.
     */
    public static void tintDrawableResource(int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableResId);
        // A resource id that yields no drawable is skipped silently.
        if (drawable != null) {
            drawable.setTint(BrandingUtils.getColor(appContext, colorResId));
        }
    }

    /** A tinted copy of a drawable resource; the resource itself stays as it is. */
    public static Drawable getTintedDrawable(int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableResId);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint set next stays off other users of
        // the same resource.
        drawable = drawable.mutate();
        tintDrawable(drawable, colorResId);
        return drawable;
    }

    /** A colour resource, branded where the branding sets it, as "#RRGGBB". */
    public static String getColorString(int colorResId) {
        // The mask drops the alpha byte and %06X pads to six upper-case hex digits, so opaque blue
        // 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & BrandingUtils.getColor(appContext, colorResId));
    }

    /** The downloaded server config; null before the first download. */
    public static ConfigDetailsBean getConfigDetails() {
        return ServerClient.getInstance().getConfigDetails();
    }

    /** A builder over the app's base HTTP client, with the config's timeouts. */
    public static OkHttpClient.Builder createHttpClientBuilder(HttpConfig config) {
        // newBuilder shares the base client's connection pool and dispatcher, so clients built
        // here reuse connections. One value sets all three timeouts: a config value of 30 gives 30
        // seconds each for connect, read and write.
        return HttpUtils.getClient().newBuilder()
                .connectTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .writeTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS);
    }

    /** The User-Agent of the app's requests: app, version, device and Android version. */
    public static String getUserAgent() {
        return DeviceUtils.getDeviceInfo(appContext).getUserAgent();
    }

    /** The looper of the app's background thread, started on first use. */
    public static synchronized Looper getBackgroundLooper() {
        // Being synchronized, two first callers share one thread instead of starting two.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("AppUtils-background");
            backgroundThread.start();
        }
        // HandlerThread.getLooper waits until the thread has prepared its looper, so the result is
        // never null after start.
        return backgroundThread.getLooper();
    }

    /** Debug builds are debuggable. */
    public static boolean isDebugBuild() {
        // FLAG_DEBUGGABLE follows the manifest's debuggable attribute, so any build marked
        // debuggable counts.
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isLandscape() {
        // Read from the current configuration on each call, so the answer changes after a
        // rotation; an undefined orientation counts as not landscape.
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The developer option "Don't keep activities" is on. */
    public static boolean isAlwaysFinishEnabled(Context context) {
        // A missing setting reads as 0, i.e. off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    /**
     * Turns "Don't keep activities" on or off when it differs. Only an app allowed to write global
     * settings can; otherwise the setting stays as it is.
     */
    public static void setAlwaysFinish(Context context, boolean alwaysFinish) {
        // Skips the write when the value already matches, so a no-op never reaches the settings
        // provider.
        if (isAlwaysFinishEnabled(context) == alwaysFinish) {
            return;
        }
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, alwaysFinish ? 1 : 0);
        } catch (SecurityException e) {
            Logger2.e(TAG, "Cannot change the always-finish setting: " + e.getMessage());
        }
    }

    // Feature switches of the app's build (res/values/features.xml).

    public static boolean isFastLoginEnabled() {
        return isOn(R.bool.fast_login_enabled);
    }

    public static boolean isImEnabled() {
        return isOn(R.bool.im_enabled);
    }

    /** Chat during calls is instant messaging. */
    public static boolean isChatEnabled() {
        return isImEnabled();
    }

    public static boolean isMessagingEnabled() {
        return isOn(R.bool.messaging_enabled);
    }

    public static boolean isPresenceEnabled() {
        return isOn(R.bool.presence_enabled);
    }

    public static boolean isCallHistoryEnabled() {
        return isOn(R.bool.call_history_enabled);
    }

    public static boolean isVoipEnabled() {
        return isOn(R.bool.voip_enabled);
    }

    public static boolean isCallControlEnabled() {
        return isOn(R.bool.call_control_enabled);
    }

    public static boolean isCallRoomEnabled() {
        return isOn(R.bool.call_room_enabled);
    }

    public static boolean isRecentRoomEnabled() {
        return isOn(R.bool.recent_room_enabled);
    }

    /** The room button joins the room rather than calling it. */
    public static boolean isJoinRoomMode() {
        return isOn(R.bool.join_room_mode);
    }

    /** The side menu shows only the call screens and the landing page. */
    public static boolean isCombinedMenu() {
        return isOn(R.bool.combined_menu);
    }

    public static boolean isLongPressDisabled() {
        return isOn(R.bool.long_press_disabled);
    }

    /** Requests in progress stay when the drawer opens. */
    public static boolean keepsPendingRequests() {
        return isOn(R.bool.keep_pending_requests);
    }

    /** The web-view landing page hides the toolbar and content frame. */
    public static boolean isWebViewFullScreen() {
        return isOn(R.bool.webview_fullscreen);
    }

    public static boolean shouldShowDividerLink() {
        return isOn(R.bool.show_divider_link);
    }

    public static boolean isAutomaticUpdateCheckEnabled() {
        return isOn(R.bool.automatic_update_check);
    }

    /** Directory searches go to the enterprise directory. */
    public static boolean isEnterpriseSearch() {
        return isOn(R.bool.enterprise_search);
    }

    public static boolean isPhoneNumberPromptDisabled() {
        return isOn(R.bool.phone_number_prompt_disabled);
    }

    public static boolean isPasswordExpiryCheckEnabled() {
        return isOn(R.bool.password_expiry_check);
    }

    /**
     * Read from resources on every call with no caching, so qualified resource folders can give
     * different values per configuration. An unknown id throws Resources.NotFoundException.
     */
    private static boolean isOn(int boolResId) {
        return appContext.getResources().getBoolean(boolResId);
    }

    // Services the server config gives the user.

    /** The user's config shows BroadWorks Anywhere. */
    public static boolean isAnyWhereEnabled() {
        return isServiceVisible("Anywhere");
    }

    /** Calls can be placed from the user's Remote Office number. */
    public static boolean isCallFromEnabled() {
        return isServiceVisible("Remote Office");
    }

    /** Calls can be placed from the user's Anywhere locations. */
    public static boolean isCallFromAnywhereEnabled() {
        // Checks the same service name as isAnyWhereEnabled, so the two always agree.
        return isServiceVisible("Anywhere");
    }

    /** The call settings open on the call-from screen when the user can call from another number. */
    public static boolean shouldLaunchCallFrom() {
        // Both checks give false before the config arrives, so this is false too.
        return isCallFromEnabled() || isCallFromAnywhereEnabled();
    }

    private static boolean isServiceVisible(String name) {
        ConfigDetailsBean config = getConfigDetails();
        // A null config or service list, or no service of that name, gives false.
        if (config != null && config.getServices() != null) {
            for (ServiceSettings service : config.getServices()) {
                // Case-insensitive match, and the first service with the name decides: a later
                // duplicate is ignored even when it is visible. A null service name never matches.
                if (name.equalsIgnoreCase(service.getName())) {
                    return service.isVisible();
                }
            }
        }
        return false;
    }

    /** The side menu is built again once the config it depends on has arrived. */
    public static boolean shouldRefreshMenu() {
        return getConfigDetails() != null;
    }

    /** The bundled call settings URL is used while the config names none. */
    public static boolean useLocalWebCallSettingsUrl() {
        ConfigDetailsBean config = getConfigDetails();
        // An empty URL counts as none, so "" also falls back to the bundled one.
        return config == null || TextUtils.isEmpty(config.getWebCallSettingsUrl());
    }

    /** The app holds no message yet, so the history has to be fetched. */
    public static boolean isMessageHistoryRequired() {
        // With messaging off no history is fetched, even when nothing is stored.
        return isMessagingEnabled() && AppPreferences.getLastMessageTimestamp() == 0;
    }

    /**
     * The data needs a refresh: the app went to the background (onStop stores the time) and no
     * refresh has run since (it resets the time to 0).
     */
    public static boolean needsRefresh() {
        // Any nonzero stored time counts, however short the stay in the background; there is no
        // threshold.
        return AppPreferences.getLong("BACKGROUND_START_TIME", 0L) != 0L;
    }

    /** Run when the app goes to the background: a progress dialog does not outlive the screen. */
    public static void onBackground() {
        dismissProgressDialog();
    }

    /** Session teardown: the in-memory session is forgotten; the call-control notification goes. */
    public static void clearSession(Context context) {
        UserSession.getInstance().reset();
        // The "notification_signout" key takes the cancel branch of updateCallNotification, so
        // nothing is posted.
        updateCallNotification(context, "notification_signout");
    }

    /** Session teardown: the contact sort and the progress dialog go back to their defaults. */
    public static void clearSharedState() {
        // Only in-memory fields change here; no preference is written.
        resetContactSort();
        showSelfContact = false;
        dismissProgressDialog();
    }

    /** Back to "First Last" names sorted by first name. */
    public static void resetContactSort() {
        displayFirstNameFirst = true;
        sortByFirstName = true;
        preferFirstName = true;
    }

    /** Stores the user's own name and shows it as the session's display name. */
    public static void saveUserName(String first, String last) {
        // Null parts are passed through, and SharedPreferences treats a null string as a removal
        // of that key.
        AppPreferences.putString("firstName", first);
        AppPreferences.putString("lastName", last);
        // Null parts become empty before trimming, so ("Anna", null) gives "Anna" and (null, null)
        // gives an empty display name.
        String name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
        UserSession.getInstance().setDisplayName(name);
    }

    /** Stores the outgoing call option and hands it to the call settings. */
    public static void setOutgoingCallOption(int option) {
        // The in-memory settings change first, so storeCallSettings saves the new option together
        // with the rest.
        CallSettings.getInstance().setOutgoingCallOption(option);
        SettingsStore.storeCallSettings(CallSettings.getInstance());
    }

    // Layout.

    /** The tablet layout is in use (res/values-sw600dp). */
    public static boolean isTablet() {
        // The value comes from a resource qualifier, so it follows the smallest screen width of
        // the current configuration rather than the device model.
        return isOn(R.bool.isTablet);
    }

    /** The menu and the content are shown side by side (tablets). */
    public static boolean isDualPane() {
        return isTablet();
    }

    /** A detail pane is shown next to the list: dual pane in landscape. */
    public static boolean hasDetailPane() {
        // Reads the orientation on each call, so the same tablet gains or loses the detail pane
        // when rotated.
        return isDualPane() && isLandscape();
    }

    /** In dual pane the landing list stays under the content, so two back-stack entries are the root. */
    public static boolean keepsHomeInBackStack() {
        return isDualPane();
    }

    // Names and numbers.

    /**
     * Names of East Asian scripts (Han, kana, Hangul) are written last name first with no
     * separator.
     */
    public static boolean isEastAsianName(String first, String last) {
        // Only the first code point of the last name decides. The first name's script is not
        // checked, and a missing part gives false.
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(last)) {
            return false;
        }
        // codePointAt reads a surrogate pair as one character, so Han characters outside the basic
        // plane are classified correctly.
        Character.UnicodeScript script = Character.UnicodeScript.of(last.codePointAt(0));
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }

    /**
     * A contact's name: its display name, else its first and last name in the display order
     * ("Anna Rossi" or "Rossi, Anna"), else its IM&P or user id.
     */
    public static String getDisplayName(ContactBean contact) {
        // A non-empty display name wins over everything else, whatever the order flags say.
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        String first = contact.getFirstName();
        String last = contact.getLastName();
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(last)) {
            // With only one part present, that part is used alone with no comma or space. With
            // neither present, the key is used: first null and last "" give getKey().
            String name = !TextUtils.isEmpty(first) ? first : last;
            return !TextUtils.isEmpty(name) ? name : contact.getKey();
        }
        if (isEastAsianName(first, last)) {
            // East Asian names ignore displayFirstNameFirst and are joined with no space.
            return last + first;
        }
        return displayFirstNameFirst ? first + " " + last : last + ", " + first;
    }

    /** The number a contact is called on: the work number, else the mobile number, else the extension. */
    public static String getContactNumber(ContactBean contact) {
        // The order is fixed: work, mobile, extension, taken un-normalised. An empty string counts
        // as absent, so a work number "" falls through to the mobile number.
        for (int field : new int[] {FIELD_WORK_NUMBER, FIELD_MOBILE_NUMBER, FIELD_EXTENSION}) {
            String number = getContactField(contact, field, false);
            if (!TextUtils.isEmpty(number)) {
                return number;
            }
        }
        return null;
    }

    /** One number of a contact (FIELD_*), as stored or normalised; null for another field. */
    public static String getContactField(ContactBean contact, int field, boolean normalized) {
        String value;
        switch (field) {
            case FIELD_WORK_NUMBER:
                value = contact.getWorkNumber();
                break;
            case FIELD_MOBILE_NUMBER:
                value = contact.getMobileNumber();
                break;
            case FIELD_EXTENSION:
                value = contact.getExtension();
                break;
            default:
                return null;
        }
        // A null stored value stays null when normalised.
        return normalized ? normalizeNumber(value) : value;
    }

    /** A number with only its dialable characters ("+39 (02) 123-45" gives "+390212345"). */
    public static String normalizeNumber(String number) {
        // PhoneNumberUtils also turns keypad letters into their digits and keeps a leading "+".
        return number != null ? PhoneNumberUtils.normalizeNumber(number) : null;
    }

    /** The number a text starts with, 0 when it is none (" 12 " gives 12). */
    public static long toLong(String value) {
        try {
            // The whole trimmed text must be a number. "12abc", an empty text, null and values
            // beyond the long range all give 0, while "-5" gives -5.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0L;
        }
    }

    // Intents and broadcasts.

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same string serves as the clip's label and its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Opens the user's mail app with the subject and body; to and cc may be null. */
    public static void sendEmail(Context context, String subject, String body, String[] to, String[] cc) {
        // ACTION_SENDTO with a bare "mailto:" offers only mail apps; recipients travel as extras
        // rather than in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        // Going through the private startActivity means a missing mail app is logged instead of
        // thrown.
        startActivity(context, intent);
    }

    /** Opens the help page (menu entry 1020) in the browser. */
    public static void openHelpPage() {
        openUrl(appContext.getString(R.string.helpURL));
    }

    /** Opens a URL in the browser. */
    public static void openUrl(String url) {
        // appContext is never an Activity, so the private helper always adds
        // FLAG_ACTIVITY_NEW_TASK here. Uri.parse does not validate, so a malformed URL ends in the
        // logged no-handler case.
        startActivity(appContext, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the login screen; after a sign-out it replaces the app's task, so Back cannot return. */
    public static void openLoginScreen(Context context, boolean afterSignOut) {
        Intent intent = IntentFactory.createIntent(context, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_LOGIN);
        if (afterSignOut) {
            // CLEAR_TASK only takes effect together with NEW_TASK; it finishes every activity in
            // the task before the login screen starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Called directly rather than through the private helper, so no flag is added for a
        // non-Activity context unless afterSignOut is set, and ActivityNotFoundException reaches
        // the caller.
        context.startActivity(intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // The platform requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
        // that is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The caller is not told that nothing opened.
            Logger2.e(TAG, "No app for " + intent);
        }
    }

    public static void sendLocalBroadcast(Context context, String action) {
        // Only receivers registered with LocalBroadcastManager in this process get it, and the
        // intent carries nothing but the action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    // Notifications.

    /**
     * The ongoing call-control notification: "notification_signin" and
     * "notification_signin_call_from" post it, "notification_signout" removes it.
     */
    public static void updateCallNotification(Context context, String key) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Sign-out only cancels; no channel is created and nothing is posted.
        if ("notification_signout".equals(key)) {
            manager.cancel(CALL_CONTROL_NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26. Creating an existing channel again leaves the
            // user's settings for it as they are, so this runs on every post.
            system.createNotificationChannel(new NotificationChannel(CALL_CONTROL_CHANNEL,
                    context.getString(R.string.call_control_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Any other key, including unknown ones, posts with the plain signed-in text.
        int text = "notification_signin_call_from".equals(key) ? R.string.call_control_signed_in_call_from
                : R.string.call_control_signed_in;
        // A tap opens the call control settings, as the widget's button does.
        Intent settings = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).setAction("notification_settings");
        // The fixed id makes every post replace the previous notification. FLAG_IMMUTABLE exists
        // from API 23 and is added there, and request code 0 with FLAG_UPDATE_CURRENT keeps
        // reusing one PendingIntent. setOngoing stops the user from swiping it away.
        manager.notify(CALL_CONTROL_NOTIFICATION_ID, new NotificationCompat.Builder(context, CALL_CONTROL_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setContentIntent(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)))
                .setOngoing(true)
                .build());
    }

    /** Removes the new-voicemail notification; the voicemails it announced count as seen. */
    public static void clearVoicemailNotification() {
        // Cancelling an id that is not shown does nothing.
        NotificationManagerCompat.from(appContext).cancel(VOICEMAIL_NOTIFICATION_ID);
    }

    // Dialogs. They run on the main thread; calls from other threads are posted there.

    /** Shows a spinner with the message over the activity, replacing one already shown. */
    public static void showProgress(final Activity activity, final String message) {
        runOnMain(() -> {
            // The old dialog is closed before the field is overwritten, so a finishing activity
            // still loses its previous spinner but gets no new one.
            dismissNow();
            if (activity.isFinishing()) {
                return;
            }
            LinearLayout layout = new LinearLayout(activity);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // 24dp in pixels, truncated: a density of 2.0 gives 48 px and 1.5 gives 36 px.
            int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(activity));
            TextView text = new TextView(activity);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
            // Not cancelable, so Back and outside taps leave it up; only dismissProgressDialog or
            // a later showProgress closes it.
            progressDialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
            progressDialog.show();
        });
    }

    public static boolean isProgressShowing() {
        // Reading the field once into a local means a reset to null between the check and
        // isShowing cannot throw.
        AlertDialog dialog = progressDialog;
        return dialog != null && dialog.isShowing();
    }

    public static void dismissProgressDialog() {
        // Off the main thread the dismissal is only queued, so the dialog can still be showing
        // when this returns.
        runOnMain(AppUtils::dismissNow);
    }

    private static void dismissNow() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so isProgressShowing turns false.
            progressDialog = null;
        }
    }

    /** An alert with a positive button and, when negativeText is given, a negative one. */
    public static void showDialog(final Activity activity, final String title, final String message, final String positiveText,
            final String negativeText, final DialogInterface.OnClickListener listener) {
        runOnMain(() -> {
            // One listener serves both buttons, telling them apart by its which argument. The
            // dialog stays cancelable, so Back closes it without calling the listener.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(positiveText, listener);
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, listener);
            }
            builder.show();
        });
    }

    /**
     * Warns that the password expires in daysLeft days, offering its update; the time it was shown
     * is stored for the signed-in user.
     */
    public static void showPasswordExpiryDialog(final Activity activity, final long daysLeft) {
        // The time is stored at once, before the dialog is queued, and is kept even if the dialog
        // never shows. It is keyed by ServerClient's current user id.
        AppPreferences.getInstance().setPasswordExpiryDialogTime(ServerClient.getInstance().getUserId(), System.currentTimeMillis());
        runOnMain(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.password_expiry_title)
                .setMessage(activity.getString(R.string.password_expiry_message, daysLeft))
                .setPositiveButton(R.string.password_expiry_update, (dialog, which) -> UpdatePasswordLauncher.launch(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /** Tells that the login expires in daysLeft days (0: today) and a new sign-in will be asked. */
    public static void showTokenExpiryDialog(final Activity activity, final Integer daysLeft) {
        // The same format approach as the password dialog, with daysLeft as the only argument; no
        // time is recorded for this one.
        runOnMain(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.token_expiry_title)
                .setMessage(activity.getString(R.string.token_expiry_message, daysLeft))
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    private static void runOnMain(Runnable action) {
        // On the main thread the action runs now, before this returns. From any other thread it is
        // queued and runs later, so the caller cannot rely on it having run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            // Each call makes a new Handler, but all post to the one main queue, so actions posted
            // from one thread keep their order.
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
