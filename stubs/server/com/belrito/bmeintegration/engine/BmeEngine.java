/*
 * Finds the first declared BMEVideoCapturer method with the given name, whatever its parameters,
 * and invokes it statically.
 */
package com.belrito.bmeintegration.engine;

import com.belrito.bmeintegration.capturer.BMEVideoCapturer;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Example of the media engine's part: loads the stand-in engine library (built into target/ by the
 * Maven build) and calls BMEVideoCapturer's private static entry points the way the engine does
 * through JNI.
 */
public final class BmeEngine {

    static {
        System.load(new File("target", System.mapLibraryName("bme_engine")).getAbsolutePath());
    }

    private BmeEngine() {
    }

    /**
     * @return The SurfaceTextureHelper that BMEVideoCapturer handed to the library last, or null.
     */
    public static native Object textureHelper();

    /**
     * Calls the named static entry point of BMEVideoCapturer.
     * @return What the entry point returns.
     */
    public static Object call(String entryPoint, Object... args) throws Exception {
        for (Method method : BMEVideoCapturer.class.getDeclaredMethods()) {
            if (method.getName().equals(entryPoint)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(entryPoint);
    }
}
