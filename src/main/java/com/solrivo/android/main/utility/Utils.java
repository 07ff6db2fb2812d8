/*
 * Serves the backup and restore screens and DictionaryService. BackupCollector entries go through
 * writeEntry, which writes rows as JSON lines (writeBackup) or copies the preferences XML
 * (backupPreferenceFile). restoreBackup reverses both, choosing by the category in a file's name.
 * Drive work runs on worker threads, findDriveBackupFolder before uploadBackupsToDrive, with
 * listeners posted back to the main thread. The rest reads AppSettings from the default
 * preferences to theme, localize and orient screens, and checks network and storage.
 */
package com.solrivo.android.main.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bddroid.android.litebangla.R;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.rey.material.app.ThemeManager;
import com.solrivo.android.main.data.AppSettings;
import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.model.BackupEntry;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the backup and restore screen and of the automatic backup service.
 */
public final class Utils {
    private static final String TAG = "Utils";
    /** What writeBackup and backupPreferenceFile return when the file was written. */
    public static final int BACKUP_DONE = 2;
    /**
     * The mime type that marks a Drive folder, used both to search for the backup folder and to
     * create it.
     */
    public static final String DRIVE_FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * The Drive folder name that is searched for and created; the first match wins when several
     * exist.
     */
    public static final String DRIVE_BACKUP_FOLDER = "Dictionary Backup";

    private Utils() {
    }

    /**
     * Hears the Drive backup folder, on the main thread, once it is found or created.
     */
    public interface DriveFolderListener {
        void onFolderReady(File folder);
    }

    /**
     * Called on the main thread once per uploaded entry, whether the upload failed or not.
     */
    public interface DriveUploadListener {
        void onUploadFinished();
    }

    /**
     * Streams a remote file into out; any exception marks the download as failed.
     */
    public interface Download {
        void to(java.io.OutputStream out) throws Exception;
    }

    public interface UploadFileCompleteListener {
        void onUploadCompleted(java.io.File targetFile, boolean success);
    }

    public static AppSettings getAppSettings(Context context) {
        AppSettings settings = new AppSettings();
        // Returns a fresh AppSettings on each call, loaded from the default preferences; nothing
        // is cached.
        settings.load(PreferenceManager.getDefaultSharedPreferences(context));
        return settings;
    }

    /** Writes the settings to the preferences file now, so that a copy of the file holds them. */
    public static void flushSettings(Context context, AppSettings settings) {
        // commit writes synchronously, unlike apply, so the preferences file on disk holds these
        // values before collect copies it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("theme", settings.theme)
                .putString("app_language", settings.language)
                .putInt("orientation", settings.orientation)
                .putBoolean("full_screen", settings.fullScreen)
                .putBoolean("keep_screen_on", settings.keepScreenOn)
                .commit();
    }

    /** The file behind the default preferences, in this app's data folder. */
    public static String getPreferenceFilePath(Context context) {
        // Android names the default preferences file package_preferences.xml under shared_prefs;
        // backupPreferenceFile copies this path byte for byte.
        return context.getApplicationInfo().dataDir + "/shared_prefs/" + context.getPackageName() + "_preferences.xml";
    }

