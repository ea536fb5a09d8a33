package org.belrito.iris.attachments;

import com.belrito.android.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.belrito.iris.http.HttpUtils;
import org.belrito.iris.util.AppUtils;

/**
 * Downloads message attachments into the attachment directory with the app's HTTP client and
 * hands them to the AttachmentManager.
 */
public class AttachmentDownloader {

    private static final String TAG = "AttachmentDownloader";
    private static final AttachmentDownloader instance = new AttachmentDownloader();

    private final Set<Call> running = ConcurrentHashMap.newKeySet();

    /** Told when a download ends: the saved file, or null when it failed or was cancelled. */
    public interface Listener {
        void onDownloaded(File file);
    }

    private AttachmentDownloader() {
    }

    public static AttachmentDownloader getInstance() {
        return instance;
    }

    /** Downloads a message's attachment from url into a file named fileName. */
    public void download(String url, final String messageId, String fileName, final Listener listener) {
        final File target = new File(AttachmentManager.getInstance().getDirectory(), fileName);
        Call call = HttpUtils.getClient().newCall(new Request.Builder().url(url).build());
        running.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                running.remove(call);
                Logger2.error(TAG, "Download failed", e);
                listener.onDownloaded(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                running.remove(call);
                File saved = null;
                if (response.isSuccessful() && response.body() != null) {
                    try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(target)) {
                        out.write(AppUtils.readBytes(in));
                        AttachmentManager.getInstance().put(messageId, target);
                        saved = target;
                    } catch (IOException e) {
                        Logger2.error(TAG, "Saving the download failed", e);
                    }
                }
                response.close();
                listener.onDownloaded(saved);
            }
        });
    }

    /** Cancels every running download. */
    public void cancelAll() {
        for (Call call : running) {
            call.cancel();
        }
        running.clear();
    }
}
