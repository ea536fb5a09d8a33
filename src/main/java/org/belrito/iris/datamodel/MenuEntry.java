/*
 * Holds one side menu row: a fixed id and icon, plus a title, group, hint, switch state and
 * optional link that can change. Equality and hashing use only the id. As a result, hash sets,
 * maps, List.contains and indexOf find a listed entry from a probe built with the same id,
 * whatever its other fields hold.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * An entry of the side menu. Entries are equal when their ids are equal, so an entry built with
 * only an id finds the listed one.
 */
public class MenuEntry {

    /**
     * This is the only field in equals and hashCode, and it is final, so an entry cannot change
     * its hash while it is held in a hash set or map.
     */
    private final int id;
    private int titleResId;
    private final int iconResId;
    /**
     * The group, the hint and the switch state start at 0, 0 and false and are only set through
     * their setters.
     */
    private int group;
    private int actionHint;
    private boolean checked;
    private LinkBean.Link link;

    /** An entry with its menu action id, title string and icon drawable (0 for none). */
    public MenuEntry(int id, int titleResId, int iconResId) {
        this.id = id;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    /** The menu action id. */
    public int getId() {
        return id;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /** The group id of the entry, 0 when it is in no group. */
    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /** Resource id of the entry's hint, 0 when none. */
    public int getActionHint() {
        return actionHint;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    /** The state of the entry's switch. */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The web link a support-link entry opens, null for other entries. */
    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof turns null and objects of other types into false; the titles, icons and
        // states are ignored.
        return o instanceof MenuEntry && ((MenuEntry) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id itself keeps the hash consistent with equals, which compares only ids.
        return id;
    }
}
