/*
 * Shapes the Robolectric device the screen tests run on, and drives it with touches, sensor events
 * and main-looper time. Tests call the camera and sensor setters before start, so that the new
 * screen finds that hardware. start sets the GLES version on the built activity's service before
 * setup creates it.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The phone the tests run on: its cameras, GLES 2 and the app's permissions. */
public final class Device {

    /** Gives the device `count` cameras (back first, then front) and returns camera 0's parameters. */
    public static Camera.Parameters cameras(int count) {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Only id 0 faces back, with orientation 90; every later id faces front at 270, so
            // cameras(3) gives one back and two front cameras.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // With a count of zero no camera is opened and null comes back.
        return count > 0 ? parameters(0) : null;
    }

    /** The parameters camera id reports; changes to them stay for later opens. */
    public static Camera.Parameters parameters(int id) {
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // Released before returning, so the test holds no open camera when a screen later opens
        // the same id.
        camera.release();
        return parameters;
    }

    public static void zoom(Camera.Parameters parameters, String ratios) {
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", ratios);
        // max-zoom is the last index of the ratio list: "100,150,200,400" has four entries, so
        // max-zoom is 3, and zoom starts at index 0. Ratios are in hundredths, as
        // Camera.Parameters reports them, so 400 is 4x.
        parameters.set("max-zoom", ratios.split(",").length - 1);
        parameters.set("zoom", 0);
    }

    /** Gives the device an accelerometer and a magnetometer and returns its sensor manager. */
    public static SensorManager sensors() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return manager;
    }

    public static void send(SensorManager manager, int type, float... values) {
        Sensor sensor = manager.getDefaultSensor(type);
        // getDefaultSensor finds only a sensor added through sensors; every event carries the same
        // timestamp, 1.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build(), sensor);
    }

    /** Sends a touch event with the action at x, y of the view. */
    public static void touch(View view, int action, float x, float y) {
        // x and y are in the view's own coordinates; down time and event time are both 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Lets the main thread run for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits ms of real time for the screens' java.util.Timer ticks, then runs what they posted. */
    public static void waitReal(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // idle runs only what is already due on the main looper; it does not move the looper's
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        // Only camera and external-storage write permissions are granted; any other permission is
        // left unchanged.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts a screen as the launcher does, on a device with GLES 2, up to onResume. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen);
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        // Set on the built but not yet created activity, so the GLES version is in place when
        // setup runs onCreate; 0x20000 carries major version 2 in its upper 16 bits.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        // setup runs create, start, postCreate and resume and makes the window visible, so the
        // caller gets a resumed, laid-out screen.
        return controller.setup();
    }
}
