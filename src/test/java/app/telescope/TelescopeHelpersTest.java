/*
 * Robolectric tests for the telescope helpers. They cover compass and orientation tracking driven
 * by sensor readings sent through Device, the compass-point and sun-and-moon calculations,
 * location expiry, camera helpers, density conversion, typefaces, preferences and resource ids.
 * The point helpers turn readings into a device lying flat with a chosen heading.
 */
package app.telescope;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.text.TextPaint;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.Device;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.utils.CompassView_sw;

@RunWith(RobolectricTestRunner.class)
public class TelescopeHelpersTest {

    /**
     * The test application; Robolectric creates a fresh one for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Holds the device flat with its top pointing east (north along its -x axis), or west (north
     * along +x), for long enough to pass the low-pass filter.
     */
    private static void point(SensorManager sensors, float northAlongX) {
        // Gravity along +z means the screen faces up, and the field's horizontal part lies along x
        // alone.
        for (int i = 0; i < 20; i++) {
            Device.send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
            Device.send(sensors, Sensor.TYPE_MAGNETIC_FIELD, northAlongX, 0, -40);
        }
    }

    private static void pointEast(SensorManager sensors) {
        // A field of -20 along x puts north to the left of the top edge, so the top faces east,
        // heading 90.
        point(sensors, -20);
    }

