/*
 * Fetches the XSI call-log document through the inherited read. It turns the document's
 * callLogsEntry elements into maps, sorts them newest first and keeps them in calls. filter() then
 * copies the matching entries into shown and their formatted rows into the adapter, in the same
 * order, so a tapped list position indexes shown directly. load() runs only after the views and
 * adapter exist, because filter() uses them. The search watcher re-runs filter() on every edit.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.belrito.iris.manager.CallManager;

/**
 * The call history: the placed, received and missed calls of the user's XSI call logs, newest
 * first, filtered by the search field; a call is called back when tapped.
 */
public class CallsFragment extends XsiFragment {

    public static final String TAG = "CallsFragment";

    static final String PATH = "directories/CallLogs";

    /**
     * Every entry from the last successful read. A failed read leaves this empty.
     */
    private final List<Map<String, String>> calls = new ArrayList<>();
    /**
     * The entries that match the search, aligned by index with the adapter's rows.
     */
    private final List<Map<String, String>> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText searchView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = view.findViewById(R.id.calls_search);
        statusView = view.findViewById(R.id.calls_status);
        ListView listView = view.findViewById(R.id.calls_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) ->
                CallManager.getInstance().makeCall(getActivity(), shown.get(position).get("phoneNumber"), 1));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        initToolbar();
        setupToolbar(getString(R.string.calls_title), null, null, null, null);
        load();
    }

    /** Reads the call logs from the server again. */
    @Override
    void load() {
        read(PATH, (xml, error) -> {
            // The reply can arrive after the view is gone. It is dropped then, so that no released
            // views are touched.
            if (getView() == null) {
                return;
            }
            // The list is cleared before the error check, so a failed read shows an empty list
            // rather than old entries.
            calls.clear();
            if (error == null) {
                calls.addAll(XsiSettings.entries(xml, "callLogsEntry"));
                // Times are compared as strings in descending order. This orders by time only
                // while every entry shares one fixed-width format. A missing time becomes "null"
                // through String.valueOf and sorts among the others.
                Collections.sort(calls, (a, b) -> String.valueOf(b.get("time")).compareTo(String.valueOf(a.get("time"))));
            }
            // filter() clears the status line or sets the empty text. The error text is set after
            // it, so the error is what stays on screen.
            filter();
            if (error != null) {
                statusView.setText(R.string.settings_error);
            }
        });
    }

    /** Empties the search field, so every call shows again. */
    public void resetSearch() {
        if (searchView != null) {
            searchView.setText("");
        }
    }

    /** Lets the user type in the search field, or not. */
    public void setEditMode(boolean editable) {
        if (searchView != null) {
            searchView.setEnabled(editable);
        }
    }

    /** Shows the calls whose name or number holds the search text. */
    private void filter() {
        // An empty query matches every entry, because every string contains the empty string.
        String query = searchView.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        for (Map<String, String> call : calls) {
            // Entries without a name are listed and searched by their number.
            String name = TextUtils.isEmpty(call.get("name")) ? call.get("phoneNumber") : call.get("name");
            if (!(String.valueOf(name) + " " + call.get("phoneNumber")).toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            String time = String.valueOf(call.get("time"));
            // Keeps the first 16 characters and replaces T with a space. A time shaped like
            // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm; shorter values are shown whole.
            time = (time.length() >= 16) ? time.substring(0, 16).replace('T', ' ') : time;
            int row = "missed".equals(call.get("")) ? R.string.calls_missed
                    : "received".equals(call.get("")) ? R.string.calls_received : R.string.calls_placed;
            // shown and the adapter gain a row together, which keeps positions aligned for the
            // click handler.
            shown.add(call);
            adapter.add(getString(row, name, time));
        }
        statusView.setText(shown.isEmpty() ? getString(R.string.calls_empty) : null);
    }
}
