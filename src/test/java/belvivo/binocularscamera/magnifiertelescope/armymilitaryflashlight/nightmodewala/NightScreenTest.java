/*
 * Exercises MainActivity's night camera screen under Robolectric: zoom, exposure, colour effects,
 * torch, camera switch, compass, focus, permissions, photo and video saving, and settings kept
 * across pauses. setUp gives each test a fresh back and front camera whose back parameters offer
 * ratios of 1x, 1.5x, 2x and 4x. Tests then start a screen through Device, drive it with clicks,
 * timed holds and touches, and check labels, icons and the GL filter chain, reading private fields
 * by reflection. Each start replaces the activity field, so the helpers always look at the newest
 * screen, while back keeps pointing at the camera-0 parameters the screen changes.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.nightmodewala;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.Device;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;
import glcamera.CameraGLView;
import glcamera.ExposureFilter;
import glcamera.FilterGroup;
import glcamera.RecordingFilter;
import glcamera.TransformFilter;
import helpers.PhotoStore;
import helpers.TintFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class NightScreenTest {

    /**
     * Camera-0 parameters from setUp; the zoom, flash and focus assertions read the screen's
     * settings from this one object.
     */
    private Camera.Parameters back;
    /**
     * Overwritten by every start, so a test that starts twice asserts on the second screen only.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        back = Device.cameras(2);
        // Four ratios in hundredths, so max-zoom is 3 and the top camera zoom is 4x.
        Device.zoom(back, "100,150,200,400");
    }

    private MainActivity start() {
        activity = Device.start(MainActivity.class).get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // The resource id the ImageView's drawable was created from, which the tests match against
        // the selected and unselected icon ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private CameraGLView glView() {
        // The GL preview is expected as the first child of overlay_container; any other child
        // there fails the cast.
        return (CameraGLView) ((RelativeLayout) activity.findViewById(R.id.overlay_container)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    private <T> T filter(Class<T> type) {
        for (Object filter : ((FilterGroup) glView().getFilter()).getFilters()) {
            // Returns the first match in chain order, or null when the group holds none, which is
            // how the no-effect state is checked.
            if (type.isInstance(filter)) return (T) filter;
        }
        return null;
    }

    /** The tint's colour after GPUImage's init, which it runs on the GL thread at the first draw. */
    private float[] initializedTintColor() {
        TintFilter tint = filter(TintFilter.class);
        // Run here by hand, since no GL draw happens in the test.
        tint.onInitialized();
        return ReflectionHelpers.getField(tint, "color");
    }

    private boolean recorderFlipped() {
        return ReflectionHelpers.getField(filter(RecordingFilter.class), "flipped");
    }

    private void hold(int id, long ms) {
        View button = activity.findViewById(id);
        Device.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // Held for ms of the main looper's clock, so the button's repeated posts run as they would
        // while a finger stays down.
        Device.idle(ms);
        Device.touch(button, MotionEvent.ACTION_UP, 1, 1);
        // The extra 200 ms runs whatever the release posts before the caller asserts.
        Device.idle(200);
    }

    private void click(int id) {
        // performClick runs the click listener without any touch events, so press-and-hold
        // handling is not involved.
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensWithSavedDefaultsOnTheFilteredPreview() {
        // With one camera the switch button stays hidden; the device is then reset to two cameras
        // and the screen is restarted.
        Device.cameras(1);
        assertEquals(View.INVISIBLE, start().findViewById(R.id.switch_camera_button).getVisibility());

        Device.cameras(2);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_camera_button).getVisibility());
        assertNotNull(glView());
        // The first start opens camera 0, the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(" 1.0 X ZOOM", text(R.id.zoom_label));
        assertEquals("28.57 1 % AMP", text(R.id.amp_text));
        assertEquals(R.drawable.effect_green_selected, icon(R.id.effect_icon_green));
        assertEquals(R.drawable.effect_red, icon(R.id.effect_icon_red));
        // Read without onInitialized, unlike initializedTintColor, so the default green is already
        // in the field when the screen is created.
        assertArrayEquals(new float[]{0, 1, 0, 1}, ReflectionHelpers.getField(filter(TintFilter.class), "color"), 0);
        assertTrue(activity.findViewById(R.id.auto_focus_button).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_indicator).getVisibility());
        // The 360 px preview frame fits the 320 px wide screen.
        assertEquals(320f / 360f, activity.findViewById(R.id.preview_container).getScaleX(), 1e-4);
    }

    @Test
    public void effectButtonCyclesNoneRedGreenYellow() {
        start();
        // From the default green, one click selects yellow; the cycle then goes on to none, red
        // and back to green.
        click(R.id.effect_button);
        assertEquals(R.drawable.effect_yellow_selected, icon(R.id.effect_icon_yellow));
        assertEquals(R.drawable.effect_green, icon(R.id.effect_icon_green));
        assertArrayEquals(new float[]{1, 0.8235294f, 0, 1}, initializedTintColor(), 0);
        click(R.id.effect_button);
        // No effect removes the TintFilter from the chain entirely.
        assertNull(filter(TintFilter.class));
        assertEquals(R.drawable.effect_none_selected, icon(R.id.effect_icon_none));
        click(R.id.effect_button);
        assertArrayEquals(new float[]{1, 0, 0, 1}, initializedTintColor(), 0);
        click(R.id.effect_button);
        assertArrayEquals(new float[]{0, 1, 0, 1}, initializedTintColor(), 0);
    }

    @Test
    public void recorderIsFlippedOnlyWhereTheChainHandsItAnUpsideDownPicture() {
        start();
        // Neither the default green chain nor yellow, after the first click, flips the recorder.
        assertFalse(recorderFlipped());
        click(R.id.effect_button);
        assertFalse(recorderFlipped());
        // [Transform, Recording, Exposure]: the recorder is at place 1 of 3.
        click(R.id.effect_button);
        assertTrue(recorderFlipped());
        // With red the chain holds a tint again, and the recorder is no longer flipped.
        click(R.id.effect_button);
        assertFalse(recorderFlipped());
    }

    @Test
    public void heldZoomRepeatsWithAGrowingStepWithin1To45() {
        start();
        View zoomIn = activity.findViewById(R.id.zoom_in);
        // ACTION_DOWN steps at once, from 1.0 to 1.1; each 100 ms repeat then takes a bigger step,
        // 0.2 and then 0.3, reaching 1.6.
        Device.touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(" 1. 1 X ZOOM", text(R.id.zoom_label));
        Device.idle(100);
        assertEquals(" 1.3 X ZOOM", text(R.id.zoom_label));
        Device.idle(100);
        assertEquals(" 1.6 X ZOOM", text(R.id.zoom_label));
        // 1.6 lies between the ratios 150 and 200, so the camera uses index 1, the lower one.
        assertEquals(1, back.getZoom());
        assertEquals(1f, filter(TransformFilter.class).getTransform3D()[0], 0);
        Device.touch(zoomIn, MotionEvent.ACTION_UP, 1, 1);

        // Five seconds of holding runs past the top, and the label shows the value capped at 45.
        hold(R.id.zoom_in, 5000);
        assertEquals("45.0 X ZOOM", text(R.id.zoom_label));
        assertEquals("00.0 X 0000", text(R.id.zoom_text));
        // The top camera ratio is 4x; the GL transform supplies the rest: 45 / 4.
        assertEquals(3, back.getZoom());
        assertEquals(11.25f, filter(TransformFilter.class).getTransform3D()[0], 1e-4);

        // Holding zoom out just as long brings it back to the 1.0 floor and camera index 0.
        hold(R.id.zoom_out, 5000);
        assertEquals(" 1.0 X ZOOM", text(R.id.zoom_label));
        assertEquals("0.0 X 0000", text(R.id.zoom_text));
        assertEquals(0, back.getZoom());
    }

    @Test
    public void zoomIndexPicksTheLowerRatioOfTheBracketingPair() {
        start();
        // A level equal to a ratio picks the ratio below it: 1.5 matches 150, and the pair 100 and
        // 150 gives index 0.
        ReflectionHelpers.setField(activity, "zoomLevel", 1.5f);
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(activity, "findZoomIndex",
                ReflectionHelpers.ClassParameter.from(List.class, List.of(100, 150, 200, 400))));
        // 1.8 sits between 150 and 200, giving index 1.
        ReflectionHelpers.setField(activity, "zoomLevel", 1.8f);
        assertEquals(1, (int) ReflectionHelpers.callInstanceMethod(activity, "findZoomIndex",
                ReflectionHelpers.ClassParameter.from(List.class, List.of(100, 150, 200, 400))));
        // A single ratio leaves only index 0.
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(activity, "findZoomIndex",
                ReflectionHelpers.ClassParameter.from(List.class, List.of(100))));

        // Without camera zoom the GL transform does all of it.
        back.set("zoom-supported", "false");
        activity.setZoom(7f);
        assertEquals(7f, filter(TransformFilter.class).getTransform3D()[0], 0);
    }

    @Test
    public void heldExposureIsClampedToMinus2To5WithAmpLabels() {
        start();
        // The held button walks exposure until it clamps at 5; holding down then clamps it at -2,
        // and the amp labels follow each bound.
        hold(R.id.exposure_up, 5000);
        assertEquals(" 100 % AMP", text(R.id.amp_text));
        assertEquals("000 % 000", text(R.id.amp_sub_text));
        assertEquals(5f, (float) ReflectionHelpers.getField(filter(ExposureFilter.class), "exposure"), 0);
        hold(R.id.exposure_down, 5000);
        assertEquals("  0.000 % AMP", text(R.id.amp_text));
        assertEquals("00.000 % 000", text(R.id.amp_sub_text));
        assertEquals(-2f, (float) ReflectionHelpers.getField(filter(ExposureFilter.class), "exposure"), 0);
    }

    @Test
    public void captureFocusesThenSavesTheFilteredPicture() {
        List<Runnable> saves = new ArrayList<>();
        // AsyncTask work goes into saves instead of running, so the saving task is queued but
        // never run, and the test can see when it is handed off.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        Device.grantPermissions();
        start();
        click(R.id.capture_button);
        Camera camera = ReflectionHelpers.callInstanceMethod(activity, "getCamera");
        // Capture first asks for autofocus; no save is queued until the focus callback reports
        // success.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(saves.isEmpty());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(1, saves.size());

        // GPUImage's media scan puts the picture in the gallery and hands back its row; the app
        // offers that file once more, by its real path.
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + PhotoStore.folderName);
        // This insert is the first of the two counted below; the app's own insert for the saved
        // file is the second.
        Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        // The listener is read from the instance that encloses the queued runnable.
        GPUImageView.OnPictureSavedListener saved = ReflectionHelpers.getField(ReflectionHelpers.getField(saves.get(0), "this$0"), "listener");
        saved.onPictureSaved(row);
        // The app records the saved file as entry 0 of PhotoStore; that path is the one inserted
        // as _data and scanned.
        String path = PhotoStore.getInstance().getPath(0);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(2, inserts.size());
        assertEquals(path, inserts.get(1).getContentValues().get("_data"));
        assertEquals(Set.of(path), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void recordStartsAndStopsAVideoInTheAlbum() throws Exception {
        Device.grantPermissions();
        ActivityController<MainActivity> controller = Device.start(MainActivity.class);
        activity = controller.get();
        // Starting a recording disables the thumbnail and the camera switch until it stops.
        click(R.id.record_button);
        assertFalse(activity.findViewById(R.id.thumbnail).isEnabled());
        assertFalse(activity.findViewById(R.id.switch_camera_button).isEnabled());
        // The effect button has no effect while recording: green stays selected.
        click(R.id.effect_button);
        assertEquals(R.drawable.effect_green_selected, icon(R.id.effect_icon_green));
        // 1.3 s of real time lets the recording timer show one second.
        Device.waitReal(1300);
        assertEquals("00:00:0 1", text(R.id.timer_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rec_indicator).getVisibility());

        click(R.id.record_button);
        String video = PhotoStore.getInstance().getPath(0);
        // The file is named with eight digits, an underscore and six digits, under Pictures and
        // the PhotoStore folder.
        assertTrue(video, video.matches(".*/Pictures/" + PhotoStore.folderName + "/\\d{8}_\\d{6}\\.mp4"));
        assertTrue(activity.findViewById(R.id.thumbnail).isEnabled());
        assertTrue(activity.findViewById(R.id.switch_camera_button).isEnabled());
        assertEquals("00:00:00", text(R.id.timer_text));
        // The stopped video is the first insert, made into the external video table with its path
        // as _data.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals(video, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_data"));

        // Leaving the screen mid-recording stores the video too and resets the timer.
        click(R.id.record_button);
        Device.waitReal(1300);
        controller.pause();
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertTrue(activity.findViewById(R.id.thumbnail).isEnabled());
        assertEquals("00:00:00", text(R.id.timer_text));
    }

    @Test
    public void torchTogglesWhereTheDeviceHasAFlash() {
        start();
        click(R.id.flash_button);
        // Without the flash feature the button only shows this toast.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        // The feature is set on the application's package manager, so the second start sees it.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        start();
        click(R.id.flash_button);
        assertEquals("torch", back.getFlashMode());
        assertTrue(activity.findViewById(R.id.flash_button).isSelected());
        click(R.id.flash_button);
        assertEquals("off", back.getFlashMode());
        assertFalse(activity.findViewById(R.id.flash_button).isSelected());
    }

    @Test
    public void switchTurnsTheTorchOffAndOpensTheNextCamera() {
        // Flash is enabled before start, so the flash click turns the torch on before the switch.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        start();
        click(R.id.flash_button);
        click(R.id.switch_camera_button);
        // back still holds camera 0's parameters, so this checks that the torch was turned off on
        // the camera being left.
        assertEquals("off", back.getFlashMode());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(" 1.0 X ZOOM", text(R.id.zoom_label));
    }

    @Test
    public void compassToggleShowsAndHidesTheIndicator() {
        start();
        click(R.id.compass_toggle);
        assertEquals(View.GONE, activity.findViewById(R.id.compass_indicator).getVisibility());
        click(R.id.compass_toggle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_indicator).getVisibility());
    }

    @Test
    public void focusByTapWhenAutofocusIsOffAndByMovementWhenOn() throws Exception {
        // Sensors are added before start, so the screen finds them when it starts.
        SensorManager sensors = Device.sensors();
        start();
        Camera camera = ReflectionHelpers.callInstanceMethod(activity, "getCamera");
        Device.send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        // Two accelerometer readings 2 apart on x count as movement; with autofocus on by default,
        // the screen asks for focus within 2 s of real time.
        Device.send(sensors, Sensor.TYPE_ACCELEROMETER, 2, 0, 9.8f);
        Device.waitReal(2000);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        click(R.id.auto_focus_button);
        assertFalse(activity.findViewById(R.id.auto_focus_button).isSelected());
        // A tap on the GL view with autofocus off switches the focus mode to auto and sets one
        // focus area.
        Device.touch(glView(), MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals("auto", back.getFocusMode());
        assertEquals(1, back.getFocusAreas().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.focus_indicator).getVisibility());

        // A camera without focus areas keeps its mode and shows no indicator.
        back.set("max-num-focus-areas", 0);
        back.setFocusMode("fixed");
        // The screen is restarted so that it reads the changed parameters before the tap.
        start();
        click(R.id.auto_focus_button);
        Device.touch(glView(), MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals("fixed", back.getFocusMode());
        assertEquals(View.GONE, activity.findViewById(R.id.focus_indicator).getVisibility());
    }

    @Test
    public void permissionsAreAskedRetriedOrExplained() {
        start();
        click(R.id.capture_button);
        // Without granted permissions, capture asks with request code 100; a grant result of 0,
        // PERMISSION_GRANTED, then resumes the capture, which asks for autofocus.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        Camera camera = ReflectionHelpers.callInstanceMethod(activity, "getCamera");
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Device.idle(1000);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        start();
        click(R.id.record_button);
        // Recording asks with code 200; a result of -1, PERMISSION_DENIED, shows the permission
        // panel with the video message.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_panel).getVisibility());
        assertEquals(activity.getString(R.string.video_permission_message), text(R.id.message_text));
        // Back closes only the panel, not the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.permission_panel).getVisibility());
        assertFalse(activity.isFinishing());

        // The turn-on button opens this app's details page in the system settings.
        activity.btnTurnOn_Click(null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
    }

    @Test
    public void settingsAreSavedOnPauseAndReadOnCreate() {
        ActivityController<MainActivity> controller = Device.start(MainActivity.class);
        activity = controller.get();
        // Zoom to 45, yellow effect, compass hidden and autofocus off; pause saves these, and the
        // next create reads them.
        hold(R.id.zoom_in, 5000);
        click(R.id.effect_button);
        click(R.id.compass_toggle);
        click(R.id.auto_focus_button);
        controller.pause();

        start();
        assertEquals("45.0 X ZOOM", text(R.id.zoom_label));
        assertEquals(R.drawable.effect_yellow_selected, icon(R.id.effect_icon_yellow));
        assertEquals(View.GONE, activity.findViewById(R.id.compass_indicator).getVisibility());
        assertFalse(activity.findViewById(R.id.auto_focus_button).isSelected());
    }
}
