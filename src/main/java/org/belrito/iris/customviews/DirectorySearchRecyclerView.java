/*
 * Shows contact search results in a RecyclerView by merging up to three sources: a paged directory
 * search through ConnectionManager, a database search callback, and device phone contacts read by
 * a CursorLoader from the contacts provider. attach must run before search, because it creates the
 * adapter, header adapter and decoration that search and every callback use. search debounces
 * typing with a Handler and then runs performSearch, which resets paging state and starts each
 * requested source. Each source's callback stores its list in sectionMap and calls updateSection,
 * which rebuilds the one shared displayedItems list with placeholder rows. An empty query shows a
 * paged browse list instead, and release cancels pending work and drops references.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.Contact;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.adapters.SearchHeaderAdapter;
import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.listeners.DirectorySearchCallback;
import org.belrito.iris.listeners.DirectorySearchListener;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.PermissionRequester;
import org.belrito.iris.util.AppUtils;

/**
 * Acts as its own loader callback for device contacts and as the directory search callback, so
 * results from both arrive at this object; directory callbacks may come off the UI thread and are
 * moved onto it before touching the list.
 */
public class DirectorySearchRecyclerView implements LoaderManager.LoaderCallbacks, DirectorySearchCallback {

    private static final String TAG = "DirectorySearchRecyclerView";

    private static final String SEARCH_QUERY = "searchQuery";

    /**
     * Single loader id, so each device-contacts query restarts the same loader instead of stacking
     * new ones.
     */
    private static final int ID_LOADER_CONTACTS = 9003;

    private Context context;

    private ContactListAdapter adapter;

    private int searchMode;

    private View.OnClickListener clickListener;

    private SearchHeaderAdapter headerAdapter;

    private RecyclerView recyclerView;

    private Activity activity;

    private DirectorySearchListener listener;

    private Fragment fragment;

    private SectionDecoration decoration;

    /**
     * Directory results for the current query, grown page by page in addResults and copied into
     * section 4 of sectionMap.
     */
    private ArrayList<Contact> searchResults = new ArrayList<>();

    private ArrayList<Contact> dbResults = new ArrayList<>();

    private ArrayList<Contact> phoneContacts = new ArrayList<>();

    /**
     * The same list instance is handed to the adapter and the header adapter in attach, so it is
     * only ever cleared and refilled, never reassigned.
     */
    private ArrayList<Contact> displayedItems = new ArrayList<>();

    /**
     * Keyed by source: 1 for database results, 2 for device contacts, 4 for directory results.
     */
    private Hashtable<Integer, List<Contact>> sectionMap = new Hashtable<>();

    /**
     * Records which sources have answered the current query (1 database, 2 device, 3 directory);
     * callbacks use it to accept only the first answer per source.
     */
    private ArrayList<Integer> shownSections = new ArrayList<>();

    private String query;

    /**
     * Placeholder rows are added and removed as these same instances, so they must not be replaced
     * after construction.
     */
    private Contact emptyItem = new Contact();
    private Contact errorItem = new Contact();
    private Contact loadingItem = new Contact();
    private Contact loadMoreItem = new Contact();

    /**
     * In browse mode this is the offset of the last requested page; in search mode it is the
     * offset of a pending page request, or 0 once a page has arrived.
     */
    private int startIndex = 0;

    private int fetchedCount = 0;

    private int totalCount = 0;

    private ChatDividerDecoration dividerDecoration;

    /**
     * Created with the constructing thread's Looper, so the debounced search runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable pendingSearch;

    /**
     * URI of the most recent device-contacts loader created with a query, used to drop cursors
     * from older queries.
     */
    private String loaderUri;

    private View headerView, footerView;


