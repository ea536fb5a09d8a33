package com.belrito.bmeintegration.capturer;

import android.os.Handler;

import java.util.List;

/**
 * Lists the camera devices of the phone, their facing and their capture formats, and creates a
 * capturer for one of them.
 */
public interface CameraEnumerator {

    /**
     * @return The names of the camera devices.
     */
    String[] getDeviceNames();

    /**
     * @return True if the named device faces the user.
     */
    boolean isFrontFacing(String deviceName);

    /**
     * @return True if the named device faces away from the user.
     */
    boolean isBackFacing(String deviceName);

    /**
     * @return The capture formats that the named device supports.
     */
    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

    /**
     * Creates a capturer for the named device.
     * @param deviceName One of the names of getDeviceNames().
     * @param handler The handler the camera callbacks run on, or null for the thread of the capturer's SurfaceTextureHelper.
     * @return The capturer.
     */
    CameraVideoCapturer createCapturer(String deviceName, Handler handler);
}
