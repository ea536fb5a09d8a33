package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.Contact;

import java.util.ArrayList;

/**
 * Results of a directory search and of the local database search that runs with it.
 */
public interface DirectorySearchCallback {

    /** The directory search for the query finished. */
    void onSearchCompleted(ArrayList<Contact> contacts, String query);

    /** A page of directory results arrived from a directory source; totalCount is the whole match count. */
    void onSearchUpdated(ArrayList<Contact> contacts, String query, DirectoryType source, int totalCount);

    /** The directory search failed. */
    void onSearchFailed(XsiException e);

    /** The search of the app's local contacts finished. */
    void onDbSearchCompleted(ArrayList<Contact> contacts, String query);
}
