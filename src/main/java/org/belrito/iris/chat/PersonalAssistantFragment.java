/*
 * Edits the user's presence state and note. A spinner position maps to a value in
 * presence_state_values, the same array used to map the server's state back to a position. Loading
 * and saving both go through PresenceManager with the one shared callback done, which reads the
 * presence held for the user's ID and fills the form. The status line shows loading while a
 * request runs and an error when one fails; a pushed reconnect loads again.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import it.vodafone.android.smart.business.communication.R;

import java.util.Arrays;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.PresenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The personal assistant: the availability and the note the user's callers see, read from the
 * UMS server and published through PresenceManager.
 */
public class PersonalAssistantFragment extends ChatBaseFragment {

    public static final String TAG = "PersonalAssistantFragment";

    private Spinner stateView;
    private EditText noteView;
    private TextView statusView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_assistant, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stateView = view.findViewById(R.id.assistant_state);
        noteView = view.findViewById(R.id.assistant_note);
        statusView = view.findViewById(R.id.assistant_status);
        view.findViewById(R.id.assistant_save).setOnClickListener(v -> {
            // The spinner's position indexes the value array, so the spinner's entries must be in
            // the same order as presence_state_values.
            String state = getResources().getStringArray(R.array.presence_state_values)[stateView.getSelectedItemPosition()];
            statusView.setText(R.string.settings_loading);
            // The save is answered by the same callback as a load, so the form is refilled from
            // the presence PresenceManager holds afterwards.
            PresenceManager.getInstance().setPresence(state, noteView.getText().toString().trim(), done);
        });
        initToolbar();
        setupToolbar(getString(R.string.assistant_title), null, null, null, null);
        load();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // Without a view the push is ignored; onViewCreated loads anyway when the view is made.
        if (connected && getView() != null) {
            load();
        }
    }

    private void load() {
        statusView.setText(R.string.settings_loading);
        PresenceManager.getInstance().refresh(done);
    }

    /** Shows the user's presence as the server now holds it. */
    private final Callback<PresenceInfoResponse> done = new Callback<PresenceInfoResponse>() {
        @Override
        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
            // The presence is taken from PresenceManager by the user's ID, not from the response
            // body, which is not inspected here.
            PresenceInfoResponse.Presence presence = PresenceManager.getInstance().getPresence(ServerClient.getInstance().getUserId());
            if (getView() == null) {
                return;
            }
            // No presence for the user shows as an error even though the call was answered.
            if (presence == null) {
                statusView.setText(R.string.settings_error);
                return;
            }
            // A state missing from the array gives -1, which the next line turns into the first
            // entry, e.g. an unknown state shows position 0.
            int state = Arrays.asList(getResources().getStringArray(R.array.presence_state_values)).indexOf(presence.getState());
            stateView.setSelection(Math.max(state, 0));
            noteView.setText(presence.getNote());
            statusView.setText(null);
        }

        @Override
        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
            if (getView() != null) {
                statusView.setText(R.string.settings_error);
            }
        }
    };
}
