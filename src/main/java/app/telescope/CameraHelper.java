/*
 * Routes camera queries and opening through a CameraApi, which is the CameraApiImpl built in the
 * constructor. It also computes the preview display orientation from the screen rotation and the
 * camera's facing and sensor orientation, which it fetches through fillCameraInfo.
 */
package app.telescope;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

    public interface CameraApi {
        void fillCameraInfo(int facing, CameraInfoHolder info);
        int getCameraCount();
        boolean hasCamera(int facing);
        Camera openCamera(int cameraId);
    }

    /**
     * Mutable holder that CameraApi.fillCameraInfo fills in.
     */
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

    private final CameraApi api;

    public CameraHelper() {
        api = new CameraApiImpl();
    }

    /**
     * Uses the same arithmetic as CameraController.computeImageRotation, but reads the camera info
     * through the CameraApi. If that lookup fails, the holder keeps facing 0 (CAMERA_FACING_BACK)
     * and orientation 0. ROTATION_90 then yields (0-90+360)%360=270.
     */
    public int getDisplayOrientation(Activity context, int cameraId) {
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        CameraInfoHolder holder = new CameraInfoHolder();
        fillCameraInfo(cameraId, holder);
        int result;
        if (holder.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (holder.orientation + degrees) % 360;
        } else {
            result = (holder.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public void fillCameraInfo(int facing, CameraInfoHolder info) {
        api.fillCameraInfo(facing, info);
    }

    public int getCameraCount() {
        return api.getCameraCount();
    }

    public boolean hasBackCamera() {
        return api.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean hasFrontCamera() {
        return api.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openCamera(int cameraId) {
        return api.openCamera(cameraId);
    }
}
