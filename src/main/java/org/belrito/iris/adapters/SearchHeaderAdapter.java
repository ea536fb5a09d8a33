/*
 * Works out each row's section from the same list the results adapter shows, so a header can be
 * placed wherever the section changes.
 */
package org.belrito.iris.adapters;

import com.belrito.android.xsilibrary.model.Contact;

import java.util.ArrayList;

import org.belrito.iris.datamodel.ContactItem;

/**
 * Says which section each row of the directory results belongs to, for the section headers: the
 * app's stored contacts, the device's phone contacts, or the directory.
 */
public class SearchHeaderAdapter {

    public static final int SECTION_CONTACTS = 1;
    public static final int SECTION_PHONE = 2;
    public static final int SECTION_DIRECTORY = 4;

    private final ArrayList<Contact> items;
    private String query;

    /** A header source over the list, which its owner changes. */
    public SearchHeaderAdapter(ArrayList<Contact> items) {
        this.items = items;
    }

    /** The current query, named in the directory header. */
    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The section of the row: a row's own source, the local section for the no-match and
     * searching rows, the directory for the others.
     */
    public int getSection(int position) {
        Contact contact = items.get(position);
        // Any nonzero type is returned as it is, whether or not it equals a SECTION constant.
        if (contact instanceof ContactItem && ((ContactItem) contact).getType() != 0) {
            return ((ContactItem) contact).getType();
        }
        // These are the no-match and searching placeholder ids of ContactListAdapter; every other
        // row without a type, including the failure and load-more rows, falls under the directory.
        return ("-100".equals(contact.getId()) || "-300".equals(contact.getId())) ? SECTION_CONTACTS : SECTION_DIRECTORY;
    }

    /** Whether the row is the first of its section. */
    public boolean isSectionStart(int position) {
        // Example: sections 1, 1, 4 give section starts at positions 0 and 2.
        return position == 0 || getSection(position) != getSection(position - 1);
    }
}
