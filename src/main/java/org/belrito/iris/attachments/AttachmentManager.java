package org.belrito.iris.attachments;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.belrito.iris.util.AppUtils;

/**
 * Keeps the attachments of chat messages: the files in the app's attachment directory and which
 * message each belongs to.
 */
public class AttachmentManager {

    private static final AttachmentManager instance = new AttachmentManager();

    private final Map<String, File> files = new ConcurrentHashMap<>();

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

    /** Records the downloaded attachment of a message. */
    public void put(String messageId, File file) {
        files.put(messageId, file);
    }

    /** The attachment file of a message, null when it was not downloaded or is gone. */
    public File get(String messageId) {
        File file = files.get(messageId);
        return (file != null && file.exists()) ? file : null;
    }

    /** Deletes the saved attachment files. */
    public void clear() {
        File[] saved = getDirectory().listFiles();
        if (saved != null) {
            for (File file : saved) {
                file.delete();
            }
        }
    }

    /** Forgets which message each attachment belonged to. */
    public void reset() {
        files.clear();
    }
}
