/*
 * Keeps conversations, one MessageBean per chat window from the MessageStore for the current user,
 * plus a filtered copy in shown that lines up with the adapter rows. reload() re-reads the store
 * and calls filter(). refreshList() shows the store at once, asks the server for messages with the
 * stored last-message timestamp, and reloads again when the server answers. While the screen is
 * started, a local broadcast on unread changes triggers a reload. The host activity drives the
 * search text, the messaging flag and refresh-on-resume through the public setters.
 */
package org.belrito.iris.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.umslibrary.response.MessageResponse;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The messages list: the newest message of each chat window in the app's store, with its unread
 * count, fetched from the server when refreshed and filtered by the toolbar search. A window
 * opens its conversation.
 */
public class ConversationListFragment extends ChatBaseFragment {

    public static final String TAG = "ConversationListFragment";

    /**
     * The store's windows for the current user, replaced in full by each reload().
     */
    private final List<MessageBean> conversations = new ArrayList<>();
    /**
     * The rows that pass the filter, aligned by index with the adapter for the click handler.
     */
    private final List<MessageBean> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;
    /**
     * The current filter text; empty matches every window.
     */
    private String query = "";
    /**
     * The last non-empty search, kept so it can be restored when the search is expanded again.
     */
    private String lastQuery = "";
    private boolean messagesEnabled;
    /**
     * Set by the host and consumed once by the next onResume.
     */
    private boolean refreshOnResume;

    /**
     * Any unread-count change in the store re-reads the whole list.
     */
    private final BroadcastReceiver storeChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /** The name of a chat window: its contact's name, else its id. */
    static String windowName(MessageStore store, String windowId) {
        // Falls back to the raw window id when the store is missing, or holds no contact or no
        // display name for that id.
        ContactBean contact = (store != null) ? store.findContact(windowId) : null;
        return (contact != null && contact.getDisplayName() != null) ? contact.getDisplayName() : windowId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messagesEnabled = AppUtils.isMessagingEnabled();
        statusView = view.findViewById(R.id.settings_status);
        ListView listView = view.findViewById(R.id.settings_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) -> open(shown.get(position)));
        initToolbar();
        setupToolbar(getString(R.string.conversations_title), null, null, null, null);
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a stopped screen does not reload. Changes
        // made in the meantime show up on the next reload.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(storeChanged,
                new IntentFilter(MessageStore.ACTION_UPDATE_UNREAD_COUNT));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            // Cleared before the refresh, so each request causes only one refresh.
            refreshOnResume = false;
            refreshList();
        }
    }

    @Override
    public void onStop() {
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(storeChanged);
        }
        super.onStop();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        if (connected) {
            refreshList();
        }
    }

    /** Shows the store's conversations and fetches the messages that are new on the server. */
    public void refreshList() {
        // Before onViewCreated or after the view is gone this does nothing, even when the activity
        // or a network change calls it.
        if (getView() == null) {
            return;
        }
        reload();
        // The response body is not read here; the list is rebuilt from the store.
        ServerClient.getInstance().getMessages(AppPreferences.getLastMessageTimestamp(), new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                reload();
            }

            // A failed fetch leaves the list as it was loaded from the store.
            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
            }
        });
    }

    /** Filters the list by the toolbar search. */
    public void applySearch(String query) {
        this.query = (query != null) ? query : "";
        // Clearing the search does not erase lastQuery, so the search can come back later.
        if (!this.query.isEmpty()) {
            lastQuery = this.query;
        }
        filter();
    }

    /** False while the toolbar search is expanded; true when it collapses, which shows every window. */
    public void setSearchActive(boolean active) {
        if (active) {
            query = "";
            filter();
        }
    }

    /** Brings back the last search when the search is expanded again (back from a conversation). */
    public void setSearchExpanded(boolean expanded) {
        // Expanding restores lastQuery; collapsing shows every window.
        query = expanded ? lastQuery : "";
        filter();
    }

    /** Messaging switched on or off; when off the list is empty. */
    public void updateMessagesFlag(boolean enable) {
        messagesEnabled = enable;
        filter();
    }

    /** Refreshes the list when the screen comes back. */
    public void setRefreshOnResume(boolean refresh) {
        refreshOnResume = refresh;
    }

    private void reload() {
        // A broadcast or server reply can arrive after the view is gone.
        if (getView() == null) {
            return;
        }
        MessageStore store = ((IrisApp) requireContext().getApplicationContext()).getMessageStore();
        conversations.clear();
        if (store != null) {
            conversations.addAll(store.getConversations(ServerClient.getInstance().getUserId()));
        }
        filter();
    }

    private void filter() {
        // Setter calls before onViewCreated only update the fields; the list picks them up once it
        // is built.
        if (adapter == null) {
            return;
        }
        MessageStore store = ((IrisApp) requireContext().getApplicationContext()).getMessageStore();
        String match = query.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        // With messaging off no window is listed, whatever the search.
        for (MessageBean message : messagesEnabled ? conversations : new ArrayList<MessageBean>()) {
            String name = windowName(store, message.getWindowId());
            // Matches on the name, the window id or the newest body. A window named Sales with id
            // 42 matches "sales", "42" or a word of its last message.
            if ((name + " " + message.getWindowId() + " " + message.getBody()).toLowerCase(Locale.ROOT).contains(match)) {
                int unread = store.getUnreadCount(message.getWindowId());
                shown.add(message);
                // Each row has two lines. The unread count is added only when it is above zero, as
                // in Sales (3).
                adapter.add((unread > 0 ? name + " (" + unread + ")" : name) + "\n" + message.getBody());
            }
        }
        // The messaging-off text takes priority over the empty-list text, and a non-empty list
        // clears the status.
        statusView.setText(!messagesEnabled ? getString(R.string.messaging_off)
                : shown.isEmpty() ? getString(R.string.conversations_empty) : null);
    }

    /** Opens the conversation of a chat window. */
    private void open(MessageBean message) {
        CallFragment conversation = new CallFragment();
        Bundle args = new Bundle();
        args.putSerializable("message", message);
        // The current search goes along with the conversation.
        args.putString("queryString", query);
        conversation.setArguments(args);
        showScreen(conversation, CallFragment.TAG);
    }
}
