/*
 * Holds the header's displayed state (name, presence text and notification marker visibility) and
 * redraws it by asking the adapter to rebind position 0, where bind copies that state into the
 * views. Presence comes from ServerClient's cached response or, when none is cached, from an
 * asynchronous request whose callback updates the header later.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.Notification;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.NotificationStore;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The header of the side menu: the user's name and presence, the marker of pending
 * notifications, and the shortcuts. It also takes the notification updates of the menu.
 */
public class MenuHeader {

    private static final String TAG = "MenuHeader";

    private final HomeScreenAdapter adapter;
    private String name;
    private String presence;
    /**
     * Starts hidden until a notification update arrives.
     */
    private int notificationVisibility = View.GONE;

    MenuHeader(HomeScreenAdapter adapter) {
        this.adapter = adapter;
    }

    /** The user's display name shown in the header. */
    public void setName(String name) {
        this.name = name;
        adapter.notifyItemChanged(0);
    }

    /** Shows or hides the marker of pending notifications. */
    public void setNotificationVisibility(int visibility) {
        this.notificationVisibility = visibility;
        adapter.notifyItemChanged(0);
    }

    /**
     * Shows the user's presence as the server last gave it, asking the server when the app has
     * none yet.
     */
    public void update(final Context context) {
        if (!AppUtils.isPresenceEnabled()) {
            // With presence off, a null presence makes bind hide the presence container.
            presence = null;
            adapter.notifyItemChanged(0);
            return;
        }
        PresenceInfoResponse info = ServerClient.getInstance().getPresence();
        if (info != null) {
            showPresence(context, info);
        } else {
            // The callback runs after update returns; a failed or empty response leaves the
            // presence text as it was.
            ServerClient.getInstance().getPresenceInfo(new Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        showPresence(context, response.body());
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                    Logger2.error(TAG, "Presence not available", t);
                }
            });
        }
    }

    private void showPresence(Context context, PresenceInfoResponse info) {
        // Reset first, so a response without the user's entry clears the text.
        presence = null;
        String userId = ServerClient.getInstance().getUserId();
        if (info.getPresence() != null) {
            for (PresenceInfoResponse.Presence entry : info.getPresence()) {
                // The loop does not stop at a match, so the last entry whose id equals the user's,
                // ignoring case, sets the text; a note is appended as "label - note".
                if (userId != null && userId.equalsIgnoreCase(entry.getUserId())) {
                    presence = label(context, entry.getState());
                    if (!TextUtils.isEmpty(entry.getNote())) {
                        presence += " - " + entry.getNote();
                    }
                }
            }
        }
        adapter.notifyItemChanged(0);
    }

    /**
     * Returns the label at the index where the state matches the values array, ignoring case; e.g.
     * if values[2] matched "BUSY", labels[2] is shown. labels must be at least as long as values.
     * An unknown state is shown as it is.
     */
    private static String label(Context context, String state) {
        String[] labels = context.getResources().getStringArray(R.array.presence_states);
        String[] values = context.getResources().getStringArray(R.array.presence_state_values);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(state)) {
                return labels[i];
            }
        }
        return state;
    }

    /** A notification update: the marker follows the pending count and the notification is shown. */
    public void onNotification(HomeScreenActivity activity, Notification notification) {
        // The marker follows the store's count, not the notification passed in, so it stays
        // visible while any notification remains pending.
        setNotificationVisibility(NotificationStore.getInstance().getCount() > 0 ? View.VISIBLE : View.GONE);
        activity.showNotificationSnackbar(notification);
    }

    void bind(View view, boolean pullCallHidden) {
        TextView nameView = view.findViewById(R.id.header_name);
        // Until setName is called, the name stored under "uName" is shown, or an empty string when
        // there is none.
        nameView.setText(name != null ? name : AppPreferences.getString("uName", ""));
        TextView presenceView = view.findViewById(R.id.header_presence);
        presenceView.setText(presence);
        view.findViewById(R.id.presence_container).setVisibility(presence != null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.sliderNotificationPanel).setVisibility(notificationVisibility);
        // Hides the shortcut together with the hidden pull-call entry in HomeScreenAdapter.
        view.findViewById(R.id.shortcut_pull_call_layout).setVisibility(pullCallHidden ? View.GONE : View.VISIBLE);
    }
}
