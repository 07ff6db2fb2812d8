/*
 * Lists the files of one Dropbox folder and downloads the one the user taps. The shared static
 * client is built from the stored token if needed, the folder is read on a background thread, and
 * the list is rebuilt on the UI thread.
 */
package com.solrivo.android.main.dropbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files in a Dropbox folder; the chosen one is downloaded and its local path goes back
 * in "path".
 */
public class ActivityBackupListDropBox extends AppCompatActivity {
    private static final String EXTRA_PATH = "dropbox_path";

    /**
     * path is the Dropbox folder to list, passed through the "dropbox_path" extra.
     */
    public static Intent createIntent(Context context, String path) {
        return new Intent(context, ActivityBackupListDropBox.class).putExtra(EXTRA_PATH, path);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        Utils.setListContent(this, new ArrayList<String>(), null);
        // The client is static and shared, so one built earlier is reused; without a stored token
        // the screen closes at once and lists nothing.
        if (DropboxClientFactory.getClient() == null) {
            String token = Utils.getDropboxToken(this);
            if (token == null) {
                finish();
                return;
            }
            DropboxClientFactory.init(token);
        }
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        // Dropbox calls are blocking network I/O, so the listing runs off the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final List<FileMetadata> files = new ArrayList<>();
                try {
                    // Only FileMetadata entries are kept, so folders and other entry types are
                    // left out of the list.
                    for (Metadata m : DropboxClientFactory.getClient().files().listFolder(path).getEntries())
                        if (m instanceof FileMetadata) files.add((FileMetadata) m);
                } catch (Exception e) {
                    // After a failure, files keeps whatever was collected before it, often
                    // nothing, and the list is still shown.
                    Log.e("BackupListDropBox", "Dropbox not listed", e);
                    Utils.showToastOnUiThread(ActivityBackupListDropBox.this, "No backup found on Dropbox");
                }
                // The list must be set on the UI thread; this post happens whether or not listing
                // succeeded.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showFiles(files);
                    }
                });
            }
        }).start();
    }

    private void showFiles(final List<FileMetadata> files) {
        List<String> names = new ArrayList<>();
        for (FileMetadata file : files) names.add(file.getName());
        Utils.setListContent(this, names, new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes files because names was built from it in the same order.
                final FileMetadata file = files.get(position);
                Utils.downloadAndReturn(ActivityBackupListDropBox.this, file.getName(), new Utils.Download() {
                    @Override public void to(OutputStream out) throws Exception {
                        // getPathLower is the file's full path in lower case; download(path) opens
                        // it and download(out) copies its content into the supplied stream.
                        DropboxClientFactory.getClient().files().download(file.getPathLower()).download(out);
                    }
                });
            }
        });
    }
}
