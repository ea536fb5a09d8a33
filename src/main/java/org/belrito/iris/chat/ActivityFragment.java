/*
 * Hosts a DirectorySearchRecyclerView that searches both contact sources and reports back through
 * the DirectorySearchListener methods, which toggle the empty view. The toolbar feeds text through
 * setQuery, applySearch and setSearchFocused, all funnelled into search, which skips a repeat of
 * the current non-empty query. The first search with an empty query lists contacts to browse when
 * the view is created. Tapping a row opens one of two profile screens on the home activity, chosen
 * by the contact's row type.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.model.Contact;

import it.vodafone.android.smart.business.communication.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.listeners.DirectorySearchListener;

/**
 * The Directory screen: the contacts to browse, or the directory and device contacts that match
 * the toolbar search, paged as the list scrolls. A contact opens its profile.
 */
public class ActivityFragment extends ChatBaseFragment implements DirectorySearchListener {

    public static final String TAG = "ActivityFragment";

    /** Sources searched: the directory (1) and the device contacts (2). */
    private static final int SEARCH_TYPE = 3;
    /** Search mode in which the device contacts are one of the result sections. */
    private static final int SEARCH_MODE = 2;
    /** Type of the rows of device phone contacts. */
    private static final int DEVICE_CONTACT = 2;

    /**
     * Created in onViewCreated and released in onDestroyView; search checks it for null, so text
     * arriving before the view is created is dropped.
     */
    private DirectorySearchRecyclerView results;
    private View emptyView;
    /**
     * Kept across view re-creation within the same fragment, so a rebuilt view searches the last
     * query again.
     */
    private String query = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_directory, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.directory_empty);
        results = new DirectorySearchRecyclerView(requireContext(), (RecyclerView) view.findViewById(R.id.directory_list),
                SEARCH_MODE);
        results.setClickListener(this::open);
        results.setListener(this);
        results.attach(this, view);
        initToolbar();
        setupToolbar(getString(R.string.directory_title), null, null, null, null);
        // Uses the stored query, empty on first creation, so the list opens in browse mode.
        results.search(query, SEARCH_TYPE);
    }

    @Override
    public void onDestroyView() {
        results.release();
        super.onDestroyView();
    }

    /** Focus of the toolbar search field: leaving it empty goes back to browsing. */
    public void setSearchFocused(boolean hasFocus) {
        // Losing focus with an empty query searches again; with a query the results stay, and
        // gaining focus does nothing.
        if (!hasFocus && TextUtils.isEmpty(query)) {
            search("");
        }
    }

    /** The toolbar search query. */
    public void setQuery(String query) {
        search(query);
    }

    /** The search text as it is typed. */
    public void applySearch(String text) {
        search(text);
    }

    private void search(String text) {
        text = (text != null) ? text : "";
        // An unchanged non-empty query is skipped, but an empty one always runs, so clearing the
        // field reloads the browse list. Example: "ann" then "ann" searches once; "" then ""
        // searches twice.
        if (results != null && (!text.equals(query) || text.isEmpty())) {
            query = text;
            results.search(text, SEARCH_TYPE);
        }
    }

    @Override
    public void onResultsUpdated() {
        // The empty view follows the list's content on each update; onNoResults shows it without
        // checking.
        emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNoResults() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Opens the profile of the contact a row shows (its tag); placeholder rows have none. */
    private void open(View row) {
        // Rows without a Contact tag, such as placeholders, are ignored; instanceof also rejects a
        // null tag.
        if (!(row.getTag() instanceof Contact)) {
            return;
        }
        Contact contact = (Contact) row.getTag();
        Bundle args = new Bundle();
        args.putString("contactId", contact.getId());
        HomeScreenActivity home = (HomeScreenActivity) requireActivity();
        // Device contacts open the contact profile with their content URI; every other contact
        // opens the content view with only its id.
        if (contact instanceof ContactItem && ((ContactItem) contact).getType() == DEVICE_CONTACT) {
            args.putString("contactUri", ((ContactItem) contact).getContactUri());
            home.showContactProfile(args);
        } else {
            home.openContentView(args);
        }
    }
}
