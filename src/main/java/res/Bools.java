/*
 * Holds the allow_rotation boolean id, taken from R.
 */
package res;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;

/** Ids of the app's bool resources, as R gives them. */
public final class Bools {
    public static final int allow_rotation = R.bool.allow_rotation;
}
