/*
 * Builds one Retrofit API over an OkHttp client from AppUtils and rebuilds it when the server
 * address or the base client changes. A config download stores the config, marks the session
 * signed in and then downloads the branding. Applying the branding, or failing to, ends with the
 * on_config_complete broadcast; a failed config download sends the error broadcast instead. The
 * volatile fields hold session state that any thread may read: config, last presence, signed-in
 * and fast-login-ready. logout and shutdown clear that state, and shutdown and reconnect also drop
 * the API so that the next request builds a fresh one.
 */
package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.contacts.ContactInfo;
import com.belrito.android.xsilibrary.core.XsiResponseListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import it.vodafone.android.smart.business.communication.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.belrito.iris.manager.ConnectionManager;
import org.belrito.iris.manager.UpdateCheckScheduler;
import org.belrito.iris.manager.UserSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.MessageStore;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The app's client of the UMS server (REST over Retrofit and OkHttp). It downloads the user's
 * config and branding and keeps them, and fetches messages, presence, contact groups and vCards.
 * Requests go to the server address setting and carry the signed-in user's token. Callbacks run on
 * the main thread.
 */
public class ServerClient {

    private static final String TAG = "ServerClient";
    /** Local broadcast sent when a config download is done; extra "isFastLogin". */
    private static final String ACTION_CONFIG_COMPLETE = "on_config_complete";

    /**
     * Created on the first getInstance call and kept for the life of the process; logout and
     * shutdown clear its state but not the instance.
     */
    private static ServerClient instance;

    /**
     * 30 seconds, handed to AppUtils when the client is built and readable through getHttpConfig.
     */
    private final HttpConfig httpConfig = new HttpConfig(30);
    /**
     * Retrofit callbacks and the branding step of reinitialize are posted here, so all of them run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded, together with api and baseUrl, by this object's lock in getApi; cancelRequests
     * matches calls against baseUrl.
     */
    private OkHttpClient client;
    private UmsApi api;
    private String baseUrl;
    /**
     * Written by main-thread callbacks and by a worker in reinitialize, and read from anywhere,
     * hence volatile.
     */
    private volatile ConfigDetailsBean configDetails;
    private volatile PresenceInfoResponse presence;
    private volatile boolean loggedIn;
    /**
     * Set only after a successful config download, once the branding step ends, whether or not a
     * branding arrived.
     */
    private volatile boolean fastLoginReady;

    /** The REST calls of the UMS server. */
    interface UmsApi {
        /**
         * Paths carry no leading slash, so Retrofit resolves them under the base URL's path, which
         * getApi makes end with a slash.
         */
        @GET("ums/config")
        Call<ConfigDetailsBean> getConfig();

        @GET("ums/branding")
        Call<DynamicBrandingResponse> getBranding();

        @GET("ums/messages")
        Call<MessageResponse> getMessages(@Query("since") long since);

        @POST("ums/messages")
        Call<MessageResponse.Message> sendMessage(@Body JsonObject message);

        @GET("ums/presence")
        Call<PresenceInfoResponse> getPresenceInfo();

        @GET("ums/vcards")
        Call<VCardResponse> getVCard(@Query("id") String id);

        @POST("ums/logout")
        Call<Void> logout();

        @GET("ums/groups")
        Call<List<GroupData>> getGroups();

        @GET("ums/rooms")
        Call<JsonObject> getRoom(@Query("owner") String owner);

        @PUT("ums/presence")
        Call<PresenceInfoResponse.Presence> putPresence(@Body PresenceInfoResponse.Presence presence);
    }

    private ServerClient() {
    }

