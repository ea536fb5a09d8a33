package org.belrito.iris.manager;

/**
 * The device's contacts; the app reads none of them.
 */
public class ContactsManager {

    private static final ContactsManager instance = new ContactsManager();

    private ContactsManager() {
    }

    public static ContactsManager getInstance() {
        return instance;
    }

    /** Reads the device contacts again; the app keeps none. */
    public void refreshContacts() {
    }

    /** Forgets the device contacts: none is kept. */
    public void clear() {
    }
}
