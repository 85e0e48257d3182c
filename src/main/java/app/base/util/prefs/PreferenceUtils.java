/*
 * Saves and reads single values in the app's default SharedPreferences, choosing the typed
 * accessor from the runtime class of the value or the default. put fills an editor and hands it to
 * SharedPrefsCompat to save, and get mirrors the same five types. A key must therefore be read
 * with a default of the type it was written with.
 */
package app.base.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.update.SharedPrefsCompat;

/** The app's preference store, typed by the default or the value given. */
public class PreferenceUtils {

    /**
     * A value of any other type, null included, is skipped, but the editor is still saved with no
     * change.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultValue instanceof String) {
            return preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }
        // Reached for a null default or a type outside the five, so callers that cast the result
        // must allow for null.
        return null;
    }
}
