/*
 * Receives Firebase Cloud Messaging callbacks and passes them on. onMessageReceived copies every
 * data entry into a Bundle and broadcasts it inside the process. onNewToken stores the token. Only
 * the data payload is copied; a notification part of the message is not forwarded.
 */
package org.belrito.iris.push;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.vodafone.android.smart.business.communication.R;

import java.util.Map;

import org.belrito.iris.util.AppPreferences;

/**
 * The app's push service, which the push host calls: a push message's data ("type" and the rest)
 * goes to the home screen as the local broadcast gcm_broadcast_event_name with the Bundle
 * "message", and a new push token is kept as "KEY_GCM_TOKEN".
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Bundle message = new Bundle();
        // Every value stays a String, and an empty data map still broadcasts an empty Bundle.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            message.putString(entry.getKey(), entry.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The newest token overwrites the stored one; apply writes it to disk in the background.
        AppPreferences.putString("KEY_GCM_TOKEN", token);
    }
}
