/*
 * Holds the camera-switch animation id, taken from R.
 */
package res;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;

/** Ids of the app's anim resources, as R gives them. */
public final class Anims {
    public static final int switch_camera = R.anim.switch_camera;
}
