package com.solrivo.android.main.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Fixed app-wide settings of the backup screen.
 */
public final class AppConfig {
    /** Whether the backup screen's tabs show icons when the user has not chosen (key kl00). */
    public static final boolean SHOW_TAB_ICONS = true;

    private AppConfig() {
    }

    /** The backup folder on the phone's shared storage, used while no folder is chosen (k61). */
    public static String getDefaultBackupDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Dictionary" + File.separator + "Backup").getAbsolutePath();
    }

    /** A private staging folder for the files that are uploaded to a cloud service. */
    public static String getCloudBackupDir(Context context) {
        return new File(context.getCacheDir(), "cloud_backup").getAbsolutePath();
    }
}
