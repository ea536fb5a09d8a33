package org.belrito.iris.manager;

import android.util.Patterns;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.response.MessageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.belrito.iris.http.ServerClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The web links shared in the user's messages, newest first. Each refresh fetches the messages
 * that came since the last one and adds the links found in them.
 */
public class SharedContentManager {

    private static final String TAG = "SharedContentManager";
    private static final SharedContentManager instance = new SharedContentManager();

    private final List<String> links = new ArrayList<>();
    private long since;

    private SharedContentManager() {
    }

    public static SharedContentManager getInstance() {
        return instance;
    }

    /** The links shared so far, newest first. */
    public synchronized List<String> getSharedLinks() {
        return new ArrayList<>(links);
    }

    /** Fetches the messages since the last refresh and keeps the links in them. */
    public void refresh() {
        ServerClient.getInstance().getMessages(since, new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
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
        List<MessageResponse.Message> sorted = new ArrayList<>(messages);
        Collections.sort(sorted, (a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        for (MessageResponse.Message message : sorted) {
            since = Math.max(since, message.getTimestamp());
            Matcher url = Patterns.WEB_URL.matcher(message.getBody() != null ? message.getBody() : "");
            while (url.find()) {
                links.remove(url.group());
                links.add(0, url.group());
            }
        }
    }
}
