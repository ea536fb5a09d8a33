/*
 * Fills the recipient and message fields from the arguments, and on send posts the trimmed text
 * through ServerClient. Only a successful response opens the conversation. It builds a MessageBean
 * for the recipient's window, owned by the current user, and passes it to CallFragment with the
 * join action through showScreen. A failed or unsuccessful reply sets the status line instead and
 * keeps the typed text.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.model.Contact;

import it.vodafone.android.smart.business.communication.R;

import java.util.List;

import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ServerClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A new chat window: the recipient (the first of "members", else typed) and the first message,
 * filled with "shared_text" when text was shared to the app. Once the server has the message the
 * conversation opens.
 */
public class ChatFragment extends ChatBaseFragment {

    public static final String TAG = "ChatFragment";

    private EditText toView;
    private EditText messageView;
    private TextView statusView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toView = view.findViewById(R.id.chat_to);
        messageView = view.findViewById(R.id.chat_message);
        statusView = view.findViewById(R.id.chat_status);
        // Missing arguments act as an empty Bundle, so both fields stay empty.
        Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
        // Only the first member is used, and its type decides how idOf reads its id.
        List<?> members = (List<?>) args.getSerializable("members");
        if (members != null && !members.isEmpty()) {
            toView.setText(idOf(members.get(0)));
        }
        messageView.setText(args.getString("shared_text"));
        view.findViewById(R.id.chat_send).setOnClickListener(v -> send());
        initToolbar();
        setupToolbar(getString(R.string.conversations_title), null, null, null, null);
    }

    /** The chat id of a selected contact. */
    private static String idOf(Object member) {
        // A ContactBean gives its key. A Contact gives its chat id, or its plain id when the chat
        // id is empty. Anything else gives its string form, so a String member is used as it
        // stands.
        if (member instanceof ContactBean) {
            return ((ContactBean) member).getKey();
        }
        if (member instanceof Contact) {
            Contact contact = (Contact) member;
            return !TextUtils.isEmpty(contact.getChatId()) ? contact.getChatId() : contact.getId();
        }
        return String.valueOf(member);
    }

    private void send() {
        final String to = toView.getText().toString().trim();
        String text = messageView.getText().toString().trim();
        // A blank recipient or blank message sends nothing and shows no feedback.
        if (TextUtils.isEmpty(to) || TextUtils.isEmpty(text)) {
            return;
        }
        // Clears an earlier failure text before the new attempt.
        statusView.setText(null);
        ServerClient.getInstance().sendMessage(to, text, new Callback<MessageResponse.Message>() {
            @Override
            public void onResponse(Call<MessageResponse.Message> call, Response<MessageResponse.Message> response) {
                // The reply may arrive after the screen is gone, and its views must not be touched
                // then.
                if (getView() == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    statusView.setText(R.string.chat_send_failed);
                    return;
                }
                // Only the window and owner ids are set; that is all the conversation screen
                // receives to join.
                MessageBean window = new MessageBean();
                window.setWindowId(to);
                window.setOwnerId(ServerClient.getInstance().getUserId());
                Bundle args = new Bundle();
                args.putSerializable("message", window);
                args.putString("actionString", "join");
                CallFragment conversation = new CallFragment();
                conversation.setArguments(args);
                // The message field is emptied only once the server has accepted the message.
                messageView.setText(null);
                showScreen(conversation, CallFragment.TAG);
            }

            @Override
            public void onFailure(Call<MessageResponse.Message> call, Throwable t) {
                if (getView() != null) {
                    statusView.setText(R.string.chat_send_failed);
                }
            }
        });
    }
}
