/*
 * Lets the user walk the file system and return a file or folder path. show() rebuilds the screen
 * for one folder and keeps the shown File list parallel to the displayed names. The click handler
 * and the select button read that list and the current folder field.
 */
package com.solrivo.android.main.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.utility.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders from "input_start_folder". In folder mode ("input_folder_mode") the shown folder
 * is chosen with a button, otherwise a file is chosen by a click. The choice goes back in the
 * extra "path"; no folder is made here, whatever "input_can_create_files" says.
 */
public class FileChooserActivity extends AppCompatActivity {
    /**
     * Label of the parent entry, which is always the first row when a parent exists.
     */
    private static final String UP = "..";
    private File folder;
    private boolean folderMode;
    /**
     * Parallel to the names built in show(): row i shows shown.get(i), and the click handler
     * relies on that.
     */
    private final List<File> shown = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        folderMode = getIntent().getBooleanExtra("input_folder_mode", false);
        String start = getIntent().getStringExtra("input_start_folder");
        // With no start folder given, browsing starts at the file system root.
        folder = new File(start == null ? "/" : start);
        folder.mkdirs();
        View select = findViewById(R.id.btn_select_folder);
        // GONE hides the button and frees its space outside folder mode.
        select.setVisibility(folderMode ? View.VISIBLE : View.GONE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Chooses whichever folder show() set last, not the start folder.
                choose(folder);
            }
        });
        ((ListView) findViewById(R.id.file_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = shown.get(position);
                // Folders, including the ".." parent, are opened; files are returned only outside
                // folder mode, where they are listed at all.
                if (file.isDirectory()) show(file);
                else if (!folderMode) choose(file);
            }
        });
        show(folder);
    }

    /** Lists a folder: its parent first, then its folders and files by name. */
    void show(File dir) {
        folder = dir;
        shown.clear();
        List<String> names = new ArrayList<>();
        // The root has no parent, so no ".." row appears there.
        if (dir.getParentFile() != null) {
            shown.add(dir.getParentFile());
            names.add(UP);
        }
        // listFiles() is null when the folder cannot be read or is not a folder, and then only
        // ".." is listed.
        File[] files = dir.listFiles();
        if (files != null) {
            // File sorts by path; within one folder that is by name, and on Android it is
            // case-sensitive, so "B.txt" comes before "a.txt".
            Arrays.sort(files);
            for (File file : files) {
                if (folderMode && !file.isDirectory()) continue;
                shown.add(file);
                // A trailing "/" marks folders in the displayed name.
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        ((TextView) findViewById(R.id.tv_current_folder)).setText(dir.getAbsolutePath());
        ((ListView) findViewById(R.id.file_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void choose(File file) {
        setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        finish();
    }
}
