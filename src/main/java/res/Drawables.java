/*
 * Holds drawable ids used by the camera screens, each one named after its resource and taken from
 * R.
 */
package res;

import belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.R;

/** Ids of the app's drawable resources, as R gives them. */
public final class Drawables {
    public static final int dropdownBackground = R.drawable.dropdown_background;
    /**
     * Each effect has two drawables, one for its normal state and one for its selected state.
     */
    public static final int effect_green = R.drawable.effect_green;
    public static final int effect_green_selected = R.drawable.effect_green_selected;
    public static final int effect_none = R.drawable.effect_none;
    public static final int effect_none_selected = R.drawable.effect_none_selected;
    public static final int effect_red = R.drawable.effect_red;
    public static final int effect_red_selected = R.drawable.effect_red_selected;
    public static final int effect_yellow = R.drawable.effect_yellow;
    public static final int effect_yellow_selected = R.drawable.effect_yellow_selected;
    public static final int firstIcon = R.drawable.first_icon;
    /**
     * One image for each focus result: failed, pending and success.
     */
    public static final int focus_failed = R.drawable.focus_failed;
    public static final int focus_pending = R.drawable.focus_pending;
    public static final int focus_success = R.drawable.focus_success;
    public static final int mode_photo = R.drawable.mode_photo;
    public static final int mode_video = R.drawable.mode_video;
    public static final int preview_frame = R.drawable.preview_frame;
    /**
     * The record button's two states.
     */
    public static final int record_off = R.drawable.record_off;
    public static final int record_on = R.drawable.record_on;
    public static final int secondIcon = R.drawable.second_icon;
    public static final int thirdIcon = R.drawable.third_icon;
}