    public static void applyTheme(Activity activity) {
        int theme = getAppSettings(activity).theme;
        // The manager is set up and switched to the saved theme before setTheme, so dialogs built
        // later through AppUtils.dialogStyle see the same theme.
        ThemeManager.init(activity.getApplicationContext(), 2, theme, null);
        ThemeManager.getInstance().setCurrentTheme(theme);
        // Theme 1 chooses AppTheme_Dark and any other value AppTheme; setTheme takes effect only
        // when called before the content view is made.
        activity.setTheme(theme == 1 ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    public static void applyLocale(Activity activity) {
        String language = getAppSettings(activity).language;
        // A null or empty language leaves the system language in place.
        if (language == null || language.isEmpty()) return;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        // A copy of the configuration is changed; updateConfiguration then applies it to this
        // activity's resources, while Locale.setDefault also makes the language the JVM default.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void applyOrientation(Activity activity) {
        // The saved value is passed straight through as the requested orientation.
        activity.setRequestedOrientation(getAppSettings(activity).orientation);
    }

    public static void applyWindowFlags(Activity activity) {
        AppUtils.applyFullScreen(activity);
        AppUtils.applyScreenSettings(activity);
    }

    public static int dpToPx(Resources resources, int dp) {
        // Rounded to the nearest pixel: 8 dp at a density of 2.75 gives 22 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /** Marks the tab at position as selected and dims the others (more so on the dark theme). */
    public static void highlightSelectedTab(int position, LinearLayout tabContainer, boolean dark, Activity activity) {
        if (tabContainer == null) return;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tab = tabContainer.getChildAt(i);
            tab.setSelected(i == position);
            // The selected tab stays fully opaque; the others drop to 0.4 on the dark theme and
            // 0.6 on the light one.
            tab.setAlpha(i == position ? 1f : dark ? 0.4f : 0.6f);
        }
    }

    /** Makes a list of the items the activity's content; a click on one reaches listener. */
    public static void setListContent(Activity activity, List<String> items, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(activity);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(listener);
        activity.setContentView(list);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Posts the toast to the activity's UI thread, so worker threads such as downloadAndReturn's
     * can call it; these toasts are long.
     */
    public static void showToastOnUiThread(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                showToast(activity, text, Toast.LENGTH_LONG);
            }
        });
    }

    public static String getPermissionDialogTitle() {
        return "Storage permission";
    }

    public static String getPermissionDialogMessage() {
        return "Backups are written to and read from your phone's storage. Please allow access to storage.";
    }

