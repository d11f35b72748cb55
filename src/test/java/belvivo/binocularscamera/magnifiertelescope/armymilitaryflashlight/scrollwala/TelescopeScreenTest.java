/*
 * Drives the telescope camera screen MainAsadc under Robolectric with simulated cameras, and
 * checks that its wheels, buttons, menus and permission prompts change both the views and the
 * camera parameters. setUp installs two cameras and gives the returned parameters zoom ratios and
 * focus modes, and each test then starts an activity through Device. The helpers find views on
 * whichever activity the last start stored. Assertions read camera state from that same parameters
 * object, so the screen must apply its changes there. Several tests pause the controller to check
 * what SharedPrefs holds for the next start.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.scrollwala;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.telescope.SharedPrefs;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.Device;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;
import glcamera.CameraGLView;
import glcamera.FilterGroup;
import glcamera.TransformFilter;
import helpers.PhotoStore;

@RunWith(RobolectricTestRunner.class)
public class TelescopeScreenTest {

    /**
     * Parameters returned by Device.cameras(2). The zoom, exposure, white balance, flash and focus
     * assertions read the screen's changes from this object, and setUp gives it zoom ratios 100 to
     * 400 (1.0x to 4.0x) and three focus modes.
     */
    private Camera.Parameters back;
    /**
     * Set by every start, so text, click, drag, camera and previewScale always act on the activity
     * started most recently.
     */
    private MainAsadc activity;

    @Before
    public void setUp() {
        // Two cameras make the switch button visible, as the first test shows by comparing against
        // one camera.
        back = Device.cameras(2);
        Device.zoom(back, "100,150,200,400");
        back.set("focus-mode-values", "auto,continuous-picture,continuous-video");
    }

    private MainAsadc start() {
        activity = Device.start(MainAsadc.class).get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Fetches the activity's own Camera through its getCamera method by reflection, so the
     * ShadowCamera can report whether autofocus was requested.
     */
    private Camera camera() {
        return ReflectionHelpers.callInstanceMethod(activity, "getCamera");
    }

    /** Drags a wheel by the distance along its longer side. */
    private void drag(int id, float distance) {
        View wheel = activity.findViewById(id);
        // A wheel at least as wide as it is tall counts as horizontal. There a positive distance
        // moves right; on a vertical wheel y is negated, so a positive distance moves up.
        boolean horizontal = wheel.getWidth() >= wheel.getHeight();
        // Down at the origin, one move by the whole distance, then up, so the wheel sees a single
        // drag step.
        Device.touch(wheel, MotionEvent.ACTION_DOWN, 0, 0);
        Device.touch(wheel, MotionEvent.ACTION_MOVE, horizontal ? distance : 0, horizontal ? 0 : -distance);
        Device.touch(wheel, MotionEvent.ACTION_UP, 0, 0);
    }

    /**
     * Takes the GL preview in the container and casts the first filter of its FilterGroup to
     * TransformFilter, then returns entry 0 of that filter's 3D transform. The zoom test expects 1
     * while the camera can still zoom, and 8 at 32x.
     */
    private float previewScale() {
        CameraGLView preview = (CameraGLView) ((RelativeLayout) activity.findViewById(R.id.preview_container)).getChildAt(0);
        return ((TransformFilter) ((FilterGroup) preview.getFilter()).getFilters().get(0)).getTransform3D()[0];
    }

    @Test
    public void opensWithTheSavedSettingsAndTheCamerasControls() {
        // With one camera and no white-balance values set, the switch button is invisible and the
        // white-balance button is gone.
        Device.cameras(1);
        start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_switch_camera).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_white_balance).getVisibility());

        Device.cameras(2);
        // White-balance values on camera 0 bring its button back, and the exposure stored under
        // the camera-0 key is read at start.
        Device.parameters(0).set("whitebalance-values", "auto,daylight");
        SharedPrefs.writeInt(RuntimeEnvironment.getApplication(), "currentExposureCam0", 3);
        start();
        // The container's first child is the GL preview, which previewScale and the tap test rely
        // on.
        assertTrue(((RelativeLayout) activity.findViewById(R.id.preview_container)).getChildAt(0) instanceof CameraGLView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_switch_camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_white_balance).getVisibility());
        // Stored compensation 3 on a -6..6 camera is 75 %.
        assertEquals("75%", text(R.id.txt_exposure));
        // With nothing else stored, zoom starts at 1.0x and grid and autofocus start selected.
        assertEquals("1.0x", text(R.id.txt_zoom));
        assertTrue(activity.findViewById(R.id.btn_grid).isSelected());
        assertTrue(activity.findViewById(R.id.btn_auto_focus).isSelected());

        // A camera without exposure compensation shows no percentage.
        Device.parameters(0).set("min-exposure-compensation", 0);
        start();
        assertEquals("", text(R.id.txt_exposure));
    }

    @Test
    public void zoomWheelZoomsWithin1To32ByCameraStepsThenPreviewScale() {
        start();
        // A drag of 150 takes zoom from 1.0x to 2.5x. The camera is set to step 2 (ratio 200,
        // below 2.5x) and the preview stays unscaled.
        drag(R.id.zoom_seek_bar, 150);
        assertEquals("2.5x", text(R.id.txt_zoom));
        assertEquals(2, back.getZoom());
        assertEquals(1f, previewScale(), 0);
        // A drag far past the end clamps at 32.0x. The camera stops at its last step, 3 (4.0x),
        // and the preview scales the rest, 32 / 4 = 8.
        drag(R.id.zoom_seek_bar, 5000);
        assertEquals("32.0x", text(R.id.txt_zoom));
        assertEquals(3, back.getZoom());
        assertEquals(8f, previewScale(), 1e-4);
        // Dragging far back clamps at 1.0x and step 0.
        drag(R.id.zoom_seek_bar, -5000);
        assertEquals("1.0x", text(R.id.txt_zoom));
        assertEquals(0, back.getZoom());
    }

    @Test
    public void exposureWheelMapsPercentOntoTheCompensationRange() {
        start();
        assertEquals("50%", text(R.id.txt_exposure));
        // Starts at 50%, compensation 0 on the -6..6 range. A drag of 100 adds 10 points, and 60%
        // maps to (60 - 50) / 50 × 6 = 1.2, which the camera receives as 1.
        drag(R.id.exposure_seek_bar, 100);
        assertEquals("60%", text(R.id.txt_exposure));
        assertEquals(1, back.getExposureCompensation());
        // Large drags clamp at 0% and 100%, the ends -6 and 6 of the range.
        drag(R.id.exposure_seek_bar, -2000);
        assertEquals("0%", text(R.id.txt_exposure));
        assertEquals(-6, back.getExposureCompensation());
        drag(R.id.exposure_seek_bar, 2000);
        assertEquals("100%", text(R.id.txt_exposure));
        assertEquals(6, back.getExposureCompensation());
    }

    @Test
    public void whiteBalanceMenuListsMarksAppliesAndSavesThePick() {
        // Four values, with incandescent current. The menu rows show them in upper case, with
        // cloudy-daylight shown as CLOUDY, and mark the current one as selected, which the loop
        // records with a star.
        back.set("whitebalance-values", "auto,incandescent,cloudy-daylight,sepia-mode");
        back.setWhiteBalance("incandescent");
        ActivityController<MainAsadc> controller = Device.start(MainAsadc.class);
        activity = controller.get();
        RelativeLayout container = activity.findViewById(R.id.white_balance_container);
        click(R.id.btn_white_balance);
        // Clicking the button put a ListView into the container as its first child.
        ListView list = (ListView) container.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            titles.add(row.getText() + (row.isSelected() ? "*" : ""));
        }
        assertEquals(List.of("AUTO", "INCANDESCENT*", "CLOUDY", "SEPIA-MODE"), titles);

        // Picking row 2 applies cloudy-daylight and removes the list. Two more clicks open the
        // list and close it again, leaving the container empty.
        list.performItemClick(null, 2, 2);
        assertEquals("cloudy-daylight", back.getWhiteBalance());
        assertEquals(0, container.getChildCount());
        click(R.id.btn_white_balance);
        click(R.id.btn_white_balance);
        assertEquals(0, container.getChildCount());
        // Pausing saves the pick under the camera-0 key.
        controller.pause();
        assertEquals("cloudy-daylight", SharedPrefs.readString(activity, "currentWhiteBalanceCam0", ""));
    }

    @Test
    public void gridAndModeButtonsToggle() {
        start();
        // The grid starts selected; one click deselects the button and leaves the grid view's
        // showOnlyTarget false.
        click(R.id.btn_grid);
        assertFalse(activity.findViewById(R.id.btn_grid).isSelected());
        assertFalse((boolean) ReflectionHelpers.getField(activity.findViewById(R.id.camera_grid), "showOnlyTarget"));

        // Video mode swaps the mode icon, hides capture, shows record and picks continuous-video.
        // Switching back restores capture and continuous-picture, both offered by setUp.
        click(R.id.btn_mode);
        assertEquals(R.drawable.mode_video, shadowOf(((ImageView) activity.findViewById(R.id.img_mode)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_capture).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_record).getVisibility());
        assertEquals("continuous-video", back.getFocusMode());
        click(R.id.btn_mode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_capture).getVisibility());
        assertEquals("continuous-picture", back.getFocusMode());
    }

    @Test
    public void captureShowsTheLoadingAnimationFor1500msWhileThePictureIsSaved() {
        // Save tasks are collected here and never run, so the hide after 1500 ms cannot depend on
        // the save finishing.
        List<Runnable> saves = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        Device.grantPermissions();
        back.setFocusMode("continuous-picture");
        start();
        // Paused so no frames are delivered while the loading state is checked.
        ShadowChoreographer.setPaused(true);
        click(R.id.btn_capture);
        LottieAnimationView loading = activity.findViewById(R.id.loading_animation);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(loading.isAnimating());
        // The click handed exactly one save task to the executor.
        assertEquals(1, saves.size());
        // After 1500 ms of idle time the loading layout is gone and the animation has stopped,
        // though the save has still not run.
        Device.idle(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertFalse(loading.isAnimating());
    }

    @Test
    public void recordStartsAndStopsAVideoInTheAlbum() throws Exception {
        Device.grantPermissions();
        ActivityController<MainAsadc> controller = Device.start(MainAsadc.class);
        activity = controller.get();
        // Record is reached through video mode.
        click(R.id.btn_mode);
        click(R.id.btn_record);
        // The recorder is last in [Transform, Recording]: its picture comes upright.
        assertFalse((boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "videoRecorder"), "flipped"));
        // While recording, the mode, thumbnail and switch-camera controls are disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_layout).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_mode).isEnabled());
        assertFalse(activity.findViewById(R.id.img_thumbnail).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_switch_camera).isEnabled());
        // After 1.3 s of real time the timer reads 00:00:01 and the indicator is hidden. A second
        // later it shows again, so it toggles with the timer.
        Device.waitReal(1300);
        assertEquals("00:00:01", text(R.id.txt_timer));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_indicator).getVisibility());
        Device.waitReal(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_indicator).getVisibility());

        // Stopping puts the video at PhotoStore entry 0, named VID_ plus eight digits, an
        // underscore and six digits under Pictures/album_name, and inserts that path as _data.
        click(R.id.btn_record);
        String video = PhotoStore.getInstance().getPath(0);
        assertTrue(video, video.matches(".*/Pictures/" + activity.getString(R.string.album_name) + "/VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_layout).getVisibility());
        assertEquals("00:00:00", text(R.id.txt_timer));
        assertTrue(activity.findViewById(R.id.btn_mode).isEnabled());
        assertEquals(video, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_data"));

        // Leaving the screen mid-recording stores the video too and stops the timer.
        click(R.id.btn_record);
        Device.waitReal(1300);
        controller.pause();
        // A pause after 1.3 s of recording adds a second insert and resets the controls just as a
        // stop does.
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertTrue(activity.findViewById(R.id.btn_mode).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_layout).getVisibility());
        assertEquals("00:00:00", text(R.id.txt_timer));
    }

    @Test
    public void torchAndSwitchCamera() {
        start();
        // Without the camera flash feature, the flash click only shows a toast.
        click(R.id.btn_flash);
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        // With the feature declared, a fresh start sets flash mode torch on click.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        start();
        click(R.id.btn_flash);
        assertEquals("torch", back.getFlashMode());
        assertTrue(activity.findViewById(R.id.btn_flash).isSelected());
        // Switching first turns the torch off on camera 0. Camera 1 opens only after 1000 ms of
        // idle time, with zoom back at 1.0x.
        click(R.id.btn_switch_camera);
        assertEquals("off", back.getFlashMode());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Device.idle(1000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("1.0x", text(R.id.txt_zoom));
    }

    @Test
    public void focusByTapWhenAutofocusIsOffAndByMovementWhenOn() throws Exception {
        SensorManager sensors = Device.sensors();
        // Only auto focus mode is offered. With autofocus on, a change of 2 in x between
        // accelerometer samples, then 1 s of real time, leads to an autofocus request.
        back.set("focus-mode-values", "auto");
        start();
        Device.send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        Device.send(sensors, Sensor.TYPE_ACCELEROMETER, 2, 0, 9.8f);
        Device.waitReal(1000);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // Turning autofocus off moves focus to taps. A touch at (160, 200) on the preview sets
        // auto mode with one focus area and shows the focus marker.
        click(R.id.btn_auto_focus);
        assertFalse(activity.findViewById(R.id.btn_auto_focus).isSelected());
        View preview = ((RelativeLayout) activity.findViewById(R.id.preview_container)).getChildAt(0);
        Device.touch(preview, MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals("auto", back.getFocusMode());
        assertEquals(1, back.getFocusAreas().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_focus).getVisibility());
    }

    @Test
    public void resetGoesBackTo50PercentAnd1x() {
        start();
        // Moves zoom up and exposure down, then resets directly through onResetClicked.
        drag(R.id.zoom_seek_bar, 300);
        drag(R.id.exposure_seek_bar, -300);
        activity.onResetClicked(null);
        assertEquals("1.0x", text(R.id.txt_zoom));
        assertEquals(0, back.getZoom());
        assertEquals("50%", text(R.id.txt_exposure));
    }

    @Test
    public void permissionsAreAskedRetriedOrExplained() {
        // No permissions are granted here, so capture asks with request code 100 and shows no
        // loading.
        start();
        click(R.id.btn_capture);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        // A result of -1 (PERMISSION_DENIED) shows the permission layout with the capture message,
        // and back hides it.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_layout).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission_denied), text(R.id.txt_permission));
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.permission_layout).getVisibility());

        start();
        click(R.id.btn_mode);
        click(R.id.btn_record);
        // Record asks with code 200. A result of 0 (PERMISSION_GRANTED) starts recording once 1000
        // ms of idle time have passed.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Device.idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_layout).getVisibility());
        // The turn-on button opens the app-details settings screen.
        activity.btnTurnOn_Click(null);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsAreSavedOnPauseAndReadOnCreate() {
        // Zoom 2.5x, grid off and autofocus off are saved by pause and read back by the next
        // start.
        ActivityController<MainAsadc> controller = Device.start(MainAsadc.class);
        activity = controller.get();
        drag(R.id.zoom_seek_bar, 150);
        click(R.id.btn_grid);
        click(R.id.btn_auto_focus);
        controller.pause();

        start();
        assertEquals("2.5x", text(R.id.txt_zoom));
        assertFalse(activity.findViewById(R.id.btn_grid).isSelected());
        assertFalse(activity.findViewById(R.id.btn_auto_focus).isSelected());
    }
}
