/*
 * Fills a list screen with the names of the files in the Drive backup folder and downloads the one
 * the user taps. Once connected, the folder is looked up and then listed on a background thread.
 * The list is then rebuilt on the UI thread, and its click handler indexes the same File list that
 * gave the names.
 */
package com.solrivo.android.main.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.api.services.drive.model.File;
import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the backup files in the app's Drive folder; the chosen one is downloaded and its local
 * path goes back in "path".
 */
public class ActivityBackupListGoogleDrive extends GDriveTestActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // An empty list is set first so the screen has content while Drive is reached.
        Utils.setListContent(this, new ArrayList<String>(), null);
        // Runs after the theme and super.onCreate, because with a cached token onDriveConnected is
        // called synchronously from here.
        connectToDrive();
    }

    @Override protected void onDriveConnected() {
        Utils.findDriveBackupFolder(driveService, this, new Utils.DriveFolderListener() {
            @Override public void onFolderReady(final File folder) {
                // Drive's execute() is blocking network I/O, which Android rejects on the main
                // thread, so the listing gets its own thread.
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            // The query keeps only direct children of the backup folder that are
                            // not in the trash, and only id and name are fetched, so other File
                            // getters return null here.
                            List<File> files = driveService.files().list()
                                    .setQ("'" + folder.getId() + "' in parents and trashed = false")
                                    .setFields("files(id, name)").execute().getFiles();
                            // getFiles() can be null when nothing matches, so an empty list stands
                            // in and the screen still shows an empty list.
                            showFiles(files == null ? new ArrayList<File>() : files);
                        } catch (IOException e) {
                            Log.e("BackupListGoogleDrive", "Drive not listed", e);
                            Utils.showToastOnUiThread(ActivityBackupListGoogleDrive.this, "Could not reach Google Drive");
                        }
                    }
                }).start();
            }
        });
    }

    private void showFiles(final List<File> files) {
        final List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Utils.setListContent(ActivityBackupListGoogleDrive.this, names, new AdapterView.OnItemClickListener() {
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position maps straight onto files because names was built from it in
                        // the same order.
                        final File file = files.get(position);
                        Utils.downloadAndReturn(ActivityBackupListGoogleDrive.this, file.getName(), new Utils.Download() {
                            @Override public void to(OutputStream out) throws Exception {
                                // Streams the content of the file with this id into the stream
                                // that downloadAndReturn supplies.
                                driveService.files().get(file.getId()).executeMediaAndDownloadTo(out);
                            }
                        });
                    }
                });
            }
        });
    }
}
