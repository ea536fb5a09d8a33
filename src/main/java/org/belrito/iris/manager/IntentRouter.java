package org.belrito.iris.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.logging.Logger2;

import it.vodafone.android.smart.business.communication.R;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * Routes the app's MUC (multi-user chat room) intents and pushes: it keeps the rooms the user has
 * joined and the most recent one, opens the room a launch intent names ("launch-action"
 * "muc-room" with the extra "roomId"), and shows the room dialogs on the registered activity.
 * SignOutManager's observers hear R.string.mucroomlistupdate when the joined rooms change.
 */
public class IntentRouter {

    private static final String TAG = "IntentRouter";
    private static final String RECENT_ROOM = "recent_room_id";

    private static final IntentRouter instance = new IntentRouter();

    private final Set<String> joinedRooms = new CopyOnWriteArraySet<>();
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String pendingRoomId;

    private IntentRouter() {
    }

    public static IntentRouter getInstance() {
        return instance;
    }

    /** The activity the dialogs are shown on. */
    public void register(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** Keeps the room of a launch intent until openMucRoom((Bundle) null) opens it. */
    public void handleMucIntent(Intent intent) {
        pendingRoomId = intent.getStringExtra("roomId");
    }

    /** Opens the room of a launch intent. */
    public void openMucRoom(Activity activity, Intent intent) {
        register(activity);
        joinRoom(intent.getStringExtra("roomId"));
    }

    /** Opens the room named in data ("roomId"), or with null the one kept by handleMucIntent. */
    public void openMucRoom(Bundle data) {
        String roomId = (data != null) ? data.getString("roomId") : pendingRoomId;
        pendingRoomId = null;
        joinRoom(roomId);
    }

    /** Routes an intent the activity received: a MUC room intent opens its room. */
    public void route(Activity activity, Intent intent) {
        if (intent != null && "muc-room".equalsIgnoreCase(intent.getStringExtra("launch-action"))) {
            openMucRoom(activity, intent);
        }
    }

    public void showMucInvite(Activity activity) {
        show(activity, activity.getString(R.string.muc_invite));
    }

    /** Someone asks to join the user's room. */
    public void showGcJoin() {
        Activity shown = activity.get();
        if (shown != null) {
            show(shown, shown.getString(R.string.muc_join_request));
        }
    }

    /** The user's request to join a room was accepted: the room (data "roomId") is joined. */
    public void showMucAccessRequest(Bundle data) {
        String roomId = (data != null) ? data.getString("roomId") : null;
        joinRoom(roomId);
        Activity shown = activity.get();
        if (shown != null && roomId != null) {
            show(shown, shown.getString(R.string.muc_access_granted, roomId));
        }
    }

    public void showMucRejected(Activity activity) {
        show(activity, activity.getString(R.string.muc_rejected));
    }

    public boolean isRoomActive(String roomId) {
        return roomId != null && joinedRooms.contains(roomId);
    }

    /** Whether the room with that address (JID) is joined. */
    public boolean isJoined(String roomJid) {
        return roomJid != null && isRoomActive(RoomTypeResolver.getInstance().getRoomId(roomJid, null));
    }

    /** Leaves a room; with notify the rooms are also announced as changed. */
    public void leaveRoom(String roomId, boolean notify) {
        joinedRooms.remove(roomId);
        if (roomId != null && roomId.equals(getRecentRoomId())) {
            setRecentRoomId(null);
        }
        if (notify) {
            announce();
        }
    }

    public String getRecentRoomId() {
        return AppPreferences.getString(RECENT_ROOM, null);
    }

    public void setRecentRoomId(String roomId) {
        if (roomId == null) {
            AppPreferences.remove(RECENT_ROOM);
        } else {
            AppPreferences.putString(RECENT_ROOM, roomId);
        }
    }

    private void joinRoom(String roomId) {
        if (roomId == null) {
            Logger2.d(TAG, "No room to open");
            return;
        }
        joinedRooms.add(roomId);
        setRecentRoomId(roomId);
        announce();
    }

    private void announce() {
        SignOutManager.getInstance().notifyObservers(Uri.parse(AppUtils.getAppContext().getString(R.string.mucroomlistupdate)));
    }

    private static void show(Activity activity, String message) {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