    /**
     * Only CONTACT_ID, DISPLAY_NAME and NUMBER are read back in onContactsLoaded.
     */
    private final String[] projection = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,      // /< Contact ID
            ContactsContract.CommonDataKinds.Phone._ID,             // /< Phone ID
            ContactsContract.CommonDataKinds.Phone.NUMBER,          // /< Phone number
            ContactsContract.CommonDataKinds.Phone.TYPE,            // /< Phone type
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,    // /< Display name
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI // /< Contact Photo
    };


    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // The cast holds because onCreateLoader only ever returns a CursorLoader.
        onContactsLoaded(loader, (Cursor) data);

    }


    /**
     * No adapter exists until attach, so search and the callbacks must not run before it.
     */
    public DirectorySearchRecyclerView(Context context, RecyclerView recyclerView, int searchMode) {

        this.context = context;

        this.recyclerView = recyclerView;

        this.searchMode = searchMode;

        // Placeholder items identified by special ids
        emptyItem.setId("-100");
        errorItem.setId("-200");
        loadingItem.setId("-300");
        loadMoreItem.setId("-400");

    }



    /**
     * Builds the adapter and decorations and installs a scroll listener; setClickListener must be
     * called first, since the listener is passed to the adapter here.
     */
    public void attach(final Fragment fragment, View rootView) {

        this.fragment = fragment;

        this.activity = this.fragment.getActivity();

        boolean isTablet = false;

        // Tablet layout is only considered when hosted by HomeScreenActivity; otherwise the
        // adapter is told it is not a tablet.
        if (this.activity != null && this.activity instanceof HomeScreenActivity) {

            isTablet = AppUtils.isTablet();

        }


        if (dividerDecoration == null) {

            dividerDecoration = new ChatDividerDecoration(context, R.drawable.list_divider);

        }

        // Sections 1 and 4 start empty; section 2 only appears after device contacts load.
        sectionMap.put(1, new ArrayList<Contact>());
        sectionMap.put(4, new ArrayList<Contact>());

        this.adapter = new ContactListAdapter(context, 0, displayedItems, clickListener);

        this.adapter.setSearchMode(searchMode);

        this.adapter.setHasStableIds(true);

        this.adapter.setTablet(isTablet);

        adapter.setSectionType(1);


        recyclerView.setAdapter(this.adapter);


        LinearLayoutManager lm = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(lm);


        final DecorationBuilder builder = new DecorationBuilder();

        builder.setAdapter(adapter);

        builder.setRecyclerView(recyclerView);

        headerAdapter = new SearchHeaderAdapter(displayedItems);

        builder.setHeaderAdapter(headerAdapter);

        decoration = builder.build();

        recyclerView.addItemDecoration(decoration);



        // Second decoration adds transparent spacing offset by the section header height.
        recyclerView.addItemDecoration(new ChatDividerDecoration(context, R.color.transparent, R.dimen.left_right_margin, decoration.getHeaderHeight()));

        footerView = createEmptyView();

        headerView = createEmptyView();
        headerView.setVisibility(View.GONE);

        footerView.setVisibility(View.GONE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Fetch the next page once the end of the list is reached
                if (lm.getItemCount() <= (lm.findFirstVisibleItemPosition() + lm.getChildCount())) {

                    loadMore();

                }

            }
        });

    }


    /**
     * Inflated without a parent, so the layout's root layout params are not applied.
     */
    private View createEmptyView() {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return li.inflate(R.layout.directory_results_nomatches, null);
    }



    public void search(final String query, final int searchType) {

        // Queries shorter than 2 characters count as empty and show the browse list. The delay
        // checks below still use the untrimmed argument.
        this.query = TextUtils.isEmpty(query) || query.length() < 2 ? "" : query.trim();

        // Cancelling the directory search and any queued debounce makes only the newest query run.
        ConnectionManager.getInstance().cancelSearch();

        if (pendingSearch != null) {

            handler.removeCallbacks(pendingSearch);

        }

        headerAdapter.setQuery(query);

        decoration.reset();


        // Browse mode: show the first page of the directory contact list instead of search
        // results.
        if (this.query.length() == 0) {

            // searchResults is null after release, so a late call stops here.
            if (searchResults == null) {
                return;
            }
            searchResults.clear();

            startIndex = 0;

            totalCount = ConnectionManager.getInstance().getContactCount();

            if (totalCount > 0) {

                // Page 0 of the full contact list; loadMore fetches later pages from startIndex.
                searchResults = ConnectionManager.getInstance().getContacts(startIndex);
            }

            AppUtils.dismissProgressDialog();

            // A list of one contact is treated like no result and falls to the else branch.
            if (searchResults != null && searchResults.size() > 1) {

                displayedItems.clear();

                shownSections.clear();

                Contact itemSelf = ConnectionManager.getInstance().getSelfContact();

                // The user's own entry is removed before display.
                searchResults.remove(itemSelf);

                displayedItems.addAll(searchResults);

                shownSections.add(3);

                ConnectionManager.getInstance().prepareContacts(displayedItems);

                if (listener != null)
                    listener.onResultsUpdated();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else {

                // The listener only hears of no results when nothing is on screen; otherwise the
                // previous list stays.
                if (listener != null && (displayedItems == null || displayedItems.size() == 0)) {

                    listener.onNoResults();

                }

                AppUtils.dismissProgressDialog();
            }

        }
        else {

            // Shorter queries wait longer before searching
            long delay = 0;

            // Example: "ab" waits 2000 ms, "abc" 1000 ms, "abcd" 500 ms; when the list is empty
            // any of them waits 100 ms.
            if (query.length() == 2) {
                delay = 2000;
            }
            else if (query.length() == 3) {
                delay = 1000;
            }
            else if (query.length() > 3) {
                delay = 500;
            }

            if (displayedItems.size() == 0) {
                delay = 100;
            }

            searchResults.clear();

            shownSections.clear();

            startIndex = 0;

            totalCount = 0;

            // The raw query is captured; performSearch trims it again.
            pendingSearch = () -> {

                performSearch(query, searchType);

            };

            handler.postDelayed(pendingSearch, delay);

        }

    }


    private void performSearch(final String query, final int searchType) {

        // Repeats the length check for direct calls and clears every list and counter so the view
        // shows nothing.
        if (TextUtils.isEmpty(query) || query.length() < 2) {

            this.query = "";

            if (adapter != null) {

                adapter.setSearchQuery(query);

                dbResults.clear();

                searchResults.clear();

                displayedItems.clear();

                shownSections.clear();

                startIndex = 0;

                totalCount = 0;

                fetchedCount = 0;

                // displayedItems was cleared just above, so a set listener is always told there
                // are no results here.
                if (listener != null && (displayedItems == null || displayedItems.size() == 0)) {
                    listener.onNoResults();
                }

                recyclerView.getRecycledViewPool().clear();

                adapter.notifyDataSetChanged();

            }

            return;

        }

        Logger2.d(TAG, "query" + query);

        this.query = query.trim();


        adapter.setSearchQuery(query);

        ArrayList<Contact> previousItems = new ArrayList<>(displayedItems);


        shownSections.clear();

        phoneContacts.clear();

        dbResults.clear();

        searchResults.clear();

        startIndex = 0;

        totalCount = 0;

        fetchedCount = 0;

        // Rebuilds the list from sectionMap with no new data; with shownSections empty and a null
        // list, a loading row is shown when the database and device sections are empty.
        updateSection(null, -1);


        // searchType is a bit set: bit 1 or 4 starts the directory search, bit 2 the device
        // search; for example 6 starts both.
        if ((searchType & 1) == 1 || (searchType & 4) == 4) {

            // Load enterprise contacts (both chats and contacts)
            ConnectionManager.getInstance().search(this.query, this);

        }


        if ((searchType & 2) == 2) {

            // Local device contacts
            PermissionRequester.runWithContactsPermission(activity, ((ViewGroup) fragment.getView()), () -> {

                startContactLoader(query);
            });

        }


        Logger2.d(TAG, "search COMPLETED");

    }




    /**
     * Any running load is cancelled, then restartLoader rebuilds it through onCreateLoader with
     * the new query.
     */
    private void startContactLoader(String query) {

        Bundle args = new Bundle();

        args.putString(SEARCH_QUERY, query);

        Loader loader = fragment.getLoaderManager().getLoader(ID_LOADER_CONTACTS);

        if (loader != null) {

            loader.cancelLoad();
        }

        fragment.getLoaderManager().restartLoader(ID_LOADER_CONTACTS, args, this);

    }




    /**
     * Browse mode pages by a fixed 51; search mode asks the directory for the record after the
     * last one fetched.
     */
    private void loadMore() {

        if (query.length() == 0) {

            // With totalCount 120, pages start at 0, 51 and 102; the next step to 153 fetches
            // nothing.
            startIndex += 51;

            if (startIndex < totalCount) {

                ArrayList<Contact> tempResults = ConnectionManager.getInstance().getContacts(startIndex);

                Contact itemSelf = ConnectionManager.getInstance().getSelfContact();

                tempResults.remove(itemSelf);

                displayedItems.addAll(tempResults);

                adapter.notifyDataSetChanged();

            }

        }
        else {

            // startIndex equal to fetchedCount + 1 means that page is already requested;
            // fetchedCount > 0 needs a first page to have arrived, and fetchedCount < totalCount
            // needs records left. With 50 of 120 fetched, this asks from 51.
            if (startIndex != fetchedCount + 1 && fetchedCount > 0 && fetchedCount < totalCount) {

                displayedItems.add(loadMoreItem);

                // The insert notice is posted because this runs inside a scroll callback, where
                // RecyclerView rejects adapter changes.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(displayedItems.size() - 1);
                    }
                }) ;

                startIndex = fetchedCount + 1;

                Logger2.d(TAG, "Load more contacts, StartIndex = " + startIndex);

                ConnectionManager.getInstance().searchPage(query, null, this, false, startIndex);

            }

        }

    }




    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Uses the accumulated searchResults, not the contacts argument, to finish the directory
     * section.
     */
    @Override
    public synchronized void onSearchCompleted(ArrayList<Contact> contacts, String query) {

        Logger2.d(TAG, "onSearchCompleted " + query);

        if (activity != null) {

            // The list is changed on the UI thread, after the results posted before this.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (displayedItems != null && displayedItems.size() > 0) {

                        displayedItems.remove(loadMoreItem);

                    }

                    // The error row is put in displayedItems first so updateSection, which checks
                    // displayedItems for it, keeps it when section 4 is empty.
                    if (searchResults == null || searchResults.size() == 0) {
                        displayedItems.add(errorItem);
                    }

                    updateSection(searchResults, 4);

                }

            });

        }

    }





    @Override
    public synchronized void onSearchUpdated(ArrayList<Contact> contacts, String query, DirectoryType source, int totalCount) {

        // Results for a query other than the current one, compared without case, are dropped.
        if (fragment == null || fragment.getActivity() == null || (!query.equalsIgnoreCase(this.query))) {

            return;

        }


        if (recyclerView == null) return;

        Logger2.d(TAG, "onSearchUpdated " + query);

        // Resetting to 0 lets loadMore request the next page now that this one has arrived.
        startIndex = 0;

        // Grouped as (source is ENTERPRISE) or enterprise search; only then are the total and
        // fetched counts updated.
        if (source != null && source == DirectoryType.ENTERPRISE || AppUtils.isEnterpriseSearch()) {

            this.totalCount = totalCount;

            if (contacts != null) {

                fetchedCount += contacts.size();

            }

            Logger2.d(TAG, "Total records fetched " + fetchedCount);

            Logger2.d(TAG, "Remaining records to fetch is " + (this.totalCount - fetchedCount));
        }


        if (!shownSections.contains(3)) {
            shownSections.add(3);
        }


        // An enterprise search that reports no records at all is finished at once with an empty
        // section and the error row.
        if (AppUtils.isEnterpriseSearch() && this.totalCount == 0 && fetchedCount == 0) {

            searchResults.clear();
            onSearchCompleted(contacts, query);

            return;
        }


        activity.runOnUiThread(() -> {

            addResults(contacts);

        });

    }




    /**
     * Runs on the UI thread and appends one page of directory results to searchResults before
     * rebuilding the list.
     */
    private void addResults(ArrayList<Contact> results) {

        // An update without a list adds nothing.
        if (results == null) {
            results = new ArrayList<Contact>();
        }

        // The user's own contact is hidden unless AppUtils.showSelfContact is set.
        if (results != null && !AppUtils.showSelfContact && activity != null) {

            Contact itemSelf = ConnectionManager.getInstance().getSelfContact();

            if (itemSelf != null)
                results.remove(itemSelf);

        }


        // Multi-word queries in chat mode only keep contacts with a chat id
        if (query != null && query.indexOf(' ', 0) != -1) {

            if (searchMode == ContactListAdapter.SEARCH_MODE_CHAT) {

                for (Contact chatContact : results)
                {

                    if (!TextUtils.isEmpty(chatContact.getChatId())) {

                        searchResults.add(chatContact);

                    }

                }

            }
            else {
                searchResults.addAll(results);
            }

        }
        else {
            searchResults.addAll(results);
        }


        updateSection(searchResults, 4);

    }



    /**
     * Marks the directory as answered and shows the error row, unless directory results already
     * arrived for this query.
     */
    @Override
    public synchronized void onSearchFailed(XsiException e) {

        if (fragment == null || fragment.getActivity() == null) {

            return;

        }

        if (activity == null || TextUtils.isEmpty(query))
            return;

        if (recyclerView == null) return;

        // The paging row goes on the UI thread, where the adapter learns of it.
        activity.runOnUiThread(() -> {
            displayedItems.remove(loadMoreItem);
            adapter.notifyDataSetChanged();
        });

        Logger2.d(TAG, "onSearchFailed");

        // Section 3 already present means earlier pages succeeded, so those results stay and only
        // the paging row is dropped.
        if (shownSections.contains(3)) {

            return;
        }

        shownSections.add(3);


        if (searchResults != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Setting fetchedCount to 0 stops loadMore from asking for more pages.
                    fetchedCount = 0;
                    searchResults.clear();
                    displayedItems.add(errorItem);

                    updateSection(searchResults, 4);

                }
            });
        }

    }



    /**
     * Only the first database answer for the current query is shown; later ones return at the
     * section 1 check.
     */
    @Override
    public void onDbSearchCompleted(final ArrayList<Contact> contacts, String query) {

        if (activity == null || (!query.equalsIgnoreCase(this.query))) {

            return;

        }

        if (recyclerView == null) return;


        Logger2.d(TAG, "onDBSearchCompleted " + query);


        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (shownSections.contains(1)) {

                    return;
                }

                shownSections.add(1);

                dbResults.clear();

                if (contacts != null) {

                    ConnectionManager.getInstance().prepareContacts(contacts);

                    dbResults.addAll(contacts);
                }

                updateSection(dbResults, 1);

            }

        });

    }



    /**
     * A new header decoration is built after each list change so section headers match the new
     * rows; the spacing decoration from attach stays.
     */
    private void refreshDecoration() {

        if (decoration != null) {

            recyclerView.removeItemDecoration(decoration);

        }

        DecorationBuilder b = new DecorationBuilder();

        b.setAdapter(adapter);

        b.setRecyclerView(recyclerView);

        b.setHeaderAdapter(headerAdapter);

        decoration = b.build();

        recyclerView.addItemDecoration(decoration);

    }



    /**
     * Rebuilds displayedItems in the order database, device, one placeholder, then directory
     * results or a trailing row. Passing a list stores a copy under sectionId; a null list only
     * redraws.
     */
    private void updateSection(ArrayList<Contact> contactList, int sectionId) {

        if (contactList != null) {
            sectionMap.put(sectionId, new ArrayList<Contact>(contactList));
        }

        ArrayList<Contact> results = new ArrayList<>();

        List<Contact> contactsFromDb = sectionMap.get(1);
        List<Contact> contactsFromPhone = sectionMap.get(2);
        List<Contact> contactsFromSearch = sectionMap.get(4);

        if (contactsFromDb != null && !contactsFromDb.isEmpty()) {
            results.addAll(contactsFromDb);
        }

        if (contactsFromPhone != null && !contactsFromPhone.isEmpty()) {
            results.addAll(contactsFromPhone);
        }


        // Once the database has answered, and device contacts have too or searchMode is not 2, an
        // empty first part gets the empty row.
        if (shownSections.contains(1) && (shownSections.contains(2) ||
                (searchMode != 2))) {
            if (results.size() == 0) {
                results.add(emptyItem);
            }
        }
        else {

            // Before that, a redraw with no new data shows the loading row, and new but empty data
            // shows the empty row.
            if (contactList == null) {

                if (results.size() == 0) {

                    results.add(loadingItem);

                }

            }
            else {

                if (results.size() == 0) {

                    results.add(emptyItem);

                }

            }

        }

        // Example: two database contacts, no device contacts yet and an empty directory section
        // give three rows, the last being the paging row.
        if (contactsFromSearch != null && !contactsFromSearch.isEmpty()) {
            ConnectionManager.getInstance().prepareContacts(contactsFromSearch);
            results.addAll(contactsFromSearch);
        }
        else {

            // The error row survives a rebuild only if it was already displayed; otherwise the
            // paging row ends the list.
            if (displayedItems.contains(errorItem)) {

                results.add(errorItem);
            }
            else {

                results.add(loadMoreItem);

            }

        }

        // Clearing and refilling keeps the list instance shared with both adapters.
        displayedItems.clear();

        displayedItems.addAll(results);

        refreshDecoration();

        adapter.notifyDataSetChanged();

        if (listener != null) {

            listener.onResultsUpdated();

        }

    }



    public void onContactsLoaded(Loader loader, Cursor cursor) {

        if (shownSections == null) return;

        if (shownSections.contains(2)) {

            return;
        }

        // Ignore results of a loader started for an older query
        if (loaderUri != null && loader != null && loader instanceof CursorLoader) {
            Uri uri = ((CursorLoader) loader).getUri();
            if (uri != null && !loaderUri.equalsIgnoreCase(uri.toString())) {
                return;
            }
        }

        // Set before reading, so a second cursor for the same query is ignored.
        shownSections.add(2);

        ArrayList<Contact> deviceContacts= new ArrayList<Contact>();

        Hashtable contactsById = new Hashtable<>();


        if (cursor != null && !cursor.isClosed()) {

            try {

                while (cursor.moveToNext()) {

                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // Numbers are checked with separators stripped, so entries that are not valid
                    // phone numbers are skipped.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(contactNumber))) {

                        // One entry per contact, even with several numbers
                        if (contactsById.get(id) == null) {

                            final ContactItem contact = new ContactItem();

                            contact.setId(id);

                            contact.setName(name);

                            contact.setType(2);

                            contact.setContactUri(contactUri(id));

                            deviceContacts.add(contact);

                            contactsById.put(id, contact);

                        }

                    }

                }

                // Device contacts are published only when the cursor could be read; a null or
                // closed cursor leaves section 2 unchanged.
                phoneContacts.clear();

                phoneContacts.addAll(deviceContacts);

                updateSection(phoneContacts, 2);

            } finally {

                // Closed even when reading throws.
                cursor.close();

            }

        }

    }

    /**
     * Builds a contact URI from the numeric contact id; a non-numeric id throws inside, is logged,
     * and null is returned.
     */
    private String contactUri(String contactId){

        String contactUri = null;
        try{
            Uri result = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            if(result != null){
                contactUri = result.toString();
            }
        }catch(Exception e){
            Logger2.e(TAG, e.getMessage(), e);
        }
        return contactUri;
    }



    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        String filter = null;

        if (args != null) {
            filter = args.getString(SEARCH_QUERY);
        }

        // The filter URI makes the provider match the query, so no selection or sort order is
        // passed.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(filter));


        // Only loaders built with a query set loaderUri, which onContactsLoaded compares against.
        if (filter != null) {
            this.loaderUri = uri.toString();
        }


        return new CursorLoader(context,
                uri,
                projection,
                null,
                null,
                null);

    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }


    /**
     * Cancels the directory search, the device loader and any queued debounce, then drops
     * references; search and the callbacks check several of these fields for null and return.
     */
    public synchronized void release() {

        ConnectionManager.getInstance().cancelSearch();

        if (fragment.getLoaderManager() != null) {

            Loader loader = fragment.getLoaderManager().getLoader(ID_LOADER_CONTACTS);
            if (loader != null) {

                loader.cancelLoad();

            }

        }

        if (pendingSearch != null)

            handler.removeCallbacks(pendingSearch);


        recyclerView = null;

        adapter = null;

        searchResults = null;

        dbResults = null;

        shownSections = null;

        headerView = null;

        footerView = null;

        context = null;

        activity = null;

        query = null;

        fragment = null;

    }


    public void setListener(DirectorySearchListener listener) {

        this.listener = listener;

    }


    /**
     * Reads through the adapter, so this returns null after release.
     */
    public Contact getItem(int i) {

        if (adapter != null)
            return (Contact) adapter.getItemAt(i);

        return null;

    }

    /**
     * Only takes effect for an adapter built afterwards, since attach passes the value on.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void updateItems(String id, HashMap<String, ContactBean> contactIds) {

        if (adapter != null)
            adapter.updateItems(id, contactIds);
    }

    public boolean containsItem(Contact contact) {

        if (adapter != null)
            return adapter.containsItem(contact);

        return false;
    }



    /**
     * Placeholder rows count as items, so this is false while the loading, empty or error row is
     * shown.
     */
    public boolean isEmpty() {

        return (displayedItems == null || displayedItems.size() <= 0);

    }


}
