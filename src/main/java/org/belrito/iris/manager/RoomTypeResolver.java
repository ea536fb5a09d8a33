/*
 * Answers room questions from two sources. The server config gives the room type and the meeting
 * URL; the contacts kept by ConnectionManager give room ids and dial bridges through their rooms
 * of bridge type. Ownership is decided by comparing a session's owner with the current user id,
 * ignoring case. The methods keep no state, and the singleton only groups them.
 */
package org.belrito.iris.manager;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.session.ChatSession;

import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.RoomBean;

/**
 * The rules of rooms. Room types: for the server config, 2 when the user meets in a web (Webex)
 * meeting instead of an own room, else 1; for a chat session, 1 for the user's own room (it can
 * be joined and called), 2 for another user's room (it can only be joined), 0 for a one-to-one
 * chat or no session.
 */
public class RoomTypeResolver {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_OWN_ROOM = 1;
    public static final int TYPE_WEB_MEETING = 2;
    /**
     * Shares its value with TYPE_WEB_MEETING; which meaning applies depends on which getRoomType
     * overload produced it.
     */
    public static final int TYPE_JOIN_ONLY = 2;

    private static final RoomTypeResolver instance = new RoomTypeResolver();

    private RoomTypeResolver() {
    }

    public static RoomTypeResolver getInstance() {
        return instance;
    }

    public int getRoomType(ConfigDetailsBean config) {
        // A null config, or one without a URL, counts as an own room.
        return (config != null && !TextUtils.isEmpty(config.getWebexUrl())) ? TYPE_WEB_MEETING : TYPE_OWN_ROOM;
    }

    public int getRoomType(ChatSession session) {
        if (session == null || !session.isRoom()) {
            return TYPE_NONE;
        }
        return isOwn(session) ? TYPE_OWN_ROOM : TYPE_JOIN_ONLY;
    }

    /** The config's web meeting URL with %(BWUserID) filled with the user id (the user's when null); "" without one. */
    public String getWebexUrl(String userId, ConfigDetailsBean config) {
        if (config == null || TextUtils.isEmpty(config.getWebexUrl())) {
            return "";
        }
        String id = (userId != null) ? userId : UserSession.getInstance().getBwUserId();
        return config.getWebexUrl().replace("%(BWUserID)", id != null ? id : "");
    }

    /** A room's id: the name part of its address, else the id of the user's stored room; null when neither is known. */
    public String getRoomId(String roomAddress, String userId) {
        if (!TextUtils.isEmpty(roomAddress)) {
            // Only an '@' after the first character splits the address: "r1@host" gives "r1",
            // while "@host" and "r1" are returned as they are.
            int at = roomAddress.indexOf('@');
            return (at > 0) ? roomAddress.substring(0, at) : roomAddress;
        }
        // The fallback looks up the user's contact and takes its first room of bridge type.
        RoomBean room = bridgeRoom(ConnectionManager.getInstance().getContactByUserId(userId));
        return (room != null) ? room.getRoomId() : null;
    }

    /** The user's own room is known, so it can be joined. */
    public boolean canJoinRoom() {
        ContactInfo own = ConnectionManager.getInstance().getOwnContactInfo();
        return own != null && getRoomId(own.getRoomAddress(), own.getUserId()) != null;
    }

    /** The room of the session, or the user's own room outside a room, has a bridge to call. */
    public boolean canCallRoom(ChatSession session) {
        // Inside a room, the owner's bridge is checked; anywhere else the current user's is
        // checked, so a one-to-one session asks about the user's own room.
        String owner = (session != null && session.isRoom()) ? session.getOwnerId() : ConnectionManager.getInstance().getCurrentUserId();
        RoomBean room = bridgeRoom(ConnectionManager.getInstance().getContactByUserId(owner));
        return room != null && !TextUtils.isEmpty(room.getBridge());
    }

    /** The session is a room that has a bridge to call. */
    public boolean isRoomCallAllowed(ChatSession session) {
        return session != null && session.isRoom() && canCallRoom(session);
    }

    /** The address (JID) of the user's own room, null when unknown. */
    public String getRoomJid(String userId, String impId) {
        // The user id is preferred, and the IM&P id is used as the lookup key only when the user
        // id is null.
        ContactBean own = ConnectionManager.getInstance().getContactByUserId(userId != null ? userId : impId);
        return (own != null) ? ConnectionManager.getInstance().toContactInfo(own).getRoomAddress() : null;
    }

    private static boolean isOwn(ChatSession session) {
        String user = ConnectionManager.getInstance().getCurrentUserId();
        return user != null && user.equalsIgnoreCase(session.getOwnerId());
    }

    private static RoomBean bridgeRoom(ContactBean contact) {
        if (contact != null) {
            for (RoomBean room : contact.getRooms()) {
                // The type is a boxed value, so null types are skipped before the comparison
                // unboxes it.
                if (room.getType() != null && room.getType() == RoomBean.TYPE_BRIDGE) {
                    return room;
                }
            }
        }
        return null;
    }
}
