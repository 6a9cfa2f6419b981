/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

/** Lists the device cameras (Android CameraManager) and makes capturers for them. */
public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * createCapturer ignores the events handler, and the capturer opens no camera: initialize
     * keeps nothing and startCapture only sets a flag, so no frames reach an observer. WebRTC's
     * Camera2Capturer, by contrast, opens the camera and delivers frames to the observer given at
     * initialize.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    /** Capturer of one camera; switchCamera goes to the next camera of the list. */
    public final class Capturer implements CameraVideoCapturer {
        private volatile String deviceName;
        private volatile boolean capturing;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver observer) {
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            capturing = true;
        }

        @Override
        public void stopCapture() {
            capturing = false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            if (names.length < 2) {
                if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            int i = Arrays.asList(names).indexOf(deviceName);
            deviceName = names[(i + 1) % names.length];
            if (handler != null) handler.onCameraSwitchDone(isFrontFacing(deviceName));
        }

        @Override
        public void dispose() {
            capturing = false;
        }

        public String deviceName() {
            return deviceName;
        }

        public boolean isCapturing() {
            return capturing;
        }
    }
}
