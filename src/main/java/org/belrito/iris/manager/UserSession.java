/*
 * Implements the session interface, keeping the current sign-in in memory and reading everything
 * durable (token, expiry, saved user, password, server) from AppPreferences on each call. init
 * must run first: it keeps the application context, clears memory and subscribes to the local
 * "on_config_complete" broadcast. Each such broadcast starts a thread that loads the profile. That
 * load fetches the XSI profile, saves the user as a contact, then reads voicemail and asks for the
 * user's room and groups. Blocking XSI work runs either on those threads or inside RxJava
 * observables on the io scheduler.
 */
package org.belrito.iris.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.session.ScreenHandler;
import com.belrito.android.common.session.SessionProvider;
import com.belrito.android.common.session.ViewListener;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.contacts.XsiContact;
import com.belrito.android.xsilibrary.core.PullCallDetails;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.XsiResponse;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallController2;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.BrandingUtils;

/**
 * The app's session, the delegate LoginManager forwards to: who signs in, the server and token
 * from the stored settings, the session service and the call state. IrisApp binds it at start.
 * Once the server config of a sign-in is downloaded it reads the user's XSI profile and voicemail.
 */
public class UserSession implements SessionProvider {

    private static final UserSession instance = new UserSession();

    private Context context;
    private String userId;
    private String loginUser;
    private String password;
    private String displayName;
    private String lastError;
    private int state;
    private boolean serviceReady;
    private Activity currentActivity;
    /**
     * Volatile because the profile thread writes these while other threads read them.
     */
    private volatile UserProfileData profile;
    private volatile String voicemailConfig;
    private volatile boolean sessionCleared;

