package com.solrivo.android.main.data;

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
}
