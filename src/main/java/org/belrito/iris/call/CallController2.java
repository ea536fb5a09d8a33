/*
 * Singleton that mirrors the call library's state into the app's UI: a registered home screen
 * (listener) receives call-bar, fragment and menu requests, posted to the main thread, and the
 * call dialog is a tagged DialogFragment found through the current activity's fragment manager,
 * held pending when it cannot be shown. A self-rescheduling task on the main handler calls
 * refreshCalls, which compares the library's current call with inCall and reports a change to
 * listeners and the library callbacks. It then reloads voicemail state on a background looper into
 * LocalCache, from which every voicemail query reads. ServiceManager starts and pauses this cycle;
 * cleanup and release tear it down.
 */
package org.belrito.iris.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.activity.call.CallActivityFragment;
import com.belrito.android.common.activity.call.CallScreenFragment;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.contacts.ContactSearchCallback;
import com.belrito.android.xsilibrary.contacts.XsiContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LocalCache;
import org.belrito.iris.util.SettingsStore;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's call controller over the call library's CallController: the home screen that shows
 * the call UI, the in-call state and the call bar, the call dialog and its minimised state, the
 * user's voicemail, conference data, contact search and the call-event listeners.
 */
public class CallController2 {

    private static final String TAG = "CallController2";
    /** Tag of the call dialog in the activity's fragment manager. */
    public static final String CALL_DIALOG_TAG = "calldialogfragment";
    /** The user's voice messaging service on the XSI server; its state is kept in LocalCache. */
    private static final String VOICE_MESSAGING = "services/VoiceMessaging";
    /** The user's voice messages on the XSI server. */
    private static final String VOICE_MESSAGING_MESSAGES = "VoiceMessagingMessages";

    private static final CallController2 instance = new CallController2();

    /**
     * Every UI callback and the refresh task run through this handler, so they execute on the main
     * thread whatever thread calls in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so refreshCalls can iterate while listeners register or unregister, even from
     * inside a callback, without a ConcurrentModificationException.
     */
    private final List<CommunicationEventsListener> callListeners = new CopyOnWriteArrayList<>();
    private final ServiceManager serviceManager = new ServiceManager();
    private final Settings settings = new Settings();
    /**
     * Can differ from listener: setCurrentActivity changes only this field, so dialog lookups
     * follow this activity while UI requests still go to the registered home screen.
     */
    private Activity currentActivity;
    private ActivityCallbacks listener;
    /**
     * Volatile so a write from one thread is seen by reads on another, such as the runnables
     * posted to the main thread.
     */
    private volatile boolean inCall;
    private volatile boolean callBarShown;
    private volatile boolean callMinimized;
    private volatile boolean voipRegistered;
    /** CALL_TYPE of a call dialog that waits for an activity able to show it; 0 for none. */
    private int pendingCallType;
    /**
     * Last running time passed to updateCallDuration; refreshCallBar redraws it, and
     * resetCallState sets it back to null.
     */
    private String callDuration;
    /**
     * Default period of the refresh task, one hour (3,600,000 ms); release restores it.
     */
    private long refreshInterval = TimeUnit.HOURS.toMillis(1);

