/*
 * Lists the device's cameras through the legacy Camera API and builds capturers for them. Names
 * are the decimal camera indexes from getDeviceNames, and every other method parses a name back
 * with Integer.parseInt, so a name not produced there throws NumberFormatException.
 * getSupportedFormats opens a camera only briefly to read its parameters, while Camera1Capturer
 * keeps one camera open from openCamera until closeCamera.
 */
package com.belrito.bmeintegration.capturer;

import android.hardware.Camera;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates the cameras through the legacy android.hardware.Camera API. A device's name is its
 * camera index.
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    /**
     * @param captureToTexture Whether frames go to the helper's texture rather than to byte
     *                         buffers. The capturers here open and configure the camera and pass
     *                         no frames, so the choice does not change them.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        // Example: a device with two cameras gives the names "0" and "1".
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        // Camera.open throws while another client holds the camera; the Parameters object stays
        // readable after release, so the camera is freed at once in finally.
        Camera camera = Camera.open(Integer.parseInt(deviceName));
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } finally {
            camera.release();
        }
        // Preview frame rates are given in thousandths of a frame per second.
        int[] best = null;
        // Keeps the range with the highest maximum, and on a tie the first one seen stays.
        // Example: from [15000,15000] and [7000,30000] it keeps the second, with maximum 30000.
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (best == null || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) {
                best = range;
            }
        }
        // Converts that maximum to whole frames per second, e.g. 30000 gives 30; every size below
        // shares this one rate.
        CameraEnumerationAndroid.CaptureFormat.FramerateRange framerate = new CameraEnumerationAndroid.CaptureFormat.FramerateRange(
                best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height, framerate));
        }
        return formats;
    }

    /**
     * Creates a capturer of the camera with the given index. Camera1 runs its callbacks on the
     * thread that opened the camera, so the handler is not used.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, Handler handler) {
        return new Camera1Capturer(this, deviceName);
    }

    /**
     * Fills a CameraInfo for the parsed index and returns its facing constant.
     */
    private static int facing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing;
    }

    /**
     * Opens the camera with Camera.open and sets the supported preview size nearest the one asked for.
     */
    private static class Camera1Capturer extends CameraCapturer {

        /**
         * Set by openCamera and cleared by closeCamera, so closeCamera must follow a successful
         * openCamera.
         */
        private Camera camera;

        Camera1Capturer(CameraEnumerator enumerator, String deviceName) {
            super(enumerator, deviceName);
        }

        @Override
        protected void openCamera(String deviceName, int width, int height, int framerate) {
            camera = Camera.open(Integer.parseInt(deviceName));
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size nearest = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // The distance is |dw| + |dh|, and only a strictly smaller distance replaces the
                // current one, so on a tie the earlier size stays. Example: asking for 1280x720
                // with 1280x960 and 1024x768 on offer gives distances 240 and 304, so 1280x960
                // wins.
                if (nearest == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                        < Math.abs(nearest.width - width) + Math.abs(nearest.height - height)) {
                    nearest = size;
                }
            }
            // The changed parameters take effect only once setParameters is called.
            parameters.setPreviewSize(nearest.width, nearest.height);
            camera.setParameters(parameters);
        }

        @Override
        protected void closeCamera() {
            // Nulling the field after release stops the released camera from being used through it
            // again.
            camera.release();
            camera = null;
        }
    }
}
