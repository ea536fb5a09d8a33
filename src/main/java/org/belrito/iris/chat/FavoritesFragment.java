/*
 * Lists starred device contacts by display name. load() runs through PermissionRequester, queries
 * the contacts provider and fills two parallel lists. names feeds the adapter, and uris holds the
 * contact's content URI at the same index. A tap opens NativeContactFragment with that URI, so
 * both lists must always change together.
 */
package org.belrito.iris.chat;

import android.content.ContentUris;
import android.database.Cursor;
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

import org.belrito.iris.manager.PermissionRequester;

/**
 * The favorite (starred) contacts of the device; a contact opens its details.
 */
public class FavoritesFragment extends ChatBaseFragment {

    public static final String TAG = "FavoritesFragment";

    /**
     * names and uris stay index-aligned; the adapter is backed by names itself, so it shows
     * changes after notifyDataSetChanged.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();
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
        // The empty text stays until load() runs, which also covers the case where load() never
        // runs.
        statusView.setText(R.string.favorites_empty);
        ListView listView = view.findViewById(R.id.settings_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, item, position, id) -> {
            NativeContactFragment contact = new NativeContactFragment();
            Bundle args = new Bundle();
            args.putBoolean("nativeContact", true);
            args.putBoolean("contentView", true);
            args.putString("contactUri", uris.get(position));
            contact.setArguments(args);
            showScreen(contact, NativeContactFragment.TAG);
        });
        initToolbar();
        setupToolbar(getString(R.string.favorites_title), null, null, null, null);
        // load() runs only through PermissionRequester, which gets the root view as a ViewGroup.
        PermissionRequester.runWithContactsPermission(requireActivity(), (ViewGroup) view, this::load);
    }

    /** Reads the starred contacts, by name. */
    private void load() {
        // The permission callback can arrive after the view is gone, and then there is nothing to
        // fill.
        if (getView() == null) {
            return;
        }
        // Cleared first so that a second load() does not duplicate rows.
        names.clear();
        uris.clear();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        // Only _ID and DISPLAY_NAME are fetched, as columns 0 and 1, filtered on STARRED = 1 and
        // sorted by name; try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = requireContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsContract.Contacts.STARRED + "=?", new String[] {"1"}, ContactsContract.Contacts.DISPLAY_NAME)) {
            // A null cursor from the resolver leaves both lists empty.
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(1));
                // The contacts content URI with the row's _ID appended; for example, id 42 gives
                // that URI followed by "/42".
                uris.add(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0)).toString());
            }
        }
        adapter.notifyDataSetChanged();
        statusView.setText(names.isEmpty() ? getString(R.string.favorites_empty) : null);
    }
}
