/*
 * Runs a full-screen camera screen that draws the live camera image through an OpenGL filter
 * chain. The chain adds an optional color tint, digital zoom on top of hardware zoom and exposure
 * gain, and the screen also takes photos, records video, drives the torch and focuses on taps or
 * after motion. onCreate binds the views and restores saved settings. Each onResume builds a new
 * CameraGLView, starts the camera and rebuilds the filter chain, and onPause tears these down and
 * saves the settings. applyZoom and setExposure write into filter objects that only the
 * apply*Filter methods create, so a chain must be built before either runs. Touches and
 * accelerometer jumps mark the user as active, and a 500 ms UI-thread timer turns that into an
 * autofocus once activity is more than a second old.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.nightmodewala;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import glcamera.ExposureFilter;
import glcamera.FilterGroup;
import glcamera.RecordingFilter;
import glcamera.TransformFilter;

import res.Bools;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.PhotoViewActivitynew;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.adhelper.Pasa_N_Ac;

import app.telescope.CameraController;
import helpers.PhotoStore;
import app.telescope.SharedPrefs;
import helpers.TintFilter;

/**
 * The SeekBar callbacks are empty. Every button click goes through onClick, and the zoom and
 * exposure buttons use repeatTouchListener instead of clicks.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    /**
     * Shows the zoom with one decimal; applyZoom writes it.
     */
    private TextView zoomLabel;
    /**
     * Holds the GL view at child index 0, so every other overlay in it draws above the preview.
     */
    private RelativeLayout overlayContainer;

    /**
     * Records from inside the current filter chain. Each chain build replaces it, so it always
     * refers to the chain on screen.
     */
    private RecordingFilter videoRecorder;
    /**
     * Receives the clamped exposure from setExposure; recreated at 0 by every chain build.
     */
    private ExposureFilter exposureFilter;
    /**
     * First stage of every chain; applyZoom gives it a uniform scale matrix for digital zoom.
     */
    private TransformFilter baseFilter;

    /**
     * When true, accelerometer jumps trigger focus and tap-to-focus is ignored; when false, only
     * taps focus.
     */
    private boolean autoFocusEnabled;
    /**
     * Index of the tint: 0 none, 1 red, 2 green, 3 yellow. It also indexes modeIcons, normalIcons
     * and selectedIcons, and defaults to 2 when nothing is saved.
     */
    private int currentEffect;

    /**
     * Mirrors the torch state; it changes only after setParameters succeeds.
     */
    private boolean flashOn;

    /**
     * True between startRecording and stopRecording. It blocks effect changes and makes capture
     * skip autofocus.
     */
    private boolean recording;

    /**
     * Target file of the current recording, reused by stopRecording for the store and gallery
     * entries.
     */
    private File videoFile;
    private CameraGLView glView;
    private CameraController cameraManager;

    /**
     * Screen size from initScreenSize; it sizes the recorded video and drives applyPreviewLayout.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Top of previewContainer taken after the first layout; 0 means it has not been taken yet.
     */
    private float previewY = 0.0F;
    /**
     * Exposure gain, kept within -2..5 by setExposure.
     */
    private float exposure = 0.0F;
    /**
     * Digital zoom factor applied on top of the hardware zoom ratio; persisted with the settings.
     */
    private float scale = 1.0F;
    /**
     * Requested total zoom, kept within 1..45 by setZoom.
     */
    private float zoomLevel = 1.0F;
    private TextView zoomText;
    private TextView ampText;
    private TextView ampSubText;
    private TextView timerText;
    /**
     * Panel shown when a permission is refused; the back key and the settings button hide it.
     */
    private View permissionPanel;
    private ImageView autoFocusButton;
    private ImageView flashButton;
    private ImageView recIndicator;
    /**
     * Focus ring placed at the touch point; its image shows pending, success or failure, and
     * hideFocusRunnable hides it.
     */
    private ImageView focusIndicator;
    private ImageView compassIndicator;
    private ImageView recordButton;
    private TextView messageText;
    private ImageView switchCameraButton;

    private ImageView thumbnailView;
    private ImageView captureButton;

    private RelativeLayout previewContainer;

    /**
     * Seconds of the current recording; only the UI thread touches it.
     */
    private long elapsedSeconds = 0L;
    /**
     * One Timer for the whole activity life. Tasks are added and cancelled on it, and onDestroy
     * cancels the timer itself.
     */
    private Timer elapsedTimer;
    private TimerTask elapsedTask;
    /**
     * Periodic focus check; null whenever it is not running.
     */
    private Timer focusTimer;

    /**
     * Posts the delayed hiding of the focus ring on the thread that created the activity.
     */
    private Handler handler = new Handler();
    private Runnable hideFocusRunnable = new Runnable() {
        public void run() {
            focusIndicator.setVisibility(View.GONE);
        }
    };
    /**
     * Creation time in milliseconds, set in onCreate.
     */
    private long startTime;
    /**
     * Set by a tap focus or device motion; cleared once an autofocus has been started.
     */
    private boolean userActive;
    /**
     * Time of the last touch or motion in milliseconds; the focus timer measures idle time from
     * it.
     */
    private long lastTouchTime;
    /**
     * True while a zoom or exposure button is held; handleRepeatTouch keeps repeating only while
     * it is set.
     */
    boolean touchHeld = false;

    /**
     * Effect icons ordered by effect index 0..3.
     */
    private ImageView[] modeIcons = new ImageView[4];

    /**
     * False until the first accelerometer reading, which only stores the baseline.
     */
    private boolean sensorInitialized;
    private float lastAccelX = 0.0F;
    private float lastAccelY = 0.0F;
    private float lastAccelZ = 0.0F;
    /**
     * Drawable ids by effect index; selectedIcons marks the current effect.
     */
    private int[] normalIcons = new int[4];
    private int[] selectedIcons = new int[4];
    private ToggleButton compassToggle;
    private boolean hasFlash;
    private OrientationEventListener orientationListener;
    /**
     * Device rotation snapped by the orientation listener to 0, 90 or 270.
     */
    private int orientation = 0;
    /**
     * Overlay whose alpha refreshThumbnail animates to give a short flash after a capture.
     */
    private View photoFlashOverlay;
    private boolean compassEnabled;
    private View effectButton;

    /**
     * Writes a gallery row into the video table for .mp4 files and the image table otherwise. If
     * the insert throws, it falls back to a media scan of the file path with an empty completion
     * listener. A failure of the scan is only printed.
     */
    private void addToGallery(File file, ContentValues values) {
        try {
            getContentResolver().insert(file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch(Exception ex) {
            try {
                MediaScannerConnection.OnScanCompletedListener scanCompletedListener= new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                };

                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, scanCompletedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an autofocus only when the camera is in "auto" or "macro" mode, which focusAt sets
     * after a tap. The callback shows a success or failure image on the ring and hides it a second
     * later. Clearing userActive straight after the start keeps the focus timer from firing again
     * until new touch or motion. Any camera exception is printed and ignored.
     */
    private void triggerAutoFocus() {
        if(this.getCamera() != null) {
            try {
                String focusMode = this.getCamera().getParameters().getFocusMode();
                if(focusMode.equals("auto") || focusMode.equals("macro")) {
                    this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            MainActivity.this.focusIndicator.setImageResource(success ? R.drawable.bg_duration_a: R.drawable.bg_circle);
                            MainActivity.this.handler.postDelayed(MainActivity.this.hideFocusRunnable, 1000L);
                        }
                    });
                    this.userActive = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing without a camera. While recording, and in "continuous-picture" mode, it
     * captures at once. Otherwise it captures inside the autofocus callback, whatever the focus
     * result. If reading the parameters throws, it still captures.
     */
    private void focusThenCapture() {
        if(this.getCamera() != null) {
            if(this.recording) {
                this.takePhoto();
            } else {
                try {
                    if(this.getCamera().getParameters().getFocusMode().equals("continuous-picture")) {
                        this.takePhoto();
                    } else {
                        this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                                MainActivity.this.takePhoto();
                            }
                        });
                    }
                } catch (Exception e) {
                    this.takePhoto();
                }
            }

        }
    }

    /**
     * The frame bitmap is decoded only for its width. With a 720 px bitmap on a 1080 px screen,
     * scale = 1.5 and x = (1080 - 720) / 2 = 180. y adds half the height growth, |1.5h - h| / 2,
     * to the first recorded top, previewY.
     */
    private void applyPreviewLayout() {
        Bitmap frameBitmap = BitmapFactory.decodeResource(this.getResources(), Drawables.preview_frame);
        if(this.screenWidth != frameBitmap.getWidth()) {
            float scale = (float)this.screenWidth / frameBitmap.getWidth();
            this.previewContainer.setScaleX(scale);
            this.previewContainer.setScaleY(scale);
            this.previewContainer.setX((this.screenWidth - frameBitmap.getWidth()) / 2);
            this.previewContainer.setY(this.previewY + Math.abs((scale * (float)this.previewContainer.getHeight() - (float)this.previewContainer.getHeight()) / 2.0F));
        } else {
            // With a bitmap exactly as wide as the screen, only x is reset; scale and y keep their
            // previous values.
            this.previewContainer.setX(0.0F);
        }

    }

    /**
     * Loads the newest stored path, index 0 in PhotoStore, into the thumbnail with Glide; no path
     * leaves the old image. With withFlash set, the overlay fades to full alpha over 200 ms and
     * jumps back to transparent when the animation ends.
     */
    private void refreshThumbnail(boolean withFlash) {
        String thumbnailPath = PhotoStore.getInstance().getPath(0);
        if(thumbnailPath != null) {
            Glide.with(this.getApplicationContext()).load(thumbnailPath).into(this.thumbnailView);
        }

        if(withFlash) {
            this.photoFlashOverlay.animate().alpha(1.0F).setDuration(200L).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    MainActivity.this.photoFlashOverlay.setAlpha(0.0F);
                }

                public void onAnimationCancel(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }

    }

    /**
     * triggerAutoFocus, focusThenCapture, focusAt and startRecording do nothing when this returns
     * null.
     */
    private Camera getCamera() {
        return this.cameraManager.getCamera();
    }

    /**
     * Zoom ratios are percentages, so 100 means 1x. The method returns the lower index of the
     * first adjacent pair that brackets zoomLevel, or the last index when none does. For ratios
     * 100, 150, 200, 400: zoomLevel 1.7 returns 1, 2.0 also returns 1 because that pair matches
     * first, and 6.0 returns 3. A one-element list skips the loop and returns 0.
     */
    private int findZoomIndex(List<Integer> zoomList) {
        for(int i = 0; i < zoomList.size() - 1; ++i) {
            double zoomLimit = zoomList.get(i + 1) / 100.0;
            double zoomVal = zoomList.get(i) / 100.0;
            if(zoomVal <= this.zoomLevel && this.zoomLevel <= zoomLimit) {
                return i;
            }
        }

        return zoomList.size() - 1;
    }

    /**
     * Builds a path under Pictures/<PhotoStore.folderName> named by the local time to the second.
     * Type 1 gives .jpg, type 2 gives .mp4, and any other type returns null. It also returns null
     * when the folder cannot be created. Only the directory is created; the file itself is not.
     */
    private File createOutputFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory("Pictures"), PhotoStore.folderName);
        if(!mediaStorageDir.exists()) {
            if(!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
        File file;
        if(type == 1) {
            file = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else {
            if(type != 2) {
                return null;
            }

            file = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        }

        return file;
    }

    /**
     * Feeds the focus timer: autofocus follows once this time is more than a second old.
     */
    private void markUserActive() {
        this.userActive = true;
        this.lastTouchTime = (new Date()).getTime();
    }

    /**
     * Keys and types here must match the reads in onCreate, or the restored values fall back to
     * their defaults.
     */
    private void saveSettings() {
        SharedPrefs.writeFloat(this, "currentZoom", this.zoomLevel);
        SharedPrefs.writeFloat(this, "currentScale", this.scale);
        SharedPrefs.writeBoolean(this, "autoFocusEnabled", this.autoFocusEnabled);
        SharedPrefs.writeBoolean(this, "compassEnabled", this.compassEnabled);
        SharedPrefs.writeInt(this, "currentEffect", this.currentEffect);
        this.cameraManager.saveSettings(this);
    }

    /**
     * Chain order: transform (zoom), tint, recorder, exposure. Each chain build replaces
     * baseFilter, videoRecorder and exposureFilter, so zoom and exposure are pushed again into the
     * new objects. The tint color is RGBA with only green set.
     */
    private void applyGreenFilter() {
        List filterList = new LinkedList();
        filterList.add(this.baseFilter = new TransformFilter());
        filterList.add(new TintFilter(1.0F, new float[]{0.0F, 1.0F, 0.0F, 1.0F}));
        filterList.add(this.videoRecorder = new RecordingFilter());
        filterList.add(this.exposureFilter = new ExposureFilter(0.0F));
        this.glView.setFilter(new FilterGroup(filterList));
        this.applyZoom();
        this.setExposure(this.exposure);
    }

    /**
     * Same chain as the green one, with a red RGBA tint.
     */
    private void applyRedFilter() {
        List l = new LinkedList();
        l.add(this.baseFilter = new TransformFilter());
        l.add(new TintFilter(1.0F, new float[]{1.0F, 0.0F, 0.0F, 1.0F}));
        l.add(this.videoRecorder = new RecordingFilter());
        l.add(this.exposureFilter = new ExposureFilter(0.0F));
        this.glView.setFilter(new FilterGroup(l));
        this.applyZoom();
        this.setExposure(this.exposure);
    }

    /**
     * Same chain without a tint stage: transform, recorder, exposure.
     */
    private void applyNoTintFilter() {
        LinkedList l = new LinkedList();
        l.add(this.baseFilter = new TransformFilter());
        l.add(this.videoRecorder = new RecordingFilter());
        l.add(this.exposureFilter = new ExposureFilter(0.0F));
        this.glView.setFilter(new FilterGroup(l));
        this.applyZoom();
        this.setExposure(this.exposure);
    }

    /**
     * Same chain with an amber RGBA tint: red full, green slightly lowered, blue zero.
     */
    private void applyYellowFilter() {
        LinkedList filterChain = new LinkedList();
        filterChain.add(this.baseFilter = new TransformFilter());
        filterChain.add(new TintFilter(1.0F, new float[]{1.0F, 0.8235294F, 0.0F, 1.0F}));
        filterChain.add(this.videoRecorder = new RecordingFilter());
        filterChain.add(this.exposureFilter = new ExposureFilter(0.0F));
        this.glView.setFilter(new FilterGroup(filterChain));
        this.applyZoom();
        this.setExposure(this.exposure);
    }

    /**
     * Ignored while recording or without a camera. The video is recorded at the screen size. The
     * thumbnail and camera switch stay disabled until stopRecording enables them again. A null
     * file only shows a toast, so recording stays false.
     */
    private void startRecording() {
        if(!this.recording && this.getCamera() != null) {
            this.videoFile = this.createOutputFile(2);
            if(this.videoFile == null) {
                Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            } else {
                this.recording = true;
                this.videoRecorder.startRecording(this.videoFile.getAbsolutePath(), this.screenWidth, this.screenHeight);
                this.thumbnailView.setEnabled(false);
                this.switchCameraButton.setEnabled(false);
                this.startElapsedTimer();
            }
        }
    }

    /**
     * Created once and kept until stopFocusTimer. Every 500 ms it moves to the UI thread and
     * starts autofocus once userActive is set and the last activity is more than 1000 ms old.
     * Activity at t=0 therefore focuses on the first tick after t=1000, between 1000 and 1500 ms
     * later.
     */
    private void startFocusTimer() {
        if(this.focusTimer == null) {
            this.focusTimer = new Timer();
            this.focusTimer.schedule(new TimerTask() {
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            long newTime = (new Date()).getTime();
                            if(MainActivity.this.userActive && newTime - MainActivity.this.lastTouchTime > 1000L) {
                                MainActivity.this.triggerAutoFocus();
                            }

                        }
                    });
                }
            }, 0L, 500L);
        }

    }

    /**
     * Replaces any running tick task; the first tick comes one second after scheduling.
     */
    private void startElapsedTimer() {
        if(this.elapsedTask != null) {
            this.elapsedTask.cancel();
        }

        // elapsedSeconds is counted, read and reset on the UI thread only; a tick that arrives
        // after its task was cancelled or replaced is dropped. It is not reset here;
        // resetElapsedTimer clears it.
        this.elapsedTask = new TimerTask() {
            public void run() {
                final TimerTask tick = this;
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if(MainActivity.this.elapsedTask != tick) {
                            return;
                        }
                        ++MainActivity.this.elapsedSeconds;
                        // Splits the count into h:m:s. 3725 s gives hours 1, minutes
                        // (3725-3600)/60 = 2, seconds 5. The text becomes "01:02:05", and replace
                        // then puts a space before every digit 1: "0 1:02:05".
                        long hours = MainActivity.this.elapsedSeconds / 3600L;
                        long minutes = (MainActivity.this.elapsedSeconds - 3600L * hours) / 60L;
                        long seconds = MainActivity.this.elapsedSeconds - 3600L * hours - 60L * minutes;
                        String minuteString;
                        if(minutes < 10L) {
                            minuteString = String.format(Locale.US, "0%d", minutes);
                        } else {
                            minuteString = String.valueOf(minutes);
                        }

                        String secondString;
                        if(seconds < 10L) {
                            secondString = String.format(Locale.US, "0%d", seconds);
                        } else {
                            secondString = String.valueOf(seconds);
                        }

                        // Minutes and seconds are zero-padded to two digits. Hours only get a
                        // leading "0", so 10 hours shows as "010".
                        if(hours == 0L) {
                            MainActivity.this.timerText.setText((("00:" + minuteString + ":" + secondString)).replace("1", " 1"));
                        } else {
                            MainActivity.this.timerText.setText((("0" + hours + ":" + minuteString + ":" + secondString)).replace("1", " 1"));
                        }

                        // Switching the indicator each second makes it blink while recording.
                        if(MainActivity.this.recIndicator.getVisibility() != View.VISIBLE) {
                            MainActivity.this.recIndicator.setVisibility(View.VISIBLE);
                        } else {
                            MainActivity.this.recIndicator.setVisibility(View.GONE);
                        }

                    }
                });
            }
        };
        this.elapsedTimer.schedule(this.elapsedTask, 1000L, 1000L);
    }

    /**
     * Does nothing unless recording, so onPause can call it every time. The thumbnail is refreshed
     * at once with a flash, and again a second later without one. The gallery row gets a bucket id
     * hashed from the lower-cased full path and the lower-cased file name as bucket name. The
     * _data column carries the absolute path.
     */
    private void stopRecording() {
        if(this.recording) {
            this.recording = false;
            this.videoRecorder.stopRecording();
            PhotoStore.getInstance().addFile(this.videoFile);
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.refreshThumbnail(false);
                }
            }, 1000L);
            this.refreshThumbnail(true);
            this.resetElapsedTimer();
            this.thumbnailView.setEnabled(true);
            this.switchCameraButton.setEnabled(true);
            ContentValues values= new ContentValues();
            values.put(MediaStore.Video.Media.DESCRIPTION, PhotoStore.folderName);
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.VideoColumns.BUCKET_ID, videoFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, videoFile.getName().toLowerCase(Locale.US));
            values.put("_data", videoFile.getAbsolutePath());
            addToGallery(videoFile,values);
        }

    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startFocusTimer
     * makes a new one.
     */
    private void stopFocusTimer() {
        if(this.focusTimer != null) {
            this.focusTimer.cancel();
            this.focusTimer = null;
        }

    }

    /**
     * Captures the filtered GL image at the view's own size, named by the current second. The
     * callback turns the returned content Uri into a file path, adds it to PhotoStore and
     * refreshes the thumbnail with a flash. It then registers the file in the image gallery;
     * errors in that last step are only printed.
     */
    private void takePhoto() {
        String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
        glView.capture(PhotoStore.folderName, timeStamp + ".jpg", this.glView.getWidth(), this.glView.getHeight(), new CameraGLView.CaptureCallback() {
            public void onCaptured(Uri fileUri) {
                String path = getRealPathFromUri(getApplication(), fileUri);
                PhotoStore.getInstance().addPath(path);
                MainActivity.this.refreshThumbnail(true);
                try {
                    File file= new File(path);
                    ContentValues values= new ContentValues();
                    values.put(MediaStore.Images.Media.DESCRIPTION, PhotoStore.folderName);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                    values.put("_data",file.getAbsolutePath());
                    addToGallery(file, values);
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Selected state shows the torch as on.
     */
    private void updateFlashIcon() {
        this.flashButton.setSelected(this.flashOn);
    }

    private void toggleRecording() {
        if(this.recording) {
            this.stopRecording();
        } else {
            this.startRecording();
        }
    }

    /**
     * Converts the touch rect from view pixels to the camera's -1000..1000 focus grid with integer
     * math. For example, left 540 in a 1080-wide view gives 540*2000/1080 - 1000 = 0. Cameras
     * without focus areas change nothing. Otherwise the one area gets the largest weight and the
     * mode is set to "auto". The ring stays in its pending state until triggerAutoFocus reports.
     * Activity is marked even when focus areas are unsupported or the call fails, which starts the
     * focus timer's one-second wait.
     */
    private void focusAt(Rect focusRect, Point screenPoint) {
        if(this.getCamera() != null) {
            try {
                this.handler.removeCallbacks(this.hideFocusRunnable);
                this.focusIndicator.setImageResource(Drawables.focus_pending);
                Camera.Parameters parameters = this.getCamera().getParameters();
                if(parameters.getMaxNumFocusAreas() != 0) {
                    Rect areaRect = new Rect();
                    areaRect.set(focusRect.left * 2000 / this.glView.getWidth() - 1000, focusRect.top * 2000 / this.glView.getHeight() - 1000, focusRect.right * 2000 / this.glView.getWidth() - 1000, focusRect.bottom * 2000 / this.glView.getHeight() - 1000);
                    // A touch near an edge reaches past the grid; the camera takes only the part
                    // inside it.
                    areaRect.intersect(-1000, -1000, 1000, 1000);
                    ArrayList focusAreas = new ArrayList();
                    focusAreas.add(new Camera.Area(areaRect, 1000));
                    parameters.setFocusMode("auto");
                    parameters.setFocusAreas(focusAreas);
                    this.getCamera().setParameters(parameters);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Margins centre the ring on the raw screen point, using its current size.
                    params.setMargins(screenPoint.x - this.focusIndicator.getWidth() / 2, screenPoint.y - this.focusIndicator.getHeight() / 2, 0, 0);
                    this.focusIndicator.setVisibility(View.VISIBLE);
                    this.focusIndicator.setLayoutParams(params);
                }
            } catch (Exception ex) {
                // On failure the ring shows the failure image and hides after one second.
                ex.printStackTrace();
                this.focusIndicator.setImageResource(Drawables.focus_failed);
                this.handler.postDelayed(this.hideFocusRunnable, 1000L);
            }

            this.markUserActive();
        }

    }

    /**
     * Does nothing when already off. If the camera call throws, for example with no camera, the
     * error is printed and flashOn stays true.
     */
    private void turnFlashOff() {
        if(this.flashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode("off");
                this.getCamera().setParameters(parameters);
                this.flashOn = false;
                this.updateFlashIcon();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Uses torch mode, which keeps the light on continuously rather than firing with a shot. The
     * flag changes only after the parameters are applied.
     */
    private void turnFlashOn() {
        if(!this.flashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode("torch");
                this.getCamera().setParameters(parameters);
                this.flashOn = true;
                this.updateFlashIcon();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * The compass indicator is shown or removed, not just hidden, depending on compassEnabled.
     */
    private void updateCompassIcon() {
        int visibility;
        if(this.compassEnabled) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        this.compassIndicator.setVisibility(visibility);
    }

    /**
     * Builds the chain for currentEffect; a value outside 0..3 leaves the current chain in place.
     */
    private void applyEffect() {
        switch(this.currentEffect) {
            case 0:
                this.applyNoTintFilter();
                break;
            case 1:
                this.applyRedFilter();
                break;
            case 2:
                this.applyGreenFilter();
                break;
            case 3:
                this.applyYellowFilter();
        }

    }

    /**
     * Exactly one icon, the one at currentEffect, shows its selected image.
     */
    private void updateEffectIcons() {
        for(int i = 0; i < 4; ++i) {
            if(this.currentEffect == i) {
                this.modeIcons[i].setImageResource(this.selectedIcons[i]);
            } else {
                this.modeIcons[i].setImageResource(this.normalIcons[i]);
            }
        }

    }

    /**
     * Splits the requested zoom between hardware and digital. Hardware zoom takes the bracketing
     * index from findZoomIndex. Below the top ratio the digital scale is 1, so with ratios 100,
     * 150, 200, 400 a request of 1.7 shows the 1.5x step. At the top ratio, scale = zoomLevel /
     * top: 6.0 on a 4x camera gives 1.5. Without zoom support, scale keeps the value setZoom gave
     * it, so all the zoom is digital. Camera errors are printed and the old scale is used.
     */
    private void applyZoom() {
        try {
            Camera camera = this.getCamera();
            Camera.Parameters parameters = camera.getParameters();
            if(parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                if(zoomRatios == null || zoomRatios.size() == 0) {
                    (zoomRatios = new ArrayList<>()).add(100);
                }

                int zoomIndex = this.findZoomIndex(zoomRatios);
                // setParameters is called only when the index changes, so repeated presses at the
                // same step do not reconfigure the camera.
                if(parameters.getZoom() != zoomIndex) {
                    parameters.setZoom(zoomIndex);
                    camera.setParameters(parameters);
                }

                if(zoomIndex < zoomRatios.size() - 1) {
                    this.scale = 1.0F;
                } else {
                    this.scale = this.zoomLevel / (zoomRatios.get(zoomIndex) / 100.0F);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Uniform scale of the GL image about its centre.
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, this.scale, this.scale, this.scale);
        this.baseFilter.setTransform(scaleMatrix);
        // zoomLabel shows one decimal: 2.5 gives "2.5 X ZOOM", and 1.5 gives " 1.5 X ZOOM" because
        // of the space before each 1.
        if(this.zoomLevel < 9.999F) {
            this.zoomText.setText(String.format(Locale.US, "0.0 X 0000", this.zoomLevel));
            this.zoomLabel.setText(String.format(Locale.US, "%.1f X ZOOM", this.zoomLevel).replace("1", " 1"));
        } else {
            this.zoomText.setText(String.format(Locale.US, "00.0 X 0000", this.zoomLevel));
            this.zoomLabel.setText(String.format(Locale.US, "%.1f X ZOOM", this.zoomLevel).replace("1", " 1"));
        }

    }

    /**
     * Needs exposureFilter from a chain build. Values are clamped to -2..5 before being passed to
     * the filter.
     */
    public void setExposure(float exposureLevel) {
        this.exposure = exposureLevel;
        if(exposureLevel > 5.0F) {
            this.exposure = 5.0F;
        } else if(exposureLevel < -2.0F) {
            this.exposure = -2.0F;
        }
        this.exposureFilter.setExposure(this.exposure);
        // maps the exposure range -2..5 onto 0..100 %
        float v = (float)((int)((this.exposure + 2.0F) * 10.0F)) * 100.0F / 70.0F;
        // The level is truncated to tenths before scaling. Exposure 0 gives 20*100/70 = 28.571,
        // shown as "28.571 % AMP". Exposure 5 gives exactly 100, which takes the fixed text.
        // Values under 10, such as -2 giving 0.000, get two leading spaces.
        if(v == 100.0F) {
            this.ampText.setText(" 100 % AMP");
            this.ampSubText.setText("000 % 000");
        } else {
            this.ampSubText.setText("00.000 % 000");
            if(v < 10.0F) {
                this.ampText.setText(String.format(Locale.US, "  %.3f %% AMP", v).replace("1", " 1"));
            } else {
                this.ampText.setText(String.format(Locale.US, "%.3f %% AMP", v).replace("1", " 1"));
            }
        }

    }

    /**
     * Reads the _data column of the first row for the Uri. The cursor is closed in the finally
     * block even when the lookup throws, and the exception still reaches the caller.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;

        String path;
        try {
            String[] projection = new String[]{"_data"};
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }

        return path;
    }

    /**
     * Creates a new view on every resume, inserts it under the overlays and gives it to the
     * controller as its renderer. onPause releases and removes it. The touch listener returns
     * false, so the touch is not consumed.
     */
    void initGlView() {
        this.glView = new CameraGLView(this);
        this.overlayContainer.addView(this.glView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.cameraManager.setRenderer(this.glView);
        this.glView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Tap-to-focus works only while autofocus is off. The rect spans the touch size
                // around the point in view coordinates, while the indicator is placed at raw
                // screen coordinates.
                if(event.getAction() == MotionEvent.ACTION_DOWN && !MainActivity.this.autoFocusEnabled) {
                    float screenTouchX = event.getRawX();
                    float screenTouchY = event.getRawY();
                    float eventX = event.getX();
                    float eventY = event.getY();
                    float touchSizeX = event.getTouchMajor();
                    float touchSizeY = event.getTouchMinor();
                    int left = (int)(eventX - touchSizeX / 2.0F);
                    int top = (int)(eventY - touchSizeY / 2.0F);
                    int right = (int)(eventX + touchSizeX / 2.0F);
                    int bottom = (int)(eventY + touchSizeY / 2.0F);
                    MainActivity.this.focusAt( new Rect(left, top, right, bottom), new Point((int)screenTouchX, (int)screenTouchY));
                }

                return false;
            }
        });
    }

    /**
     * Reads the window's display metrics in pixels; the values change with rotation only when
     * onCreate runs again.
     */
    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    /**
     * Does nothing when no tick task exists. It clears the count and text, leaves the indicator
     * visible after the blinking, and cancels the task.
     */
    void resetElapsedTimer() {
        if(this.elapsedTask != null) {
            this.elapsedSeconds = 0L;
            this.timerText.setText("00:00:00");
            this.recIndicator.setVisibility(View.VISIBLE);
            this.elapsedTask.cancel();
            this.elapsedTask = null;
        }

    }

    /**
     * Clamps to 1..45 and first sets scale to the whole zoom. applyZoom keeps that when hardware
     * zoom is unsupported and otherwise replaces it. A request of 50 becomes 45; one of 0.7
     * becomes 1.
     */
    public void setZoom(float zoomLevel) {
        this.zoomLevel = zoomLevel;
        if(zoomLevel > 45.0F) {
            this.zoomLevel = 45.0F;
        } else if(zoomLevel < 1.0F) {
            this.zoomLevel = 1.0F;
        }
        this.scale = this.zoomLevel;
        this.applyZoom();
    }

    /**
     * Hides the panel and opens this app's system settings page, where the user can grant the
     * permissions.
     */
    public void btnTurnOn_Click(View v) {
        this.permissionPanel.setVisibility(View.GONE);
        Intent intent= new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri= Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The first back press closes a visible permission panel; only after that does back leave the
     * activity.
     */
    public void onBackPressed() {
        if (permissionPanel.getVisibility() == View.VISIBLE) {
            permissionPanel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks for the camera and storage with requestCode when either is missing;
     * onRequestPermissionsResult then retries or shows the permission panel.
     */
    private boolean permissionsGranted(int requestCode) {
        // Both permissions are requested together even if only one is missing.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches by view id in order; a branch whose permission check fails falls through to the
     * later ids, which do not match.
     */
    public void onClick(View view) {
        int id = view.getId();
        // Capture switches the camera to continuous focus, takes the photo, and half a second
        // later asks Pasa_N_Ac to show an interstitial.
        if (id == Ids.capture_button && permissionsGranted(100)) {
            cameraManager.enableContinuousFocus();
            focusThenCapture();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Pasa_N_Ac.showInterstitial(MainActivity.this, null);
                }
            }, 500);
        } else if (id == Ids.effect_button) {
            // While not recording, the effect cycles 0, 1, 2, 3 and back to 0, updating the icons
            // before the chain is rebuilt.
            if (!recording) {
                currentEffect = (currentEffect + 1) % 4;
                updateEffectIcons();
                applyEffect();
            }
        } else if (id == Ids.flash_button) {
            if (this.hasFlash) {
                if (!flashOn)
                    turnFlashOn();
                else
                    turnFlashOff();
            } else {
                Toast.makeText(Pasa_N_Ac.getAppContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
            }
        } else if (id == Ids.record_button && permissionsGranted(200)) {
            cameraManager.enableContinuousVideoFocus();
            toggleRecording();
        } else if (id == Ids.switch_camera_button) {
            // The torch is turned off before the switch, because the flag refers to the old
            // camera. Zoom and exposure are then applied again to the new camera and chain.
            if (MainActivity.this.getCamera() != null) {
                if (MainActivity.this.flashOn) {
                    MainActivity.this.turnFlashOff();
                }
                cameraManager.switchCamera();
                applyZoom();
                setExposure(exposure);
            }
        } else if (id == Ids.compass_toggle) {
            compassEnabled = !compassEnabled;
            compassToggle.setChecked(compassEnabled);
            updateCompassIcon();
        } else if (id == Ids.auto_focus_button) {
            autoFocusEnabled = !autoFocusEnabled;
            autoFocusButton.setSelected(autoFocusEnabled);
        } else if (id == Ids.thumbnail && PhotoStore.getInstance().getCount(0) > 0) {
            // The viewer opens at position 0, the newest entry, and only when the store has at
            // least one file.
            Intent intent = new Intent(MainActivity.this, PhotoViewActivitynew.class);
            intent.putExtra("pos", 0);
            intent.putExtra("isNight", 0);
            intent.putExtra("activity", "photoview");
            MainActivity.this.startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked only when the resource disallows rotation.
        if (!this.getResources().getBoolean(Bools.allow_rotation)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // FEATURE_NO_TITLE has to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(Layouts.activity_main);
        // startTime is taken after the layout is set.
        this.startTime = System.currentTimeMillis();

        // Screen size must be known before applyPreviewLayout and any recording.
        this.initScreenSize();
        this.previewContainer = (RelativeLayout)this.findViewById(Ids.preview_container);
        this.permissionPanel = this.findViewById(Ids.permission_panel);
        this.messageText = (TextView)this.findViewById(Ids.message_text);
        this.zoomLabel = (TextView)this.findViewById(Ids.zoom_label);
        this.zoomText = (TextView)this.findViewById(Ids.zoom_text);
        this.ampText = (TextView)this.findViewById(Ids.amp_text);
        this.ampSubText = (TextView)this.findViewById(Ids.amp_sub_text);
        this.autoFocusButton = (ImageView)this.findViewById(Ids.auto_focus_button);
        this.effectButton = this.findViewById(Ids.effect_button);
        this.compassToggle = (ToggleButton)this.findViewById(Ids.compass_toggle);
        this.timerText = (TextView)this.findViewById(Ids.timer_text);
        this.photoFlashOverlay = this.findViewById(Ids.photo_flash_overlay);
        this.overlayContainer = (RelativeLayout)this.findViewById(Ids.overlay_container);
        this.focusIndicator = (ImageView)this.findViewById(Ids.focus_indicator);
        this.flashButton = (ImageView)this.findViewById(Ids.flash_button);
        this.captureButton = (ImageView)this.findViewById(Ids.capture_button);
        this.recordButton = (ImageView)this.findViewById(Ids.record_button);
        this.thumbnailView = (ImageView)this.findViewById(Ids.thumbnail);
        this.recIndicator = (ImageView)this.findViewById(Ids.rec_indicator);
        this.compassIndicator = (ImageView)this.findViewById(Ids.compass_indicator);
        this.modeIcons[0] = (ImageView)this.findViewById(Ids.effect_icon_none);
        this.modeIcons[1] = (ImageView)this.findViewById(Ids.effect_icon_red);
        this.modeIcons[2] = (ImageView)this.findViewById(Ids.effect_icon_green);
        this.modeIcons[3] = (ImageView)this.findViewById(Ids.effect_icon_yellow);
        this.normalIcons[0] = Drawables.effect_none;
        this.normalIcons[1] = Drawables.effect_red;
        this.normalIcons[2] = Drawables.effect_green;
        this.normalIcons[3] = Drawables.effect_yellow;
        this.selectedIcons[0] = Drawables.effect_none_selected;
        this.selectedIcons[1] = Drawables.effect_red_selected;
        this.selectedIcons[2] = Drawables.effect_green_selected;
        this.selectedIcons[3] = Drawables.effect_yellow_selected;
        // Plain click buttons share onClick; the zoom and exposure buttons below get the
        // hold-to-repeat listener instead.
        this.autoFocusButton.setOnClickListener(this);
        this.effectButton.setOnClickListener(this);
        this.compassToggle.setOnClickListener(this);
        this.flashButton.setOnClickListener(this);
        this.captureButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.thumbnailView.setOnClickListener(this);
        this.findViewById(Ids.zoom_in).setOnTouchListener(this.repeatTouchListener);
        this.findViewById(Ids.zoom_out).setOnTouchListener(this.repeatTouchListener);
        this.findViewById(Ids.exposure_up).setOnTouchListener(this.repeatTouchListener);
        this.findViewById(Ids.exposure_down).setOnTouchListener(this.repeatTouchListener);
        // The controller is created after the views; its cameraCount decides whether the switch
        // button is offered.
        this.cameraManager = new CameraController(this);
        this.switchCameraButton = (ImageView)this.findViewById(Ids.switch_camera_button);
        this.switchCameraButton.setOnClickListener(this);
        if(this.cameraManager.cameraCount < 2) {
            this.switchCameraButton.setVisibility(View.INVISIBLE);
        }

        // Snaps the rotation in degrees: 340..20 and 160..200 give 0, 70..110 gives 90, and
        // 250..290 gives 270. Readings in the gaps keep the last value, and -1 (unknown) is
        // ignored.
        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if(orientation != -1) {
                    if(orientation < 340 && orientation >= 20) {
                        if(orientation >= 70 && orientation < 110) {
                            MainActivity.this.orientation = 90;
                        } else if(orientation >= 160 && orientation < 200) {
                            MainActivity.this.orientation = 0;
                        } else if(orientation >= 250 && orientation < 290) {
                            MainActivity.this.orientation = 270;
                        }
                    } else {
                        MainActivity.this.orientation = 0;
                    }
                }
            }
        };
        // Checked once; without the feature, the flash button only shows a toast.
        this.hasFlash = this.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        this.elapsedTimer = new Timer();
        // Restores the values saveSettings wrote. Zoom and scale default to 1, both toggles to on,
        // and the effect to green.
        this.zoomLevel = SharedPrefs.readFloat(this, "currentZoom", 1.0F);
        this.scale = SharedPrefs.readFloat(this, "currentScale", 1.0F);
        this.autoFocusEnabled = SharedPrefs.readBoolean(this, "autoFocusEnabled", true);
        this.compassEnabled = SharedPrefs.readBoolean(this, "compassEnabled", true);
        this.currentEffect = SharedPrefs.readInt(this, "currentEffect", 2);
        this.cameraManager.loadSettings(this);
        this.autoFocusButton.setSelected(this.autoFocusEnabled);
        this.compassToggle.setChecked(this.compassEnabled);
        this.updateCompassIcon();
        this.updateEffectIcons();
        if (!this.getResources().getBoolean(Bools.allow_rotation)) {
            this.previewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The listener removes itself so it runs once. previewY is taken only while
                    // still 0, so later layouts do not stack offsets.
                    MainActivity.this.previewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (MainActivity.this.previewY == 0.0F) {
                        MainActivity.this.previewY = MainActivity.this.previewContainer.getY();
                    }

                    MainActivity.this.applyPreviewLayout();
                }
            });
        }

    }

    /**
     * Cancelling ends the shared timer for good; no tick task can be scheduled after this.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.elapsedTimer.cancel();
    }

    /**
     * Order matters: the torch is switched off and recording stopped while the camera is still
     * open. The view is released and removed so onResume can add a new one. Sensors are released
     * and settings saved last.
     */
    protected void onPause() {
        super.onPause();
        this.turnFlashOff();
        this.stopFocusTimer();
        this.stopRecording();
        this.cameraManager.stopCamera();
        if(this.glView != null) {
            this.glView.release();
            this.overlayContainer.removeView(this.glView);
        }

        this.orientationListener.disable();
        ((SensorManager) this.getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        this.saveSettings();
    }

    /**
     * The SeekBar callbacks are required by the interface and do nothing.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * An empty result array counts as granted because the loop
     * never runs. Code 100 retries the photo and code 200 retries recording, each after one second
     * and only while a GL view exists. A refusal shows the panel with the matching message.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        int count = grantResults.length;

        for(int i = 0; i < count; ++i) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        String message;
        switch(requestCode) {
            case 100:
                // A grant retries the same action a second later, and only if a GL view exists at
                // that moment.
                if(granted) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            if(MainActivity.this.glView != null) {
                                MainActivity.this.focusThenCapture();
                            }

                        }
                    }, 1000L);
                    return;
                }
                // Refusals of the photo and video requests use different messages in the same
                // panel.
                message = MainActivity.this.getString(Strings.photo_permission_message);
                break;
            case 200:
                if(granted) {
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            if(MainActivity.this.glView != null) {
                                MainActivity.this.toggleRecording();
                            }

                        }
                    }, 1000L);
                    return;
                }
                message = MainActivity.this.getString(Strings.video_permission_message);
                break;
            // Other request codes are ignored and leave the panel hidden.
            default:
                return;
        }

        MainActivity.this.messageText.setText(message);
        MainActivity.this.permissionPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A ring left from before the pause is hidden.
        this.focusIndicator.setVisibility(View.GONE);

        // A failure while building the view or starting the camera is shown as a message. The
        // timer, thumbnail and store refresh still run.
        try {
            // applyEffect has to run before setExposure, because it creates the exposureFilter
            // that setExposure writes to.
            this.initGlView();
            this.cameraManager.startCamera();
            this.applyEffect();
            this.setExposure(this.exposure);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
        }
        // The listener is enabled only if the device can report orientation; onPause disables it.
        if(this.orientationListener.canDetectOrientation()) {
            this.orientationListener.enable();
        }
        // The focus timer and accelerometer listener started here are stopped and unregistered in
        // onPause.
        this.startFocusTimer();
        SensorManager sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // The thumbnail and store are refreshed on each resume, so files added while paused
        // appear.
        this.refreshThumbnail(false);
        PhotoStore.getInstance().refresh();
    }

    /**
     * Compares each accelerometer reading with the previous one. A jump above 0.5 on any axis
     * marks activity, but only with autofocus enabled. For example, x moving from 0.1 to 0.7 gives
     * a delta of 0.6 and counts. The baseline moves every reading, so a slow drift below 0.5 per
     * reading never counts.
     */
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if(!this.sensorInitialized) {
            this.lastAccelX = x;
            this.lastAccelY = y;
            this.lastAccelZ = z;
            this.sensorInitialized = true;
        } else {
            float deltaX = Math.abs(this.lastAccelX - x);
            float deltaY = Math.abs(this.lastAccelY - y);
            float deltaZ = Math.abs(this.lastAccelZ - z);
            if(this.autoFocusEnabled && (deltaX > 0.5D || deltaY > 0.5D || deltaZ > 0.5D)) {
                this.markUserActive();
            }

            this.lastAccelX = x;
            this.lastAccelY = y;
            this.lastAccelZ = z;
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Drives the zoom and exposure buttons: pressing starts the repeat chain and lifting or
     * cancelling stops it. The pressed look is cleared 100 ms after release.
     */
    View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchHeld = true;
                    view.setPressed(true);
                    handleRepeatTouch(view);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchHeld = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setPressed(false);
                        }
                    }, 100);
                    break;
                default:
                    break;
            }
            // Returning true keeps the view receiving the gesture, so ACTION_UP or ACTION_CANCEL
            // arrives and clears touchHeld.
            return true;
        }
    };

    // repeats the step while the button is held, growing the step each time
    private void handleRepeatTouch(final View view) {
        // The first step is 0.1, and each repeat 100 ms later adds 0.1, so steps go 0.1, 0.2, 0.3
        // and reach about 1.1 after a second. After release, the pending repeat runs once more,
        // finds touchHeld false and resets the step to 0.1.
        if (touchHeld) {
            int id = view.getId();
            if (id == Ids.exposure_down) {
                setExposure(exposure - stepSize);
            } else if (id == Ids.exposure_up) {
                setExposure(exposure + stepSize);
            } else if (id == Ids.zoom_out) {
                setZoom(zoomLevel - stepSize);
            } else if (id == Ids.zoom_in) {
                setZoom(zoomLevel + stepSize);
            }
            // Each repeat posts the next one, so only one chain of calls is pending while the
            // button is held.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stepSize += 0.1;
                    handleRepeatTouch(view);
                }
            }, 100);
        } else {
            stepSize = 0.1f; // initial step size
        }
    }

    /**
     * Shared by all four buttons; it is 0.1 at rest and grows only during a hold.
     */
    float stepSize = 0.1f;

}
