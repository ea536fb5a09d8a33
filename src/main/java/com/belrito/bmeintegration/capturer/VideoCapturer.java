/*
 * Defines the life cycle of a frame source: initialize binds it, startCapture and stopCapture run
 * and halt capture, and dispose releases it. In CameraCapturer a repeated start is ignored, a stop
 * without a start does nothing, and dispose stops first. The nested observer type stands for the
 * engine's frame sink.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

/**
 * A source of video frames that can be started and stopped.
 */
public interface VideoCapturer {

    /**
     * Binds the capturer to the helper whose thread it runs on, the context and the engine's frame observer.
     */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, AndroidVideoTrackSourceObserver observer);

    /**
     * Starts capturing at the given size and frame rate, or the nearest the device supports.
     */
    void startCapture(int width, int height, int framerate);

    /**
     * Stops capturing.
     * @throws InterruptedException if the wait for the capture to stop is interrupted.
     */
    void stopCapture() throws InterruptedException;

    /**
     * Releases the capturer; capture is stopped if it is still running.
     */
    void dispose();

    /**
     * The media engine's frame observer, known by its native address.
     */
    class AndroidVideoTrackSourceObserver {

        public AndroidVideoTrackSourceObserver(long nativeObserver) {
        }
    }
}
