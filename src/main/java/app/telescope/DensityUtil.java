/*
 * Converts dp to pixels with the system display density, truncating, so 10dp at density 2.75 gives
 * 27.
 */
package app.telescope;

import android.content.res.Resources;

public abstract class DensityUtil {

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
