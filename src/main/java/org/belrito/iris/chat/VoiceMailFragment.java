/*
 * Lists the voice messages read from the XSI document at MESSAGES, one row per messageInfo
 * element. load fills two parallel lists: the row texts shown by the adapter and the caller
 * addresses. A tap on a row calls the address at the same index. Reads go through XsiFragment,
 * which shows loading and error state on the status line and reloads when the network returns.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.manager.CallManager;

/**
 * The visual voicemail: the user's voice messages on the XSI server, the ones not heard yet
 * marked; a message calls its caller back on a tap.
 */
public class VoiceMailFragment extends XsiFragment {

    public static final String TAG = "VoiceMailFragment";
    static final String MESSAGES = "VoiceMessagingMessages";

    /**
     * rows is the adapter's own backing list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<String> rows = new ArrayList<>();
    private final List<String> callers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusView = view.findViewById(R.id.settings_status);
        ListView listView = view.findViewById(R.id.settings_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        // The position indexes callers, which load keeps the same length and order as rows.
        listView.setOnItemClickListener((parent, item, position, id) ->
                CallManager.getInstance().makeCall(requireActivity(), callers.get(position), 1));
        initToolbar();
        setupToolbar(getString(R.string.voicemail_title), null, null, null, null);
        load();
    }

    /** Reads the voice messages again. */
    @Override
    void load() {
        read(MESSAGES, (xml, error) -> {
            if (getView() == null) {
                return;
            }
            rows.clear();
            callers.clear();
            for (Map<String, String> message : XsiSettings.entries(xml, "messageInfo")) {
                // The row names the caller, falling back to the address when the name is missing
                // or empty.
                String caller = TextUtils.isEmpty(message.get("name")) ? message.get("address") : message.get("name");
                // A message counts as heard when its entry holds a read element, even an empty
                // one, since entries records every element it meets inside the message.
                rows.add(getString(message.containsKey("read") ? R.string.voicemail_entry : R.string.voicemail_new, caller, message.get("time")));
                callers.add(message.get("address"));
            }
            adapter.notifyDataSetChanged();
            // On an error the document is null and entries gives nothing, so the list is emptied
            // and the error text shown; otherwise the status line says empty or is cleared.
            statusView.setText(error != null ? getString(R.string.settings_error) : rows.isEmpty() ? getString(R.string.voicemail_empty) : null);
        });
    }
}
