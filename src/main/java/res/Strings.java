/*
 * Holds the album name and the permission message and denial string ids, taken from R.
 */
package res;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;

/** Ids of the app's string resources, as R gives them. */
public final class Strings {
    public static final int album_name = R.string.album_name;
    public static final int capture_permission_denied = R.string.capture_permission_denied;
    public static final int photo_permission_message = R.string.photo_permission_message;
    public static final int record_permission_denied = R.string.record_permission_denied;
    public static final int video_permission_message = R.string.video_permission_message;
}
