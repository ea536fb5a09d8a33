/*
 * Adds a room list and a store key to the library's XsiContact. MessageStore uses getKey as the
 * contacts table's primary key and links the rooms to that key.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.xsilibrary.contacts.XsiContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored contact: the ids, names, e-mail address and numbers of a directory contact, and its
 * rooms.
 */
public class ContactBean extends XsiContact {

    /**
     * Starts as an empty list, so readContact can add rooms straight away; setRooms may replace it
     * with null, and writeContact then skips the rooms.
     */
    private List<RoomBean> rooms = new ArrayList<>();

    /** The key the store keeps the contact under: the IM&P id, else the user id. */
    public String getKey() {
        // The IM&P id wins whenever it is set, so the same contact saved once with only a user id
        // and later with an IM&P id ends up under two keys.
        return getImpId() != null ? getImpId() : getUserId();
    }

    /** The contact's rooms. */
    public List<RoomBean> getRooms() {
        return rooms;
    }

    public void setRooms(List<RoomBean> rooms) {
        this.rooms = rooms;
    }
}
