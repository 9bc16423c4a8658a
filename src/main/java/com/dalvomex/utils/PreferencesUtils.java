/*
 * Static helpers that each open the named SharedPreferences file in private mode and read, write
 * or remove one value. Every write goes through edit() and apply(), so the value is visible to
 * readers at once and written to disk in the background.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one key of a named private SharedPreferences file.
 */
public final class PreferencesUtils {

    private PreferencesUtils() {
    }

    private static SharedPreferences prefs(Context context, String prefsName) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String prefsName, String key, String defaultValue) {
        return prefs(context, prefsName).getString(key, defaultValue);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        // apply() returns at once and reports no disk-write failure to the caller.
        prefs(context, prefsName).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String prefsName, String key, long defaultValue) {
        return prefs(context, prefsName).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String prefsName, String key, long value) {
        prefs(context, prefsName).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String prefsName, String key) {
        prefs(context, prefsName).edit().remove(key).apply();
    }

    public static void clear(Context context, String prefsName) {
        // Removes every key in the named file, not only the ones these helpers wrote.
        prefs(context, prefsName).edit().clear().apply();
    }
}
