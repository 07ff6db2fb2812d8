/*
 * Reads a local file and uploads it to a Dropbox folder in an AsyncTask, then reports the file and
 * the outcome to a listener.
 */
package com.solrivo.android.main.dropbox;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.solrivo.android.main.utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads a file into a Dropbox folder off the UI thread: execute(filePath, destDir). The
 * listener hears on the UI thread whether it worked.
 */
public class UploadFileTask extends AsyncTask<String, Void, Boolean> {
    private final DbxClientV2 client;
    private final Utils.UploadFileCompleteListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the UI thread.
     */
    private File file;

    public UploadFileTask(DbxClientV2 client, Utils.UploadFileCompleteListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override protected Boolean doInBackground(String... params) {
        file = new File(params[0]);
        try (InputStream in = new FileInputStream(file)) {
            // The target is the folder plus the file's name, so "/backup" and "a.db" give
            // "/backup/a.db"; OVERWRITE replaces a file already at that path.
            client.files().uploadBuilder(params[1] + "/" + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            return true;
        } catch (Exception e) {
            Log.e("UploadFileTask", "upload failed", e);
            return false;
        }
    }

    @Override protected void onPostExecute(Boolean success) {
        // Runs on the UI thread, so the listener may update views.
        listener.onUploadCompleted(file, success);
    }
}
