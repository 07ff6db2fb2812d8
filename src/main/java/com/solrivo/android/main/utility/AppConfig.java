package com.solrivo.android.main.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Fixed app-wide settings of the backup screen.
 */
public final class AppConfig {
    /** Tab icons on the backup screen unless the user chose (kl00). */
    public static final boolean SHOW_TAB_ICONS = true;

    private AppConfig() {
    }

    /** The phone's backup folder while none is chosen (k61). */
    public static String getDefaultBackupDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Dictionary" + File.separator + "Backup").getAbsolutePath();
    }

    /** A private folder for the files uploaded to a cloud service. */
    public static String getCloudBackupDir(Context context) {
        return new File(context.getCacheDir(), "cloud_backup").getAbsolutePath();
    }
}
