/*
 * Implements CameraHelper.CameraApi on the legacy android.hardware.Camera API. It reports the
 * camera count and a camera's facing and sensor orientation, and opens a camera by index.
 * hasCamera asks findCameraId for the first camera with a matching facing value.
 */
package app.telescope;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraApiImpl implements CameraHelper.CameraApi {

    /**
     * Returns the index of the first camera whose facing equals type, or -1 when none matches or
     * enumeration throws. For example, with the back camera at 0 and the front at 1,
     * CAMERA_FACING_FRONT gives 1.
     */
    private int findCameraId(int type) {
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == type) {
                    return i;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return -1;
    }

    @Override
    public void fillCameraInfo(int facing, CameraHelper.CameraInfoHolder info) {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The int argument is passed to getCameraInfo as a camera index. If that call throws,
            // the holder keeps its previous values.
            Camera.getCameraInfo(facing, cameraInfo);
            info.facing = cameraInfo.facing;
            info.orientation = cameraInfo.orientation;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public boolean hasCamera(int facing) {
        return findCameraId(facing) != -1;
    }
}
