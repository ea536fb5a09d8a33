/*
 * Answers the calling library's ICallCallbacks requests for the app, mostly by handing off to the
 * CallController2 singleton, SettingsStore, AppPreferences, UserSession and ConnectionManager.
 * Call-state changes from notifyInCall and notifyNoCall are posted to the current activity's UI
 * thread, sometimes after a short delay, before the call bar is shown or hidden. Caller images are
 * found by searching for the contact by number. For a non-local contact whose image is not in
 * ImageCache, a vCard is requested from the server first. The image is then bound on the
 * ImageView's own thread. Room names and the user's own conference data come from contacts looked
 * up by room id or IM id.
 */
package org.belrito.iris.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.contacts.ContactSearchCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VCard;
import com.belrito.android.xsilibrary.exception.XsiException;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.ContactImageView;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.image.ImageCache;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.SettingsStore;

import retrofit2.Callback;
import retrofit2.Response;

public class CallCallbacksImpl implements ICallCallbacks {

    /**
     * Log tag passed to every Logger2 call in this class.
     */
    private final String tag = "ICallCallbacksImpl";
    /**
     * Held from construction and used for string resources, ImageCache and ContactImageView
     * creation, and to reach IrisApp's message store through getApplicationContext.
     */
    private Context context;

    public CallCallbacksImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getCallPushToken() {
        // Returns the push token stored under "KEY_GCM_TOKEN", or null when none has been stored.
        return AppPreferences.getString("KEY_GCM_TOKEN", null);
    }

    @Override
    public void requestNumber(int requestCode) {
        CallController2.getInstance().requestNumber(requestCode);
    }

    @Override
    public void displayProfileImage(String imageName, String callNumber, ImageView imageView) {
        // Both image callbacks share loadContactImage; imageName is used only for the placeholder
        // shown when the contact search finds nothing.
        loadContactImage(imageName, callNumber, imageView);
    }

    @Override
    public void displayImage(String imageName, String callNumber, ImageView imageView) {
        loadContactImage(imageName, callNumber, imageView);
    }

    @Override
    public Bitmap getCallNotificationDisplayImage(Call call) {
        // The cache is keyed by the call's display name here, so an icon comes back only if an
        // image was cached under that exact string; otherwise the result is null.
        BitmapDrawable bitmapDrawable = ImageCache.getInstance(AppUtils.getAppContext()).getBitmapDrawable(call.getDisplayName());

        Bitmap icon = null;
        if (bitmapDrawable != null) {
            icon = bitmapDrawable.getBitmap();
        }
        return icon;
    }

