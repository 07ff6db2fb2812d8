/*
 * Shows a single text view with the app's name and its installed version.
 */
package com.solrivo.android.main.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.utility.AppUtils;

/**
 * App info: the app's name and version, read from its package.
 */
public class ActivityHelpAndFeedBack extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        String version;
        try {
            // versionName comes from the installed package; the lookup of the app's own package
            // only fails with NameNotFoundException, which falls back to "unknown".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setPadding(32, 32, 32, 32);
        // Gives two lines, the app name and then for example "Version 2.0".
        text.setText(getString(R.string.app_name) + "\nVersion " + version);
        setContentView(text);
    }
}
