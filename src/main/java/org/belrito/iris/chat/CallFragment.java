/*
 * Shows a chat window's messages and sends new ones. The window comes from the message argument.
 * reload pulls up to HISTORY messages from the app's MessageStore, reverses them and rebuilds the
 * adapter. A local broadcast receiver, registered between onStart and onStop, reloads on every
 * unread-count update. onResume marks the window read and makes it the current session, and
 * onPause clears the session, so it is set only while the screen is in front. Sending waits for
 * the server, then clears the field and fetches new messages instead of adding the text locally.
 */
package org.belrito.iris.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.session.ChatSession;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.ChatWindowManager;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The conversation view opened for a message ("message"): the chat window's messages from the
 * app's store, oldest first, marked read when the view comes up, and a field to send a new one.
 * "actionString" "join" fetches the window's new messages from the server on opening.
 */
public class CallFragment extends ChatBaseFragment {

    public static final String TAG = "CallFragment";

    /** Messages of the window shown at most. */
    private static final int HISTORY = 100;

    /**
     * Null when the arguments carry no message; every method that needs the window then returns
     * early.
     */
    private MessageBean message;
    private ArrayAdapter<String> adapter;
    private EditText inputView;

    /**
     * Registered in onStart and unregistered in onStop, so a stopped fragment does not reload.
     */
    private final BroadcastReceiver storeChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = (getArguments() != null) ? (MessageBean) getArguments().getSerializable("message") : null;
        inputView = view.findViewById(R.id.call_input);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) view.findViewById(R.id.call_messages)).setAdapter(adapter);
        view.findViewById(R.id.call_send).setOnClickListener(v -> send());
        initToolbar();
        setupToolbar(message != null ? ConversationListFragment.windowName(store(), message.getWindowId()) : "",
                null, null, null, null);
        // rejoin already reloads from the store before fetching, so the join path needs no
        // separate reload.
        if (getArguments() != null && "join".equals(getArguments().getString("actionString"))) {
            rejoin();
        } else {
            reload();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(storeChanged,
                new IntentFilter(MessageStore.ACTION_UPDATE_UNREAD_COUNT));
    }

    @Override
    public void onResume() {
        super.onResume();
        clearUnreadCount();
        if (message != null) {
            // The window is the chat session on screen; a stored room's window is a room session.
            ContactBean owner = ConnectionManager.getInstance().getContactByRoomId(message.getWindowId());
            ConnectionManager.getInstance().setCurrentSession(new ChatSession(
                    owner != null ? owner.getUserId() : message.getWindowId(), owner != null));
        }
    }

    @Override
    public void onPause() {
        // Cleared before the superclass call, so no session stays current once the screen leaves
        // the front.
        ConnectionManager.getInstance().setCurrentSession(null);
        super.onPause();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(storeChanged);
        super.onStop();
    }

    /** The message the conversation was opened for, or null. */
    public MessageBean getCurrentMessage() {
        return message;
    }

    /** Takes up the shown window again: fetches its new messages from the server and shows them. */
    public void rejoin() {
        reload();
        // The fetch starts from the last message timestamp kept in preferences; the response body
        // is not read here, the list is just reloaded from the store, and a failure changes
        // nothing on screen.
        ServerClient.getInstance().getMessages(AppPreferences.getLastMessageTimestamp(), new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                reload();
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
            }
        });
    }

    /** Marks the window's messages read. */
    public void clearUnreadCount() {
        if (message != null) {
            ChatWindowManager.getInstance().setMessageStatus(message.getWindowId(), MessageBean.STATUS_READ);
        }
    }

    private MessageStore store() {
        return ((IrisApp) requireContext().getApplicationContext()).getMessageStore();
    }

    /** Shows the window's messages as "sender: text". */
    private void reload() {
        // reload can run from a broadcast or a network callback after the view is gone, hence the
        // view check.
        if (getView() == null || message == null || store() == null) {
            return;
        }
        List<MessageBean> messages = store().getMessages(message.getWindowId(), message.getOwnerId(), HISTORY);
        // The store's order is the reverse of the display order, so the list is flipped before it
        // is shown.
        Collections.reverse(messages);
        adapter.clear();
        for (MessageBean shown : messages) {
            // The sender id is turned into a name through the same lookup the toolbar uses for the
            // window.
            adapter.add(ConversationListFragment.windowName(store(), shown.getSender()) + ": " + shown.getBody());
        }
    }

    /** Sends the typed text to the window and shows it once the server has it. */
    private void send() {
        String text = inputView.getText().toString().trim();
        // Text of only whitespace is trimmed to empty and not sent.
        if (message == null || TextUtils.isEmpty(text)) {
            return;
        }
        ServerClient.getInstance().sendMessage(message.getWindowId(), text, new Callback<MessageResponse.Message>() {
            @Override
            public void onResponse(Call<MessageResponse.Message> call, Response<MessageResponse.Message> response) {
                // The reply may arrive after the view is destroyed; the views are not touched
                // then.
                if (getView() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    // The field is cleared only on success, so the text of a failed send stays for
                    // another try.
                    inputView.setText(null);
                    rejoin();
                } else {
                    Toast.makeText(getContext(), R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MessageResponse.Message> call, Throwable t) {
                if (getView() != null) {
                    Toast.makeText(getContext(), R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
