/*
 * Signs the saved user in again through LoginManager and then downloads the config, as one RxJava
 * Observable. Subscribing starts the login; its callback stores the token, loads the profile and
 * posts the config download to the main looper. The download's answer, or a refused login, reaches
 * finish, which emits one status and completes. A network failure while downloading ends the
 * stream with that error instead.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.session.LoginCallback;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.http.ServerClient;
import org.belrito.iris.manager.UserSession;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fast login: signs the saved user in again at start, without the login screen, the way the login
 * screen does (LoginManager against the XSI server), then downloads the user's config.
 */
public class FastLoginHelper {

    private static final String TAG = "FastLoginHelper";

    /** Login status: signed in and config downloaded. */
    public static final int LOGIN_SUCCESS = 100;
    /** Login status: the credentials were refused or the config was. */
    public static final int LOGIN_FAILED = 102;

    /** Fast login was already tried in this process. */
    public static final AtomicBoolean launched = new AtomicBoolean(false);

    private FastLoginHelper() {
    }

    /**
     * Logs user in with password (the saved password or token; tokenType is the type of the saved
     * token) when subscribed, and emits one status on the main thread: LOGIN_SUCCESS once the
     * config is downloaded, LOGIN_FAILED when the server refuses the credentials or the config.
     * An unreachable config server ends the stream with the error.
     */
    public static Observable<Integer> login(final Context context, final String user, final String password, final int tokenType) {
        // The work runs on each subscription, so subscribing twice performs two logins.
        return Observable.create((ObservableEmitter<Integer> emitter) -> {
            Logger2.d(TAG, "Fast login of " + user + ", saved token type " + tokenType);
            // The user is stored on the device and in LoginManager first, because performLogin is
            // given only the server address and the password.
            DeviceUtils.saveLoginUser(context, user);
            LoginManager.getInstance().setLoginUser(user);
            LoginManager.getInstance().setPassword(password);
            LoginManager.getInstance().performLogin(AppPreferences.getServerAddress(context), password, false, new LoginCallback() {
                @Override
                public void onSuccess(String token, long expires) {
                    // The new token is always stored as an XSI token, whatever tokenType was
                    // passed in.
                    AppPreferences.putInt("uTokenType", LoginActivity.TOKEN_TYPE_XSI);
                    AppPreferences.putString("uToken", token);
                    AppPreferences.putLong("uTokenExpiration", expires);
                    // The profile is read before the status is given, so that the home screen's
                    // password expiry check sees it.
                    UserSession.getInstance().loadUserProfile();
                    // The config download is started from the main thread, where its answer comes.
                    new Handler(Looper.getMainLooper()).post(() -> downloadConfig(emitter));
                }

                @Override
                public void onFailure() {
                    Logger2.e(TAG, "Fast login refused");
                    // The refusal is posted to the main looper too, so every status is emitted on
                    // the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> finish(emitter, LOGIN_FAILED));
                }
            });
        });
    }

    private static void downloadConfig(final ObservableEmitter<Integer> emitter) {
        ServerClient.getInstance().refresh(new Callback<ConfigDetailsBean>() {
            @Override
            public void onResponse(Call<ConfigDetailsBean> call, Response<ConfigDetailsBean> response) {
                // The signed-in flag is set only on a successful response. It stays unchanged on a
                // refused config or a network failure.
                if (response.isSuccessful()) {
                    AppState.signedIn.set(true);
                }
                // A non-2xx response, for example 401, gives LOGIN_FAILED as a normal value and no
                // error.
                finish(emitter, response.isSuccessful() ? LOGIN_SUCCESS : LOGIN_FAILED);
            }

            @Override
            public void onFailure(Call<ConfigDetailsBean> call, Throwable t) {
                // No status is emitted on this path, so subscribers must handle onError to notice
                // an unreachable server.
                emitter.onError(t);
            }
        });
    }

    /**
     * Every path except the network error ends here, so a subscriber sees exactly one status
     * followed by completion.
     */
    private static void finish(ObservableEmitter<Integer> emitter, int status) {
        emitter.onNext(status);
        emitter.onComplete();
    }
}
