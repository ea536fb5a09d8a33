/*
 * Lists the phone numbers of one device contact, read from the contacts provider, and places a
 * call to a number when its row is tapped. onViewCreated ties a list adapter to the shared numbers
 * list, then hands load to PermissionRequester. load refills that same list in place and notifies
 * the adapter, so the tap handler always indexes the list the rows show. The contact's name goes
 * to the toolbar and the status line.
 */
package org.belrito.iris.chat;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import org.belrito.iris.manager.CallManager;
import org.belrito.iris.manager.PermissionRequester;

/**
 * A contact of the device ("contactUri", its contacts-provider URI): its name and phone numbers;
 * a number is called on a tap.
 */
public class NativeContactFragment extends ChatBaseFragment {

    public static final String TAG = "NativeContactFragment";

    /**
     * Backing list of the adapter: load clears and refills this same instance rather than
     * replacing it, so the adapter and the click handler keep seeing it.
     */
    private final List<String> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;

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
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, numbers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) ->
                CallManager.getInstance().makeCall(requireActivity(), numbers.get(position), 1));
        initToolbar();
        // load is passed as a callback rather than called here, since the provider query needs the
        // contacts permission; until it runs the list stays empty.
        PermissionRequester.runWithContactsPermission(requireActivity(), (ViewGroup) view, this::load);
    }

    /** Reads the contact's name and numbers. */
    private void load() {
        String uri = (getArguments() != null) ? getArguments().getString("contactUri") : null;
        if (getView() == null || uri == null) {
            return;
        }
        String contactId = Uri.parse(uri).getLastPathSegment();
        String name = null;
        numbers.clear();
        if (contactId != null) {
            try (Cursor cursor = requireContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {contactId}, null)) {
                // Each row is one phone number of the contact and carries the same display name,
                // so name ends as the last row's. A null cursor or no rows leaves numbers empty
                // and name null.
                while (cursor != null && cursor.moveToNext()) {
                    name = cursor.getString(0);
                    numbers.add(cursor.getString(1));
                }
            }
        }
        adapter.notifyDataSetChanged();
        setupToolbar(name, null, null, null, null);
        // With no numbers the status says so; otherwise it shows the contact's name.
        statusView.setText(numbers.isEmpty() ? getString(R.string.contact_no_numbers) : name);
    }
}
