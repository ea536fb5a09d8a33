/*
 * Wraps an Android LruCache sized in kilobytes: each bitmap counts as its byte count over 1024,
 * and the least recently used entries are dropped once the total passes the limit.
 */
package org.belrito.iris.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * In-memory cache of contact images, keyed by display name, IM&P id, e-mail address or number.
 * One cache serves the whole app; it holds up to an eighth of the memory the app may use.
 */
public class ImageCache {

    private static ImageCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(Context context) {
        this.context = context;
        // An eighth of the heap limit in KB; with a 256 MB limit that is 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // At least 1, so even a bitmap under 1 KB takes room and the number of entries
                // stays bounded.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    /** The app's cache. */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the cache shared by the whole app never keeps an
            // activity alive.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /** Keeps an image under a key; a null key or image is ignored. */
    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /** The image kept under a key, null on a miss. */
    public BitmapDrawable getBitmapDrawable(String key) {
        return key == null ? null : cache.get(key);
    }

    /** Empties the cache. */
    public void clear() {
        cache.evictAll();
    }
}
