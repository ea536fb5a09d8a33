/*
 * Keeps the last known presence of each user in a concurrent map filled from the server's presence
 * list, and publishes the user's own state through ServerClient. setPresence chains to refresh on
 * any response, so the caller's callback receives the re-read list rather than the result of the
 * publish. The Play-services client is only stored here and is disconnected in stop, which also
 * empties the map.
 */
package org.belrito.iris.manager;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.belrito.iris.http.ServerClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The users' presence: the user's own is published to the UMS server, and everyone's is read back
 * and kept by user id. The activity hands over its connected Play-services client, which is
 * disconnected at the end of the session.
 */
public class PresenceManager {

    private static final String TAG = "PresenceManager";
    private static final PresenceManager instance = new PresenceManager();

    /**
     * Concurrent because the network callbacks write it while other threads read it; entries are
     * overwritten per user id and are removed only by stop.
     */
    private final Map<String, PresenceInfoResponse.Presence> presences = new ConcurrentHashMap<>();
    private GoogleApiClient googleApiClient;

    private PresenceManager() {
    }

    public static PresenceManager getInstance() {
        return instance;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /** A user's presence as last read, null when unknown. */
    public PresenceInfoResponse.Presence getPresence(String userId) {
        return (userId != null) ? presences.get(userId) : null;
    }

    /**
     * Publishes the user's presence (a state such as "available" or "busy" and a note), then
     * reads everyone's again; done, which may be null, gets that response or the failure.
     */
    public void setPresence(String state, String note, final Callback<PresenceInfoResponse> done) {
        ServerClient.getInstance().updatePresence(state, note, new Callback<PresenceInfoResponse.Presence>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse.Presence> call, Response<PresenceInfoResponse.Presence> response) {
                // Any HTTP response, including an error status, leads to a re-read here.
                refresh(done);
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse.Presence> call, Throwable t) {
                Logger2.error(TAG, "Presence not published", t);
                if (done != null) {
                    done.onFailure(null, t);
                }
            }
        });
    }

    /** Reads everyone's presence and keeps it; done may be null. */
    public void refresh(final Callback<PresenceInfoResponse> done) {
        ServerClient.getInstance().getPresenceInfo(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                // A failed or empty response leaves the existing entries as they were, and done
                // still receives the response.
                if (response.isSuccessful() && response.body() != null && response.body().getPresence() != null) {
                    for (PresenceInfoResponse.Presence presence : response.body().getPresence()) {
                        presences.put(presence.getUserId(), presence);
                    }
                }
                if (done != null) {
                    done.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                Logger2.error(TAG, "Presence not read", t);
                if (done != null) {
                    done.onFailure(call, t);
                }
            }
        });
    }

    /** Forgets the presences and disconnects the Play-services client. */
    public void stop() {
        presences.clear();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        // The field is cleared whether or not the client was connected, so a later stop does
        // nothing with it.
        googleApiClient = null;
    }
}