    /** The periodic call refresh: runs refreshCalls, then again after the refresh interval. */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCalls();
            // Reschedules itself after refreshCalls returns, so one post keeps the refresh going
            // until removeCallbacks in pause, cleanup or resetTimer stops it; the delay counts
            // from the end of each run.
            mainHandler.postDelayed(this, refreshInterval);
        }
    };

    private CallController2() {
    }

    public static CallController2 getInstance() {
        return instance;
    }

    /** A home screen is registered and has not been cleaned up. */
    public static boolean isInitialized() {
        // Tied to listener alone, so after cleanup this is false even if setCurrentActivity sets
        // an activity again.
        return instance.listener != null;
    }

    /** Initialised, with an authenticated session the call service can run on. */
    public static boolean isActive() {
        return isInitialized() && UserSession.getInstance().isAuthenticated();
    }

    /** A number to dial for voicemail is known. */
    public static boolean hasVoiceMailNumber() {
        return !TextUtils.isEmpty(instance.getVoiceMailNumber());
    }

    /** The activity that shows the call UI and takes the call-UI requests. */
    public <T extends Activity & ActivityCallbacks> void registerListener(T activity) {
        // Both fields take the same object; the generic bound makes the caller pass something that
        // is both an Activity and an ActivityCallbacks.
        currentActivity = activity;
        listener = activity;
    }

    /** The activity in the foreground (or the registered one), null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void registerCallListener(CommunicationEventsListener callListener) {
        // The contains check keeps a listener from being added twice, so it is notified once per
        // event.
        if (!callListeners.contains(callListener)) {
            callListeners.add(callListener);
        }
    }

    public void unregisterCallListener(CommunicationEventsListener callListener) {
        callListeners.remove(callListener);
    }

    // Call state and the call bar.

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    /** A call is going on. */
    public boolean hasActiveCall() {
        return inCall;
    }

    /** The call bar is up: it takes the call's running time. */
    public void showCallBar() {
        callBarShown = true;
    }

    public void hideCallBar() {
        callBarShown = false;
    }

    /**
     * Redraws the call bar from the call state, after the current main-thread work: the activity
     * shows or hides it, and a bar that is up shows the call's running time.
     */
    public void refreshCallBar() {
        mainHandler.post(() -> {
            // Read once into a local so the null check and the calls use the same object even if
            // cleanup clears the field meanwhile.
            ActivityCallbacks callbacks = listener;
            if (callbacks != null) {
                callbacks.updateCallProgressVisibility();
                // Text is set only while the bar is up and a duration has arrived; before the
                // first updateCallDuration the bar keeps whatever text it had.
                if (callBarShown && callDuration != null) {
                    callbacks.setCallProgressText(callDuration);
                }
            }
        });
    }

    /** The call's running time, shown on the call bar while it is up. */
    public void updateCallDuration(final String callDuration) {
        // Stored even while the bar is hidden, so showCallBar followed by refreshCallBar can show
        // the latest time at once.
        this.callDuration = callDuration;
        if (callBarShown) {
            // The posted lambda captures the parameter, not the field, so each post shows the
            // value passed to its own call.
            mainHandler.post(() -> {
                ActivityCallbacks callbacks = listener;
                if (callbacks != null) {
                    callbacks.setCallProgressText(callDuration);
                }
            });
        }
    }

    public boolean isCallMinimized() {
        return callMinimized;
    }

    public void setCallMinimized(boolean callMinimized) {
        this.callMinimized = callMinimized;
    }

    /**
     * Clears the state of the call's views: bar, minimised dialog, waiting dialog and running time.
     * The call library's call stays; refreshCalls builds the state again from it.
     */
    public void resetCallState() {
        // These only change what the bar and dialog code see; a minimised or pending dialog is
        // forgotten here, not dismissed.
        inCall = false;
        callBarShown = false;
        callMinimized = false;
        pendingCallType = 0;
        callDuration = null;
    }

    /**
     * Brings the call state in line with the call library's current call, the way the library
     * reports it: a new call is reported in call; a call that is gone ends at the call listeners
     * (the call dialog), closes the call dialog and is reported as no call. The voicemail state
     * is read again too.
     */
    public void refreshCalls() {
        // This method does not change inCall itself, so the outcome of the comparison below
        // changes only after setInCall is called. Example: library has a call, inCall false,
        // activity set, so notifyInCall is sent.
        boolean active = CallController.getInstance().getCurrentCall() != null;
        ICallCallbacks callbacks = CallController.getInstance().getCallCallbacks();
        // With no activity nothing is reported, so a change seen then is reported on the first
        // refresh after an activity is set.
        if (active != inCall && currentActivity != null) {
            if (!active) {
                // Listeners hear onCallEnded before the dialog is dismissed and before the library
                // callbacks get notifyNoCall.
                for (CommunicationEventsListener callListener : callListeners) {
                    callListener.onCallEnded();
                }
                // The home screen refreshes presence and the calls list after a call.
                if (listener instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) listener).onCallEnded();
                }
                // A call screen that does not listen for the call's end goes with it.
                Dialog dialog = getCallDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            if (callbacks != null) {
                if (active) {
                    callbacks.notifyInCall();
                } else {
                    callbacks.notifyNoCall();
                }
            }
        }
        // onCallsUpdated goes to every listener on each refresh, whether or not the call state
        // changed.
        for (CommunicationEventsListener callListener : callListeners) {
            callListener.onCallsUpdated();
        }
        // The voicemail reload is posted to the background looper, so it finishes after this
        // method returns.
        refreshServices();
    }

    /** The periodic call refresh runs at this interval from now on. */
    public void setRefreshInterval(long millis) {
        refreshInterval = millis;
        // The new interval applies at once: the queued run is replaced by one millis from now, not
        // from the last run.
        resetTimer(millis);
    }

    /** The next periodic call refresh runs millis from now. */
    public void resetTimer(long millis) {
        // Removing first keeps at most one refresh queued; otherwise each call would start another
        // self-rescheduling chain.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, millis);
    }

    // The call dialog.

    /** The call dialog is showing in the registered activity. */
    public boolean isCallDialogShowing() {
        Dialog dialog = getCallDialog();
        return dialog != null && dialog.isShowing();
    }

    private Dialog getCallDialog() {
        // Only a FragmentActivity has the support fragment manager the dialog lives in, so any
        // other or no activity means no dialog.
        if (!(currentActivity instanceof FragmentActivity)) {
            return null;
        }
        Fragment fragment = ((FragmentActivity) currentActivity).getSupportFragmentManager().findFragmentByTag(CALL_DIALOG_TAG);
        // A fragment under the tag that is not a DialogFragment, or one whose dialog is not
        // created yet, both give null.
        return (fragment instanceof DialogFragment) ? ((DialogFragment) fragment).getDialog() : null;
    }

    /** Minimises a showing call dialog to the call bar (before another tab opens). */
    public void minimizeCallView() {
        Dialog dialog = getCallDialog();
        if (dialog != null && dialog.isShowing()) {
            // hide keeps the dialog and its fragment alive, so showCallDialog brings it back with
            // show rather than creating a new one.
            dialog.hide();
            callMinimized = true;
            refreshCallBar();
        }
    }

    /** Shows the active call full screen (tap on the call bar). */
    public void showActiveCall() {
        showCallDialog(2);
    }

    /** Shows the call activity view of the XSI call. */
    public void showXsiCall() {
        showCallDialog(1);
    }

    /** A call dialog waits for the activity to be able to show it. */
    public boolean hasPendingCallView() {
        return pendingCallType != 0;
    }

    /** Shows the call dialog that waits, if the activity can now. */
    public void refreshCallView() {
        // The waiting type stays until showCallDialog gets through; calling this while the
        // activity still cannot show it keeps it waiting.
        if (pendingCallType != 0) {
            showCallDialog(pendingCallType);
        }
    }

    /**
     * Shows the call dialog of callType (CALL_TYPE 1 the call activity, 2 the call screen), or
     * brings a minimised one back. Without an activity whose state allows it, the dialog waits.
     */
    private void showCallDialog(int callType) {
        // After the state is saved, committing the fragment would throw IllegalStateException, so
        // the request is stored for refreshCallView to retry.
        if (!(currentActivity instanceof FragmentActivity) || ((FragmentActivity) currentActivity).getSupportFragmentManager().isStateSaved()) {
            pendingCallType = callType;
            return;
        }
        // Cleared before showing, so a later refreshCallView does not open the dialog a second
        // time.
        pendingCallType = 0;
        Dialog dialog = getCallDialog();
        // An existing dialog, minimised or not, is reshown with its original CALL_TYPE; callType
        // is used only when a new fragment is made.
        if (dialog != null) {
            dialog.show();
        } else {
            CallDialogFragment callDialog = new CallDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("CALL_TYPE", callType);
            callDialog.setArguments(arguments);
            callDialog.show(((FragmentActivity) currentActivity).getSupportFragmentManager(), CALL_DIALOG_TAG);
        }
        // Either path leaves the dialog visible, so the minimised flag is cleared and the bar
        // redrawn to match.
        callMinimized = false;
        refreshCallBar();
    }

    /** The library's call-activity fragment, new for each dialog. */
    public CallActivityFragment getCallActivityFragment() {
        return new CallActivityFragment();
    }

    /** The library's call-screen fragment, new for each dialog. */
    public CallScreenFragment getCallScreenFragment() {
        return new CallScreenFragment();
    }

    // Requests of the call library and of the home screen.

    /** The call library asks for a number: 1 a new call, 2 a transfer, 3 a conference. */
    public void requestNumber(final int requestCode) {
        // Posted so the fragment is shown on the main thread whatever thread asks; listener is
        // checked when the post runs, so a cleanup in between drops the request.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.showFragmentOfType(requestCode);
            }
        });
    }

    /** A calling intent: "action_voice_call" (the call notification) shows the active call. */
    public void handleIntent(Intent intent) {
        // The action comparison ignores case and a null action fails it; the active call is shown
        // only while inCall is true, otherwise the intent is just logged.
        if ("action_voice_call".equalsIgnoreCase(intent.getAction()) && hasActiveCall()) {
            showActiveCall();
        } else {
            Logger2.d(TAG, "No call to show for " + intent.getAction());
        }
    }

    /**
     * A calling deep link: "call" dials the first recipient, "dialpad", "voicemail" and
     * "callhistory" open that screen; anything else, or no action, is ignored.
     */
    public void handleDeepLinkAction(String launchAction, ArrayList<String> recipients) {
        ActivityCallbacks callbacks = listener;
        if (launchAction == null || callbacks == null) {
            return;
        }
        // Matching ignores case, so "Dialpad" opens the dial pad too.
        switch (launchAction.toLowerCase()) {
            case "call":
                // Only the first recipient is dialled; further ones are ignored, and a null or
                // empty list dials nothing.
                if (recipients != null && !recipients.isEmpty()) {
                    CallManager.getInstance().makeCall(currentActivity, recipients.get(0), 1);
                }
                break;
            case "dialpad":
                callbacks.showDialpadTab();
                break;
            case "voicemail":
                callbacks.showVoiceMailOrDialpad();
                break;
            case "callhistory":
                callbacks.showCallLogTab();
                break;
            default:
                Logger2.d(TAG, "Deep link action not handled: " + launchAction);
        }
    }

    // Services: the call service, the call settings and voicemail.

    /** The service manager: the session's call service and the periodic call refresh. */
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public Settings getSettings() {
        return settings;
    }

    /** Reads the user's voice messaging service from the XSI server, on the background thread. */
    public void refreshServices() {
        // A new Handler is made per call on the shared background looper; posts run in order
        // there, so two reloads never overlap.
        new Handler(AppUtils.getBackgroundLooper()).post(this::loadVoiceMessaging);
    }

    /**
     * Applies the stored call settings to the call layer: the outgoing call option, and the VoIP
     * registration, which holds when VoIP is enabled, the option is VoIP (3) and the session is
     * authenticated.
     */
    public void reloadSettings() {
        // Zero means nothing stored, so the library's option stays as it is; the check below reads
        // the library's option either way.
        int option = SettingsStore.getOutgoingCallOption();
        if (option != 0) {
            CallSettings.getInstance().setOutgoingCallOption(option);
        }
        // Example: VoIP enabled, option 3 and authenticated give true; any other option gives
        // false. The result is kept until the next reloadSettings or release.
        voipRegistered = AppUtils.isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3
                && UserSession.getInstance().isAuthenticated();
    }

    /** An outgoing call option is set. */
    public boolean hasOutgoingCallOption() {
        return CallSettings.getInstance().getOutgoingCallOption() != 0;
    }

    public boolean isVoipRegistered() {
        return voipRegistered;
    }

    /** No call can be placed: no outgoing call option and no VoIP. */
    public boolean isDialpadDisabled() {
        // Example: option 0 and no VoIP registration disable the dial pad; either an option or the
        // registration enables it.
        return !hasOutgoingCallOption() && !isVoipRegistered();
    }

    /** The dial-pad menu row goes while the dial pad is disabled. */
    public boolean shouldHideDialpad() {
        return isDialpadDisabled();
    }

    public boolean isVoicemailEnabled() {
        // Before the first load the default object reads as inactive, so voicemail counts as
        // disabled.
        return voiceMessaging().active;
    }

    public boolean isVoicemailDisabled() {
        return !isVoicemailEnabled();
    }

    /** Voicemail is listed in the app rather than dialled. */
    public boolean isVisualVoiceMailEnabled() {
        return voiceMessaging().active && voiceMessaging().visual;
    }

    /** The voice portal number, null without voicemail. */
    public String getVoiceMailNumber() {
        VoiceMessaging voiceMessaging = voiceMessaging();
        // An inactive service hides a stored number, so hasVoiceMailNumber is false whenever
        // voicemail is off.
        return voiceMessaging.active ? voiceMessaging.number : null;
    }

    /** Voicemail can be opened: listed in the app or dialled. */
    public boolean isVoiceMailAvailable() {
        return isVisualVoiceMailEnabled() || hasVoiceMailNumber();
    }

    /** The user has voicemails not yet heard. */
    public boolean hasVoicemail() {
        return voiceMessaging().active && voiceMessaging().unheard > 0;
    }

    /** Voicemails waiting at the voice portal (voicemail dialled, not listed). */
    public int getVoicemailCount() {
        // Example: active, not visual, 3 unheard gives 3 here and 0 from getUnreadVoicemailCount;
        // with visual on the two swap, so each count is non-zero only in its own mode.
        return (voiceMessaging().active && !voiceMessaging().visual) ? voiceMessaging().unheard : 0;
    }

    /** Voicemails not yet heard in the app's voicemail list. */
    public int getUnreadVoicemailCount() {
        return isVisualVoiceMailEnabled() ? voiceMessaging().unheard : 0;
    }

    private VoiceMessaging voiceMessaging() {
        Object cached = LocalCache.getInstance().get(VOICE_MESSAGING);
        // Before the first load, or if something else sits under the key, a fresh object reads as
        // inactive with no number and no unheard messages; it is not cached.
        return (cached instanceof VoiceMessaging) ? (VoiceMessaging) cached : new VoiceMessaging();
    }

    /**
     * Reads the signed-in user's voice messaging service and messages from the XSI server: the
     * server refusing the service means the user has no voicemail, a message without a read mark
     * is unheard; an unreachable server leaves what was known.
     */
    private void loadVoiceMessaging() {
        // Without a stored user or token no request is made and the cached state stays as it was.
        String user = AppPreferences.getString("uName", null);
        String token = AppPreferences.getToken();
        if (user == null || token == null) {
            return;
        }
        String server = AppPreferences.getServerAddress(AppUtils.getAppContext());
        // Built fresh so fields missing from the response keep their defaults (false, null, 0)
        // rather than earlier values.
        VoiceMessaging voiceMessaging = new VoiceMessaging();
        try {
            XmlPullParser parser = parse(XsiClient.getService(server, user, token, VOICE_MESSAGING));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // nextText reads the element's text and moves to its end tag, so the loop's next()
                // continues after that element.
                if (event == XmlPullParser.START_TAG && "active".equals(parser.getName())) {
                    voiceMessaging.active = Boolean.parseBoolean(parser.nextText());
                } else if (event == XmlPullParser.START_TAG && "visualVoiceMail".equals(parser.getName())) {
                    voiceMessaging.visual = Boolean.parseBoolean(parser.nextText());
                } else if (event == XmlPullParser.START_TAG && "voicePortalNumber".equals(parser.getName())) {
                    voiceMessaging.number = parser.nextText();
                }
            }
            parser = parse(XsiClient.getService(server, user, token, VOICE_MESSAGING_MESSAGES));
            // Tracks whether the current messageInfo has a read child: reset at its start tag,
            // counted at its end tag. Example: three messageInfo elements, one with read, give
            // unheard 2.
            boolean read = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "messageInfo".equals(parser.getName())) {
                    read = false;
                } else if (event == XmlPullParser.START_TAG && "read".equals(parser.getName())) {
                    // Only the presence of a read element counts, not its text.
                    read = true;
                } else if (event == XmlPullParser.END_TAG && "messageInfo".equals(parser.getName()) && !read) {
                    voiceMessaging.unheard++;
                }
            }
        } catch (XsiException e) {
            // The rest is skipped but what was read is still cached: a refused service caches an
            // inactive state, or an active one with unheard 0 when only the messages request is
            // refused.
            Logger2.d(TAG, "Voice messaging: " + e.getMessage());
        } catch (IOException | XmlPullParserException e) {
            Logger2.error(TAG, "Voice messaging not read", e);
            // A transport or parse failure returns before the cache write, keeping the previous
            // state and skipping the UI refresh.
            return;
        }
        // The object is stored only after both reads, so readers never get it while it is being
        // filled.
        LocalCache.getInstance().put(VOICE_MESSAGING, voiceMessaging);
        // The home screen rebuilds its menu, whose voicemail entry follows this state, shows the
        // count on its menu and its menu icon, and reads an open voicemail list again.
        mainHandler.post(() -> {
            if (listener instanceof HomeScreenActivity) {
                ((HomeScreenActivity) listener).updateSlideMenu();
                ((HomeScreenActivity) listener).refreshVoiceMailCount();
                ((HomeScreenActivity) listener).refreshVoiceMailFragment();
            }
        });
    }

    /** The home screen shows the profile the session has read in its drawer header. */
    public void showProfile() {
        mainHandler.post(() -> {
            if (listener instanceof HomeScreenActivity) {
                ((HomeScreenActivity) listener).updateProfileHeader();
            }
        });
    }

    private static XmlPullParser parse(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // The parser starts at START_DOCUMENT, which the loops above begin with before stepping
        // with next().
        parser.setInput(new StringReader(xml));
        return parser;
    }

    // Conference data, profile and contact search.

    /**
     * The meet-me room of owner, a conference id: the number dialled to reach it. bridge is the
     * conference bridge of the room; the app asks for its users' own rooms, so it passes null.
     */
    public ConferenceData getConferenceData(String owner, String title, String subject, String bridge) {
        Logger2.d(TAG, "Conference data of " + owner + " (" + title + ")");
        ConferenceData conferenceData = new ConferenceData();
        // The owner becomes the room number; no server request is made.
        conferenceData.setRoomNumber(owner);
        return conferenceData;
    }

    /** The signed-in user's profile, null before it is loaded. */
    public UserProfileData getUserProfileData() {
        return UserSession.getInstance().getUserProfileData();
    }

    /**
     * Looks number up on the background thread: among the stored contacts, then, unless
     * localOnly, in the directory. The callback gets the contact found, or an empty list.
     */
    public void searchContact(final String number, final ContactSearchCallback callback, final boolean localOnly) {
        new Handler(AppUtils.getBackgroundLooper()).post(() -> {
            ArrayList<ContactInfo> found = new ArrayList<>();
            // The local store is searched first; a contact found there ends the search, and
            // localOnly stops the directory lookup otherwise.
            ContactBean contact = ((IrisApp) AppUtils.getAppContext()).getMessageStore().findContactByNumber(number);
            if (contact == null && !localOnly) {
                XsiContact directoryContact = UserSession.getInstance().searchContact(number);
                if (directoryContact != null) {
                    // A directory match is converted to a ContactBean so both sources go through
                    // the same toContactInfo conversion below.
                    contact = ConnectionManager.getInstance().toContactBean(directoryContact);
                }
            }
            if (contact != null) {
                found.add(ConnectionManager.getInstance().toContactInfo(contact));
            }
            // Called on the background looper's thread; the list holds at most one contact.
            callback.onSearchResult(found, number);
        });
    }

    /** The home screen is going away: the periodic refresh stops and the activity is let go. */
    public void cleanup(boolean force) {
        // Stops the refresh chain, which would otherwise keep rescheduling itself after the
        // activity is gone.
        mainHandler.removeCallbacks(refreshTask);
        currentActivity = null;
        listener = null;
        // A non-forced cleanup keeps the call state, so a recreated home screen can show the bar
        // and a waiting dialog again.
        if (force) {
            resetCallState();
        }
    }

    /** Sign-out: the call state, the listeners and the call service of the session go. */
    public void release() {
        cleanup(true);
        // Listeners are dropped only here, not in cleanup, so they survive a home screen being
        // recreated.
        callListeners.clear();
        voipRegistered = false;
        // Back to the one-hour default so a later session starts with it.
        refreshInterval = TimeUnit.HOURS.toMillis(1);
        UserSession.getInstance().stopService();
    }

    /** The user's voice messaging service as the XSI server describes it. */
    private static class VoiceMessaging {
        boolean active;
        boolean visual;
        String number;
        int unheard;
    }

    /** Starts, pauses and resumes the session's call service and the periodic call refresh. */
    public class ServiceManager {

        /** Starts the call service and the stored call settings, and the periodic call refresh. */
        public void start() {
            UserSession.getInstance().startService();
            reloadSettings();
            // resetTimer replaces any queued run, so starting twice, or after resume, still leaves
            // one refresh chain.
            resetTimer(refreshInterval);
        }

        public void pause() {
            // Pause only stops the refresh; the call service keeps running.
            mainHandler.removeCallbacks(refreshTask);
        }

        public void resume() {
            resetTimer(refreshInterval);
        }
    }

    /** The call settings that follow the device configuration. */
    public class Settings {

        /** The call screens take the tablet layout from a 600 dp smallest width. */
        public void onConfigChanged(Configuration configuration) {
            // Example: smallest width 600 dp or more selects the tablet layout, 599 does not;
            // smallestScreenWidthDp does not change with rotation, so turning the device keeps the
            // choice.
            CallController.getInstance().setTabletSpecific(configuration.smallestScreenWidthDp >= 600);
        }
    }
}
