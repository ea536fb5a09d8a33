/*
 * Each instance holds one context object, returned on every call.
 */
package com.belrito.bmeintegration.common;

/**
 * Stand-in for the media engine's EglBase. The engine's class makes an EGL context on the
 * device's GL renderer; this one has no renderer to draw with and only hands out a context
 * object for the helpers that share it.
 */
public class EglBase {

    /**
     * The EGL context that helpers share.
     */
    public static class Context {
    }

    private final Context context = new Context();

    /**
     * Creates the root EGL context.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
