/*
 * A group's id and name, with a member list that callers fill in place through getMembers.
 * MessageStore.getGroups adds members this way, and saveGroup writes each member as a contact as
 * well.
 */
package org.belrito.iris.datamodel.db;

import java.util.ArrayList;

/**
 * A stored group of contacts.
 */
public class GroupData {

    private final String groupId;
    private final String name;
    /**
     * Final and never replaced, so getMembers always returns the live list and additions to it are
     * kept.
     */
    private final ArrayList<ContactBean> members = new ArrayList<>();

    public GroupData(String groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    /** The group's members; the store saves them as contacts. */
    public ArrayList<ContactBean> getMembers() {
        return members;
    }
}
