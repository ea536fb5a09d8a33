/*
 * A single instance, built when the class loads and reached through getInstance, is the only one,
 * since the constructor is private.
 */
package org.belrito.iris.attachments;

/**
 * The downloads of message attachments; the app starts none.
 */
public class AttachmentDownloader {

    private static final AttachmentDownloader instance = new AttachmentDownloader();

    private AttachmentDownloader() {
    }

    public static AttachmentDownloader getInstance() {
        return instance;
    }

    /** Cancels every running download: there are none. */
    public void cancelAll() {
    }
}
