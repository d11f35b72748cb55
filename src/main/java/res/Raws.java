/*
 * Holds the loading raw resource id.
 */
package res;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;

/** Ids of the app's raw resources, as R gives them. */
public final class Raws {
    public static final int loading = R.raw.loading;
}
