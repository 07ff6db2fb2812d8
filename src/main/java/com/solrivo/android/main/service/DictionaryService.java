/*
 * Runs the automatic backup whenever the service starts, whether the app starts it or its own
 * alarm does. onStartCommand uses nextBackup to check the saved time of the last automatic backup
 * (LAST_BACKUP) against the b49 schedule. When a backup is due it starts backup on a worker
 * thread, and on every start it re-arms one alarm that starts the service again. backup writes the
 * phone copy, then a cache-folder copy that the main thread uploads to Dropbox and Google Drive.
 */
package com.solrivo.android.main.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.solrivo.android.main.activity.GDriveTestActivity;
import com.solrivo.android.main.data.AppSettings;
import com.solrivo.android.main.dropbox.DropboxClientFactory;
import com.solrivo.android.main.dropbox.UploadFileTask;
import com.solrivo.android.main.model.BackupEntry;
import com.solrivo.android.main.utility.AppConfig;
import com.solrivo.android.main.utility.BackupCollector;
import com.solrivo.android.main.utility.Prefs;
import com.solrivo.android.main.utility.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Automatic backup. While none of b5 (phone), b46 (Dropbox) and b48 (Google Drive) is on it stops
 * itself. Otherwise, when a backup is due by the b49 schedule since the last automatic one, it
 * backs up every category with items to each target that is on, records the time, and sets an
 * alarm for when the next one falls due.
 */
public class DictionaryService extends Service {
    static final String LAST_BACKUP = "last_auto_backup";

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The same request code and intent each time give one shared PendingIntent, so cancel
        // clears the service's one alarm and set replaces it; when the alarm fires it starts this
        // service again.
        PendingIntent alarm = PendingIntent.getService(this, 0, new Intent(this, DictionaryService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // START_NOT_STICKY keeps the system from recreating the stopped service.
        if (!Prefs.getBoolean(this, "b5", false) && !Prefs.getBoolean(this, "b46", false) && !Prefs.getBoolean(this, "b48", false)) {
            alarms.cancel(alarm);
            stopSelf();
            return START_NOT_STICKY;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int schedule = Prefs.getInt(this, "b49", 0);
        long now = System.currentTimeMillis();
        // Zero before any automatic backup; nextBackup maps that to a due time of zero, so the
        // first start backs up at once.
        long last = prefs.getLong(LAST_BACKUP, 0);
        if (now >= nextBackup(last, schedule)) {
            // The time is saved when the backup starts, not when it ends, and last moves to now so
            // the alarm below counts from this backup.
            last = now;
            prefs.edit().putLong(LAST_BACKUP, now).apply();
            new Thread(new Runnable() {
                @Override public void run() {
                    backup();
                }
            }).start();
        }
        // Re-armed on every start, due or not; with schedule 1 and a backup at time T, the alarm
        // falls at T plus 7 days.
        alarms.set(AlarmManager.RTC_WAKEUP, nextBackup(last, schedule), alarm);
        return START_STICKY;
    }

    /** When the backup after one taken at last falls due; at once when there was none. */
    public static long nextBackup(long last, int schedule) {
        if (last <= 0) return 0;
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(last);
        // Schedule 2 steps a month, 1 a week, and any other value (the default 0 too) a day;
        // Calendar clamps a month step, so a backup on the 31st falls due on the 30th of a 30-day
        // month.
        if (schedule == 2) next.add(Calendar.MONTH, 1);
        else next.add(Calendar.DAY_OF_MONTH, schedule == 1 ? 7 : 1);
        return next.getTimeInMillis();
    }

    private List<BackupEntry> collect(String root, AppSettings settings) {
        List<BackupEntry> entries = new BackupCollector(root, settings, this, true, true, true, true, true).getEntries();
        for (BackupEntry entry : entries) Utils.writeEntry(this, entry);
        return entries;
    }

    /** Backs up to the phone, then to each linked cloud service as the network and wifi-only k63 allow. */
    void backup() {
        AppSettings settings = Utils.getAppSettings(this);
        // Saved first so that the Preference copy made by collect holds the current settings.
        Utils.flushSettings(this, settings);
        if (Prefs.getBoolean(this, "b5", false))
            collect(Prefs.getString(this, "k61", AppConfig.getDefaultBackupDir(this)), settings);
        final String token = Utils.getDropboxToken(this);
        final String driveToken = Prefs.getString(this, "b47", null);
        final boolean dropbox = Prefs.getBoolean(this, "b46", false) && token != null;
        final boolean drive = Prefs.getBoolean(this, "b48", false) && driveToken != null;
        // Since && binds tighter than ||, this returns when no cloud target is both switched on
        // and holding a stored token, when there is no network, or when k63 (default true) is set
        // without wifi; the phone copy is already written by then.
        if (!dropbox && !drive || !Utils.isNetworkAvailable(this)
                || Prefs.getBoolean(this, "k63", true) && !Utils.isWifiConnected(this)) return;
        // A separate set of files in the private cache folder; these are the files the uploads
        // below send.
        final List<BackupEntry> entries = collect(AppConfig.getCloudBackupDir(this), settings);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (dropbox) {
                    DropboxClientFactory.init(token);
                    for (BackupEntry entry : entries)
                        new UploadFileTask(DropboxClientFactory.getClient(), new Utils.UploadFileCompleteListener() {
                            @Override public void onUploadCompleted(java.io.File targetFile, boolean success) {
                            }
                        }).execute(entry.getFile().getAbsolutePath(), "/Backup");
                }
                if (drive) {
                    final Drive client = GDriveTestActivity.createDriveService(DictionaryService.this, driveToken);
                    // The Drive folder is found or created first, and the entries go into it once
                    // it is ready; neither listener acts on the outcome.
                    Utils.findDriveBackupFolder(client, DictionaryService.this, new Utils.DriveFolderListener() {
                        @Override public void onFolderReady(File folder) {
                            Utils.uploadBackupsToDrive(client, DictionaryService.this, folder, entries, new Utils.DriveUploadListener() {
                                @Override public void onUploadFinished() {
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
