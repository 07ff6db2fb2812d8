package com.solrivo.android.main.data;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

/**
 * The user's display settings, kept in the default preferences (see Utils.getAppSettings and
 * Utils.flushSettings).
 */
public class AppSettings {
    /** 0 is the light (day) theme, 1 the dark one, as ThemeManager counts them. */
    public int theme = 0;
    /** Language code of the app's texts; empty for the system's. */
    public String language = "";
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean fullScreen = false;
    public boolean keepScreenOn = false;

    public void load(SharedPreferences prefs) {
        theme = prefs.getInt("theme", theme);
        language = prefs.getString("app_language", language);
        orientation = prefs.getInt("orientation", orientation);
        fullScreen = prefs.getBoolean("full_screen", fullScreen);
        keepScreenOn = prefs.getBoolean("keep_screen_on", keepScreenOn);
    }
}
