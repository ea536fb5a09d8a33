/*
 * Lists the contact groups from the application's MessageStore, each row built from group_row with
 * the group name and member count. A tap opens that group's members through HomeScreenActivity.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.MessageStore;

/**
 * The user's contact groups from the app's store; a group opens its members.
 */
public class GroupsFragment extends ChatBaseFragment {

    public static final String TAG = "GroupsFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the application context to be IrisApp; when getMessageStore() returns
        // null, no groups are listed.
        MessageStore store = ((IrisApp) requireContext().getApplicationContext()).getMessageStore();
        // Read once and final for the click listener, so groups added later show only when the
        // view is created again.
        final List<GroupData> groups = (store != null) ? store.getGroups() : new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (GroupData group : groups) {
            // For example, a group "Sales" with 3 members formats group_row with "Sales" and 3.
            rows.add(getString(R.string.group_row, group.getName(), group.getMembers().size()));
        }
        ((TextView) view.findViewById(R.id.settings_status)).setText(groups.isEmpty() ? getString(R.string.groups_empty) : null);
        ListView listView = view.findViewById(R.id.settings_list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, item, position, id) ->
                ((HomeScreenActivity) requireActivity()).showGroupMemberFromData(getParentFragmentManager(), groups.get(position)));
        initToolbar();
        setupToolbar(getString(R.string.groups_title), null, null, null, null);
    }
}
