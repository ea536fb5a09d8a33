package com.belrito.bmeintegration.capturer;

import android.content.Context;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.android.logging.Logger;

import java.util.List;

/**
 * This class is used to manage the device video capturing.
 * This class encapsulates all the functions involved in the video capturing.
 */
public class BMEVideoCapturer{
    
    
    private static String TAG = "BMEVideoCapturer";
    
    private VideoCapturer videoCapturer = null;
    private CameraEnumerator enumerator = null;
    private EglBase rootEglBase = null;
    private SurfaceTextureHelper surfaceTextureHelper = null;
    
    /**
     * The single shared instance. Every static entry point returns false or does nothing while it
     * is null.
     */
    private static BMEVideoCapturer self = null;
    
    /**
     * Values for every option parameter. Any value other than 0 or 1 matches neither branch.
     */
    private final static int CameraOption_FRONT_CAMERA = 0;
    private final static int CameraOption_BACK_CAMERA = 1;
    
    
    /**
     * Receives the current SurfaceTextureHelper once capture has started, and null before that
     * helper is disposed.
     */
    private static native void setTextureHelper(Object surTextureHelper);
    
    /**
     * Since this is a static class , so the constructor will be set to private so that the user cannot create an object.
     */
    private BMEVideoCapturer()
    {
        
    }
    
    /**
     * This method creates enumerator using the CameraEnumerator class. This should be the first method which should be called in the enumerator.
     * @param androidCont This should be a valid Android Context since this context parameter will be required to use the Android SDK.
     * @return true if everything is fine and false if the context is null.
     */
    private static synchronized boolean initBmeVideoCapturer(Object androidCont)
    {
        // The instance is created even when the context is null. A null context returns false
        // without creating an enumerator.
        if(self == null)
        {
            self = new BMEVideoCapturer();
        }
        
        if(androidCont == null)
        {
            return false;
        }
        
        
        // The parameter is typed Object but must be a Context. Any other type throws
        // ClassCastException.
        return self.createEnumerator((Context)androidCont);
    }
    
    /**
     * To release the current enumerator.
     * @return True if everything is fine and false if there is an exception.
     */
    private static synchronized boolean releaseBmeVideoCapturer()
    {
        if (self == null)
        {
            Logger.d(TAG, "Video capturer already stopped");
        } else
        {
            self.releaseEnumerator();
        }
        // self is always reset, so a repeated release only logs.
        self = null;
        
        return true;
    }
    
    /**
     * This method will fill the supplied array with the max resolution supported by the phone. The structure of the original array will be (width, height, Framerate)
     * @param option This has to be either 1 or 0 dictating whether the back camera or the front camera has to be used.
     * @param res Int[] array with a size of 3.
     * @return True on success and false on failure.
     */
    
    private static synchronized boolean getMaxSupportedCapturerResolution(int option , int[] res)
    {
        boolean retVal = false;
        
        if(self!=null)
        {
            retVal = self.getMaxSupportedResolution(option, res);
            return retVal;
        }
        
        return retVal;
    }
    
    /**
     * This method will create (if it isnt already created) and start a VideoCapturer.
     * @param androidCont This should be a valid Android Context since this context parameter will be required to use the Android SDK.
     * @param captureFrameObserver This is the address of the bmeVideoCaptureFrameObserver created by the caller.
     * @param option This has to be either 1 or 0 dictating whether the back camera or the front camera has to be used.
     * @param width The width which will be used for capturing if possible.
     * @param height The height which will be used for capturing if possible.
     * @param fps The fps which will be used for capturing if possible.
     * @return True on success or else false.
     */
    
    private static synchronized boolean startCapturingVideo(Object androidCont , long captureFrameObserver , int option , int width , int height , int fps)
    {
        boolean retVal = false;
        
        // A missing instance, or a non-positive width, height or fps, is rejected before any
        // camera is touched.
        if(self == null || width <= 0 || height <= 0 || fps <= 0)
        {
            // No capturer available or dimensions are invalid;
            retVal = false;
        }
        else
        {
            retVal = self.startVideoSource((Context)androidCont , captureFrameObserver, option , width, height , fps);
        }
        
        return retVal;
    }
    
    /**
     * This method will stop a current ongoing video capture and release all the resources.
     * @return True on success or else false.
     */
    
    private static synchronized boolean stopCapturingVideo()
    {
        boolean retVal = false;
        
        if(self == null)
        {
            // No capturer available
            retVal = false;
        }
        else
        {
            retVal = self.stopVideoSource();
        }
        
        return retVal;
    }
    
    /**
     * This method will switch the camera , like front camera <--> back camera and supports only on live camera.
     * @return true on success and false on failure.
     */
    
