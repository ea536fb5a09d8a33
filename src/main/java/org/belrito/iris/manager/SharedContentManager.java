/*
 * Fetches messages newer than a watermark and moves the watermark to the largest timestamp seen,
 * so each refresh asks only for what arrived after the previous one.
 */
package org.belrito.iris.manager;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.MessageResponse;

import java.util.List;

import org.belrito.iris.http.ServerClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The content shared in the user's messages: each refresh fetches the messages that came since
 * the last one.
 */
public class SharedContentManager {

    private static final String TAG = "SharedContentManager";
    private static final SharedContentManager instance = new SharedContentManager();

    /**
     * Starts at 0, so the first refresh asks for everything; it only ever moves forward.
     */
    private long since;

    private SharedContentManager() {
    }

    public static SharedContentManager getInstance() {
        return instance;
    }

    /** Fetches the messages since the last refresh. */
    public void refresh() {
        ServerClient.getInstance().getMessages(since, new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                // A failed or empty response leaves the watermark unchanged, so the next refresh
                // asks again from the same point.
                if (response.isSuccessful() && response.body() != null && response.body().getMessages() != null) {
                    add(response.body().getMessages());
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                Logger2.error(TAG, "Shared content not refreshed", t);
            }
        });
    }

    private synchronized void add(List<MessageResponse.Message> messages) {
        for (MessageResponse.Message message : messages) {
            // Math.max keeps the watermark from going back when messages arrive out of order.
            // Example: a watermark of 100 and timestamps 150 and 120 give 150.
            since = Math.max(since, message.getTimestamp());
        }
    }
}
