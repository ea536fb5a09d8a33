/*
 * Drives the video capturer only through the engine's named entry points, on Robolectric cameras
 * registered for both Camera2 and Camera1: a back camera with id 0 and a front camera with id 1.
 * The tests cover init, the largest supported resolution per camera option, start and stop with
 * the surface texture helper handed to the engine, switching and release. tearDown stops and
 * releases after every test, so no capture or helper thread carries into the next one. Entry
 * points answer with booleans, and resolutions are written into a three-int array of width, height
 * and frame rate.
 */
package com.belrito.bmeintegration.capturer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import com.belrito.bmeintegration.engine.BmeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** BMEVideoCapturer driven through its JNI entry points, as the media engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class BMEVideoCapturerTest {

    /**
     * These are the option numbers passed to the entry points, not camera ids: FRONT opens the
     * camera with id 1.
     */
    private static final int FRONT = 0;
    private static final int BACK = 1;

    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

    /** A back camera "0" and a front camera "1", for Camera2 and for Camera1. */
    @Before
    public void setUp() {
        // Back camera: FULL hardware level, 24 fps at most, with 1920x1080 and 640x480. Front
        // camera: FULL level, 30 fps, with four sizes, two of them 1280x720 and 720x1280.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 24,
                new Size(1920, 1080), new Size(640, 480));
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 30,
                new Size(640, 480), new Size(1280, 720), new Size(720, 1280), new Size(320, 240));
        ShadowCamera.clearCameraInfo();
        // The Camera1 ids mirror the Camera2 ones, 0 for back and 1 for front, so the legacy path
        // opens the matching camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test never started capture or already released it, and the results are
        // ignored.
        call("stopCapturingVideo");
        call("releaseBmeVideoCapturer");
    }

    @SuppressWarnings("unchecked")
    private void addCamera(String id, int facing, int level, int maxFps, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 15), new Range<>(7, maxFps)});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    private static Object call(String entryPoint, Object... args) throws Exception {
        return BmeEngine.call(entryPoint, args);
    }

    @Test
    public void initNeedsAContext() throws Exception {
        // A null context makes init return false.
        assertEquals(false, call("initBmeVideoCapturer", (Object) null));
        assertEquals(true, call("initBmeVideoCapturer", context));
    }

    @Test
    public void maxResolutionIsTheLargestFormatOfTheOptionsCamera() throws Exception {
        call("initBmeVideoCapturer", context);
        int[] front = new int[3];
        int[] back = new int[3];
        // Among the front sizes the largest area is 921,600, and both 720p sizes have it.
        assertEquals(true, call("getMaxSupportedCapturerResolution", FRONT, front));
        assertEquals(true, call("getMaxSupportedCapturerResolution", BACK, back));
        // 1280x720 and 720x1280 have the same area: the later one is kept.
        assertArrayEquals(new int[] {720, 1280, 30}, front);
        assertArrayEquals(new int[] {1920, 1080, 24}, back);
    }

    @Test
    public void withoutCamerasNothingIsAvailable() throws Exception {
        shadowOf(cameraManager).removeCamera("0");
        shadowOf(cameraManager).removeCamera("1");
        ShadowCamera.clearCameraInfo();
        call("initBmeVideoCapturer", context);
        // Prefilled with -1 to show that a false answer leaves the array untouched.
        int[] res = {-1, -1, -1};
        assertEquals(false, call("getMaxSupportedCapturerResolution", FRONT, res));
        assertArrayEquals(new int[] {-1, -1, -1}, res);
        assertEquals(false, call("isCameraOptionAvailable", FRONT));
        assertEquals(false, call("isCameraOptionAvailable", BACK));
    }

    @Test
    public void startHandsTheHelperToTheEngineAndStopTakesItBack() throws Exception {
        call("initBmeVideoCapturer", context);
        // A zero width is refused, and no helper reaches the engine.
        assertEquals(false, call("startCapturingVideo", context, 42L, FRONT, 0, 480, 30));
        assertNull(BmeEngine.textureHelper());

        // Each start hands a fresh helper to the engine.
        assertEquals(true, call("startCapturingVideo", context, 42L, FRONT, 640, 480, 30));
        assertTrue(BmeEngine.textureHelper() instanceof SurfaceTextureHelper);
        // a second start without a stop releases the first capture's helper thread
        Thread first = ((SurfaceTextureHelper) BmeEngine.textureHelper()).getHandler().getLooper().getThread();
        assertEquals(true, call("startCapturingVideo", context, 42L, BACK, 640, 480, 30));
        // join waits at most five seconds. If the first helper's thread is still running, the
        // assert after it fails.
        first.join(5000);
        assertFalse(first.isAlive());
        assertEquals(true, call("stopCapturingVideo"));
        // Stopping takes the helper back from the engine, leaving null.
        assertNull(BmeEngine.textureHelper());
    }

    @Test
    public void legacyCamerasCaptureAndSwitchThroughCamera1() throws Exception {
        shadowOf(cameraManager).removeCamera("1");
        // Making the front camera LEGACY level sends capture through Camera1, so the 1280x720
        // listed here is not what gets reported.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 30,
                new Size(1280, 720));
        assertEquals(true, call("initBmeVideoCapturer", context));
        int[] res = new int[3];
        assertEquals(true, call("getMaxSupportedCapturerResolution", FRONT, res));
        // Robolectric's Camera1 preview sizes are 320x240 and 640x480, at up to 30 fps.
        assertArrayEquals(new int[] {640, 480, 30}, res);

        assertEquals(true, call("startCapturingVideo", context, 42L, FRONT, 640, 480, 30));
        // FRONT opens Camera1 id 1, and switching opens id 0, following the ids set in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(true, call("switchCamera"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(true, call("stopCapturingVideo"));
    }

    @Test
    public void switchWithoutCapturer() throws Exception {
        // Before init there is nothing to switch. After init, switching succeeds even though no
        // capture was started.
        assertEquals(false, call("switchCamera"));
        call("initBmeVideoCapturer", context);
        assertEquals(true, call("switchCamera"));
    }

    @Test
    public void cameraOptionAvailability() throws Exception {
        call("initBmeVideoCapturer", context);
        assertEquals(true, call("isCameraOptionAvailable", FRONT));
        assertEquals(true, call("isCameraOptionAvailable", BACK));
        // Option 2 is neither front nor back.
        assertEquals(false, call("isCameraOptionAvailable", 2));
    }

    @Test
    public void releaseTwice() throws Exception {
        call("initBmeVideoCapturer", context);
        assertEquals(true, call("releaseBmeVideoCapturer"));
        // A second release still returns true, and after a release no camera option is reported as
        // available.
        assertEquals(true, call("releaseBmeVideoCapturer"));
        assertEquals(false, call("isCameraOptionAvailable", FRONT));
    }
}
