/*
 * Decides for each call between a VoIP call handed to the call library's CallController and an
 * intent to the device's phone app. makeCall is the single path; the other call methods only pick
 * a number from a contact, conference or user and pass it on. A VoIP call becomes CallController's
 * current call. A main-thread Runnable then reposts itself every second to report the elapsed time
 * as mm:ss, until that call is gone or stopMonitoring removes it. release clears the current call
 * and tells the callbacks there is no call.
 */
package org.belrito.iris.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.contacts.XsiContact;
import com.belrito.android.xsilibrary.model.ConferenceInfo;
import com.belrito.android.xsilibrary.model.XsiUser;

import java.util.Locale;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.datamodel.db.RoomBean;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.util.AppUtils;

/**
 * Places calls. A call goes through VoIP, as a call of the call library, when the outgoing call
 * option is VoIP, for video, or on a device without a mobile network; otherwise the device's
 * phone dials it. While a VoIP call is current its duration is reported to the call library's
 * callbacks every second. Media types: 1 voice, 2 video; the flag 0x1000 asks for the device's
 * phone.
 */
public class CallManager {

    private static final String TAG = "CallManager";
    private static final int MEDIA_VIDEO = 2;
    private static final int FLAG_MOBILE = 0x1000;
    private static final int OPTION_VOIP = 3;

    /**
     * Built eagerly, so getInstance needs no lock.
     */
    private static final CallManager instance = new CallManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime at the start of the current VoIP call; the monitor measures from here, and
     * the clock keeps counting while the device sleeps.
     */
    private long callStart;

    private final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            Call call = CallController.getInstance().getCurrentCall();
            ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
            // With no current call the runnable returns without posting itself again, which ends
            // the loop after the call is cleared elsewhere.
            if (call == null) {
                return;
            }
            // Example: 75000 ms after the start gives 75 s, shown as 01:15; past 99 minutes the
            // minutes just take more digits.
            long seconds = (SystemClock.elapsedRealtime() - callStart) / 1000;
            if (callbacks != null) {
                callbacks.onCurrentCallDurationChanged(call, String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            }
            handler.postDelayed(this, 1000);
        }
    };

    private CallManager() {
    }

    public static CallManager getInstance() {
        return instance;
    }

    /** Calls a number; an empty one is not called. */
    public void makeCall(Activity activity, String number, int mediaType) {
        if (TextUtils.isEmpty(number)) {
            Logger2.e(TAG, "No number to call");
            return;
        }
        // Only dialable characters remain, so the contact lookup and the tel URI both use the same
        // bare number.
        String dial = PhoneNumberUtils.stripSeparators(number);
        // Masking off the mobile flag lets media type 2 | 0x1000 still be read as video.
        boolean video = (mediaType & ~FLAG_MOBILE) == MEDIA_VIDEO;
        // Example: on a device without telephony a voice call goes through VoIP whatever the
        // outgoing call option says.
        boolean voip = video || CallSettings.getInstance().getOutgoingCallOption() == OPTION_VOIP || !hasMobileNetwork(activity);
        // The mobile flag overrides every VoIP reason, so that same video request with 0x1000 goes
        // to the device's phone below.
        if (voip && (mediaType & FLAG_MOBILE) == 0) {
            MessageStore store = ((IrisApp) AppUtils.getAppContext()).getMessageStore();
            // With no message store or no match, the number itself becomes the shown name.
            ContactBean contact = (store != null) ? store.findContactByNumber(dial) : null;
            Call call = new Call(dial, contact != null ? contact.getDisplayName() : dial, true);
            call.setVideo(video);
            CallController.getInstance().setCurrentCall(call);
            ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
            if (callbacks != null) {
                callbacks.notifyInCall();
            }
            // Taken before the monitor starts, so its first report reads 00:00.
            callStart = SystemClock.elapsedRealtime();
            // Removing first means a new call restarts the single loop instead of running a second
            // one beside it.
            handler.removeCallbacks(monitor);
            handler.post(monitor);
        } else {
            // With CALL_PHONE granted the number is dialled at once; without it the dialer opens
            // with the number filled in for the user to confirm.
            boolean direct = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            activity.startActivity(new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", dial, null)));
        }
    }

    public void callNumber(Activity activity, String number, int mediaType) {
        makeCall(activity, number, mediaType);
    }

    /** Calls a stored contact's bridge room, else the contact's number. */
    public void callContact(Activity activity, ContactBean contact, int mediaType) {
        // The work number is preferred, and a bridge room below overrides both.
        String number = !TextUtils.isEmpty(contact.getWorkNumber()) ? contact.getWorkNumber() : contact.getMobileNumber();
        // Each bridge room with a bridge set replaces the number, so the last such room in the
        // list wins.
        for (RoomBean room : contact.getRooms()) {
            if (room.getType() != null && room.getType() == RoomBean.TYPE_BRIDGE && !TextUtils.isEmpty(room.getBridge())) {
                number = room.getBridge();
            }
        }
        makeCall(activity, number, mediaType);
    }

    /** Calls a directory contact's work number, else the mobile number, else the extension. */
    public void callXsiContact(Activity activity, XsiContact contact, int mediaType) {
        String number = !TextUtils.isEmpty(contact.getWorkNumber()) ? contact.getWorkNumber()
                : !TextUtils.isEmpty(contact.getMobileNumber()) ? contact.getMobileNumber() : contact.getExtension();
        makeCall(activity, number, mediaType);
    }

    /** Calls into a conference's bridge. */
    public void callConference(Activity activity, ConferenceInfo conference, int mediaType) {
        // A null conference reaches makeCall as a null number, which makeCall logs and drops.
        makeCall(activity, conference != null ? conference.getNumber() : null, mediaType);
    }

    /** Calls a user's number. */
    public void makeCallToUser(Activity activity, XsiUser user, int mediaType) {
        makeCall(activity, user != null ? user.getNumber() : null, mediaType);
    }

    /**
     * Several ways to place a call, VoIP (the config gives the user a SIP account) and the
     * device's phone, so the user may pick one.
     */
    public boolean hasCallOptions() {
        ConfigDetailsBean config = ServerClient.getInstance().getConfigDetails();
        // Both options need a downloaded config with a SIP username and a device with telephony,
        // so this is false before the first config download.
        return config != null && !TextUtils.isEmpty(config.getSipUsername()) && hasMobileNetwork(AppUtils.getAppContext());
    }

    public boolean hasDialingServiceOptions() {
        return hasCallOptions();
    }

    public void setPullCallNumber(String number) {
    }

    /** Stops reporting the current call's duration. */
    public void stopMonitoring() {
        // Only stops the reports; the call stays current in CallController.
        handler.removeCallbacks(monitor);
    }

    /** Ends the current VoIP call. */
    public void release() {
        stopMonitoring();
        // The callbacks hear notifyNoCall only when a call was current, so a second release stays
        // silent.
        if (CallController.getInstance().getCurrentCall() != null) {
            CallController.getInstance().setCurrentCall(null);
            ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
            if (callbacks != null) {
                callbacks.notifyNoCall();
            }
        }
    }

    private static boolean hasMobileNetwork(Context context) {
        // Checks for the telephony feature, not for signal, so a phone without a SIM still counts
        // as having a mobile network.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
