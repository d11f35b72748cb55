/*
 * Holds the four layout ids, taken from R; optionItem is the renamed option_item layout.
 */
package res;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;

/** Ids of the app's layout resources, as R gives them. */
public final class Layouts {
    public static final int activity_camera = R.layout.activity_camera;
    public static final int activity_main = R.layout.activity_main;
    public static final int optionItem = R.layout.option_item;
    public static final int activity_photo_view = R.layout.activity_photo_view;
}
