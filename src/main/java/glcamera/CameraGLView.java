/*
 * GPUImage's view extended with a capture call that has its own callback type, plus a release
 * call.
 */
package glcamera;

import android.content.Context;
import android.net.Uri;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The filtered camera preview: GPUImage's view.
 */
public class CameraGLView extends GPUImageView {

    public interface CaptureCallback {
        void onCaptured(Uri fileUri);
    }

    public CameraGLView(Context context) {
        super(context);
    }

    /**
     * Saves the filtered picture at width x height as Pictures/folder/fileName. The callback gets
     * the saved picture's content Uri.
     */
    public void capture(String folder, String fileName, int width, int height, final CaptureCallback callback) {
        saveToPictures(folder, fileName, width, height, new OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                // The callback must not be null; it is called as soon as GPUImage reports the
                // saved picture.
                callback.onCaptured(uri);
            }
        });
    }

    /** Stops rendering. */
    public void release() {
        // Delegates to GPUImageView's onPause.
        onPause();
    }
}
