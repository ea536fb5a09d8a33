/*
 * Lists the cameras through the Camera2 CameraManager, using each camera id as the device name,
 * and reads facing and output sizes from CameraCharacteristics. A CameraAccessException in any
 * lookup is logged and becomes an empty or neutral result rather than being thrown. createCapturer
 * returns an inner Camera2Capturer that shares this manager. CameraCapturer decides when it opens
 * and closes. A fresh OpenCallback per open request, checked under the capturer's lock, lets only
 * the latest request keep its device.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.belrito.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates the cameras through android.hardware.camera2. A device's name is its camera id.
 */
public class Camera2Enumerator implements CameraEnumerator {

    private static final String TAG = "Camera2Enumerator";

    /**
     * Obtained once from the context and used by every lookup and by each capturer this enumerator
     * creates.
     */
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Checks whether the Camera2 API can be used: no camera of the device runs it in legacy mode.
     * @param context The android context.
     * @return True if Camera2 can be used.
     */
    public static boolean isSupported(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // An empty id list skips the loop, so a device with no cameras counts as supported; a
            // single legacy camera is enough for false.
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // The null check must come first, because unboxing a null Integer would throw.
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (CameraAccessException e) {
            Logger.logException(TAG, "Cannot read the cameras", e);
            return false;
        }
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Logger.logException(TAG, "Cannot list the cameras", e);
            // An empty array, never null, so callers can loop over the result without a check.
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * The output sizes for a SurfaceTexture, each with the auto-exposure target frame rate range
     * that reaches highest.
     */
    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        CameraCharacteristics characteristics = characteristics(deviceName);
        if (characteristics == null) {
            return formats;
        }
        // Keeps the range whose upper bound is highest, and only a strictly higher bound replaces
        // it, so on a tie the first one listed wins. For [15,15], [7,30], [30,30] it keeps [7,30].
        Range<Integer> best = null;
        for (Range<Integer> range : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
            if (best == null || range.getUpper() > best.getUpper()) {
                best = range;
            }
        }
        // Only the upper bound survives, so in that example every format gets max 30, and all
        // formats share this one object.
        CameraEnumerationAndroid.CaptureFormat.FramerateRange framerate =
                new CameraEnumerationAndroid.CaptureFormat.FramerateRange(best.getUpper());
        // The sizes are those the stream configuration map offers for a SurfaceTexture output, in
        // the map's order, each with the same frame rate.
        for (Size size : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class)) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(), framerate));
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, Handler handler) {
        // The capturer is an inner class and so reaches this enumerator's CameraManager; nothing
        // is opened until startCapture.
        return new Camera2Capturer(this, deviceName, handler);
    }

    private int facing(String deviceName) {
        CameraCharacteristics characteristics = characteristics(deviceName);
        Integer facing = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
        // -1 covers unreadable characteristics and an absent facing key; it equals neither
        // LENS_FACING_FRONT nor LENS_FACING_BACK, so both facing checks answer false, as they also
        // do for an external camera.
        return facing == null ? -1 : facing;
    }

    private CameraCharacteristics characteristics(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName);
        } catch (CameraAccessException e) {
            Logger.logException(TAG, "Cannot read camera " + deviceName, e);
            return null;
        }
    }

    /**
     * Opens the device with CameraManager.openCamera and closes it when capture stops. A device
     * that opens after capture stopped or moved on is closed at once.
     */
    private class Camera2Capturer extends CameraCapturer {

        /**
         * May be null; openCamera then runs the open callbacks on the SurfaceTextureHelper's
         * handler, so initialize must come before the first start.
         */
        private final Handler handler;
        /**
         * The callback of the latest open request, or null after closeCamera; any other callback
         * closes the device it receives.
         */
        private OpenCallback pending;
        private CameraDevice camera;

        Camera2Capturer(CameraEnumerator enumerator, String deviceName, Handler handler) {
            super(enumerator, deviceName);
            this.handler = handler;
        }

        @Override
        protected void openCamera(String deviceName, int width, int height, int framerate) {
            // A new callback per request makes every earlier one stale. This runs inside
            // CameraCapturer's synchronized startCapture or switchCamera, which hold the same lock
            // the callbacks take, so the swap cannot interleave with onOpened.
            pending = new OpenCallback();
            try {
                cameraManager.openCamera(deviceName, pending,
                        handler != null ? handler : surfaceTextureHelper.getHandler());
            } catch (CameraAccessException e) {
                // A failed request is only logged, and CameraCapturer still marks capture as
                // running, so a later stopCapture still reaches closeCamera.
                Logger.logException(TAG, "Cannot open camera " + deviceName, e);
            }
        }

        @Override
        protected void closeCamera() {
            // Clearing pending first means a device still being opened is closed in onOpened as
            // soon as it arrives, for example when stopCapture comes before the open finishes.
            pending = null;
            if (camera != null) {
                camera.close();
                camera = null;
            }
        }

        private class OpenCallback extends CameraDevice.StateCallback {

            @Override
            public void onOpened(CameraDevice device) {
                synchronized (Camera2Capturer.this) {
                    // Identity check: after a stop or a switch, pending is null or another
                    // callback, so the device is closed instead of kept.
                    if (pending == this) {
                        camera = device;
                    } else {
                        device.close();
                    }
                }
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                synchronized (Camera2Capturer.this) {
                    // Only the current device is forgotten; a stale one is closed without touching
                    // camera.
                    if (camera == device) {
                        camera = null;
                    }
                    device.close();
                }
            }

            @Override
            public void onError(CameraDevice device, int error) {
                Logger.e(TAG, "Camera " + device.getId() + " error " + error);
                // After the error code is logged, the error is handled as a disconnect: the device
                // is closed and, if current, forgotten.
                onDisconnected(device);
            }
        }
    }
}
