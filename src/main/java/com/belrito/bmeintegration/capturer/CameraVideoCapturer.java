/*
 * Adds camera switching to VideoCapturer; a CameraSwitchHandler hears about each switch that found
 * a target.
 */
package com.belrito.bmeintegration.capturer;

/**
 * A capturer of a camera device, which can move to the camera of the other facing.
 */
public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Moves to the first device facing the other way; a running capture continues on it.
     * @param switchHandler Told when the switch is done, or null.
     */
    void switchCamera(CameraSwitchHandler switchHandler);

    /**
     * Told when a camera switch is done.
     */
    interface CameraSwitchHandler {

        /**
         * In CameraCapturer, true when the previous camera was not front-facing.
         */
        void onCameraSwitchDone(boolean isFrontCamera);
    }
}
