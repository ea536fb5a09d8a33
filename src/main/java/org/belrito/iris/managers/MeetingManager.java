/*
 * Lazily created singleton whose only state is a cached room link. getGuestJoinLink reads the call
 * library's configuration on every call. getMyRoomLink works out the room type from the server
 * config and caches the first non-empty link. release drops the singleton, so the next getInstance
 * builds a fresh object and the link is worked out again.
 */
package org.belrito.iris.managers;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.RoomTypeResolver;

/**
 * The links of the user's meetings: the guest join link the call library was configured with, and
 * the link to the user's own room, worked out once a session.
 */
public class MeetingManager {

    private static MeetingManager instance;

    private String myRoomLink;

    private MeetingManager() {
    }

    public static synchronized MeetingManager getInstance() {
        if (instance == null) {
            instance = new MeetingManager();
        }
        return instance;
    }

    /** The link guests join the user's meetings with; empty when meeting invites are off or there is none. */
    public String getGuestJoinLink() {
        UCConfiguration configuration = CallController.getInstance().getUCConfiguration();
        String link = configuration.getGuestJoinLink();
        // A link that is present while invites are disabled still gives "", so callers never
        // receive null.
        return (configuration.isMeetingInviteEnabled() && link != null) ? link : "";
    }

    /**
     * The link to the user's own room: the web meeting URL when the user meets on the web, else
     * the room's dial-in number as a tel: link; empty while neither is known.
     */
    public synchronized String getMyRoomLink() {
        // An empty cache is recomputed on every call, so a "" result (no number yet) is tried
        // again later rather than kept.
        if (TextUtils.isEmpty(myRoomLink)) {
            ConfigDetailsBean config = ServerClient.getInstance().getServerConfig();
            RoomTypeResolver resolver = RoomTypeResolver.getInstance();
            if (resolver.getRoomType(config) == RoomTypeResolver.TYPE_WEB_MEETING) {
                myRoomLink = resolver.getWebexUrl(null, config);
            } else {
                String number = ConnectionManager.getInstance().getConferenceInfo().getNumber();
                // A number "0212345" becomes "tel:0212345", with no normalisation applied.
                myRoomLink = TextUtils.isEmpty(number) ? "" : "tel:" + number;
            }
        }
        return myRoomLink;
    }

    /** Drops the session's links. */
    public static synchronized void release() {
        // Only the static reference goes; an instance a caller still holds keeps its cached link.
        instance = null;
    }
}