    @Override
    public void notifyInCall() {
        Activity activity = CallController2.getInstance().getCurrentActivity();
        // The delay is 200 ms only when the current activity is HomeScreenActivity and it asks for
        // a delay; otherwise the update still goes through postDelayed with 0 and runs on a later
        // pass of the main loop.
        int delay = 0;
        if (activity instanceof HomeScreenActivity) {
            HomeScreenActivity homeScreenActivity = (HomeScreenActivity) activity;
            if (homeScreenActivity.shouldDelayCallUi()) {
                delay = 200;
            }
        }
        final int checkDelayTime = delay;
        // The Handler is created inside runOnUiThread, so its no-argument constructor binds it to
        // the main thread's looper.
        CallController2.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The in-call flag is set before the bar is shown and refreshed, so it is
                        // already true when those two calls run.
                        CallController2.getInstance().setInCall(true);
                        CallController2.getInstance().showCallBar();
                        CallController2.getInstance().refreshCallBar();
                    }
                }, checkDelayTime);
            }
        });
    }

    @Override
    public void notifyNoCall() {
        // While the call dialog is showing, this notification is ignored entirely: the bar is not
        // hidden and the call state is not reset here.
        if (CallController2.getInstance().isCallDialogShowing()) {
            return;
        }
        Activity activity = CallController2.getInstance().getCurrentActivity();
        int delay = 0;
        if (activity instanceof HomeScreenActivity) {
            HomeScreenActivity homeScreenActivity = (HomeScreenActivity) activity;
            if (homeScreenActivity.shouldDelayCallUi()) {
                delay = 200;
            }
        }
        final int checkDelayTime = delay;
        CallController2.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // resetCallState runs last, after the flag is cleared and the bar is
                        // hidden and refreshed.
                        CallController2.getInstance().setInCall(false);
                        CallController2.getInstance().hideCallBar();
                        CallController2.getInstance().refreshCallBar();
                        CallController2.getInstance().resetCallState();
                    }
                }, checkDelayTime);
            }
        });
    }

    @Override
    public ConferenceData getConferenceData(String ownerId, String title, String subject) {
        return CallController2.getInstance().getConferenceData(ownerId, title, subject, null);
    }

    @Override
    public String getRoomCallName(Call call) {
        // Example: "1234;roomid=5678#" splits into ["1234", "roomid=5678#"]; dropping "#" gives
        // "roomid=5678", and the text after the first "=" gives the room id "5678". With no ";"
        // the array has one element and null is returned. Only the second segment is ever read.
        String[] roomNumber = call.getOriginalDialedNumber().split(";");
        if (roomNumber.length > 1) {
            String roomNo = roomNumber[1].replaceAll("#", "");
            if (roomNo.contains("roomid")) {
                int equalToIndex = roomNo.indexOf("=");
                roomNo = roomNo.substring(equalToIndex + 1);
            }
            ContactBean contactRoom = ConnectionManager.getInstance().getContactByRoomId(roomNo);
            // A room contact that is missing or has no IM id yields null.
            if (contactRoom != null && !TextUtils.isEmpty(contactRoom.getImpId())) {
                // The room's IM id is compared case-insensitively with the user's own; a match
                // gives the my_room string, otherwise others_room is formatted with the owner's
                // display name.
                if (contactRoom.getImpId().equalsIgnoreCase(UserSession.getInstance().getUserProfileData().getImpId())) {
                    return context.getString(R.string.my_room);
                } else {
                    String owner = AppUtils.getDisplayName(contactRoom);
                    owner = String.format(context.getString(R.string.others_room), owner);
                    return owner;
                }
            }
        }
        return null;
    }

    @Override
    public ConferenceData getMyRoomInfoData() {
        // An empty ConferenceData is returned when there is no profile, or when the user's own
        // contact cannot be found or converted.
        ConferenceData roomData = new ConferenceData();
        UserProfileData userProfileData = CallController2.getInstance().getUserProfileData();
        if (userProfileData == null) {
            Logger2.debug(tag, "UserProfileData is Null in ICallCallbacksImpl.getMyRoomInfoData");
            return roomData;
        }
        ContactBean ownContactBean = ConnectionManager.getInstance().getContactByImpId(userProfileData.getImpId());
        ContactInfo roomContactInfo = null;
        if (ownContactBean != null) {
            roomContactInfo = ConnectionManager.getInstance().toContactInfo(ownContactBean);
        }
        if (roomContactInfo != null) {
            // The owner id is built from the contact's user id through UserSession.toConferenceId;
            // the title is the display name and the subject is null.
            String owner = UserSession.toConferenceId(roomContactInfo.getUserId());
            String title = roomContactInfo.getDisplayName();
            roomData = getConferenceData(owner, title, null);
        }
        return roomData;
    }

    @Override
    public boolean hasFunctionChat() {
        return AppUtils.isChatEnabled();
    }

    @Override
    public int getMessageCount() {
        // Returns 0 when the application has no message store yet.
        MessageStore messageStore = ((IrisApp) context.getApplicationContext()).getMessageStore();
        if (messageStore != null) {
            return messageStore.getMessageCount();
        } else {
            return 0;
        }
    }

    @Override
    public void onForceLogout() {
        // Both force-logout callbacks cast the current activity to HomeScreenActivity and sign out
        // with false.
        HomeScreenActivity homeScreenActivity = (HomeScreenActivity) CallController2.getInstance().getCurrentActivity();
        homeScreenActivity.signOut(false);
    }

    @Override
    public void onPNForceLogout() {
        HomeScreenActivity homeScreenActivity = (HomeScreenActivity) CallController2.getInstance().getCurrentActivity();
        homeScreenActivity.signOut(false);
    }

    /**
     * The flow is: normalise the number, search for the contact, and fetch a vCard when needed.
     * The image, or a default or placeholder, is then set on the ImageView from the view's own
     * thread.
     */
    public void loadContactImage(final String imageName, String phoneNumber, final ImageView imageView) {
        Logger2.debug(tag, "phone number " + phoneNumber);
        // Separators are stripped only from numbers that pass isGlobalPhoneNumber; for example,
        // "+1-555-0100" becomes "+15550100". Other strings are searched unchanged.
        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        }
        // A null or empty number returns at once, without setting even a placeholder on the
        // ImageView.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        CallController2.getInstance().searchContact(phoneNumber, new ContactSearchCallback() {
            @Override
            public void onSearchResult(final ArrayList<ContactInfo> contactInfos, String searchString) {
                // Only the first search result is used.
                if (contactInfos != null && contactInfos.size() > 0) {
                    final ContactInfo contactInfo = contactInfos.get(0);
                    if (contactInfo != null) {
                        boolean isVcardRequested = false;
                        // Local contacts skip the vCard step and are bound straight away.
                        if (!contactInfo.isLocalContact()) {
                            String vCardId = null;
                            // The vCard id prefers the IM id, then the email, then the number.
                            // This is the same order bindContactImage uses for the image path of
                            // non-local contacts, so the cache check and the later image load use
                            // the same key.
                            if (contactInfo.getImpId() != null) {
                                vCardId = contactInfo.getImpId();
                            } else if (contactInfo.getEmailAddress() != null) {
                                vCardId = contactInfo.getEmailAddress();
                            } else {
                                vCardId = contactInfo.getNumber();
                            }
                            if (vCardId != null) {
                                //Check if vCard image is available in Image Cache if not, request for vCard.
                                BitmapDrawable bitmapDrawable = ImageCache.getInstance(context).getBitmapDrawable(vCardId);
                                // The vCard is requested only when the cache holds no bitmap for
                                // that id.
                                if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null) {
                                    isVcardRequested = true;
                                    Logger2.debug(tag, "Request VCard " + vCardId);
                                    ServerClient.getInstance().requestVCard(vCardId, new Callback<VCardResponse>() {
                                        @Override
                                        public void onResponse(retrofit2.Call<VCardResponse> call, Response<VCardResponse> response) {
                                            // Any returned vCards are stored through updateVCards
                                            // before rebinding. The image is bound on both success
                                            // and failure, so the view gets either the fetched
                                            // image or the default one.
                                            if (response != null && response.body() != null) {
                                                VCardResponse vCardResponse = response.body();
                                                ConnectionManager.getInstance().updateVCards(vCardResponse.getVcards(), false);
                                            }
                                            loadContactInfoImage(contactInfo, imageView);
                                        }

                                        @Override
                                        public void onFailure(retrofit2.Call<VCardResponse> call, Throwable t) {
                                            Logger2.debug(tag, "onFailure: set default image");
                                            loadContactInfoImage(contactInfo, imageView);
                                        }
                                    });

                                }
                            }
                        }
                        //Only load contact info image if vCard request is not in progress.
                        if (!isVcardRequested) {
                            loadContactInfoImage(contactInfo, imageView);
                        }
                    } else {
                        // A null first result leaves the ImageView untouched.
                        Logger2.debug(tag, "contact Info is null for number : " + searchString);
                    }
                } else {
                    Logger2.debug(tag, "Unable to find Contact Info for search string : " + searchString);
                    // No results: a placeholder built from imageName is shown, posted to the
                    // view's thread.
                    imageView.post(() -> showFallbackImage(imageView, imageName));
                }

            }

            private void showFallbackImage(ImageView imageView, String imageName) {
                new ContactImageView(context)
                        .showPlaceholder(null, imageView, imageName, null, 2);
            }

            @Override
            public void onServerSearchResult(ArrayList<ContactInfo> contactInfos, String searchString, VCard vCard, int currentServerType) {
            }

            @Override
            public void onError(XsiException exception) {
                // Search errors are only logged; the ImageView is not updated.
                Logger2.error(tag, exception.getMessage(), exception);
            }

            private void loadContactInfoImage(final ContactInfo contactInfo, final ImageView imageView) {
                // Posting to the ImageView runs the binding on the view's UI thread, whichever
                // thread delivered the search or vCard result.
                imageView.post(() -> bindContactImage(contactInfo, imageView));
            }

            private void bindContactImage(final ContactInfo contactInfo, final ImageView imageView) {
                // Local contacts use their local image path; non-local ones use the IM id, then
                // the email, then the number. A local contact with no image path therefore gets
                // the default image.
                String path = null;
                if (contactInfo.isLocalContact()) {
                    path = contactInfo.getLocalImagePath();
                } else {
                    path = contactInfo.getImpId();
                }

                if (path == null && !contactInfo.isLocalContact()) {
                    if (contactInfo.getEmailAddress() != null) {
                        path = contactInfo.getEmailAddress();
                    } else {
                        path = contactInfo.getNumber();
                    }
                }
                ContactImageView contactImageView = new ContactImageView(context);

                // A non-null path loads a round image through loadImage; a null path falls back to
                // loadDefaultImage, which is still given the contact info.
                if (path != null) {
                    if (contactInfo.isLocalContact()) {
                        contactImageView.loadImage(path, imageView, contactInfo, ContactImageView.MODE_ROUND);
                    } else {
                        contactImageView.loadImage(path, imageView, contactInfo, ContactImageView.MODE_ROUND);
                    }

                } else {
                    if (contactInfo.isLocalContact()) {
                        contactImageView.loadDefaultImage(contactInfo, imageView, ContactImageView.MODE_ROUND);
                    } else {
                        contactImageView.loadDefaultImage(contactInfo, imageView, ContactImageView.MODE_ROUND);
                    }
                }
            }


        }, false);
    }

    @Override
    public String getFormFactor() {
        return null;
    }

    @Override
    public void onCurrentCallDurationChanged(Call activeCall, String callDuration) {
        // The duration string is forwarded unchanged; the active call argument is not used.
        CallController2.getInstance().updateCallDuration(callDuration);
    }

    @Override
    public void refreshChatInfoForCall(Call call) {
    }

    @Override
    public void onNewCallPushNotification() {
        // Analytics event for tracking incoming voip
        String eventName = "Incoming";
        String category = "Calling";
        String label = "voip";
        // An "Incoming" event in category "Calling" with label "voip" is tracked each time a call
        // push notification arrives.
        Analytics.getInstance().trackEvent(category, eventName, label);
    }

    @Override
    public boolean toShowNumberOnLogin() {
        return false;
    }

    @Override
    public String getBusinessPhoneNumber() {
        // Returns null while no user profile is loaded.
        if (UserSession.getInstance().getUserProfileData() != null) {
            return UserSession.getInstance().getUserProfileData().getOwnPhoneNumber();
        }
        return null;
    }

    @Override
    public boolean areLogsDisabled() {
        // Whether logging is disabled comes from the boolean resource disable_logging.
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.disable_logging);
    }

    @Override
    public void clearRestoreInfo() {
        // Restore info and call settings are persisted and cleared through SettingsStore.
        SettingsStore.clearRestoreInfo();
    }

    @Override
    public void storeCallSettings(final CallSettings callSettings) {
        SettingsStore.storeCallSettings(callSettings);
    }

    @Override
    public void storeRestoreInfo(String key, final CallSettings callSettings) {
        SettingsStore.storeRestoreInfo(key, callSettings);
    }

    @Override
    public boolean isFipsEnabled() {
        return false;
    }

    @Override
    public String getScaIncomingLinePort() {
        return SettingsStore.getScaIncomingLinePort();

    }

    @Override
    public String getScaOutgoingLinePort() {
        return SettingsStore.getScaOutgoingLinePort();
    }

    @Override
    public String getOwnLinePort() {
        return SettingsStore.getOwnLinePort();
    }

    @Override
    public String getShortNameOrder() {
        return SettingsStore.getShortNameOrder();
    }

    @Override
    public String getNameDisplayOrder() {
        return SettingsStore.getNameDisplayOrder();
    }

    @Override
    public String getApplicationName() {
        return AppUtils.getAppContext().getString(R.string.app_name);
    }

    @Override
    public boolean isOldLoginProcedure() {
        return false;
    }

    @Override
    public boolean areAllHTTPCertificatesAllowed() {
        return false;
    }
}