    private static synchronized boolean switchCamera()
    {
        boolean retVal = false;
        
        if(self!=null)
        {
            self.switchCameraInternal();
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * To check if a particular camera option can be used or not.
     * @param option This has to be either 1 or 0 dictating whether the back camera or the front camera has to be used.
     * @return True on success and false on failure.
     */
    
    private static synchronized boolean isCameraOptionAvailable(int option)
    {
        boolean retVal = false;
        
        if(self!=null)
        {
            retVal = self.isCameraAvailable(option);
        }
        
        return retVal;
    }
    
    
    
    
    /**
     * This method creates the enumerator and initializes it based on whether the device supports the camera2 API.
     * @param context The android context which was supplied by the user.
     * @return True on success else false.
     */
    private boolean createEnumerator(Context context)
    {
        
        boolean retVal = false;
        
        // Uses Camera2 when the device supports it and falls back to the Camera1 enumerator
        // otherwise.
        if (Camera2Enumerator.isSupported(context))
        {
            Logger.d(TAG, "Creating capturer using camera2 API.");
            enumerator = new Camera2Enumerator(context);
        }
        else
        {
            Logger.d(TAG, "Creating capturer using camera1 API.");
            enumerator = new Camera1Enumerator(false);
        }
        
        if(enumerator!=null)
        {
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * Removes all the references to the various capture classes.
     * @return True on success and false on failure.
     */
    private boolean releaseEnumerator()
    {
        boolean retVal = false;
        // Only references are dropped. videoCapturer and surfaceTextureHelper are disposed by
        // stopVideoSource, so capture has to be stopped before release or they can no longer be
        // reached.
        rootEglBase = null;
        enumerator = null;
        retVal = true;
        return retVal;
    }
    
    
    
    /**
     * This will internally create an instance of the VideoCapturer.
     * @param androidCont The android context received from the user of the API.
     * @param captureFrameObserver The observer object of the VideoCapturer.
     * @param option The option decides which front camera or the back camera has to be used.
     * @return True on success and false on failure.
     */
    private boolean createCapturer(Context androidCont , long captureFrameObserver, int option) {
        boolean retVal = false;
        
        VideoCapturer videoCap = createCameraCapturer(enumerator , option);
        
        if (videoCap != null) {
            // One EglBase is created and reused across captures until release drops it.
            if(rootEglBase == null)
            {
                rootEglBase = EglBase.create();
            }
            
            VideoCapturer.AndroidVideoTrackSourceObserver observer = new VideoCapturer.AndroidVideoTrackSourceObserver(captureFrameObserver);
            // A new helper thread is made per capture, sharing the root EGL context.
            // stopVideoSource disposes it.
            surfaceTextureHelper = SurfaceTextureHelper.create(
                                                    "Surface Texture Helper Thread", this.rootEglBase.getEglBaseContext());
            
            videoCap.initialize(surfaceTextureHelper, androidCont, observer);
            
            videoCapturer = videoCap;
            retVal = true;
            
        }
        
        return retVal;
    }
    /**
     * This will fill the supplied array with the largest supported resolution and its frame rate.
     * @param option This has to be either 1 or 0 dictating whether the back camera or the front camera has to be used.
     * @param resultsFilled int[] array with a size of 3.
     * @return True on success and false on failure.
     */
    
    private boolean getMaxSupportedResolution(int option,  int[] resultsFilled) {
        
        boolean retVal = false;
        String[] devices = null;
        
        String deviceName = null;
        
        // For the back option, the last back-facing device in the list wins.
        if(option == CameraOption_BACK_CAMERA)
        {
            devices = this.getListWithAvailableDevices();
            
            for (String name : devices) {
                if (enumerator.isBackFacing(name)) {
                    deviceName = name;
                }
            }
        }
        
        // For the front option, or when no back camera was found, the last front-facing device is
        // used instead.
        if(option == CameraOption_FRONT_CAMERA || deviceName == null)
        {
            //  The preferred choice is Front camera anyway;
            devices = this.getListWithAvailableDevices();
            
            for (String name : devices) {
                if (enumerator.isFrontFacing(name)) {
                    deviceName = name;
                }
            }
        }
        
        if (deviceName == null) {
            Logger.e(TAG, "The device doesn't have any cameras");
            return retVal;
        }
        
        // Now trying to get all the supported capture formats.
        List<CameraEnumerationAndroid.CaptureFormat> supportedFormats = null;
        
        int maxHeight = 0;
        int maxWidth = 0;
        int framerate = 0;
        if (enumerator != null) {
            
            supportedFormats = enumerator.getSupportedFormats(deviceName);
            
            if(supportedFormats.size()  > 0 )
            {
                retVal = true;
            }
        }
        // The maximum size will be the one will the maxHeight * maxWidth will be the largest.
        for(int idx = 0; idx < supportedFormats.size(); idx++)
        {
            // Keeps the format with the largest area. Because of <=, the later of two equal-area
            // formats wins. For example, 1280x720 = 921600 replaces 640x480 = 307200, and
            // framerate takes that format's max.
            if((maxWidth *  maxHeight) <= (supportedFormats.get(idx).width * supportedFormats.get(idx).height))
            {
                maxWidth =  supportedFormats.get(idx).width;
                
                maxHeight = supportedFormats.get(idx).height;
                
                framerate = supportedFormats.get(idx).framerate.max;
            }
        }

        // The array is filled only when it has exactly 3 slots (width, height, max frame rate).
        // Otherwise it is left untouched while the return value is unaffected.
        if((resultsFilled != null) && (resultsFilled.length == 3))
        {
            resultsFilled[0] = maxWidth;
            resultsFilled[1] = maxHeight;
            resultsFilled[2] = framerate;
        }
        
        return retVal;
        
    }
    
    /**
     * It will get the camera devices connected to the device.
     * @return The camera names.
     */
    
    private String[] getListWithAvailableDevices() {
        if (enumerator != null) {
            return enumerator.getDeviceNames();
        }
        return null;
    }
    
    /**
     * This creates the Instance of the CameraVideoCapturer for accessing the camera.
     * @param enumerator The CameraEnumerator instance.
     * @param option Either 1 for back camera or 0 for front camera.
     * @return The created capturer, or null if none could be created.
     */
    
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator , int option) {
        // Returns the first device of the requested facing whose capturer could be created. A null
        // capturer moves on to the next matching device.
        final String[] deviceNames = enumerator.getDeviceNames();
        
        if(option == CameraOption_BACK_CAMERA)
        {
            // Get the back facing camera.
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName,null);
                    
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else if(option == CameraOption_FRONT_CAMERA)
        {
            // Get front camera.
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName,
                                                                                  null);
                    
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }
        
        // An unknown option, or no usable device, gives null.
        return null;
    }
    
    /**
     * This will actually start the video source.
     * @return true on success and false on failure.
     */
    
    private boolean startVideoSource(Context androidCont , long captureFrameObserver, int option , int width , int height , int fps) {
        boolean retVal = false;
        
        // A capture that is still running is stopped and released before a new one starts.
        stopVideoSource();
        
        if(this.createCapturer(androidCont,captureFrameObserver, option) && videoCapturer!=null)
        {
            videoCapturer.startCapture(width, height, fps);
            // The helper is handed over only after startCapture has been called.
            setTextureHelper(surfaceTextureHelper);
            retVal = true;
        }
        
        return retVal;
    }
    /**
     * This is the method which will stop the video source and dispose of all the resources used for capturing.
     * @return true on success and false on failure.
     */
    
    private boolean stopVideoSource() {
        boolean retVal = false;
        
        // Capture is stopped before dispose. On InterruptedException, videoCapturer stays set and
        // false is returned, but the helper below is still released.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
                retVal = true;
                
            } catch (InterruptedException exp) {
                retVal = false;
            }
        }
        else
        {
            // there was no capturer set;
            retVal = true;
        }
        
        if (surfaceTextureHelper != null) {
            
            // The reference is cleared before the helper is disposed, so a disposed helper is
            // never held there.
            setTextureHelper(null);
            
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        
        return retVal;
    }
    
    
    /**
     * This is the method which will switch from front camera to the back camera and vice versa.
     */
    
    private void switchCameraInternal() {
        // Switching needs a CameraVideoCapturer. Since instanceof is false for null, no capturer
        // also returns here.
        if (!(videoCapturer instanceof CameraVideoCapturer)) {
            Logger.d(TAG,"Will not switch camera, video caputurer is not a camera");
            return;
        }
        
        if (videoCapturer == null) {
            Logger.e(TAG, "Failed to switch camera.");
            return; 
        }
        
        Logger.d(TAG, "Switch camera");
        ((CameraVideoCapturer) videoCapturer).switchCamera(null);
    }
    
    /**
     * This can be checked to check if the specific camera option is present in the device or not.
     */
    
    private boolean isCameraAvailable(int option)
    {
        // Reports whether any device of the requested facing is listed. It does not check that the
        // device can be opened.
        boolean retVal = false;	
        
        final String[] deviceNames = enumerator.getDeviceNames();
        
        if(option == CameraOption_BACK_CAMERA)
        {
            // Get the back facing camera.
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    retVal = true;
                }
            }
        } else if(option == CameraOption_FRONT_CAMERA)
        {
            // Get front camera.
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                   retVal = true;
                }
            }
        }
        
        return retVal;
    }
}
