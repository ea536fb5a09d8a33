/*
 * A single shared instance owns the attachment folder under the app's storage path; clear empties
 * it through getDirectory.
 */
package org.belrito.iris.attachments;

import java.io.File;

import org.belrito.iris.util.AppUtils;

/**
 * Keeps the attachments of chat messages: the files in the app's attachment directory.
 */
public class AttachmentManager {

    private static final AttachmentManager instance = new AttachmentManager();

    private AttachmentManager() {
    }

    public static AttachmentManager getInstance() {
        return instance;
    }

    /** The directory attachments are saved in, created when missing. */
    public File getDirectory() {
        File dir = new File(AppUtils.getStoragePath(), "attachments");
        dir.mkdirs();
        return dir;
    }

    /** Deletes the saved attachment files. */
    public void clear() {
        File[] saved = getDirectory().listFiles();
        // listFiles gives null when the directory cannot be read, so clear then does nothing; only
        // direct entries are deleted, and File.delete leaves a non-empty subdirectory in place.
        if (saved != null) {
            for (File file : saved) {
                file.delete();
            }
        }
    }

    /** Forgets which message each attachment belonged to: none is recorded. */
    public void reset() {
    }
}