    private static void register(SensorManager sensors, CompassSensor compass) {
        // These tests register CompassSensor by hand for both sensors and stop it through its own
        // stop().
        sensors.registerListener(compass, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensors.registerListener(compass, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Test
    public void orientationTrackerTurnsTheDialAndSetsTheLabels() {
        SensorManager sensors = Device.sensors();
        OrientationTracker tracker = new OrientationTracker(context);
        ImageView dial = new ImageView(context);
        TextView degrees = new TextView(context);
        TextView direction = new TextView(context);
        tracker.setDial(dial);
        tracker.setTextViews(degrees, direction);
        tracker.start();
        // A heading of 90 must appear as "90°" and "E", must set the dial's rotation to 90 with an
        // animation, and stop() must unregister the tracker.
        pointEast(sensors);
        assertEquals("90°", degrees.getText().toString());
        assertEquals("E", direction.getText().toString());
        assertEquals(90f, tracker.dialRotation, 0.01);
        assertNotNull(dial.getAnimation());
        tracker.stop();
        assertFalse(shadowOf(sensors).hasListener(tracker));
    }

    @Test
    public void compassSensorTurnsItsViewWithOrWithoutTheDirection() {
        SensorManager sensors = Device.sensors();
        CompassSensor compass = new CompassSensor(context);
        CompassView_sw view = new CompassView_sw(context);
        TextView label = new TextView(context);
        compass.setCompassView(view);
        // true adds the compass point after the degrees.
        compass.setLabel(label, true);
        register(sensors, compass);
        pointEast(sensors);
        assertEquals("90°E", label.getText().toString());
        // -90 matches CompassView_sw turning the dial against the heading.
        assertEquals(-90f, view.getRotation(), 0.01);
        compass.setLabel(label, false);
        // Switching the label mode takes effect at the next reading.
        pointEast(sensors);
        assertEquals("90°", label.getText().toString());
        compass.stop();
        assertFalse(shadowOf(sensors).hasListener(compass));

        // Facing west the -90° azimuth wraps to 270°.
        CompassSensor west = new CompassSensor(context);
        west.setLabel(label, true);
        register(sensors, west);
        point(sensors, 20);
        assertEquals("270°W", label.getText().toString());
    }

    @Test
    public void compassPointsOwnThe45DegreesAroundThem() {
        // Each pair straddles a rounding boundary: 22/23, 67/68 and 337/338.
        int[] headings = {0, 22, 23, 67, 68, 90, 180, 270, 315, 337, 338, 359};
        String[] points = {"N", "N", "NE", "NE", "E", "E", "S", "W", "NW", "NW", "N", "N"};
        for (int i = 0; i < headings.length; i++) {
            assertEquals("heading " + headings[i], points[i], CompassDirections.fromDegrees(headings[i]));
        }
    }

    @Test
    public void sunAndMoonAzimuthsMatchAPublishedEphemeris() {
        // PyEphem 4.1.4, topocentric: latitude, east longitude, UTC date and time, sun and moon azimuth.
        double[][] reference = {
                {51.5074, -0.1278, 2024, 6, 21, 12, 0, 0, 178.81, 15.55},
                {-33.8688, 151.2093, 2024, 3, 1, 3, 30, 0, 319.54, 219.31},
                {40.7128, -74.006, 2025, 12, 16, 20, 15, 30, 226.42, 252.51},
                {0.0, 0.0, 2026, 9, 23, 6, 0, 0, 90.10, 249.16},
                {35.6762, 139.6503, 2026, 1, 10, 15, 45, 0, 45.30, 109.92},
                {64.1466, -21.9426, 2026, 12, 16, 9, 30, 0, 127.81, 44.80}};
        for (double[] r : reference) {
            // Reference rows put latitude first, while the constructor takes longitude first; both
            // are converted to radians.
            AstroCalculator astro = new AstroCalculator((int) r[2], (int) r[3], (int) r[4], (int) r[5], (int) r[6], (int) r[7],
                    Math.toRadians(r[1]), Math.toRadians(r[0]));
            astro.compute();
            // The tolerances follow the class's stated accuracy: 1° for the sun and 2° for the
            // moon.
            assertEquals(r[8], Math.toDegrees(astro.sun.azimuth), 1.0);
            assertEquals(r[9], Math.toDegrees(astro.moon.azimuth), 2.0);
        }
    }

    @Test
    public void aLocationDrivesTheRingsAndMarkersUntilItExpires() {
        SensorManager sensors = Device.sensors();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConstraintLayout layout = new ConstraintLayout(activity);
        View sunMarker = new View(activity);
        View moonMarker = new View(activity);
        View sunRing = new View(activity);
        View moonRing = new View(activity);
        layout.addView(sunMarker, new ConstraintLayout.LayoutParams(10, 10));
        layout.addView(moonMarker, new ConstraintLayout.LayoutParams(10, 10));
        OrientationTracker tracker = new OrientationTracker(activity);
        tracker.setDial(new ImageView(activity));
        tracker.setOuterMarker(sunMarker);
        tracker.setInnerMarker(moonMarker);
        tracker.setRings(sunRing, moonRing);
        tracker.start();
        Location london = new Location("gps");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        // Read right next to the update so both calculations use nearly the same time; 0.1° covers
        // the few seconds between them.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        tracker.updateFromLocation(london);
        AstroCalculator astro = new AstroCalculator(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), Math.toRadians(-0.1278), Math.toRadians(51.5074));
        astro.compute();
        assertEquals(Math.toDegrees(astro.sun.azimuth), tracker.sunAzimuth, 0.1);
        assertEquals(Math.toDegrees(astro.moon.azimuth), tracker.moonAzimuth, 0.1);

        pointEast(sensors);
        ConstraintLayout.LayoutParams sun = (ConstraintLayout.LayoutParams) sunMarker.getLayoutParams();
        ConstraintLayout.LayoutParams moon = (ConstraintLayout.LayoutParams) moonMarker.getLayoutParams();
        // Markers sit at azimuth minus heading: with a heading of 90, a sun at 180 gets a circle
        // angle of 90.
        assertEquals(tracker.sunAzimuth - 90f, sun.circleAngle, 0.01);
        assertEquals(tracker.moonAzimuth - 90f, moon.circleAngle, 0.01);
        // The sun ring turns by heading minus azimuth.
        assertEquals(90f - tracker.sunAzimuth, tracker.outerRotation, 0.01);
        assertNotNull(sunRing.getAnimation());
        // Each ring turns on from where its last turn ended.
        float sunWas = tracker.outerRotation, moonWas = tracker.innerRotation;
        // One reading is enough to start new ring animations, each beginning at the ring's
        // previous rotation.
        Device.send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        assertEquals(sunWas, (float) ReflectionHelpers.getField(sunRing.getAnimation(), "mFromDegrees"), 0);
        assertEquals(moonWas, (float) ReflectionHelpers.getField(moonRing.getAnimation(), "mFromDegrees"), 0);

        // After 599 s the location is still held. One more second makes 600 s, which expires it
        // and clears the scheduled check.
        Device.idle(599_000);
        assertTrue(tracker.hasLocation);
        Device.idle(1_000);
        assertFalse(tracker.hasLocation);
        assertFalse(tracker.scheduled);
        // Reset so that any marker update after expiry would show up in the next assertion.
        sun.circleAngle = 0;
        pointEast(sensors);
        assertEquals(0f, sun.circleAngle, 0);
        // A fresh fix schedules the expiry again.
        tracker.updateFromLocation(london);
        assertTrue(tracker.scheduled);
        assertTrue(tracker.hasLocation);
    }

    @Test
    public void cameraHelperGivesOrientationPresenceAndCount() {
        // Two cameras; the assertions read id 0 as the back camera and id 1 as the front one.
        Device.cameras(2);
        Activity activity = Robolectric.setupActivity(Activity.class);
        CameraHelper helper = new CameraHelper();
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        int[] back = {90, 0, 270, 180};
        int[] front = {270, 0, 90, 180};
        for (int i = 0; i < 4; i++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(back[i], helper.getDisplayOrientation(activity, 0));
            assertEquals(front[i], helper.getDisplayOrientation(activity, 1));
        }
        assertEquals(2, helper.getCameraCount());
        assertTrue(helper.hasBackCamera());
        assertTrue(helper.hasFrontCamera());
        assertNotNull(helper.openCamera(1));

        // The count has to follow a change in the camera list without a new helper.
        Device.cameras(1);
        assertEquals(1, helper.getCameraCount());
        assertFalse(helper.hasFrontCamera());
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replaces Camera.open(int) in every test configured with this shadow.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraControllerReportsACameraItCannotOpen() {
        CameraController controller = new CameraController(Robolectric.setupActivity(Activity.class));
        RuntimeException failure = assertThrows(RuntimeException.class, controller::startCamera);
        // startCamera wraps the open failure, so the thrown exception's cause carries the original
        // message.
        assertEquals("Fail to connect to camera service", failure.getCause().getMessage());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void densityConversions() {
        // The xxhdpi qualifier fixes the display metrics that both conversions read; the
        // dropdown's result is 16 times xdpi / 160, rounded.
        assertEquals(4, DensityUtil.dpToPx(1.5f));
        float xdpi = context.getResources().getDisplayMetrics().xdpi;
        assertEquals(Math.round(16 * xdpi / 160f), new DropdownPanel().dpToPixels(16));
    }

    @Test
    public void typefacesComeFromAssetsFontsOrNull() {
        // Null, empty and missing names all give null rather than an exception.
        assertNull(TypefaceCache.loadTypeface(context, null));
        assertNull(TypefaceCache.loadTypeface(context, ""));
        assertNull(TypefaceCache.loadTypeface(context, "missing.ttf"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customTypefaceSpanSimulatesTheStylesTheNewFontLacks() {
        // Native graphics mode makes Typeface and TextPaint behave as they do on a device.
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        // The paint asks for bold italic but the new font has neither style, so bold is faked, the
        // text is skewed by -0.25, and the span's typeface replaces the old one.
        new CustomTypefaceSpan("sans", Typeface.DEFAULT).updateDrawState(paint);
        assertTrue(paint.isFakeBoldText());
        assertEquals(-0.25f, paint.getTextSkewX(), 0);
        assertEquals(Typeface.DEFAULT, paint.getTypeface());

        TextPaint plain = new TextPaint();
        // The paint asks for no style, so nothing is faked even though the font itself is bold.
        new CustomTypefaceSpan("sans", Typeface.DEFAULT_BOLD).updateMeasureState(plain);
        assertFalse(plain.isFakeBoldText());
        assertEquals(0f, plain.getTextSkewX(), 0);
    }

    @Test
    public void sharedPrefsKeepAStringWhenNullIsWritten() {
        SharedPrefs.writeString(context, "key", "kept");
        // Writing null leaves the stored value in place, and an unknown key returns the caller's
        // default.
        SharedPrefs.writeString(context, "key", null);
        assertEquals("kept", SharedPrefs.readString(context, "key", ""));
        assertEquals("none", SharedPrefs.readString(context, "other", "none"));
    }

    @Test
    public void resourceIdsNameThreeIcons() {
        // Three icon ids, each resolving to a drawable, with first_icon first.
        assertEquals(3, ResourceIds.iconResIds.length);
        for (int id : ResourceIds.iconResIds) {
            assertNotNull(context.getDrawable(id));
        }
        assertEquals(R.drawable.first_icon, ResourceIds.iconResIds[0]);
    }
}
