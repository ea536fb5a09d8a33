/*
 * Each helper owns one started HandlerThread and a Handler on its looper. create ignores
 * sharedContext.
 */
package com.belrito.bmeintegration.capturer;

import android.os.Handler;
import android.os.HandlerThread;

import com.belrito.bmeintegration.common.EglBase;

/**
 * Stand-in for the media engine's SurfaceTextureHelper. The engine's class makes a GL texture and
 * a SurfaceTexture on the shared EGL context, which needs a GL renderer; this one keeps only the
 * helper thread, on which the camera callbacks run.
 */
public class SurfaceTextureHelper {

    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Creates the helper and starts its thread.
     * @param threadName The name of the helper thread.
     * @param sharedContext The EGL context the helper's texture would share.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /**
     * @return The handler of the helper thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Stops the helper thread once the work posted to it has run.
     */
    public void dispose() {
        thread.quitSafely();
    }
}
