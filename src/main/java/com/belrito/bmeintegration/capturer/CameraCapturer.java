/*
 * Keeps the state of one camera capture under the object's lock: the current device name, whether
 * capture runs, and the last size and frame rate asked for. It turns start, stop and switch into
 * openCamera and closeCamera calls on the subclass. switchCamera finds its target through the
 * enumerator and, while capture runs, reopens with the stored values.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

import com.belrito.android.logging.Logger;

/**
 * A capturer of one camera device of an enumerator. Starting capture opens the device, stopping
 * closes it, and switching moves to the first device facing the other way.
 */
abstract class CameraCapturer implements CameraVideoCapturer {

    private static final String TAG = "CameraCapturer";

    private final CameraEnumerator enumerator;
    private String deviceName;
    /**
     * Set by initialize and cleared by dispose; protected so the subclass can fall back to its
     * handler.
     */
    protected SurfaceTextureHelper surfaceTextureHelper;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    /**
     * Opens the named device and configures it for the given size and frame rate.
     */
    protected abstract void openCamera(String deviceName, int width, int height, int framerate);

    /**
     * Closes the device opened last.
     */
    protected abstract void closeCamera();

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
                                        AndroidVideoTrackSourceObserver observer) {
        this.surfaceTextureHelper = surfaceTextureHelper;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // A repeated start is ignored, keeping the device and values of the first one.
        if (capturing) {
            return;
        }
        // Stored so switchCamera can reopen the new device with the same size and rate.
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        Logger.d(TAG, "Opening camera " + deviceName);
        openCamera(deviceName, width, height, framerate);
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() {
        if (capturing) {
            Logger.d(TAG, "Closing camera " + deviceName);
            closeCamera();
            capturing = false;
        }
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
        surfaceTextureHelper = null;
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchHandler) {
        // An unknown facing counts as not front, so the search then looks for a front camera.
        boolean front = enumerator.isFrontFacing(deviceName);
        String next = null;
        // The first match in getDeviceNames order wins: with ids 0 (back) and 1 (front) and
        // current 0, next becomes 1.
        for (String name : enumerator.getDeviceNames()) {
            if (front ? enumerator.isBackFacing(name) : enumerator.isFrontFacing(name)) {
                next = name;
                break;
            }
        }
        // With no target the device name stays and switchHandler is not called.
        if (next == null) {
            Logger.e(TAG, "No camera facing the other way");
            return;
        }
        // When idle only the name changes, and the next startCapture opens the new device.
        if (capturing) {
            closeCamera();
            openCamera(next, width, height, framerate);
        }
        deviceName = next;
        if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(!front);
        }
    }
}