    public static synchronized ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    /**
     * The API at the current server address. It is built again when the address setting changes
     * or the app's base HTTP client was reset.
     */
    private synchronized UmsApi getApi() {
        // Read on every call, so a changed address setting takes effect on the next request.
        String address = AppPreferences.getServerAddress(AppUtils.getAppContext());
        // Retrofit rejects a base URL that does not end in a slash, and the added slash keeps the
        // comparison with baseUrl stable: srv/api and srv/api/ map to one value.
        if (!address.endsWith("/")) {
            address += "/";
        }
        // Compares against the current base client's dispatcher, so once HttpUtils.reset has
        // replaced the base client, the held client no longer matches and the API is rebuilt.
        if (api == null || !address.equals(baseUrl) || client.dispatcher() != HttpUtils.getClient().dispatcher()) {
            baseUrl = address;
            client = AppUtils.createHttpClientBuilder(httpConfig)
                    .addInterceptor(chain -> {
                        // The token is read for each request, so a renewed token applies without
                        // rebuilding the client; with no token the request goes out without the
                        // header.
                        String token = AppPreferences.getToken();
                        Request.Builder request = chain.request().newBuilder();
                        if (token != null) {
                            request.header("Authorization", "BroadWorksSSO " + token);
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            // The callback executor posts to the main handler, which is why every enqueue callback
            // in this class runs on the main thread.
            api = new Retrofit.Builder()
                    .baseUrl(address)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(UmsApi.class);
        }
        return api;
    }

    /** Downloads the config and then the branding; the callback gets the config response. */
    public void refresh(Callback<ConfigDetailsBean> callback) {
        // The caller's callback runs right after the branding request is queued, so it may fire
        // before the branding arrives.
        downloadConfig(false, callback);
    }

    /** Gets the config ready for a cold-start fast login; isFastLoginReady tells when it is. */
    public void prepareFastLogin() {
        // Reset before the request, so a poller sees false until this round's branding step
        // finishes.
        fastLoginReady = false;
        downloadConfig(true, null);
    }

    public boolean isFastLoginReady() {
        return fastLoginReady;
    }

    /** Connects again with a new client after a server error and downloads the config. */
    public void reconnect(Activity activity) {
        // Pending calls to the current address are cancelled first, and their callbacks get
        // failures.
        cancelRequests();
        synchronized (this) {
            // Nulling api under the lock makes the next getApi build a new client and API even
            // when the address is unchanged.
            api = null;
        }
        // No callback: success shows as the on_config_complete broadcast, and failure as the error
        // broadcast.
        downloadConfig(false, null);
    }

    /**
     * Downloads the config and the branding again after the process was killed. Blocking: it
     * runs on a worker thread.
     */
    public void reinitialize() {
        try {
            // execute blocks the calling thread until the answer or the timeout.
            Response<ConfigDetailsBean> config = getApi().getConfig().execute();
            if (!config.isSuccessful()) {
                Logger2.e(TAG, "Config download failed: " + config.code());
                onConfigError("HTTP " + config.code());
                return;
            }
            // The config is stored before the branding request, so isLoggedIn and getConfigDetails
            // are already set while the branding downloads.
            onConfig(config.body());
            // An IOException from this call also lands in the catch below and sends the config
            // error broadcast.
            final Response<DynamicBrandingResponse> branding = getApi().getBranding().execute();
            // Moved to the main thread like the enqueue path, because onBranding applies the
            // branding and broadcasts; fastLogin is false here.
            mainHandler.post(() -> onBranding(branding, false));
        } catch (IOException e) {
            Logger2.error(TAG, "Reinitialize failed", e);
            onConfigError(e.getMessage());
        }
    }

    private void downloadConfig(final boolean fastLogin, final Callback<ConfigDetailsBean> callback) {
        // With fast login on, the fast login downloads the config again and reports its own failure.
        final boolean reportsFailure = !fastLogin || !AppUtils.isFastLoginEnabled();
        getApi().getConfig().enqueue(new Callback<ConfigDetailsBean>() {
            @Override
            public void onResponse(Call<ConfigDetailsBean> call, Response<ConfigDetailsBean> response) {
                if (response.isSuccessful()) {
                    // Config first, then branding: the branding request is queued only after a
                    // successful config download.
                    onConfig(response.body());
                    downloadBranding(fastLogin);
                } else {
                    Logger2.e(TAG, "Config download failed: " + response.code());
                    if (reportsFailure) {
                        onConfigError("HTTP " + response.code());
                    }
                }
                // The caller hears every outcome, success or not, after this class has handled it.
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<ConfigDetailsBean> call, Throwable t) {
                Logger2.error(TAG, "Config download failed", t);
                if (reportsFailure) {
                    onConfigError(t.getMessage());
                }
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    /** Tells the home screen, with the reason, that the config could not be downloaded. */
    private void onConfigError(String reason) {
        Context context = AppUtils.getAppContext();
        // The action string comes from resources, so receivers must register with the same string;
        // the reason is formatted into the config_error text.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.ucaas_error))
                .putExtra("error_message", context.getString(R.string.config_error, reason)));
    }

    private void onConfig(ConfigDetailsBean config) {
        configDetails = config;
        // Nothing here sets it back to false; only logout and shutdown clear it.
        loggedIn = true;
    }

    private void downloadBranding(final boolean fastLogin) {
        getApi().getBranding().enqueue(new Callback<DynamicBrandingResponse>() {
            @Override
            public void onResponse(Call<DynamicBrandingResponse> call, Response<DynamicBrandingResponse> response) {
                onBranding(response, fastLogin);
            }

            @Override
            public void onFailure(Call<DynamicBrandingResponse> call, Throwable t) {
                Logger2.error(TAG, "Branding download failed", t);
                onBranding(null, fastLogin);
            }
        });
    }

    /**
     * Applies a downloaded branding (the one before stays when there is none) and announces that
     * the config is complete. Runs on the main thread.
     */
    private void onBranding(Response<DynamicBrandingResponse> response, boolean fastLogin) {
        Context context = AppUtils.getAppContext();
        // A null or unsuccessful response leaves the branding applied before in place, and the
        // broadcast still goes out.
        if (response != null && response.isSuccessful()) {
            BrandingUtils.setBranding(response.body());
            BrandingUtils.applyBranding(context);
        }
        if (fastLogin) {
            // Set before the broadcast, so a receiver of it already sees isFastLoginReady as true.
            fastLoginReady = true;
        }
        // Sent on both outcomes of downloadBranding, so listeners waiting for on_config_complete
        // hear about a failed branding too.
        Intent intent = new Intent(ACTION_CONFIG_COMPLETE);
        intent.putExtra("isFastLogin", fastLogin);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The downloaded config; null before the first download. */
    public ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    /** The landing screen of the config, the conversation list when it names none. */
    public DeploymentModel.TargetType getLandingPageTarget() {
        ConfigDetailsBean config = configDetails;
        // Any level may be null, and the config is read once into a local so that a concurrent
        // logout cannot null it halfway through.
        if (config != null && config.getDeploymentModel() != null && config.getDeploymentModel().getLandingPage() != null) {
            return config.getDeploymentModel().getLandingPage();
        }
        return DeploymentModel.TargetType.MESSAGING;
    }

    public HttpConfig getHttpConfig() {
        return httpConfig;
    }

    /** Whether a config was downloaded for the signed-in user. */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The signed-in user's name. */
    public String getUserId() {
        return AppPreferences.getString("uName", null);
    }

    /**
     * Fetches the messages newer than since (ms) and keeps them in the app's message store before
     * the callback, which may be null, gets the response.
     */
    public void getMessages(long since, Callback<MessageResponse> callback) {
        // A null callback becomes one that only logs, so the code below can call next without
        // checks.
        final Callback<MessageResponse> next = orIgnore(callback);
        getApi().getMessages(since).enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                // The store can be null; the messages are then passed to the callback without
                // being kept.
                MessageStore store = ((IrisApp) AppUtils.getAppContext()).getMessageStore();
                if (response.isSuccessful() && response.body() != null && store != null) {
                    // Saved under the signed-in user's name before the callback, so the callback
                    // already finds them in the store.
                    store.saveMessages(response.body().getMessages(), getUserId());
                }
                next.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                next.onFailure(call, t);
            }
        });
    }

    /** Fetches the user's contact groups and keeps them in the app's message store. */
    public void refreshGroups() {
        getApi().getGroups().enqueue(new Callback<List<GroupData>>() {
            @Override
            public void onResponse(Call<List<GroupData>> call, Response<List<GroupData>> response) {
                MessageStore store = ((IrisApp) AppUtils.getAppContext()).getMessageStore();
                if (response.isSuccessful() && response.body() != null && store != null) {
                    // Each group is saved separately; the method has no callback, so only the
                    // store shows the result.
                    for (GroupData group : response.body()) {
                        store.saveGroup(group);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<GroupData>> call, Throwable t) {
                Logger2.error(TAG, "Groups not read", t);
            }
        });
    }

    /** Sends a chat message to a user; the callback gets the message as the server keeps it. */
    public void sendMessage(String to, String body, Callback<MessageResponse.Message> callback) {
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.addProperty("body", body);
        // Gson turns the object into a JSON body with the fields to and body.
        getApi().sendMessage(message).enqueue(orIgnore(callback));
    }

    /** Fetches the messages newer than the newest one the app holds. */
    public void refreshMessages() {
        // Uses the timestamp kept in preferences as the since bound; the answer only fills the
        // message store.
        getMessages(AppPreferences.getLastMessageTimestamp(), null);
    }

    /** Fetches the presence of the user and the other users; the callback may be null. */
    public void getPresenceInfo(Callback<PresenceInfoResponse> callback) {
        final Callback<PresenceInfoResponse> next = orIgnore(callback);
        getApi().getPresenceInfo().enqueue(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A failed answer keeps the last presence; only logout and shutdown clear it.
                    presence = response.body();
                }
                next.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                next.onFailure(call, t);
            }
        });
    }

    /** The presence the server gave last; null before the first answer. */
    public PresenceInfoResponse getPresence() {
        return presence;
    }

    /** Publishes the user's own presence; the callback may be null. */
    public void updatePresence(String state, String note, Callback<PresenceInfoResponse.Presence> callback) {
        getApi().putPresence(new PresenceInfoResponse.Presence(state, note)).enqueue(orIgnore(callback));
    }

    /**
     * Asks for the own room of a contact, on a worker thread. The room is stored with the contact
     * and the observer gets the contact with its room address. When the token had expired it is
     * renewed and the observer gets "refresh token" instead, so that the caller can ask again.
     */
    public void requestRoomInfo(final ContactInfo contact, DisposableObserver<Object> observer) {
        // subscribeOn runs the blocking request on an io thread, and with no observeOn the
        // observer is called on that thread too.
        Observable.fromCallable(() -> {
            Response<JsonObject> response = getApi().getRoom(contact.getUserId()).execute();
            // A 401 is not an error to the observer: the token is renewed and the marker string is
            // returned, so that the caller can ask again.
            if (response.code() == 401) {
                UserSession.getInstance().renewToken();
                return (Object) "refresh token";
            }
            if (!response.isSuccessful() || response.body() == null) {
                // Thrown inside the callable, so it reaches the observer's onError.
                throw new IOException("Room info of " + contact.getUserId() + ": HTTP " + response.code());
            }
            JsonObject room = response.body();
            // A body without roomAddress or roomId makes get return null and this line throw,
            // which also ends in onError; bridge alone is optional.
            contact.setRoomAddress(room.get("roomAddress").getAsString());
            ConnectionManager.getInstance().saveRoom(contact, room.get("roomId").getAsString(),
                    room.has("bridge") ? room.get("bridge").getAsString() : null);
            return (Object) contact;
        }).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /** The server's config for the signed-in user, as RoomTypeResolver reads it; may be null. */
    public ConfigDetailsBean getServerConfig() {
        return configDetails;
    }

    /**
     * Checks whether the server offers a newer app than version (this app's when null). The time
     * of the check is kept, and a newer version as "update_available"; an automatic check does not
     * offer the version the user chose to ignore, and schedules the next check. The listener, which
     * may be null, gets the newer version or null.
     */
    public void checkForUpdate(final XsiResponseListener listener, String version, final boolean automatic) {
        // A null version means this app's own version from the session.
        final String current = (version != null) ? version : UserSession.getInstance().getVersion();
        getApi().getConfig().enqueue(new Callback<ConfigDetailsBean>() {
            @Override
            public void onResponse(Call<ConfigDetailsBean> call, Response<ConfigDetailsBean> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    // A failed answer goes through onFailure, so the listener has one error path
                    // for both cases, and no check time is kept then.
                    onFailure(call, new IOException("Update check: HTTP " + response.code()));
                    return;
                }
                // Stored only after a good answer, before the comparison.
                AppPreferences.putLong("lastUpdateCheckTime", System.currentTimeMillis());
                String latest = response.body().getLatestVersion();
                // Example: latest 2.10 against 2.9 is newer; on an automatic check it is still not
                // offered if 2.10 is the version the user ignored, while a manual check offers it
                // anyway.
                boolean offered = latest != null && compareVersions(latest, current) > 0
                        && !(automatic && latest.equals(AppPreferences.getString("RECOMENDED_UPDATE_IGNORED", null)));
                if (offered) {
                    AppPreferences.putString("update_available", latest);
                } else {
                    // Removed when nothing newer is offered, so an update_available from an
                    // earlier check does not linger.
                    AppPreferences.remove("update_available");
                }
                // Only automatic checks reschedule, and only after a successful answer.
                if (automatic) {
                    UpdateCheckScheduler.getInstance().scheduleNextCheck(AppUtils.getAppContext());
                }
                if (listener != null) {
                    listener.onSuccess(offered ? latest : null);
                }
            }

            @Override
            public void onFailure(Call<ConfigDetailsBean> call, Throwable t) {
                Logger2.error(TAG, "Update check failed", t);
                if (listener != null) {
                    listener.onError(new XsiException("Update check failed", t));
                }
            }
        });
    }

    /** Compares dotted versions part by part as numbers ("2.10" after "2.9"); a missing one is 0. */
    private static int compareVersions(String a, String b) {
        // Both versions are split on dots; the loop runs over the longer list and pads the shorter
        // with 0, so 1.2 equals 1.2.0.
        String[] x = a.split("\\.");
        // A null current version reads as all zeros, so any latest version with a nonzero part is
        // newer.
        String[] y = (b != null) ? b.split("\\.") : new String[0];
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? versionPart(x[i]) : 0, i < y.length ? versionPart(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        try {
            // Keeps the leading digits of a part: 3-beta gives 3, while a part starting with a
            // non-digit, or too long for an int, counts as 0.
            return Integer.parseInt(part.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Fetches the vCards of an IMP id, e-mail address or number. */
    public void requestVCard(String id, Callback<VCardResponse> callback) {
        getApi().getVCard(id).enqueue(orIgnore(callback));
    }

    /** Cancels the pending requests to the UMS server. */
    public void cancelRequests() {
        // Calling this before any request builds the base client.
        Dispatcher dispatcher = HttpUtils.getClient().dispatcher();
        // Both lists are copied into one new list, so cancelling cannot disturb the loop.
        List<okhttp3.Call> calls = new ArrayList<>(dispatcher.queuedCalls());
        calls.addAll(dispatcher.runningCalls());
        for (okhttp3.Call call : calls) {
            // Only calls whose URL starts with the current baseUrl are cancelled; before the first
            // getApi, baseUrl is null and nothing is cancelled.
            if (baseUrl != null && call.request().url().toString().startsWith(baseUrl)) {
                call.cancel();
            }
        }
    }

    /** Ends the user's token on the server and forgets the session. */
    public void logout(Context context) {
        // The logout request is skipped when no API was built in this process; getApi may still
        // rebuild the API if the address changed.
        if (api != null) {
            getApi().logout().enqueue(orIgnore(null));
        }
        // Local session state is cleared at once, without waiting for the server's answer.
        configDetails = null;
        presence = null;
        loggedIn = false;
        fastLoginReady = false;
    }

    /** Cancels the requests and drops the client and the session's config. */
    public void shutdown() {
        // Cancels and drops the API as reconnect does, but downloads nothing afterwards.
        cancelRequests();
        synchronized (this) {
            api = null;
        }
        configDetails = null;
        presence = null;
        loggedIn = false;
        fastLoginReady = false;
    }

    /**
     * Returns the caller's callback unchanged when there is one.
     */
    private static <T> Callback<T> orIgnore(Callback<T> callback) {
        if (callback != null) {
            return callback;
        }
        // The replacement ignores responses, including HTTP errors, and logs failures.
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Logger2.error(TAG, "Request failed", t);
            }
        };
    }
}
