/*
 * Checks the results list of ActivityFragment's directory search, which mixes the local server's
 * directory, the device's contacts and contacts stored in the MessageStore. setUp grants
 * READ_CONTACTS and registers DeviceContacts under the contacts authority before building the
 * host, so the screen's device lookups reach that provider. search shows the fragment only once
 * and afterwards only changes its query. rows turns the adapter's items into names or placeholder
 * ids that the tests compare against expected lists.
 */
package org.belrito.iris.customviews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.model.Contact;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.ContactListAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.chat.ActivityFragment;
import org.belrito.iris.chat.ScreenHost;
import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.datamodel.db.ContactBean;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Directory screen's results: the stand-in's directory, device contacts and the app's store. */
@RunWith(RobolectricTestRunner.class)
public class DirectorySearchRecyclerViewTest {

    /** The device's contacts: one phone contact, found by its name. */
    public static class DeviceContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the columns the caller asked for, so the row below must give
            // exactly as many values as the projection has, in its order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The last path segment is treated as the typed filter and matched, lower-cased,
            // against any part of "marco verdi".
            if ("marco verdi".contains(uri.getLastPathSegment().toLowerCase())) {
                cursor.addRow(new Object[] {7, 70, "+39 333 1234567", 2, "Marco Verdi", null});
            }
            return cursor;
        }
    }

    private ScreenHost host;
    private ActivityFragment directory;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The provider is registered before the host builds the activity, so it is already in
        // place for the screen's first lookup.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        ((IrisApp) RuntimeEnvironment.getApplication()).getMessageStore().clear();
    }

    private RecyclerView list() {
        return host.view(R.id.directory_list);
    }

    /** The rows shown: a contact's name, or the id of a placeholder row. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ContactListAdapter adapter = (ContactListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Contact row = (Contact) adapter.getItemAt(i);
            // Named rows show their name; placeholder rows, which are plain Contact objects, show
            // their id, such as -100.
            rows.add(row instanceof ContactItem && ((ContactItem) row).getName() != null ? ((ContactItem) row).getName() : row.getId());
        }
        return rows;
    }

    private void search(String query) {
        if (directory == null) {
            // Later calls reuse the fragment, so each setQuery acts on the same screen.
            directory = host.show(new ActivityFragment(), null);
        }
        directory.setQuery(query);
    }

    @Test
    public void searchShowsDeviceAndDirectoryContacts() {
        search("marco");
        ScreenHost.await(() -> rows().containsAll(List.of("Marco Bianchi", "Marco Verdi")));
    }

    @Test
    public void noMatchAndFailedSearchShowTheirRows() {
        search("zzz");
        // A query that matches nothing leaves only the placeholder rows -100 and -200.
        ScreenHost.await(() -> rows().equals(List.of("-100", "-200")));
        AppPreferences.putString("uToken", "expired");
        search("bianchi");
        // With a refused token the same two placeholder rows must show, and the directory_empty
        // view must stay hidden.
        ScreenHost.await(() -> rows().equals(List.of("-100", "-200")) && !host.view(R.id.directory_empty).isShown());
    }

    @Test
    public void browsingPagesThroughTheStoredContacts() {
        MessageStore store = ((IrisApp) RuntimeEnvironment.getApplication()).getMessageStore();
        // Stores 60 contacts, User 10 to User 69.
        for (int i = 10; i < 70; i++) {
            ContactBean contact = new ContactBean();
            contact.setUserId("user" + i + "@belrito.com");
            contact.setDisplayName("User " + i);
            store.saveContact(contact);
        }
        search("");
        ScreenHost.await(() -> rows().size() == 51);
        // The first page shows 51 rows; scrolling to position 50 loads the rest, and User 69, the
        // last stored, must then be listed.
        list().scrollToPosition(50);
        ScreenHost.await(() -> rows().size() == 60);
        assertTrue(rows().contains("User 69"));
        // one letter browses as well
        search("U");
        // A one-letter query starts again from a first page of 51 rows.
        ScreenHost.await(() -> rows().size() == 51);
    }
}
