/*
 * Contract the app implements so the call library can reach back into it. The library asks through
 * these methods for images, names, room and conference data, line ports and login details, and
 * hands over its call settings for storing. It also reports call changes, call durations and
 * forced sign-outs. CallController keeps the registered instance, and its onLogin reads
 * hasFunctionChat and getMyRoomInfoData.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.conference.ConferenceData;

/**
 * Callbacks from the call library to the app: images, call bar, conference and room data,
 * sign-out, stored settings and the app's answers to the library's questions.
 */
public interface ICallCallbacks {

	String getCallPushToken();

	void requestNumber(int requestCode);

	void displayProfileImage(String imageName, String callNumber, ImageView imageView);

	void displayImage(String imageName, String callNumber, ImageView imageView);

	Bitmap getCallNotificationDisplayImage(Call call);

	/** A call became active. */
	void notifyInCall();

	/** No call is left. */
	void notifyNoCall();

	ConferenceData getConferenceData(String ownerId, String title, String subject);

	String getRoomCallName(Call call);

	/** The user's own room; never null. */
	ConferenceData getMyRoomInfoData();

	boolean hasFunctionChat();

	/** Number of messages in the app's message store. */
	int getMessageCount();

	void onForceLogout();

	void onPNForceLogout();

	String getFormFactor();

	void onCurrentCallDurationChanged(Call activeCall, String callDuration);

	void refreshChatInfoForCall(Call call);

	void onNewCallPushNotification();

	boolean toShowNumberOnLogin();

	String getBusinessPhoneNumber();

	boolean areLogsDisabled();

	void clearRestoreInfo();

	void storeCallSettings(CallSettings callSettings);

	void storeRestoreInfo(String key, CallSettings callSettings);

	boolean isFipsEnabled();

	String getScaIncomingLinePort();

	String getScaOutgoingLinePort();

	String getOwnLinePort();

	String getShortNameOrder();

	String getNameDisplayOrder();

	String getApplicationName();

	boolean isOldLoginProcedure();

	boolean areAllHTTPCertificatesAllowed();
}
