package com.galsalio.sdk.ui.creator.defaultCreator;

import android.hardware.Camera;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.List;

/**
 * Camera1 lookups for the video background recorder. A camera "in use" value is 1 for the back
 * camera and 0 for the front camera, as Camera1VideoRecorder keeps it.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {

    private static final String TAG = "CameraHelper";

    public static boolean hasBackFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) != -1;
    }

    public static boolean hasFrontFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;
    }

    /**
     * @return the id of the back camera for 1, of the front camera for 0, or -1 if there is none
     */
    public static int getCameraId(int cameraInUse) {
        if (cameraInUse == 1) {
            return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } else if (cameraInUse == 0) {
            return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return -1;
    }

    /**
     * @return the opened camera, or null if it can't be opened (in use or missing)
     */
    public static Camera getCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            DefaultLogger.e(TAG, "Camera " + cameraId + " is not available", e);
            return null;
        }
    }

    /**
     * The size whose aspect ratio is closest to width/height, and of those the one whose area is
     * closest to width*height. Null for an empty list.
     */
    public static Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double ratio = (double) width / Math.max(1, height);
        double minRatioDiff = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            minRatioDiff = Math.min(minRatioDiff, Math.abs((double) s.width / s.height - ratio));
        }
        Camera.Size best = null;
        double bestAreaDiff = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            double areaDiff = Math.abs((double) s.width * s.height - (double) width * height);
            if (Math.abs((double) s.width / s.height - ratio) <= minRatioDiff + 0.01 && areaDiff < bestAreaDiff) {
                best = s;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
