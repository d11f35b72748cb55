/*
 * Static helpers that read and write boolean, float, int and string values by key in private app
 * preferences. Each call fetches the SharedPreferences itself. Reads return defValue when the key
 * is absent. Writes use apply, which updates the in-memory copy at once and saves to disk in the
 * background.
 */
package app.telescope;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every read and write goes to the one preferences file named by PREFS.
 */
public abstract class SharedPrefs {

    private final static String PREFS = "Telescope";

    @SuppressWarnings("SameParameterValue")
    public static boolean readBoolean(Context context, String key, boolean defValue) {
        // MODE_PRIVATE keeps the file to this app. A key stored with another type makes the typed
        // getter throw ClassCastException.
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    @SuppressWarnings("SameParameterValue")
    public static float readFloat(Context context, String key, float defValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences.getFloat(key, defValue);
    }

    public static int readInt(Context context, String key, int defValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    public static String readString(Context context, String key, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The result can be null only when the key is absent and defValue is null.
        return preferences.getString(key, defValue);
    }

    @SuppressWarnings("SameParameterValue")
    public static void writeBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply returns without waiting for the disk, and a read right after already sees the new
        // value.
        editor.apply();
    }

    @SuppressWarnings("SameParameterValue")
    public static void writeFloat(Context context, String key, float value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void writeInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void writeString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value writes nothing, so the previously stored string stays; the empty editor is
        // still applied.
        if (value != null) {
            editor.putString(key, value);
        }
        editor.apply();
    }
}
