/*
 * Holds one legacy Camera at a time, plus exposure and white-balance values kept per camera index
 * and persisted through SharedPrefs for indices 0 and 1. The opened camera is handed to a
 * GPUImageView for preview. The expected order is loadSettings, which fills both maps and the
 * current index, then setRenderer, then startCamera, which opens and configures the camera.
 * stopCamera releases it; switchCamera stops, advances the index and starts again. Exposure is
 * only stored here, while startCamera applies the stored white balance to the driver.
 */
package app.telescope;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

@SuppressWarnings("deprecation")
public class CameraController {

    /**
     * Index of the active camera. It keys both settings maps and is saved as currentCameraId.
     */
    private int cameraId;
    private Camera camera;
    /**
     * Raw map from camera index to boxed exposure. getExposure and saveSettings unbox its entries,
     * so they need the entries that loadSettings puts for indices 0 and 1.
     */
    private final HashMap exposures;
    /**
     * Read once at construction. switchCamera cycles the index through 0 to cameraCount-1.
     */
    public final int cameraCount;
    /**
     * Raw map from camera index to white-balance name. An empty string means no choice was stored.
     */
    private final HashMap whiteBalances;
    private Activity activity;
    private GPUImageView renderer;

    public CameraController(Activity activity) {
        this.activity = activity;
        this.exposures = new HashMap<Integer, Integer>();
        this.whiteBalances = new HashMap<Integer, String>();
        cameraCount = Camera.getNumberOfCameras();
    }

    public void enableContinuousFocus() {
        try {
            // With no open camera this throws NullPointerException, which the catch below logs.
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Clearing the focus areas hands region choice back to the driver. It is done only
            // when the device supports focus areas.
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }
            camera.setParameters(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void enableContinuousVideoFocus() {
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(null);
            }
            camera.setParameters(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Computes the degrees the camera image must turn to match the display. Front cameras add the
     * display rotation to the sensor orientation; back cameras subtract it. For example, a back
     * sensor at 90 with ROTATION_90 gives (90-90+360)%360=0, and a front sensor at 270 with
     * ROTATION_90 gives (270+90)%360=0.
     */
    public int computeImageRotation(Activity context, int cameraId) {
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
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo, e.g. 0-270+360=90.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public int getExposure() {
        // Unboxing throws NullPointerException when no exposure is stored for the current index.
        return (Integer) exposures.get(cameraId);
    }

    /**
     * setRenderer must have been called first. The parameters are applied before the camera is
     * handed to the renderer. A camera that cannot be opened throws, with the cause attached.
     */
    public void startCamera() {
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new RuntimeException("Camera " + cameraId + " could not be opened", e);
        }
        Camera.Parameters params = camera.getParameters();
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // A null or empty stored name leaves the driver's own white balance in place.
        String wb = (String) whiteBalances.get(cameraId);
        // hasWhiteBalance queries the field set by Camera.open above, so this check must come
        // after the open.
        if (hasWhiteBalance()) {
            if (wb != null && !wb.isEmpty()) {
                params.setWhiteBalance(wb);
            }
        }
        camera.setParameters(params);
        // The rotation and the front-facing flag let GPUImage turn and mirror the preview to match
        // the screen.
        int orientation = computeImageRotation(activity, cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        renderer.getGPUImage().setUpCamera(camera, orientation, flipHorizontal, false);
    }

    public void stopCamera() {
        if (camera != null) {
            // Clears the preview callback before release, then nulls the field. A second call is
            // then a no-op, and the capability checks report false.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Missing keys fall back to an empty white balance, exposure 0 and camera index 0. Only
     * indices 0 and 1 are loaded.
     */
    public void loadSettings(Context context) {
        whiteBalances.put(
                0, SharedPrefs.readString(context, "currentWhiteBalanceCam0", ""));
        whiteBalances.put(
                1, SharedPrefs.readString(context, "currentWhiteBalanceCam1", ""));
        exposures.put(0, SharedPrefs.readInt(context, "currentExposureCam0", 0));
        exposures.put(1, SharedPrefs.readInt(context, "currentExposureCam1", 0));
        cameraId = SharedPrefs.readInt(context, "currentCameraId", 0);
    }

    /**
     * Needs loadSettings first, because unboxing an absent exposure entry throws. A null white
     * balance is skipped by SharedPrefs.writeString, so the stored value stays.
     */
    public void saveSettings(Context context) {
        SharedPrefs.writeString(
                context, "currentWhiteBalanceCam0", (String) whiteBalances.get(0));
        SharedPrefs.writeString(
                context, "currentWhiteBalanceCam1", (String) whiteBalances.get(1));
        SharedPrefs.writeInt(
                context, "currentExposureCam0", (Integer) exposures.get(0));
        SharedPrefs.writeInt(
                context, "currentExposureCam1", (Integer) exposures.get(1));
        SharedPrefs.writeInt(
                context, "currentCameraId", cameraId);
    }

    public void setExposure(int exposure) {
        // The value is stored under the current index only; nothing is sent to the open camera.
        this.exposures.put(cameraId, exposure);
    }

    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalances.put(cameraId, whiteBalance);
    }

    public void setRenderer(GPUImageView renderer) {
        this.renderer = renderer;
    }

    public boolean hasExposureControl() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            try {
                int min = params.getMinExposureCompensation();
                int max = params.getMaxExposureCompensation();
                // Both bounds must be non-zero. For example, min -4 and max 4 gives true, while 0
                // and 0 gives false.
                return min != 0 && max != 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public boolean hasWhiteBalance() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> balances = params.getSupportedWhiteBalance();
            if (balances != null) {
                try {
                    // True when the driver lists at least one white-balance mode.
                    return balances.size() > 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    public void switchCamera() {
        // With zero or one camera nothing happens. Otherwise the index wraps, e.g. with 2 cameras,
        // 1 becomes (1+1)%2=0.
        if (cameraCount > 1) {
            stopCamera();
            cameraId = (cameraId + 1) % cameraCount;
            startCamera();
        }
    }
}
