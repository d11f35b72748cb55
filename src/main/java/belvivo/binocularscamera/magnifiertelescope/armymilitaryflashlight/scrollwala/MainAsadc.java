/*
 * Full-screen camera screen that shows the live camera through an OpenGL view, takes photos from
 * the rendered preview, records video through a filter chain and drives zoom, exposure, white
 * balance, torch, tap focus and a grid overlay. onResume builds a new preview view, starts the
 * camera through CameraController and installs a filter group of a transform filter followed by a
 * recording filter; onPause undoes these steps and writes settings to SharedPrefs, which onCreate
 * reads back. Zoom mixes the camera's own zoom steps with a scale matrix on the transform filter.
 * Touches and device movement only flag a refocus, and a half-second timer performs it. New photos
 * and videos go to PhotoStore for the thumbnail and are registered with the media store.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.scrollwala;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import glcamera.CameraGLView;
import glcamera.FilterGroup;
import glcamera.RecordingFilter;
import glcamera.TransformFilter;

import res.Anims;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Raws;
import res.Strings;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.PhotoViewActivitynew;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.adhelper.Pasa_N_Ac;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.telescope.whiteballance.CameraGridView;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.utils.SeekBaApps;

import app.telescope.CameraController;
import app.telescope.OptionItem;
import app.telescope.DropdownPanel;
import helpers.PhotoStore;
import app.telescope.SelectableList;
import app.telescope.SharedPrefs;

/**
 * The activity is the click listener for the control buttons and the accelerometer listener. The
 * SeekBar callbacks it implements are empty. The zoom and exposure sliders report through their
 * own SeekBaApps listeners, set up in onCreate.
 */
