/*
 * Wraps the default shared preferences in static typed reads and writes keyed by string, and
 * fetches the preferences afresh on each call.
 */
package com.solrivo.android.main.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences.
 */
public final class Prefs {
    private Prefs() {
    }

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * def comes back when the key is absent.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        return get(context).getBoolean(key, def);
    }

    /**
     * Like the other put methods, apply writes to disk in the background; the new value can be
     * read at once, but a copy of the file made right after may not hold it yet.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return get(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return get(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }
}
