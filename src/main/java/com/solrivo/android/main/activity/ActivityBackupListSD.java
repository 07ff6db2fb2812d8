/*
 * Shows the paths it is started with as a list and returns the tapped one to the caller with
 * RESULT_OK.
 */
package com.solrivo.android.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Utils;

import java.util.List;

/**
 * Lists the local backup files given in "path_list"; the chosen one goes back in "path".
 */
public class ActivityBackupListSD extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        final List<String> paths = getIntent().getStringArrayListExtra("path_list");
        Utils.setListContent(this, paths, new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes paths directly, because the list shows that same list in
                // order; leaving with Back sets no result, so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK, new Intent().putExtra("path", paths.get(position)));
                finish();
            }
        });
    }
}
