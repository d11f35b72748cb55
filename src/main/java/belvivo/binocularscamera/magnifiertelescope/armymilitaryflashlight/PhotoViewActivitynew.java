/*
 * Displays one album item full screen; the item is looked up by position in the shared album list
 * and loaded with Glide.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import helpers.PhotoStore;
import res.Ids;
import res.Layouts;

/**
 * Shows the album's item at the extra "pos" (0 is the newest) full screen: a photo, or a video's
 * frame.
 */
public class PhotoViewActivitynew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_photo_view);
        // A missing extra reads as 0, the newest item. A position outside the list gives null, and
        // the view then stays empty.
        String path = PhotoStore.getInstance().getPath(getIntent().getIntExtra("pos", 0));
        if (path != null) {
            Glide.with(this).load(path).into((ImageView) findViewById(Ids.photo_view));
        }
    }
}
