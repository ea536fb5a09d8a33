/*
 * Lists a set of contacts and calls one through CallManager.callContact on a tap. The set is given
 * before the view is created, either by setGroupData, which also sets the title, or by
 * setContacts. onViewCreated turns it into row labels once, so a later setter call is not shown
 * until the view is built again.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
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

import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.manager.CallManager;

/**
 * The members of a group, or a given list of contacts; a member is called on a tap.
 */
public class GroupMemberFragment extends ChatBaseFragment {

    public static final String TAG = "GroupMemberFragment";

    private String title;
    /**
     * Starts empty so that the screen works when neither setter is called; rows and taps both
     * index into this list.
     */
    private ArrayList<ContactBean> contacts = new ArrayList<>();

    /** Shows the members of the group. */
    public void setGroupData(GroupData groupData) {
        title = groupData.getName();
        contacts = groupData.getMembers();
    }

    /** Shows the given contacts. */
    public void setContacts(ArrayList<ContactBean> contacts) {
        // null becomes an empty list, so onViewCreated always has a list to iterate.
        this.contacts = (contacts != null) ? contacts : new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> rows = new ArrayList<>();
        for (ContactBean contact : contacts) {
            // A contact with no display name shows its key instead.
            rows.add(TextUtils.isEmpty(contact.getDisplayName()) ? contact.getKey() : contact.getDisplayName());
        }
        ((TextView) view.findViewById(R.id.settings_status)).setText(contacts.isEmpty() ? getString(R.string.group_members_empty) : null);
        ListView listView = view.findViewById(R.id.settings_list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, item, position, id) ->
                CallManager.getInstance().callContact(requireActivity(), contacts.get(position), 1));
        initToolbar();
        // Without a group title, for example after only setContacts, the groups title is used.
        setupToolbar(title != null ? title : getString(R.string.groups_title), null, null, null, null);
    }
}