    /** The phone's own shared storage first, then each removable storage volume. */
    public static String[] getStorageRoots() {
        List<String> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Android 11 and later report the storage parent folder, and earlier versions use
        // /storage; if listFiles returns null, nothing is added.
        java.io.File[] volumes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.getStorageDirectory() : new java.io.File("/storage")).listFiles();
        if (volumes != null) {
            for (java.io.File volume : volumes) {
                try {
                    // isExternalStorageRemovable throws IllegalArgumentException for a path that
                    // is not a storage volume; such entries are skipped.
                    if (Environment.isExternalStorageRemovable(volume)) roots.add(volume.getAbsolutePath());
                } catch (IllegalArgumentException e) {
                    // not a storage volume
                }
            }
        }
        return roots.toArray(new String[0]);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The network must be connected and of the wifi type; a mobile connection fails this check
        // even when it is up.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void restartService(Context context, Class<?> service) {
        Intent intent = new Intent(context, service);
        // Stopping and then starting makes the service run onStartCommand again with the current
        // settings; for DictionaryService that re-reads its targets and schedule.
        context.stopService(intent);
        context.startService(intent);
    }

    /**
     * Writes the entry's rows to its file: the category name on the first line, then a line per
     * row, a JSON array of its values. Returns BACKUP_DONE on success.
     */
    public static int writeBackup(BackupEntry entry) {
        entry.getFile().getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(entry.getFile(), "UTF-8")) {
            out.println(entry.getName());
            // Each row becomes one JSON array line; a null value is written as JSON null, which
            // restoreBackup reads back as null.
            for (String[] row : entry.getRows()) out.println(new JSONArray(Arrays.asList(row)));
            // PrintWriter hides write errors, so checkError is the sign that a line failed.
            return out.checkError() ? 0 : BACKUP_DONE;
        } catch (IOException e) {
            Log.e(TAG, "backup not written", e);
            return 0;
        }
    }

    /** Copies the preferences file at path to the entry's file. Returns BACKUP_DONE on success. */
    public static int backupPreferenceFile(BackupEntry entry, String path) {
        try {
            entry.getFile().getParentFile().mkdirs();
            // Overwrites an existing file of the same name; a missing preferences file throws, and
            // the method returns 0.
            Files.copy(new java.io.File(path).toPath(), entry.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return BACKUP_DONE;
        } catch (IOException e) {
            Log.e(TAG, "preferences not copied", e);
            return 0;
        }
    }

    /** Writes an entry; the Preference category copies the preferences file. */
    public static int writeEntry(Context context, BackupEntry entry) {
        // Preference is matched ignoring case; every other name goes to writeBackup, which needs
        // non-null rows.
        return entry.getName().equalsIgnoreCase("Preference")
                ? backupPreferenceFile(entry, getPreferenceFilePath(context)) : writeBackup(entry);
    }

    /**
     * Brings a backup file's data back: rows into the category's table, or the preferences (and
     * settings) for a Preference backup. False for a corrupted file or one of no backup kind.
     */
    public static boolean restoreBackup(java.io.File file, AppSettings settings, Context context) {
        // The category comes from the file name; table backups must also name it on their first
        // line.
        String kind = BackupCollector.kindOf(file);
        if (kind == null || !file.isFile()) return false;
        try {
            if (kind.equals("Preference")) return restorePreferences(file, settings, context);
            // NAMES and TABLES share positions, so the kind's index in NAMES picks its table.
            String table = BackupCollector.TABLES[Arrays.asList(BackupCollector.NAMES).indexOf(kind)];
            List<String[]> rows = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                // A first line other than the category name fails the whole restore.
                if (!kind.equals(in.readLine())) return false;
                for (String line; (line = in.readLine()) != null; ) {
                    JSONArray values = new JSONArray(line);
                    // Every line must carry exactly as many values as the table has columns; a
                    // table of 3 columns rejects a line holding only two values.
                    String[] row = new String[DatabaseManager.columns(table).length];
                    if (values.length() != row.length) return false;
                    for (int i = 0; i < row.length; i++) row[i] = values.isNull(i) ? null : values.getString(i);
                    rows.add(row);
                }
            }
            // Rows are inserted only after the whole file has parsed, so a bad line anywhere
            // leaves the table untouched.
            DatabaseManager db = new DatabaseManager(context.getApplicationContext());
            db.insertAll(table, rows);
            db.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "backup not restored", e);
            return false;
        }
    }

    /** Puts the values of a preferences file (the string, boolean, int and long entries) back. */
    private static boolean restorePreferences(java.io.File file, AppSettings settings, Context context) throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // The root element must be map, as in a preferences XML file.
            if (parser.nextTag() != XmlPullParser.START_TAG || !"map".equals(parser.getName())) return false;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String type = parser.getName(), name = parser.getAttributeValue(null, "name");
                // A string keeps its value as element text, while the other types carry it in a
                // value attribute; an int element named theme with value 1 puts the int 1 under
                // theme.
                String value = type.equals("string") ? parser.nextText() : parser.getAttributeValue(null, "value");
                // Any other type, such as float or set, returns false before commit, so no value
                // is changed.
                if (type.equals("string")) editor.putString(name, value);
                else if (type.equals("boolean")) editor.putBoolean(name, Boolean.parseBoolean(value));
                else if (type.equals("int")) editor.putInt(name, Integer.parseInt(value));
                else if (type.equals("long")) editor.putLong(name, Long.parseLong(value));
                else return false;
                // nextText already stops on the string's end tag; the other types need nextTag to
                // step past their own end tag before the loop's next nextTag.
                if (!type.equals("string")) parser.nextTag();
            }
        }
        // Committed at once, then the settings are reloaded so the caller's AppSettings holds the
        // restored values.
        editor.commit();
        settings.load(PreferenceManager.getDefaultSharedPreferences(context));
        return true;
    }

    /**
     * Sorts the backup files directly in dirPath by kind: favorite, history, preference and log
     * files into their lists, others (user words) into backupFiles. Each list is kept sorted.
     */
    public static void collectBackupFiles(String dirPath, List<String> backupFiles, List<String> favoriteFiles,
                                          List<String> historyFiles, List<String> preferenceFiles, List<String> logFiles) {
        // Null when the folder is missing or unreadable; nothing is added then.
        java.io.File[] files = new java.io.File(dirPath).listFiles();
        if (files == null) return;
        for (java.io.File file : files) {
            String kind = BackupCollector.kindOf(file);
            // Only regular files named Kind_ with the .backup ending count; subfolders are not
            // entered.
            if (kind == null || !file.isFile()) continue;
            List<String> list = kind.equals("Favorite") ? favoriteFiles : kind.equals("History") ? historyFiles
                    : kind.equals("Preference") ? preferenceFiles : kind.equals("Log View") ? logFiles : backupFiles;
            list.add(file.getAbsolutePath());
            // Sorted after each add, together with whatever the list already held; since the time
            // in a name is yyyyMMdd_HHmmss, paths of one category in one folder sort oldest first.
            Collections.sort(list);
        }
    }

    /**
     * Downloads a remote backup file into the cache folder off the UI thread, then ends the
     * activity with the local file's path in the extra "path" (RESULT_OK).
     */
    public static void downloadAndReturn(final Activity activity, final String name, final Download download) {
        new Thread(new Runnable() {
            @Override public void run() {
                // Named by the remote name inside the cache folder; an existing file of that name
                // is overwritten.
                final java.io.File file = new java.io.File(activity.getCacheDir(), name);
                try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                    download.to(out);
                } catch (Exception e) {
                    Log.e(TAG, "download failed", e);
                    // A partial file is removed; the activity stays open and no result is set.
                    file.delete();
                    showToastOnUiThread(activity, "Could not download " + name);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                        activity.finish();
                    }
                });
            }
        }).start();
    }

    /** The Dropbox token that initDropboxSession stored, or null. */
    public static String getDropboxToken(Context context) {
        return context.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE).getString("access-token", null);
    }

    public static boolean isDropboxLinked(Context context) {
        return getDropboxToken(context) != null;
    }

    private static void onMainThread(Runnable runnable) {
        // A new Handler on the main looper, so callbacks run on the UI thread whatever thread
        // posts them.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Finds the app's backup folder on Drive, creating it when absent, off the UI thread; the
     * listener hears on the UI thread. A failure is logged and told to the user.
     */
    public static void findDriveBackupFolder(final Drive drive, final Context context, final DriveFolderListener listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Matches by exact name and folder type and skips trashed items; only id and
                    // name are fetched.
                    FileList found = drive.files().list()
                            .setQ("name = '" + DRIVE_BACKUP_FOLDER + "' and mimeType = '" + DRIVE_FOLDER_MIME + "' and trashed = false")
                            .setSpaces("drive").setFields("files(id, name)").execute();
                    // The first match is used when several exist; with none, the folder is created
                    // with no parent, at the Drive root.
                    final File folder = found.getFiles() != null && !found.getFiles().isEmpty() ? found.getFiles().get(0)
                            : drive.files().create(new File().setName(DRIVE_BACKUP_FOLDER).setMimeType(DRIVE_FOLDER_MIME))
                            .setFields("id, name").execute();
                    onMainThread(new Runnable() {
                        @Override public void run() {
                            listener.onFolderReady(folder);
                        }
                    });
                } catch (IOException e) {
                    // On failure the listener is not called, so nothing is uploaded.
                    Log.e(TAG, "Drive folder not found", e);
                    onMainThread(new Runnable() {
                        @Override public void run() {
                            showToast(context, "Could not reach Google Drive", Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes each entry's file and uploads it into folder, off the UI thread. The listener hears
     * once per entry on the UI thread, whether its upload worked or not.
     */
    public static void uploadBackupsToDrive(final Drive drive, final Context context, final File folder,
                                            final List<BackupEntry> entries, final DriveUploadListener listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                for (BackupEntry entry : entries) {
                    try {
                        // writeEntry writes the file afresh before sending; a failed write skips
                        // this entry's upload but not the rest.
                        if (writeEntry(context, entry) != BACKUP_DONE) throw new IOException("not written: " + entry.getFile());
                        File meta = new File().setName(entry.getFile().getName())
                                .setParents(Collections.singletonList(folder.getId()));
                        Drive.Files.Create create = drive.files().create(meta, new FileContent("text/plain", entry.getFile()));
                        // The upload goes in one request rather than by the resumable protocol,
                        // and the content is sent as text/plain.
                        create.getMediaHttpUploader().setDirectUploadEnabled(true);
                        create.setFields("id, name").execute();
                    } catch (IOException e) {
                        Log.e(TAG, "Drive upload failed", e);
                    }
                    // Posted after each entry, success or failure, so the listener counts entries,
                    // not successes.
                    onMainThread(new Runnable() {
                        @Override public void run() {
                            listener.onUploadFinished();
                        }
                    });
                }
            }
        }).start();
    }
}