    /** Reads the profile on a worker thread each time a config download is done. */
    private final BroadcastReceiver configCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The load blocks on the network, so each broadcast gets a fresh thread; overlapping
            // downloads start overlapping loads.
            new Thread(UserSession.this::loadUserProfile).start();
        }
    };

    /** The details of the signed-in login. */
    public static class LoginDetails {

        private final String xsp;

        LoginDetails(String xsp) {
            this.xsp = xsp;
        }

        /** The XSP, the XSI server that serves the user. */
        public String getXsp() {
            return xsp;
        }
    }

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    /** Binds the session to the application at start, with nothing signed in yet in memory. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        reset();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this.context);
        // Unregistering first keeps a second init from registering the receiver twice.
        broadcasts.unregisterReceiver(configCompleteReceiver);
        broadcasts.registerReceiver(configCompleteReceiver, new IntentFilter("on_config_complete"));
    }

    /** A token is stored and has not expired. */
    @Override
    public boolean isAuthenticated() {
        // The expiry is compared in seconds, so the current time is divided down. Example: an
        // expiry of 1000 and a current time of 999500 ms give 999 seconds, so the token is still
        // valid.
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
        // Null means no password was given in this session; refresh sets it back to null so that
        // the saved one is used.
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
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResume(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPause(Activity activity) {
        // Only the paused activity clears the field, so a late pause of an old activity does not
        // wipe a newer one that has already resumed.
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
            // Returns null rather than throwing when the package cannot be found.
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
        // Context and the broadcast registration are left in place, so the session stays bound
        // after a reset.
        userId = null;
        loginUser = null;
        password = null;
        displayName = null;
        lastError = null;
        state = 0;
        serviceReady = false;
        currentActivity = null;
        profile = null;
        voicemailConfig = null;
        sessionCleared = false;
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

    /** The message the app offers for the newer version the update check found, null when there is none. */
    @Override
    public String getUpdateMessage() {
        String version = AppPreferences.getString("update_available", null);
        // The stored value is the version that was found; an empty or missing value means there is
        // no update.
        return TextUtils.isEmpty(version) ? null : context.getString(R.string.update_available_text, version);
    }

    /** Reads the stored state again: the saved password, and the saved user when none is signing in. */
    @Override
    public void refresh() {
        password = null;

        if (TextUtils.isEmpty(loginUser)) {
            // A login user already being signed in is kept; only an empty one falls back to the
            // saved user.
            loginUser = getDefaultUser();
        }
    }

    /**
     * Reads the signed-in user's profile and voicemail from the XSI server, keeps the user in the
     * store as a contact, has the home screen show the name and asks for the user's room and
     * contact groups. Blocking; false when the profile could not be read.
     */
    public boolean loadUserProfile() {
        try {
            // Only the first "Profile" record is used. An empty list throws
            // IndexOutOfBoundsException, which the RuntimeException catch below turns into a false
            // return.
            List<Map<String, String>> records = ConnectionManager.xmlRecords(
                    XsiClient.getService(getServer(), getDefaultUser(), getToken(), "profile"), "Profile");
            Map<String, String> fields = records.get(0);
            UserProfileData data = new UserProfileData();
            data.setUserId(fields.get("userId"));
            data.setFirstName(fields.get("firstName"));
            data.setLastName(fields.get("lastName"));
            data.setImpId(fields.get("impId"));
            data.setEmailAddress(fields.get("emailAddress"));
            data.setOwnPhoneNumber(fields.get("number"));
            data.setPasswordExpiresDays(fields.get("passwordExpiresDays"));
            XsiContact own = ConnectionManager.toXsiContact(fields);
            ContactBean bean = ConnectionManager.getInstance().toContactBean(own);
            // Relies on the stored application context being an IrisApp.
            MessageStore store = ((IrisApp) context).getMessageStore();
            ContactBean stored = store.findContact(own.getUserId());
            if (stored != null) {
                // The profile carries no rooms, so the rooms already stored are copied over
                // instead of being wiped by the save.
                bean.setRooms(stored.getRooms());
            }
            store.saveContact(bean);
            displayName = own.getDisplayName();
            profile = data;
            CallController2.getInstance().showProfile();
            // A missing voicemail document gives null without failing the load, but an IOException
            // here still makes the method return false, even though the profile is already kept.
            voicemailConfig = readService("services/VoiceMessaging");
            requestOwnRoom(ConnectionManager.getInstance().toContactInfo(bean), true);
            ServerClient.getInstance().refreshGroups();
            return true;
        } catch (IOException | XsiException | RuntimeException e) {
            Logger2.error("UserSession", "Profile not read", e);
            return false;
        }
    }

    /** A document of the user's, null when the server has none. */
    private String readService(String path) throws IOException {
        try {
            return XsiClient.getService(getServer(), getDefaultUser(), getToken(), path);
        } catch (XsiException e) {
            // An XsiException is taken to mean the service is absent; an IOException propagates to
            // the caller.
            return null;
        }
    }

    /** Asks for the user's room; after a token renewal it asks once more. */
    private void requestOwnRoom(final ContactInfo info, final boolean retry) {
        ServerClient.getInstance().requestRoomInfo(info, new DisposableObserver<Object>() {
            @Override
            public void onNext(Object result) {
                // A "refresh token" result triggers one more request with retry set to false, so
                // repeated renewals cannot loop.
                if (retry && "refresh token".equals(result)) {
                    requestOwnRoom(info, false);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger2.error("UserSession", "Room not read", e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Asks the XSI server for a new token with the saved password, else with the saved token
     * (which the exchange uses up), and keeps it as the app's token. Blocking; "" without
     * credentials.
     */
    public String renewToken() throws IOException, XsiException {
        String user = getDefaultUser();
        String password = AppPreferences.getSavedPassword();
        // Example: with no saved password, the current token itself is sent as the credential.
        String credential = !TextUtils.isEmpty(password) ? password : getToken();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(credential)) {
            return "";
        }
        // isLoginInProgress reports this pending flag, and the finally block clears it even when
        // the login throws.
        LoginManager.getInstance().setPending(true);
        try {
            XsiResponse response = XsiClient.login(DeviceUtils.getDeviceInfo(context), user, getServer(), credential);
            AppPreferences.putString("uToken", response.getToken());
            AppPreferences.putLong("uTokenExpiration", response.getExpiry());
            return response.getToken();
        } finally {
            LoginManager.getInstance().setPending(false);
        }
    }

    /** The SSO login token for the web pages, fetched on a worker thread; empty without credentials. */
    public Observable<String> fetchLoginToken() {
        // fromCallable defers the blocking renewal until subscription, and subscribeOn moves it to
        // the io scheduler; errors reach the subscriber's onError.
        return Observable.fromCallable(this::renewToken).subscribeOn(Schedulers.io());
    }

    /**
     * The call on another of the user's devices that can be pulled here, from the user's XSI
     * "calls" on a worker thread: the first call's remote number, no details when there is none.
     */
    public Observable<PullCallResponse> fetchPullCallInfo() {
        return Observable.fromCallable(() -> {
            String calls = XsiClient.getService(getServer(), getDefaultUser(), getToken(), "calls");
            PullCallResponse response = new PullCallResponse();
            // Captures the first address, dropping any "tel:" prefix. Example:
            // "<address>tel:+391234</address>" gives "+391234".
            Matcher address = Pattern.compile("<address>(?:tel:)?([^<]+)</address>").matcher(calls);
            // With no match, the response carries no details.
            if (address.find()) {
                PullCallDetails details = new PullCallDetails();
                details.setNumber(address.group(1));
                response.setPullCallDetails(details);
            }
            return response;
        }).subscribeOn(Schedulers.io());
    }

    /** The signed-in user's profile, null until it is read. */
    public UserProfileData getUserProfile() {
        return profile;
    }

    public UserProfileData getUserProfileData() {
        return profile;
    }

    /** The signed-in user (the profile), null when there is none. */
    public UserProfileData getCurrentUser() {
        return profile;
    }

    /** The user's voice messaging service document, null when the user has none. */
    public String getVoicemailConfig() {
        return voicemailConfig;
    }

    /** The user's voicemail info, the voice messaging service document; null until it is read. */
    public String getVoiceMailInfo() {
        return getVoicemailConfig();
    }

    /** The session's token, which the cached data is refreshed with. */
    public String getCacheToken() {
        return getToken();
    }

    /** Set once the session's data is cleared at sign-out; the profile and voicemail are dropped. */
    public void setSessionCleared(boolean cleared) {
        // Setting this to true drops the profile and voicemail, but setting it to false does not
        // bring them back; they return only with the next profile load.
        this.sessionCleared = cleared;
        if (cleared) {
            profile = null;
            voicemailConfig = null;
        }
    }

    /** The connection to the servers, null while no one is signed in. */
    public ConnectionManager getConnection() {
        // Null once sign-out has cleared the session, or once the token is missing or expired.
        return (!sessionCleared && isAuthenticated()) ? ConnectionManager.getInstance() : null;
    }

    /** A login or token renewal is running. */
    public boolean isLoginInProgress() {
        return LoginManager.getInstance().isPending();
    }

    /** Forgets the error of the last login. */
    public void resetLoginState() {
        lastError = null;
    }

    /** The details of the signed-in login, null while no one is signed in. */
    public LoginDetails getLoginDetails() {
        if (!isAuthenticated()) {
            return null;
        }
        String xsp = BrandingUtils.getEndpointUrl();
        // The branded endpoint wins, and the configured server is the fallback.
        return new LoginDetails(xsp != null ? xsp : getServer());
    }

    /** The user's BroadWorks user id: the profile's, else the login name. */
    public String getBwUserId() {
        UserProfileData data = profile;
        // Reads the volatile field once, so the null check and the get see the same profile.
        return (data != null && data.getUserId() != null) ? data.getUserId() : getDefaultUser();
    }

    /**
     * Searches the directory for a contact by user id, IM&P id, e-mail address or number. Blocking;
     * null when none matches or the search fails.
     */
    public XsiContact searchContact(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // Separators are stripped so that "+39 06-1234" compares as "+39061234".
        String number = PhoneNumberUtils.stripSeparators(id);
        try {
            // A number is searched in its stripped form and anything else as given; only the first
            // page of up to 50 results is checked.
            String query = PhoneNumberUtils.isGlobalPhoneNumber(number) ? number : id;
            for (XsiContact contact : ConnectionManager.getInstance().searchDirectory(query, 1, 50).contacts) {
                for (String value : new String[] {contact.getUserId(), contact.getImpId(), contact.getEmail(),
                        contact.getWorkNumber(), contact.getMobileNumber(), contact.getExtension()}) {
                    // A field matches either as text ignoring case or, with separators stripped,
                    // as the same number. Example: the id "0612 34" matches a work number of
                    // "061234".
                    if (value != null && (value.equalsIgnoreCase(id)
                            || (!number.isEmpty() && number.equals(PhoneNumberUtils.stripSeparators(value))))) {
                        return contact;
                    }
                }
            }
        } catch (IOException | XsiException e) {
            Logger2.error("UserSession", "Contact search failed", e);
        }
        return null;
    }

    /** The dial-in number of a room's bridge without separators, null for a room without one. */
    public static String getBridgeDetails(String bridge) {
        return TextUtils.isEmpty(bridge) ? null : PhoneNumberUtils.stripSeparators(bridge);
    }

    /** The conference owner id of a user id: the user id without its domain. */
    public static String toConferenceId(String userId) {
        return (userId == null || userId.indexOf('@') < 0) ? userId : userId.substring(0, userId.indexOf('@'));
    }
}
