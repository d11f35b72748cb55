/*
 * Smooths accelerometer and magnetometer readings into a heading in degrees, then rotates a dial
 * against that heading and updates the degree and direction labels. After updateFromLocation
 * computes sun and moon azimuths from the UTC time and position, it also places sun and moon
 * markers on circles and rotates two rings. A single ExpiryTask is posted ten minutes after the
 * first fix and clears hasLocation, stopping that overlay until a new location arrives. Views are
 * attached through the setters, start registers both sensors and stop unregisters them.
 */
package app.telescope;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class OrientationTracker implements SensorEventListener {

    private Sensor accelerometer;
    private float[] accelValues;

    private float heading = 0f;

    private Sensor magnetometer;
    private float[] magneticValues;

    private TextView degreesText;
    private TextView directionText;
    /**
     * Set by a successful astronomy calculation and cleared by ExpiryTask; it gates the sun and
     * moon overlay.
     */
    boolean hasLocation;
    private ImageView dial;
    /**
     * Last heading, used as the start angle of the next dial animation.
     */
    public float dialRotation = 0f;
    private View innerMarker;
    public View outerMarker;
    public float sunAzimuth;
    public float moonAzimuth;
    /**
     * Previous end angles of the inner (moon) and outer (sun) ring animations. They are reused as
     * start angles, so each animation continues from where the last one stopped.
     */
    public float innerRotation = 0f;
    public float outerRotation = 0f;
    private ConstraintLayout.LayoutParams outerLayoutParams;
    private ConstraintLayout.LayoutParams innerLayoutParams;
    private View outerRing;
    private View innerRing;
    /**
     * True while an ExpiryTask is pending; it is package-visible so ExpiryTask can reset it.
     */
    boolean scheduled;
    private SensorManager sensorManager;

    public OrientationTracker(Context context) {
        magneticValues = new float[3];
        accelValues = new float[3];
        hasLocation = false;
        scheduled = false;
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
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Each event contributes 3% of the new reading, and both vectors start at zeros.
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

        // This returns false while the filtered gravity is still too small, and the update is then
        // skipped.
        boolean success = SensorManager.getRotationMatrix(R, I, accelValues,
                magneticValues);
        if (success) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);
            heading = (float) Math.toDegrees(orientation[0]);
            // Maps the radian azimuth from [-180, 180] to [0, 360), e.g. -90° becomes 270°.
            heading = (heading + 360f) % 360f;

            updateRotations();
            updateLabels();
        }
    }

    private void updateRotations() {
        // Nothing animates until setDial is called, even when markers and rings are set.
        if (dial == null) {
            return;
        }
        // When hasLocation is true, setOuterMarker, setInnerMarker and setRings must already have
        // been called, since the fields used below come from them.
        if (hasLocation) {
            // circleAngle places each marker at the body's bearing relative to the heading. For
            // example, the sun at 120° with heading 90° puts its marker at 30°; requestLayout
            // applies the change.
            outerLayoutParams.circleAngle = sunAzimuth - heading;
            innerLayoutParams.circleAngle = moonAzimuth - heading;
            outerMarker.requestLayout();
            innerMarker.requestLayout();
            // The ring turns by heading minus azimuth, which is -30° in the same example,
            // continuing from the stored outerRotation.
            RotateAnimation rotateAnimation = new RotateAnimation(outerRotation,
                    heading - sunAzimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            outerRotation = heading - sunAzimuth;
            rotateAnimation.setDuration(500);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setFillAfter(true);
            outerRing.startAnimation(rotateAnimation);
            RotateAnimation moonAnimation = new RotateAnimation(innerRotation,
                    heading - moonAzimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            innerRotation = heading - moonAzimuth;
            moonAnimation.setDuration(500);
            moonAnimation.setRepeatCount(0);
            moonAnimation.setFillAfter(true);
            innerRing.startAnimation(moonAnimation);
        }
        // The dial turns by -heading, starting from the previous heading. Going from 359 to 1
        // animates from -359 to -1, a 358° sweep.
        RotateAnimation dialAnimation = new RotateAnimation(-dialRotation, -heading,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        dialRotation = heading;
        dialAnimation.setDuration(500);
        dialAnimation.setRepeatCount(0);
        // setFillAfter keeps the end angle after the 500 ms run instead of snapping back.
        dialAnimation.setFillAfter(true);
        dial.startAnimation(dialAnimation);
    }

    private void updateLabels() {
        if (degreesText == null) {
            return;
        }
        String direction = CompassDirections.fromDegrees((int) heading);
        degreesText.setText(String.format(Locale.US,
                "%d°", (int) heading));
        // setTextViews sets directionText together with degreesText, which is checked above.
        directionText.setText(direction);
    }

    public void setDial(ImageView dial) {
        this.dial = dial;
    }

    public void setTextViews(TextView degrees, TextView direction) {
        this.directionText = direction;
        this.degreesText = degrees;
    }

    /**
     * The first non-null location posts one ExpiryTask for 600000 ms (ten minutes) on the calling
     * thread's Looper. Later calls before it fires only refresh the azimuths, so the overlay lasts
     * ten minutes from the cycle's first fix, not from the latest one.
     */
    public void updateFromLocation(Location current_location) {
        if (!scheduled) {
            // A null location with no expiry pending just returns. With one pending, the null is
            // dereferenced inside the try below, the exception is swallowed and the old azimuths
            // stay.
            if (current_location == null) {
                return;
            }
            scheduled = true;
            new Handler().postDelayed(new ExpiryTask(this), 600000);
        }
        try {
            Calendar date = Calendar.getInstance();
            // Calendar fields are read in UTC, and MONTH is zero-based, hence the +1. Longitude
            // and then latitude are passed in radians.
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            AstroCalculator astroCalculator =
                    new AstroCalculator(
                            date.get(Calendar.YEAR),
                            date.get(Calendar.MONTH) + 1,
                            date.get(Calendar.DAY_OF_MONTH),
                            date.get(Calendar.HOUR_OF_DAY),
                            date.get(Calendar.MINUTE),
                            date.get(Calendar.SECOND),
                            (current_location.getLongitude() * Math.PI) / 180,
                            current_location.getLatitude() * Math.PI / 180
                    );
            astroCalculator.compute();
            // Converts the azimuths back to degrees for the view angles.
            sunAzimuth = (float) (astroCalculator.sun.azimuth * (180 / Math.PI));
            moonAzimuth = (float) (astroCalculator.moon.azimuth * (180 / Math.PI));
            // Any exception before this line leaves hasLocation and the previous azimuths
            // unchanged.
            hasLocation = true;
        } catch (Exception ignored) {}

    }

    public void setInnerMarker(View innerMarker) {
        this.innerMarker = innerMarker;
        // Keeps the marker's ConstraintLayout params so circleAngle can be edited in place. A view
        // whose params are not ConstraintLayout.LayoutParams throws ClassCastException here.
        this.innerLayoutParams = (ConstraintLayout.LayoutParams) innerMarker.getLayoutParams();
    }

    public void setRings(View rotatingRing, View innerRing) {
        outerRing = rotatingRing;
        this.innerRing = innerRing;
    }

    public void setOuterMarker(View outerMarker) {
        this.outerMarker = outerMarker;
        outerLayoutParams = (ConstraintLayout.LayoutParams) outerMarker.getLayoutParams();
    }

    public void start() {
        try {
            // Registers both sensors at SENSOR_DELAY_GAME. A NullPointerException from either
            // registration is caught, so start returns normally.
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_GAME);
        } catch (NullPointerException ignored) {}
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

}
