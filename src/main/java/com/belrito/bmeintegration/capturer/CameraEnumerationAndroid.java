/*
 * Holds the value types the enumerators return: a CaptureFormat pairs a width and height with a
 * FramerateRange that records only the top frame rate. All of them are held in final fields set by
 * the constructors.
 */
package com.belrito.bmeintegration.capturer;

/**
 * Types shared by the camera enumerators.
 */
public class CameraEnumerationAndroid {

    /**
     * Private, so the holder itself is never instantiated.
     */
    private CameraEnumerationAndroid() {
    }

    /**
     * A size a camera device can capture at, with the frame rates it can capture that size at.
     */
    public static class CaptureFormat {

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, FramerateRange framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        /**
         * A range of frame rates, in frames per second, known by its top.
         */
        public static class FramerateRange {

            public final int max;

            public FramerateRange(int max) {
                this.max = max;
            }
        }
    }
}
