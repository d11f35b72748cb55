/*
 * Checks PhotoStore, the album list that the camera screens and the photo viewer share, against
 * real files written to the public Pictures album folder. Tests write small JPEGs with chosen
 * sizes and modification times, refresh the store, then read order and paths from it. Others start
 * MainActivity, MainAsadc or PhotoViewActivitynew and wait for Glide to load the picture. Whether
 * a loaded picture is wide or tall tells which entry a view shows. PhotoStore is one shared
 * instance, so every test refreshes it after changing the folder.
 */
package helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.Device;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.PhotoViewActivitynew;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.nightmodewala.MainActivity;
import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.scrollwala.MainAsadc;

/**
 * Native graphics give bitmaps their real pixel sizes when encoded and decoded, which the width
 * and height checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    private File album;

    @Before
    public void setUp() {
        // The folder the store reads, PhotoStore.folderName under the public Pictures directory,
        // created if missing.
        album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PhotoStore.folderName);
        album.mkdirs();
        Device.cameras(1);
    }

    /**
     * Writes a blank JPEG of the given size at quality 90. It then sets the modification time,
     * which decides the file's place in the store.
     */
    private File photo(String name, int width, int height, long modified) throws Exception {
        File file = new File(album, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /** Waits for Glide to put a picture into the view. */
    private Drawable loaded(ImageView view, Drawable before) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so
        // results posted there are delivered. On timeout it returns whatever drawable is set,
        // possibly still before.
        for (int i = 0; i < 100 && view.getDrawable() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable();
    }

    @Test
    public void storeListsTheAlbumNewestFirstAndPutsNewItemsFirst() throws Exception {
        PhotoStore store = PhotoStore.getInstance();
        // An empty album gives count 0 and null at index 0.
        store.refresh();
        assertEquals(0, store.getCount(0));
        assertNull(store.getPath(0));

        // Times of 1, 3 and 2 million ms. video.mp4 holds JPEG data but is listed, while notes.txt
        // is left out.
        File old = photo("old.jpg", 4, 4, 1_000_000);
        File video = photo("video.mp4", 4, 4, 3_000_000);
        File middle = photo("middle.jpg", 4, 4, 2_000_000);
        new File(album, "notes.txt").createNewFile();
        store.refresh();
        // Newest modified first: video, middle, old. Indexes past the end or below 0 give null.
        assertEquals(3, store.getCount(0));
        assertEquals(video.getAbsolutePath(), store.getPath(0));
        assertEquals(middle.getAbsolutePath(), store.getPath(1));
        assertEquals(old.getAbsolutePath(), store.getPath(2));
        assertNull(store.getPath(3));
        assertNull(store.getPath(-1));

        // Added paths go to index 0, raising the count to 5.
        store.addPath("/new/photo.jpg");
        assertEquals("/new/photo.jpg", store.getPath(0));
        store.addFile(new File("/new/video.mp4"));
        assertEquals("/new/video.mp4", store.getPath(0));
        assertEquals(5, store.getCount(0));
    }

    @Test
    public void thumbnailShowsEntry0AndOpensTheViewerOnIt() throws Exception {
        // Pairs of screen selector and thumbnail id: 0 starts MainActivity and 1 starts MainAsadc.
        int[][] screens = {{0, R.id.thumbnail}, {1, R.id.img_thumbnail}};
        for (int[] screen : screens) {
            Class<? extends Activity> type = screen[0] == 0 ? MainActivity.class : MainAsadc.class;
            PhotoStore.getInstance().refresh();
            Activity activity = Device.start(type).get();
            ImageView thumbnail = activity.findViewById(screen[1]);
            // With an empty album, a thumbnail click starts nothing.
            thumbnail.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());

            // newest.jpg is wide and older.jpg is tall, so a wide thumbnail proves entry 0 is
            // shown, and the viewer gets pos 0.
            photo("newest.jpg", 40, 20, 5_000_000);
            photo("older.jpg", 20, 40, 4_000_000);
            PhotoStore.getInstance().refresh();
            activity = Device.start(type).get();
            thumbnail = activity.findViewById(screen[1]);
            Drawable shown = loaded(thumbnail, thumbnail.getDrawable());
            assertTrue(shown.getIntrinsicWidth() > shown.getIntrinsicHeight());
            thumbnail.performClick();
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(PhotoViewActivitynew.class.getName(), viewer.getComponent().getClassName());
            assertEquals(0, viewer.getIntExtra("pos", -1));
            // Deleting both files leaves the album empty for the next screen.
            new File(album, "newest.jpg").delete();
            new File(album, "older.jpg").delete();
        }
    }

    @Test
    public void viewerShowsTheItemAtPos() throws Exception {
        photo("newest.jpg", 40, 20, 5_000_000);
        photo("older.jpg", 20, 40, 4_000_000);
        PhotoStore.getInstance().refresh();
        // pos 1 is older.jpg, the tall one, so a taller-than-wide picture in photo_view shows that
        // the viewer follows pos.
        Intent intent = new Intent().putExtra("pos", 1);
        Activity viewer = Robolectric.buildActivity(PhotoViewActivitynew.class, intent).setup().get();
        ImageView view = viewer.findViewById(R.id.photo_view);
        Drawable shown = loaded(view, null);
        assertTrue(shown.getIntrinsicHeight() > shown.getIntrinsicWidth());
    }
}
