/*
 * Smooths accelerometer and magnetometer events with an exponential low-pass filter. From them it
 * derives an azimuth in [0, 360) through a rotation matrix, then pushes it to an optional compass
 * view and text label. The constructor looks up both default sensors, and stop unregisters this
 * listener from every sensor.
 */
package app.telescope;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Locale;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.utils.CompassView_sw;

@SuppressWarnings("deprecation")
public class CompassSensor implements SensorEventListener {

    private Sensor accelerometer;
    /**
     * Filtered gravity vector. It starts at zeros, so it creeps toward real readings over the
     * first events.
     */
    private float[] accelValues;

    /**
     * Latest azimuth in degrees, kept in [0, 360).
     */
    private float azimuth = 0f;
    private float lastAngle = 0f;

    private Sensor magnetometer;
    private float[] magneticValues;

    private TextView degreesText;
    private CompassView_sw compassView;
    private boolean showDirection = false;
    private SensorManager sensorManager;

    public CompassSensor(Context context) {
        magneticValues = new float[3];
        accelValues = new float[3];
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // low-pass filter the raw sensor readings
        final float alpha = 0.97f;
        // Locking on this serialises filter updates and view refreshes for this instance.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // Each reading contributes 3%. With a steady 9.8 starting from 0, one event gives
                // 0.294, and about 75 events reach roughly 90% of the reading.
                accelValues[0] = alpha * accelValues[0] + (1 - alpha) * event.values[0];
                accelValues[1] = alpha * accelValues[1] + (1 - alpha) * event.values[1];
                accelValues[2] = alpha * accelValues[2] + (1 - alpha) * event.values[2];
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                magneticValues[0] = alpha * magneticValues[0] + (1 - alpha)
                        * event.values[0];
                magneticValues[1] = alpha * magneticValues[1] + (1 - alpha)
                        * event.values[1];
                magneticValues[2] = alpha * magneticValues[2] + (1 - alpha)
                        * event.values[2];
            }

            float[] R = new float[9];
            float[] I = new float[9];

            // Only R is read afterwards, by getOrientation. getRotationMatrix returns false when
            // the filtered gravity is too small, as in the first events from zeros, and the update
            // is then skipped.
            boolean success = SensorManager.getRotationMatrix(R, I, accelValues,
                    magneticValues);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is in radians in [-π, π]. Adding 360 before the modulo maps e.g.
                // -90° to 270°.
                azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = (azimuth + 360f) % 360f;
                updateCompassView();
                updateLabel();
            }
        }
    }

    private void updateCompassView() {
        if (compassView != null) {
            compassView.setDegrees(azimuth);
        }
    }

    private void updateLabel() {

        if (degreesText == null) {
            return;
        }
        if (showDirection) {
            // The cast truncates, so 359.9 shows as 359.
            String direction = CompassDirections.fromDegrees((int) azimuth);
            degreesText.setText(String.format(Locale.US,"%d\u00b0%s", (int) azimuth, direction));
        } else {
            degreesText.setText(String.format(Locale.US,"%d\u00b0", (int) azimuth));
        }
    }

    public void setCompassView(CompassView_sw compassView) {
        this.compassView = compassView;
    }

    /**
     * Both label settings are read on each sensor update, and a null view disables the text.
     */
    public void setLabel(TextView degrees, boolean showDirection) {
        this.showDirection = showDirection;
        this.degreesText = degrees;
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }
}
