/*
 * An immutable pair of an id and the text to show, both fixed by the constructor.
 */
package org.belrito.iris.datamodel;

/**
 * An in-app notification shown in the home screen's notification layer.
 */
public class Notification {

    private final int id;
    private final String text;

    public Notification(int id, String text) {
        this.id = id;
        this.text = text;
    }

    /** The notification id; the store keeps one notification per id. */
    public int getId() {
        return id;
    }

    /** The text shown in the notification layer. */
    public String getText() {
        return text;
    }
}
