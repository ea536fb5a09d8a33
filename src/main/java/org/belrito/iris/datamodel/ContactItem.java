/*
 * Extends the library Contact with a name, a source type and a contacts provider URI, all plain
 * fields that the caller sets.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.xsilibrary.model.Contact;

/**
 * A contact of the directory list built from another source, e.g. a device phone contact.
 */
public class ContactItem extends Contact {

    private String name;
    /**
     * Stays 0 unless setType is called, so a fresh item has none of the types the callers check
     * for.
     */
    private int type;
    private String contactUri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Where the contact comes from; 2 for a device phone contact. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The contacts provider URI of a device contact, may be null. */
    public String getContactUri() {
        return contactUri;
    }

    public void setContactUri(String contactUri) {
        this.contactUri = contactUri;
    }
}
