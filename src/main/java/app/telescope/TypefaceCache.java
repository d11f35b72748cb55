/*
 * Loads fonts from the assets fonts/ folder once per name and keeps them in a process-wide table.
 * A null or empty path returns null.
 */
package app.telescope;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public abstract class TypefaceCache {

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface loadTypeface(Context context, String assetPath) {
        if (assetPath != null && assetPath.length() != 0) {
            Typeface result;
            // Locking on the table makes check-and-insert atomic, so concurrent callers for one
            // path create its typeface once.
            synchronized (cache) {
                if (!cache.containsKey(assetPath)) {
                    try {
                        // If createFromAsset throws, nothing is stored, so get returns null and a
                        // later call tries again.
                        cache.put(assetPath, Typeface.createFromAsset(context.getAssets(),
                                "fonts/" + assetPath));
                    } catch (Exception exception) {
                        Log.e("Info", "Could not get typeface '" + assetPath + "' because "
                                + exception.getMessage());
                    }
                }
                result = cache.get(assetPath);
            }
            return result;
        }
        return null;
    }

}