public class MainAsadc extends AppCompatActivity implements
        View.OnClickListener,
        SensorEventListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Writes the bucketed device angle into orientation. onResume enables it only when the device
     * can detect orientation, and onPause disables it.
     */
    private OrientationEventListener orientationListener;
    /**
     * Second filter of the group built in setupFilters. It writes the video file between
     * startRecording and stopRecording, and a new one is made on each resume.
     */
    private RecordingFilter videoRecorder;
    /**
     * Number of one-second ticks seen by the current recording. stopElapsedTimer resets it to 0,
     * so the next recording counts from zero.
     */
    private long elapsedSeconds = 0;
    private float zoomProgress;
    /**
     * The tick task now scheduled on elapsedTimer, or null when no recording clock runs. Ticks
     * compare themselves with it to tell whether they are still current.
     */
    private TimerTask elapsedTask;
    private View modeButton, recordingLayout, recordingIndicator, flashButton, permissionLayout, flashOverlay, gridButton;
    private ImageView modeIcon, recordButton, autoFocusButton, thumbnailView, switchCameraButton, captureButton, whiteBalanceButton;
    private TextView exposureText, zoomText, timerText, permissionText;
    private SeekBaApps exposureSeekBar, zoomSeekBar;
    private File outputFile;
    private Timer elapsedTimer, focusTimer;
    /**
     * recording is set only by startRecording and cleared only by stopRecording. gridEnabled
     * starts true, but onCreate replaces it with the saved value. switchingCamera blocks
     * overlapping camera switches. autoFocusEnabled chooses between movement-driven refocus (true)
     * and tap-to-focus (false).
     */
    private boolean recording, hasFlash, flashOn, gridEnabled = true, switchingCamera, autoFocusEnabled;
    private CameraController cameraController;
    /**
     * Set by markActivity. The focus timer calls startAutoFocus while it is true, and
     * startAutoFocus clears it only after issuing an autofocus in auto or macro mode.
     */
    private boolean focusPending;
    /**
     * currentZoom is the total zoom shown to the user, kept within 1..32 by adjustZoom.
     * currentScale is the part of it applied by scaling the preview rather than by the camera.
     * Both are saved and restored as preferences.
     */
    private float currentZoom = 1, currentScale = 1;
    /**
     * Exposure slider position in percent, 0..100. updateExposure maps it onto the camera's
     * compensation range, and updateExposureDisplay maps a stored compensation back.
     */
    private float exposurePercent;
    private TransformFilter transformFilter;
    private RelativeLayout previewContainer, whiteBalanceContainer;
    private CameraGridView gridView;
    private ImageView focusIndicator;
    /**
     * Bound to the thread that creates the activity, so the runnables it posts touch views on the
     * UI thread.
     */
    private Handler handler = new Handler();
    LottieAnimationView loadingAnimation;
    RelativeLayout loadingLayout;
    /**
     * lastFocusTime is stamped when a capture starts, and the focus timer waits until more than
     * 1000 ms have passed since then before refocusing. lastActivityTime is stamped by
     * markActivity.
     */
    private long lastFocusTime,lastActivityTime;
    /**
     * Hides the focus indicator. It is posted one second after a focus result, and focusAt removes
     * it so an older hide does not cut short a new tap.
     */
    private Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focusIndicator.setVisibility(View.GONE);
        }
    };
    /**
     * A new instance is made in every onResume and removed from the layout in onPause.
     */
    private CameraGLView cameraPreview;
    /**
     * Display size in pixels from readScreenSize, used as the width and height of recorded video.
     */
    private int screenWidth, screenHeight;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Last accelerometer reading per axis. onSensorChanged compares each new event with these to
     * detect movement.
     */
    private float lastAccelX = 0f;
    private float lastAccelY = 0f;
    private float lastAccelZ = 0f;
    /**
     * False until the first sensor event. That event is copied in as the previous reading, so it
     * yields zero deltas.
     */
    private boolean sensorInitialized = false;
    /**
     * Holds 0, 90 or 270 as chosen by orientationListener.
     */
    private int orientation = 0;

    /**
     * Registers a saved photo or video with the system gallery. The target collection is chosen
     * only by the file name: a name ending in ".mp4" goes to the video table, anything else to the
     * image table. The values filled in by the caller, including the "_data" path column, form the
     * new row.
     */
    private void saveToGallery(File imageFile, ContentValues values) {
        boolean success = false;
        try {
            // The returned Uri is not checked. An insert that returns without throwing counts as
            // success, and no scan follows.
            getContentResolver().insert(imageFile.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            success = true;
        } catch (Exception e) {
        }

        // Fall back to a media scan when the direct insert failed
        if (!success) {
            try {
                // The completion callback is empty, so the scan is requested and its result is not
                // used.
                MediaScannerConnection.scanFile(this, new String[]{imageFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String filePath, Uri uri) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs from the focus timer when a refocus is pending and no capture started in the last
     * second. autoFocus is issued only in auto or macro focus mode. In any other mode nothing
     * happens and focusPending stays true, so the timer checks again on each 500 ms tick. focusAt
     * switches the mode to auto, which is what lets a tap reach this call.
     */
    private void startAutoFocus() {
        if (getCamera() != null) {
            try {
                String focusMode = getCamera().getParameters().getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // Shows the success or failure image on the focus indicator and hides
                            // it one second later.
                            focusIndicator.setImageResource(success ? Drawables.focus_success : Drawables.focus_failed);
                            handler.postDelayed(hideFocusRunnable, 1000);
                        }
                    });
                    // Cleared as soon as the request is issued rather than in the callback, so the
                    // next tick does not start a second autofocus while this one runs.
                    focusPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a photo, focusing first where the mode calls for it. Stamping lastFocusTime holds off
     * timer-driven autofocus for a second. During recording the photo is taken at once. In
     * continuous-picture mode the capture also happens at once. In other modes autoFocus runs, and
     * the capture follows in its callback whether focusing succeeded or not. If reading the
     * parameters throws, the photo is still taken.
     */
    private void captureWithFocus() {
        if (getCamera() != null) {
            lastFocusTime = System.currentTimeMillis();
            if (this.recording) {
                capturePhoto();
            } else {
                try {
                    if (getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        capturePhoto();
                    } else {
                        getCamera().autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                capturePhoto();
                            }
                        });
                    }
                } catch (Exception e) {
                    capturePhoto();
                }
            }
        }
    }

    /**
     * Loads the image at PhotoStore path 0 into the thumbnail with Glide, skipping the load when
     * that path is null. With animate set it also plays the capture flash: flashOverlay fades to
     * full opacity over 200 ms with an accelerating curve, and onAnimationEnd drops it straight
     * back to transparent.
     */
    private void refreshThumbnail(boolean animate) {
        String path = PhotoStore.getInstance().getPath(0);
        if (path != null) {
            Glide.with(getApplicationContext()).load(path).into(thumbnailView);
        }
        if (animate) {
            flashOverlay.animate().alpha(1.0f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    flashOverlay.setAlpha(0.0f);
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                }
            }).start();
        }
    }

    /**
     * May return null when the camera is not open. Some callers check for that first; others rely
     * on their try blocks.
     */
    private Camera getCamera() {
        return this.cameraController.getCamera();
    }

    /**
     * Picks the camera zoom step for currentZoom. Zoom ratios are in hundredths (100 = 1.0x). The
     * result is the lower index i of the first pair where ratio[i]/100 <= currentZoom <=
     * ratio[i+1]/100, so the camera step never exceeds the request. When no pair brackets it, the
     * last index is returned. Example with ratios 100, 150, 200, 400: currentZoom 1.7 returns 1
     * (1.5x), while 6.0 matches nothing and returns 3. A one-element list returns 0.
     */
    private int findZoomIndex(List<Integer> list) {
        int i = 0;
        while (i < list.size() - 1) {
            double upper = list.get(i + 1) / 100.0;
            double lower = list.get(i) / 100.0;
            if (lower <= this.currentZoom && this.currentZoom <= upper) {
                return i;
            }
            i++;
        }
        return list.size() - 1;
    }

    /**
     * Builds a timestamped file in the album folder under the public Pictures directory, creating
     * the folder when needed. mediaType 1 gives "IMG_<yyyyMMdd_HHmmss>.jpg" and 2 gives
     * "VID_<...>.mp4"; any other value gives null. Null is also returned when the folder cannot be
     * created, which startRecording reports with a toast.
     */
    private File createOutputFile(int mediaType) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(Strings.album_name));
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (mediaType == 1) {
            return new File(dir.getPath() + File.separator + "IMG_" + format + ".jpg");
        } else if (mediaType != 2) {
            return null;
        } else {
            return new File(dir.getPath() + File.separator + "VID_" + format + ".mp4");
        }
    }

    /**
     * Queues a refocus for the focus timer. It is called after a tap focus and on device movement.
     */
    private void markActivity() {
        this.focusPending = true;
        this.lastActivityTime = new Date().getTime();
    }

    /**
     * Writes the same keys that onCreate reads back, then lets the controller save its own
     * settings.
     */
    private void saveSettings() {
        SharedPrefs.writeFloat(this, "currentZoom", this.currentZoom);
        SharedPrefs.writeFloat(this, "currentScale", this.currentScale);
        SharedPrefs.writeBoolean(this, "autoFocusEnabled", this.autoFocusEnabled);
        SharedPrefs.writeBoolean(this, "show_grid", this.gridEnabled);
        this.cameraController.saveSettings(this);
    }

    /**
     * Shows the percentage, then applies the matching exposure compensation only when it differs
     * from the camera's current value. The label is set before the camera work, so it follows the
     * slider even if the camera calls fail.
     */
    private void updateExposure() {
        this.exposureText.setText(String.format(Locale.US, "%d%%", (int) this.exposurePercent));
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            int minExposureCompensation = parameters.getMinExposureCompensation();
            int maxExposureCompensation = parameters.getMaxExposureCompensation();
            int exposureCompensation = parameters.getExposureCompensation();
            // Map the 0..100 percentage onto the camera's compensation range
            int compensation = (int) (Math.abs(maxExposureCompensation - minExposureCompensation - 1) * (this.exposurePercent / 100.0f) + minExposureCompensation);
            // Computed values of 0 and above move up by one. Example with the range -12..12, where
            // the span is 23: 50% gives (int)(11.5 - 12) = 0, raised to 1. 0% gives -12 and stays.
            // 100% gives 11, raised to 12, the maximum.
            if (compensation > -1) {
                compensation++;
            }
            if (exposureCompensation != compensation && compensation != 0) {
                parameters.setExposureCompensation(compensation);
                // Records the value with the controller; updateExposureDisplay later takes its
                // figure from cameraController.getExposure().
                this.cameraController.setExposure(compensation);
                try {
                    getCamera().setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the preview's filter chain: the transform filter that applies zoom scaling, followed
     * by the recording filter. Both are new objects for the preview created in this resume, so
     * updateZoom runs last to apply the restored zoom to the fresh transform filter.
     */
    private void setupFilters() {
        LinkedList linkedList = new LinkedList();
        this.transformFilter = new TransformFilter();
        linkedList.add(this.transformFilter);
        this.videoRecorder = new RecordingFilter();
        linkedList.add(this.videoRecorder);
        this.cameraPreview.setFilter(new FilterGroup(linkedList));
        updateZoom();
    }

    /**
     * Works as a toggle. If the container holds any child, the open panel is closed. Otherwise a
     * panel listing the camera's supported white balance modes is opened.
     */
    private void toggleWhiteBalanceMenu() {
        if (this.whiteBalanceContainer.getChildCount() > 0) {
            this.whiteBalanceContainer.removeAllViews();
        } else if (getCamera() != null) {
            try {
                final Camera.Parameters parameters = getCamera().getParameters();
                List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
                String whiteBalance = parameters.getWhiteBalance();
                if (supportedWhiteBalance != null && supportedWhiteBalance.size() > 0) {
                    ArrayList arrayList = new ArrayList();
                    for (String str : supportedWhiteBalance) {
                        // Each mode is labelled by the string resource named after it with '-'
                        // turned into '_', so "cloudy-daylight" looks up cloudy_daylight. A mode
                        // with no such resource shows its raw name.
                        int identifier = getResources().getIdentifier(str.replace('-', '_'), "string", getPackageName());
                        if (identifier == 0) {
                            arrayList.add(new OptionItem(str, str));
                        } else {
                            arrayList.add(new OptionItem(str, getResources().getString(identifier)));
                        }
                    }
                    // The current mode is preselected by its index. A current value not in the
                    // list gives index -1.
                    SelectableList selectableList = new SelectableList(arrayList, supportedWhiteBalance.indexOf(whiteBalance));
                    DropdownPanel panel = new DropdownPanel();
                    panel.show(whiteBalanceContainer, selectableList);
                    panel.setListener(new DropdownPanel.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(OptionItem option) {
                            try {
                                // setParameters sends the whole Parameters object read when the
                                // panel opened, not only the white balance. The controller is told
                                // the chosen mode as well.
                                parameters.setWhiteBalance(option.getValue());
                                cameraController.setWhiteBalance(option.getValue());
                                getCamera().setParameters(parameters);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when already recording or when no camera is open. The video is recorded at the
     * screen's pixel size.
     */
    private void startRecording() {
        if (!this.recording) {
            if (getCamera() != null) {
                this.outputFile = createOutputFile(2);
                if (this.outputFile == null) {
                    Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
                    return;
                }
                // While recording, the mode button, the thumbnail and the switch-camera button are
                // disabled. stopRecording() enables them again.
                modeButton.setEnabled(false);
                this.recording = true;
                // The activity is marked as recording before the recorder starts, so the next
                // press of the record button goes to stopRecording.
                videoRecorder.startRecording(this.outputFile.getAbsolutePath(), this.screenWidth, this.screenHeight);
                thumbnailView.setEnabled(false);
                switchCameraButton.setEnabled(false);
                // Also shows recordingLayout and starts the clock shown in it.
                startElapsedTimer();
            }
        }
    }

    /**
     * Starts one repeating check that runs at once and then every 500 ms. The null test keeps
     * repeated resumes from stacking timers, and stopFocusTimer clears the field so the next
     * resume makes a new one.
     */
    private void startFocusTimer() {
        if (this.focusTimer == null) {
            this.focusTimer = new Timer();
            this.focusTimer.schedule(new TimerTask() {
                public void run() {
                    // Timer callbacks run on a background thread. The check moves to the UI thread
                    // because startAutoFocus uses the camera and views, and focusPending is
                    // written there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            long time = new Date().getTime();
                            if (focusPending && time - lastFocusTime > 1000) {
                                startAutoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Does nothing unless recording, so onPause can call it unconditionally. The recorder is
     * stopped before the file is added to PhotoStore. The thumbnail is refreshed with the flash at
     * once, and again without it one second later.
     */
    private void stopRecording() {
        if (this.recording) {
            modeButton.setEnabled(true);
            this.recording = false;
            videoRecorder.stopRecording();
            PhotoStore.getInstance().addFile(this.outputFile);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    refreshThumbnail(false);
                }
            }, 1000);
            refreshThumbnail(true);
            stopElapsedTimer();
            thumbnailView.setEnabled(true);
            switchCameraButton.setEnabled(true);
            recordingLayout.setVisibility(View.INVISIBLE);


            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, getString(Strings.album_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(Strings.album_name));
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hashCode of the full lower-cased path, and the bucket name is
            // the lower-cased file name; both are taken from this file rather than its folder.
            values.put(MediaStore.Video.VideoColumns.BUCKET_ID, outputFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, outputFile.getName().toLowerCase(Locale.US));
            values.put("_data", outputFile.getAbsolutePath());

            saveToGallery(outputFile,values);
        }
    }

    private void stopFocusTimer() {
        if (this.focusTimer != null) {
            this.focusTimer.cancel();
            this.focusTimer = null;
        }
    }

    /**
     * Captures the rendered preview at its current view size into the album, named by the current
     * time in milliseconds. The callback turns the returned content Uri into a file path through
     * its "_data" column and adds it to PhotoStore. It then plays the thumbnail flash and
     * registers the file with the same kind of row that stopRecording builds for videos.
     */
    private void capturePhoto() {
        this.cameraPreview.capture(getString(Strings.album_name), System.currentTimeMillis() + ".jpg",
                this.cameraPreview.getWidth(), this.cameraPreview.getHeight(), new CameraGLView.CaptureCallback() {
                    @Override
                    public void onCaptured(Uri uri) {
                        String path = getPathFromUri(getApplication(), uri);
                        PhotoStore.getInstance().addPath(path);
                        refreshThumbnail(true);
                        File file = new File(path);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, getString(Strings.album_name));
                        values.put(MediaStore.Images.Media.DESCRIPTION, "quch be");
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                        values.put("_data", file.getAbsolutePath());
                        saveToGallery(file,values);
                    }
                });
    }

    private void updateFlashButton() {
        this.flashButton.setSelected(this.flashOn);
    }

    /**
     * Used by the record button and by the retry after the record permission is granted.
     */
    private void toggleRecording() {
        if (this.recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Tap-to-focus. rect is the touched area in preview view coordinates, and point is the raw
     * screen position where the indicator is centred. Any pending hide is cancelled first, so the
     * indicator stays up for this tap. A camera reporting zero focus areas gets no focus change
     * and no indicator, but markActivity still queues a refocus.
     */
    private void focusAt(Rect rect, Point point) {
        if (getCamera() != null) {
            try {
                this.handler.removeCallbacks(this.hideFocusRunnable);
                this.focusIndicator.setImageResource(Drawables.focus_success);
                Camera.Parameters parameters = getCamera().getParameters();
                if (parameters.getMaxNumFocusAreas() != 0) {
                    // Convert view coordinates to the camera's -1000..1000 focus area space
                    Rect areaRect = new Rect();
                    // Example with a 1080x1920 preview and rect (500, 900, 600, 1000): integer
                    // division gives (925, 937, 1111, 1041), and subtracting 1000 gives (-75, -63,
                    // 111, 41). A zero-size preview makes the division throw, and the catch
                    // handles it.
                    areaRect.set((rect.left * 2000) / this.cameraPreview.getWidth(), (rect.top * 2000) / this.cameraPreview.getHeight(), (rect.right * 2000) / this.cameraPreview.getWidth(), (rect.bottom * 2000) / this.cameraPreview.getHeight());
                    areaRect.left -= 1000;
                    areaRect.right -= 1000;
                    areaRect.top -= 1000;
                    areaRect.bottom -= 1000;
                    // A touch near an edge reaches past the range; the camera takes only the part
                    // inside it.
                    areaRect.intersect(-1000, -1000, 1000, 1000);
                    ArrayList arrayList = new ArrayList();
                    // 1000 is the highest weight Camera.Area accepts. With a single area, the
                    // weight only has to be in range.
                    arrayList.add(new Camera.Area(areaRect, 1000));
                    // Switching to auto mode is what lets startAutoFocus, triggered through
                    // markActivity below, run the focus on this area.
                    parameters.setFocusMode("auto");
                    parameters.setFocusAreas(arrayList);
                    getCamera().setParameters(parameters);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The margins place the indicator's top-left corner so that its centre sits on
                    // the raw touch point.
                    layoutParams.setMargins(point.x - (this.focusIndicator.getWidth() / 2), point.y - (this.focusIndicator.getHeight() / 2), 0, 0);
                    this.focusIndicator.setVisibility(View.VISIBLE);
                    this.focusIndicator.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.focusIndicator.setImageResource(Drawables.focus_failed);
                this.handler.postDelayed(this.hideFocusRunnable, 1000);
            }
            markActivity();
        }
    }

    /**
     * Needs the camera to be open. flashOn and the button change only after setParameters
     * succeeds, so a failed call leaves them in their old state.
     */
    private void turnFlashOff() {
        if (this.flashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode("off");
                getCamera().setParameters(parameters);
                this.flashOn = false;
                updateFlashButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses torch mode, which keeps the light on continuously rather than firing with a capture. As
     * in turnFlashOff, the state changes only after the camera accepts it.
     */
    private void turnFlashOn() {
        if (!this.flashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode("torch");
                getCamera().setParameters(parameters);
                this.flashOn = true;
                updateFlashButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The button is removed from the layout (GONE) when the controller reports no white balance
     * support.
     */
    private void updateWhiteBalanceButton() {
        whiteBalanceButton.setVisibility(this.cameraController.hasWhiteBalance() ? View.VISIBLE : View.GONE);
    }

    /**
     * Inverse of updateExposure: percent = (exposure - min) / |max - min| * 100, truncated.
     * Example with the range -12..12 and a stored exposure of 1: 13 / 24 * 100 = 54.1, so 54%.
     * Does nothing when the controller reports no exposure control.
     */
    private void updateExposureDisplay() {
        if (this.cameraController.hasExposureControl()) {
            Camera.Parameters parameters = getCamera().getParameters();
            int exposure = this.cameraController.getExposure();
            int minExposureCompensation = parameters.getMinExposureCompensation();
            int percent = (int) (((float) (exposure - minExposureCompensation)) / ((float) Math.abs(parameters.getMaxExposureCompensation() - minExposureCompensation)) * 100.0f);
            this.exposureText.setText(String.format(Locale.US, "%d%%", percent));
            this.exposurePercent = percent;
        }
    }

    /**
     * The grid button's selected state mirrors gridEnabled.
     */
    private void updateGridView() {
        this.gridView.setShowOnlyTarget(this.gridEnabled);
        this.gridButton.setSelected(this.gridEnabled);
    }

    /**
     * Splits currentZoom between the camera and the preview scale, then sets the transform matrix
     * and the "N.Nx" label. When the camera has no zoom, or reading its parameters throws,
     * currentScale is left as it was. adjustZoom sets it to currentZoom beforehand, so in that
     * case all zoom comes from scaling.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // A missing or empty ratio list is treated as a single 1.0x step.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int zoomIndex = findZoomIndex(zoomRatios);
                if (parameters.getZoom() != zoomIndex) {
                    parameters.setZoom(zoomIndex);
                    getCamera().setParameters(parameters);
                }
                // Beyond the camera's highest zoom ratio the rest is done by scaling the preview
                if (zoomIndex < zoomRatios.size() - 1) {
                    this.currentScale = 1.0f;
                } else {
                    // Example: a top ratio of 400 (4.0x) and currentZoom 6.0 give 6.0 / 4.0 = 1.5,
                    // so the camera runs at 4x and the preview is scaled by 1.5.
                    this.currentScale = this.currentZoom / (zoomRatios.get(zoomIndex) / 100.0f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        float[] matrix = new float[16];
        // The uniform scale matrix needs transformFilter, which exists only after setupFilters.
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, this.currentScale, this.currentScale, this.currentScale);
        this.transformFilter.setTransform(matrix);
        this.zoomText.setText(String.format(Locale.US, "%.1fx", this.currentZoom));
    }

    /**
     * Reads the file path behind a content Uri from its "_data" column. The cursor is closed on
     * both the normal and the failing path. Any failure, including a null cursor or an empty
     * result where getString throws, is passed on to the caller.
     */
    public String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        String string;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            string = cursor.getString(columnIndexOrThrow);
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        cursor.close();
        return string;
    }

    /**
     * Creates a new GL preview and puts it at index 0 of the container, so the container's other
     * children draw over it. It is then handed to the controller as its renderer. The touch
     * listener runs tap-to-focus only when auto focus is off and only on ACTION_DOWN. It returns
     * false, so the event is not consumed.
     */
    void initCameraPreview() {
        this.cameraPreview = new CameraGLView(this);
        this.previewContainer.addView(this.cameraPreview, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.cameraController.setRenderer(this.cameraPreview);
        this.cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float x = event.getX();
                    float y = event.getY();
                    float touchMajor = event.getTouchMajor();
                    float touchMinor = event.getTouchMinor();
                    // The focus rectangle is the touch ellipse's bounding box around the local
                    // touch point. Example: a touch at (540, 960) with major 60 and minor 40 gives
                    // (510, 940, 570, 980).
                    Rect rect = new Rect((int) (x - (touchMajor / 2)), (int) (y - (touchMinor / 2)), (int) (x + (touchMajor / 2)), (int) (y + (touchMinor / 2)));
                    focusAt(rect, new Point((int) rawX, (int) rawY));
                }
                return false;
            }
        });
    }

    /**
     * Called from onCreate. The values serve as the recording size.
     */
    public void readScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Shows the recording clock and schedules a fresh tick every second, the first after one
     * second, on the activity-wide elapsedTimer. Any earlier task is cancelled first, so only one
     * clock counts.
     */
    void startElapsedTimer() {
        recordingLayout.setVisibility(View.VISIBLE);

        if (elapsedTask != null)
            elapsedTask.cancel();

        elapsedTask = new TimerTask() {
            @Override
            public void run() {
                // The count is kept on the UI thread only; a tick that arrives after its task was
                // cancelled or replaced is dropped.
                final TimerTask tick = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (elapsedTask != tick)
                            return;
                        elapsedSeconds++;
                        // Example: 3725 seconds gives hours 1, minutes (3725 - 3600) / 60 = 2 and
                        // seconds 3725 - 3720 = 5, shown as "01:02:05". Minutes and seconds below
                        // 10 get a leading zero.
                        long hours = elapsedSeconds / 3600;
                        long minutes = (elapsedSeconds - (hours * 3600)) / 60;
                        long seconds = elapsedSeconds - ((hours * 3600) + (minutes * 60));

                        String minute;

                        if (minutes < 10)
                            minute = String.format(Locale.US, "0%d", minutes);
                        else
                            minute = String.valueOf(minutes);

                        String second;

                        if (seconds < 10)
                            second = String.format(Locale.US, "0%d", seconds);
                        else
                            second = String.valueOf(seconds);

                        if (hours == 0) {
                            timerText.setText("00:" + minute + ":" + second);
                        } else {
                            timerText.setText("0" + hours + ":" + minute + ":" + second);
                        }

                        // The record button alternates its two images on even and odd seconds, and
                        // the indicator toggles visibility on each tick, so both blink in
                        // one-second steps.
                        recordButton.setImageResource(elapsedSeconds % 2 == 0 ? Drawables.record_on : Drawables.record_off);
                        recordingIndicator.setVisibility(recordingIndicator.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        };


        elapsedTimer.schedule(elapsedTask, 1000, 1000);
    }

    /**
     * Acts only while a clock is running. Nulling elapsedTask also makes any tick already queued
     * for the UI thread see a mismatch and return without counting.
     */
    void stopElapsedTimer() {
        if (elapsedTask != null) {

            elapsedSeconds = 0;
            timerText.setText("00:00:00");

            recordingLayout.setVisibility(View.INVISIBLE);

            elapsedTask.cancel();
            elapsedTask = null;

        }
    }

    /**
     * Adds delta/100 to the zoom and clamps it to 1..32, so a delta of 50 adds 0.5x. currentScale
     * is set to the full zoom first, so a camera without zoom support gets all of it through
     * scaling. Otherwise updateZoom recomputes the split.
     */
    public void adjustZoom(float f) {
        this.currentZoom += f / 100.0f;
        float maxZoom = 32.0f;
        if (this.currentZoom > maxZoom) {
            this.currentZoom = maxZoom;
        }
        if (this.currentZoom < 1.0f) {
            this.currentZoom = 1.0f;
        }
        this.currentScale = this.currentZoom;
        updateZoom();
    }

    /**
     * Hides the permission panel and opens this app's system settings page, where denied
     * permissions can be granted.
     */
    public void btnTurnOn_Click(View view) {
        permissionLayout.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Back first closes the permission panel if it is showing; only a later press leaves the
     * screen.
     */
    public void onBackPressed() {
        if (this.permissionLayout.getVisibility() == View.VISIBLE) {
            this.permissionLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Asks for the camera and storage with requestCode when either is missing;
     * onRequestPermissionsResult then retries or shows the permission panel.
     */
    private boolean permissionsGranted(int requestCode) {
        // Both permissions are requested together even when only one is missing. Returning false
        // at once skips the clicked action for now.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public void onClick(View view) {
        int id = view.getId();
        // The request codes 100 (capture) and 200 (record) are the ones onRequestPermissionsResult
        // branches on. When the check fails, none of the remaining id tests match, so the click
        // ends here.
        if (id == Ids.btn_capture && permissionsGranted(100)) {
            // A loading animation is shown while the capture starts. 1.5 s later Pasa_N_Ac.showAd
            // is called with this activity and the loading view is hidden, whether or not the
            // capture has finished.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingAnimation.setVisibility(View.VISIBLE);
            loadingAnimation.playAnimation();
            captureWithFocus();


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Pasa_N_Ac.showAd(MainAsadc.this, null);
                    loadingLayout.setVisibility(View.GONE);
                    loadingAnimation.cancelAnimation();
                    loadingAnimation.setVisibility(View.GONE);

                }
            }, 1500);


        } else if (id == Ids.btn_grid) {
            // Flips the grid setting, which onPause saves.
            this.gridEnabled = !this.gridEnabled;
            updateGridView();
        } else if (id == Ids.btn_record && permissionsGranted(200)) {
            toggleRecording();
        } else if (id == Ids.btn_switch_camera) {
            // switchingCamera blocks repeat presses until the switch, run 100 ms after the
            // animation ends, has finished.
            if (!this.switchingCamera && getCamera() != null) {
                this.switchingCamera = true;
                // The torch is switched off through the current camera before that camera is
                // replaced.
                if (this.flashOn) {
                    turnFlashOff();
                }
                Animation loadAnimation = AnimationUtils.loadAnimation(getApplicationContext(), Anims.switch_camera);
                loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        MainAsadc.this.switchCameraButton.postDelayed(new Runnable() {
                            public void run() {
                                // After the switch, the zoom is reapplied to the new camera and
                                // the exposure label is recalculated from the controller.
                                // switchingCamera is cleared last, which lets the next press
                                // through.
                                cameraController.switchCamera();
                                updateZoom();
                                updateExposureDisplay();
                                switchingCamera = false;
                            }
                        }, 100);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                this.switchCameraButton.startAnimation(loadAnimation);
            }
        } else if (id == Ids.img_thumbnail) {
            // Opens the viewer at position 0 only when PhotoStore holds at least one item.
            if (PhotoStore.getInstance().getCount(0) > 0) {
                Intent intent = new Intent(this, PhotoViewActivitynew.class);
                intent.putExtra("pos", 0);
                intent.putExtra("isNight", 0);
                intent.putExtra("activity", "photoview");
                startActivity(intent);
            }
        } else if (id == Ids.btn_mode) {
            // The button's selected state is the mode. Selected means video: continuous video
            // focus, with the record button in place of the capture button. Unselected means
            // photo, using enableContinuousFocus. startRecording disables this button until
            // stopRecording, so the mode cannot change mid-recording.
            this.modeButton.setSelected(!this.modeButton.isSelected());
            if (this.modeButton.isSelected()) {
                this.cameraController.enableContinuousVideoFocus();
                this.modeIcon.setImageResource(Drawables.mode_video);
                captureButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.VISIBLE);
            } else {
                this.cameraController.enableContinuousFocus();
                captureButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.INVISIBLE);
                this.modeIcon.setImageResource(Drawables.mode_photo);
            }
        } else if (id == Ids.btn_auto_focus) {
            // Selected means movement-driven refocus; unselected enables tap-to-focus on the
            // preview.
            this.autoFocusEnabled = !this.autoFocusEnabled;
            this.autoFocusButton.setSelected(this.autoFocusEnabled);
        } else if (id == Ids.btn_flash) {
            // hasFlash reflects the device feature. Without it, a toast is shown and the torch is
            // left alone.
            if (!this.hasFlash) {
                Toast.makeText(Pasa_N_Ac.getInstance(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
            } else if (this.flashOn) {
                turnFlashOff();
            } else {
                turnFlashOn();
            }
        } else if (id == Ids.btn_white_balance) {
            toggleWhiteBalanceMenu();
        }
    }

    /**
     * Sets up the window and views, wires the listeners and restores saved settings; the camera
     * itself is started later in onResume. requestWindowFeature has to run before setContentView.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(Layouts.activity_camera);
        readScreenSize();


        loadingLayout = findViewById(Ids.loading_layout);
        loadingAnimation = findViewById(Ids.loading_animation);
        loadingAnimation.setAnimation(Raws.loading);

        this.gridView = (CameraGridView) findViewById(Ids.camera_grid);
        this.zoomSeekBar = (SeekBaApps) findViewById(Ids.zoom_seek_bar);
        this.exposureSeekBar = (SeekBaApps) findViewById(Ids.exposure_seek_bar);
        this.permissionLayout = findViewById(Ids.permission_layout);
        this.recordingLayout = findViewById(Ids.recording_layout);
        this.recordingIndicator = findViewById(Ids.recording_indicator);
        this.exposureText = (TextView) findViewById(Ids.txt_exposure);
        this.permissionText = (TextView) findViewById(Ids.txt_permission);
        this.zoomText = (TextView) findViewById(Ids.txt_zoom);
        this.autoFocusButton = (ImageView) findViewById(Ids.btn_auto_focus);
        this.whiteBalanceButton = (ImageView) findViewById(Ids.btn_white_balance);
        this.timerText = (TextView) findViewById(Ids.txt_timer);
        this.whiteBalanceContainer = (RelativeLayout) findViewById(Ids.white_balance_container);
        this.flashOverlay = findViewById(Ids.flash_overlay);
        this.previewContainer = (RelativeLayout) findViewById(Ids.preview_container);
        this.focusIndicator = (ImageView) findViewById(Ids.img_focus);
        this.flashButton = findViewById(Ids.btn_flash);
        this.gridButton = findViewById(Ids.btn_grid);
        this.captureButton = findViewById(Ids.btn_capture);
        this.recordButton = findViewById(Ids.btn_record);
        this.thumbnailView = (ImageView) findViewById(Ids.img_thumbnail);
        this.modeButton = findViewById(Ids.btn_mode);
        this.modeIcon = (ImageView) findViewById(Ids.img_mode);
        this.whiteBalanceButton.setOnClickListener(this);
        this.autoFocusButton.setOnClickListener(this);
        this.gridButton.setOnClickListener(this);
        this.flashButton.setOnClickListener(this);
        this.captureButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.thumbnailView.setOnClickListener(this);
        this.modeButton.setOnClickListener(this);
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The controller is created here so that cameraCount can be read below; its camera is
        // started in onResume.
        this.cameraController = new CameraController(this);
        this.switchCameraButton = findViewById(Ids.btn_switch_camera);
        this.switchCameraButton.setOnClickListener(this);
        // The switch-camera button is hidden on devices with fewer than two cameras.
        if (this.cameraController.cameraCount < 2) {
            this.switchCameraButton.setVisibility(View.INVISIBLE);
        }
        // Readings are bucketed: 45..134 gives 90, 225..314 gives 270, and all else gives 0,
        // including upside down. -1 (unknown) keeps the last value.
        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if (orientation != -1) {
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation >= 45 && orientation < 135) {
                            MainAsadc.this.orientation = 90;
                        } else if (orientation < 135 || orientation >= 225) {
                            if (orientation >= 225 && orientation < 315) {
                                MainAsadc.this.orientation = 270;
                            }
                        } else {
                            MainAsadc.this.orientation = 0;
                        }
                    } else {
                        MainAsadc.this.orientation = 0;
                    }
                }
            }
        };
        // Checks the device-wide flash feature, not the currently open camera.
        this.hasFlash = getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        // One timer for the activity's lifetime, shared by every recording clock and cancelled in
        // onDestroy.
        this.elapsedTimer = new Timer();
        this.zoomSeekBar.setOnSeekBarChangeListener(new SeekBaApps.OnValueChangeListener() {
            public void onSeekBarChanged(SeekBaApps seekBar, double delta) {
            }

            // adjustZoom receives the slider's raw delta and divides it by 100.
            public void onValueChanged(double delta) {
                if (zoomProgress >= 1.0d && zoomProgress <= 32.0d) {
                    zoomProgress = (float) (zoomProgress + delta);
                }
                adjustZoom((float) delta);
            }


        });
        this.exposureSeekBar.setOnSeekBarChangeListener(new SeekBaApps.OnValueChangeListener() {
            public void onSeekBarChanged(SeekBaApps seekBar, double delta) {
            }

            // Moves exposure by delta/10 percent and clamps it to 0..100, so a delta of 25 adds
            // 2.5%. The value reaches the camera through updateExposure.
            public void onValueChanged(double delta) {
                if (delta > 0.0d && exposurePercent < 100.0d) {
                    exposurePercent = (float) (exposurePercent + (delta / 10.0d));
                }
                if (delta < 0.0d && exposurePercent > 0.0f) {
                    exposurePercent = (float) (exposurePercent - ((-delta) / 10.0d));
                }
                if (exposurePercent > 100.0f) {
                    exposurePercent = 100.0f;
                }
                if (exposurePercent < 0.0f) {
                    exposurePercent = 0.0f;
                }
                updateExposure();
            }
        });
        // Uses the same keys that saveSettings writes, with defaults of grid on, zoom 1.0, scale
        // 1.0 and auto focus on.
        this.gridEnabled = SharedPrefs.readBoolean(this, "show_grid", true);
        this.currentZoom = SharedPrefs.readFloat(this, "currentZoom", 1.0f);
        this.currentScale = SharedPrefs.readFloat(this, "currentScale", 1.0f);
        this.autoFocusEnabled = SharedPrefs.readBoolean(this, "autoFocusEnabled", true);
        this.cameraController.loadSettings(this);
        this.autoFocusButton.setSelected(this.autoFocusEnabled);
        updateGridView();
    }

    /**
     * Cancelling the timer ends its thread; a cancelled Timer cannot schedule again.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.elapsedTimer.cancel();
    }

    /**
     * The order matters. The torch is switched off while the camera is still reachable through
     * getCamera, and recording is stopped before stopCamera closes the camera. The preview is
     * released and removed because onResume makes a new one. Settings are saved last.
     */
    protected void onPause() {
        super.onPause();
        turnFlashOff();
        this.sensorManager.unregisterListener(this);
        stopFocusTimer();
        stopRecording();
        this.cameraController.stopCamera();
        if (this.cameraPreview != null) {
            this.cameraPreview.release();
            this.previewContainer.removeView(this.cameraPreview);
        }
        this.orientationListener.disable();
        saveSettings();
    }

    /**
     * The SeekBar callbacks are required by the interface; this class registers the activity with
     * no SeekBar.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Code 100 retries the capture and code 200 toggles recording, each one second later and only
     * if a preview exists. If any result is denied, the permission panel shows the matching
     * message. Other request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        // An empty result array leaves allGranted true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (requestCode != 100) {
            if (requestCode == 200) {
                if (allGranted) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (cameraPreview != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                    return;
                }
                permissionText.setText(getString(Strings.record_permission_denied));
                permissionLayout.setVisibility(View.VISIBLE);
            }
        } else if (allGranted) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (cameraPreview != null) {
                        captureWithFocus();
                    }
                }
            }, 1000);
        } else {
            permissionText.setText(getString(Strings.capture_permission_denied));
            permissionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores 50% exposure and 1.0x zoom. With a ratio list starting at 100, updateZoom finds
     * index 0 and sets the scale back to 1. updateExposure then maps 50% onto the camera's range.
     */
    public void onResetClicked(View view) {
        this.exposurePercent = 50.0f;
        this.currentZoom = 1.0f;
        updateZoom();
        updateExposure();
    }

    /**
     * The order matters. The preview is created and given to the controller before startCamera.
     * The exposure display and the filters come after startCamera because they read the camera's
     * parameters. An exception at any step shows a toast and skips the steps after it, including
     * the focus timer and sensor registration.
     */
    protected void onResume() {
        super.onResume();
        this.focusIndicator.setVisibility(View.GONE);
        try {
            initCameraPreview();
            this.cameraController.startCamera();
            updateWhiteBalanceButton();
            updateExposureDisplay();
            setupFilters();
            if (this.orientationListener.canDetectOrientation()) {
                this.orientationListener.enable();
            }
            startFocusTimer();
            this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
            // The thumbnail is drawn from PhotoStore before refresh runs on the next line.
            refreshThumbnail(false);
            PhotoStore.getInstance().refresh();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares each accelerometer axis with the previous event. While auto focus is on, a change
     * above 0.5 m/s² on any axis queues a refocus. Example: x moving from 0.1 to 0.7 gives 0.6 and
     * triggers it. The previous values are replaced on every event, so slow drift that stays below
     * 0.5 per event never triggers.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        if (!this.sensorInitialized) {
            this.lastAccelX = x;
            this.lastAccelY = y;
            this.lastAccelZ = z;
            this.sensorInitialized = true;
        }
        float deltaX = Math.abs(this.lastAccelX - x);
        float deltaY = Math.abs(this.lastAccelY - y);
        float deltaZ = Math.abs(this.lastAccelZ - z);
        // Device movement schedules a refocus
        if (this.autoFocusEnabled && (deltaX > 0.5d || deltaY > 0.5d || deltaZ > 0.5d)) {
            markActivity();
        }
        this.lastAccelX = x;
        this.lastAccelY = y;
        this.lastAccelZ = z;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
