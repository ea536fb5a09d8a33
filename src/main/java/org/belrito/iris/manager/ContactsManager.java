package org.belrito.iris.manager;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.iris.datamodel.ContactItem;
import org.belrito.iris.util.AppUtils;

/**
 * The device's contacts that have a phone number, read from the contacts provider on a worker
 * thread, one row a contact, by name.
 */
public class ContactsManager {

    private static final String TAG = "ContactsManager";
    /** Row type of a device phone contact. */
    private static final int TYPE_PHONE = 2;
    private static final ContactsManager instance = new ContactsManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile List<ContactItem> contacts = new ArrayList<>();

    private ContactsManager() {
    }

    public static ContactsManager getInstance() {
        return instance;
    }

    /** The device contacts as last read. */
    public List<ContactItem> getContacts() {
        return contacts;
    }

    /** Reads the device contacts again; without the contacts permission there are none. */
    public void refreshContacts() {
        executor.execute(() -> {
            Context context = AppUtils.getAppContext();
            Map<String, ContactItem> read = new LinkedHashMap<>();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                        null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
                    while (cursor != null && cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        if (!read.containsKey(String.valueOf(id))) {
                            ContactItem item = new ContactItem();
                            item.setId(String.valueOf(id));
                            item.setName(cursor.getString(1));
                            item.setType(TYPE_PHONE);
                            item.setContactUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id).toString());
                            read.put(item.getId(), item);
                        }
                    }
                } catch (RuntimeException e) {
                    Logger2.error(TAG, "Device contacts not read", e);
                }
            }
            contacts = new ArrayList<>(read.values());
        });
    }

    /** Forgets the device contacts read. */
    public void clear() {
        contacts = new ArrayList<>();
    }
}
