package org.belrito.iris.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.belrito.android.logging.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import org.belrito.iris.http.HttpConfig;
import org.belrito.iris.http.HttpUtils;
import org.belrito.iris.http.ServerClient;

/**
 * Static helpers of the app: its context and storage, the language, drawables, the server config
 * and HTTP clients.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    private static Context appContext;

    private AppUtils() {
    }

    /** Keeps the application context; IrisApp sets it at start. */
    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The current language code, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The app's private storage directory. */
    public static String getStoragePath() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    /** Creates the directory base + subDir when it does not exist. */
    public static void ensureDirectory(String base, String subDir) {
        new File(base + subDir).mkdirs();
    }

    /** Reads a stream to its end and closes it; on a read error, what was read so far. */
    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            Logger2.logException(TAG, "readBytes failed", e);
        }
        return out.toByteArray();
    }

    /** Tints a drawable in place with a colour resource, branded where the branding sets it. */
    public static void tintDrawable(Drawable drawable, int colorResId) {
        if (drawable != null) {
            drawable.setColorFilter(BrandingUtils.getColor(appContext, colorResId), PorterDuff.Mode.SRC_IN);
        }
    }

    /** The downloaded server config; null before the first download. */
    public static ConfigDetailsBean getConfigDetails() {
        return ServerClient.getInstance().getConfigDetails();
    }

    /** A builder over the app's base HTTP client, with the config's timeouts. */
    public static OkHttpClient.Builder createHttpClientBuilder(HttpConfig config) {
        return HttpUtils.getClient().newBuilder()
                .connectTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .writeTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS);
    }
}
