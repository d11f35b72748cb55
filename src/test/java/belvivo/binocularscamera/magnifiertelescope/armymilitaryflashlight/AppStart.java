/*
 * Asks the package manager for this app's launcher activities, then for each one resets the
 * cameras, grants permissions, loads the class named in the entry and runs it through setup via
 * Device. The resumed window's decor view is drawn into an ARGB bitmap of its laid-out size and
 * compressed to a PNG named after the activity's simple class name, so two entries of one class
 * would write the same file.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app on Robolectric's phone: every MAIN/LAUNCHER entry of the manifest, on a device
 * with a back and a front camera, GLES 2 and the app's permissions, through onResume. Writes a
 * PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo entry : entries) {
            // Reset for every entry, since cameras clears the camera list first; the returned
            // camera-0 parameters get a white-balance list that later opens of that camera still
            // report.
            Device.cameras(2).set("whitebalance-values", "auto,daylight");
            Device.grantPermissions();
            Activity screen = Device.start((Class<Activity>) Class.forName(entry.activityInfo.name)).get();
            View decor = screen.getWindow().getDecorView();
            // The decor only has a size after setup's layout pass; createBitmap rejects a width or
            // height of zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File(folder, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + entry.activityInfo.name + ": " + file);
        }
    }
}
