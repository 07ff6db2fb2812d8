/*
 * Runs the dictionary app's backup and restore screen: a two-tab pager whose backup tab picks
 * which data groups (favorites, history, log view, user-added words, preferences) to save, and
 * whose restore tab lists and restores backup files. A backup first runs prepareBackup, which
 * reads the tab's checkboxes, builds a BackupCollector and sets pendingUploads to its entry count.
 * The entries are then written to a local folder, uploaded to Dropbox, or handed to Google Drive,
 * and each finished entry counts pendingUploads down until the progress dialog closes at zero. A
 * restore comes back through onActivityResult with a file path and runs Utils.restoreBackup on a
 * worker thread. Dropbox and Drive sign-ins leave a pending flag set, and onResume or
 * onDriveConnected uses that flag to finish the backup or restore once access is granted.
 */
package com.solrivo.android.main.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.bddroid.android.litebangla.R;
import com.dropbox.core.android.Auth;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;
import com.rey.material.widget.CheckBox;
import com.solrivo.android.main.ads.AdConfig;
import com.solrivo.android.main.ads.NativeAdManager;
import com.solrivo.android.main.ads.admob.AdmobManager;
import com.solrivo.android.main.data.AppSettings;
import com.solrivo.android.main.dropbox.ActivityBackupListDropBox;
import com.solrivo.android.main.dropbox.DropboxClientFactory;
import com.solrivo.android.main.dropbox.UploadFileTask;
import com.solrivo.android.main.filepicker.FileChooserActivity;
import com.solrivo.android.main.fragment.BackupFragment;
import com.solrivo.android.main.fragment.RestoreFragment;
import com.solrivo.android.main.listener.OnChoiceSelectedListener;
import com.solrivo.android.main.listener.TabStripProvider;
import com.solrivo.android.main.model.BackupEntry;
import com.solrivo.android.main.service.DictionaryService;
import com.solrivo.android.main.utility.AppConfig;
import com.solrivo.android.main.utility.BackupCollector;
import com.solrivo.android.main.utility.DialogHelper;
import com.solrivo.android.main.utility.Prefs;
import com.solrivo.android.main.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses driveService, connectToDrive, onDriveConnected and notifyUser from GDriveTestActivity.
 * Implements PopupMenu's listener for the overflow popup, and TabStripProvider so the fragments
 * can reach the tab strip.
 */
public class ActivityBackupRestore extends GDriveTestActivity implements PopupMenu.OnMenuItemClickListener, TabStripProvider {

    /**
     * Set by TabsPagerAdapter.getItem and null until the pager creates page 0; prepareBackup reads
     * its checkbox views, so a backup needs this fragment and its view to exist.
     */
    public BackupFragment backupFragment;

    /**
     * Set by TabsPagerAdapter.getItem for page 1; every caller checks it for null before updating
     * the shown backup count.
     */
    public RestoreFragment restoreFragment;
    ViewPager viewPager;

    AppSettings settings;
    ProgressDialog progressDialog;
    // number of backup entries still waiting to be written or uploaded
    int pendingUploads = 0;
    /**
     * Cleared at the start of each Dropbox upload run and set by any failed upload;
     * onDropboxUploadDone reads it when the last counted upload finishes.
     */
    boolean dropboxUploadFailed;
    /**
     * These five flags hold the checkbox states captured by the last prepareBackup call and are
     * passed straight to BackupCollector.
     */
    boolean favoriteChecked;
    boolean historyChecked;
    boolean logChecked;
    boolean preferenceChecked;
    boolean userAddedChecked;

    /**
     * Rebuilt by every prepareBackup call; showBackupSummary, startDropboxUpload and uploadToDrive
     * read the entries of the latest one.
     */
    BackupCollector backupCollector;

    /**
     * Set just before a Dropbox sign-in starts for a restore (or, on the next line, a backup);
     * onResume reads and clears both on return.
     */
    boolean awaitingDropboxRestore = false;
    boolean awaitingDropboxBackup = false;
    private LinearLayout tabContainer;
    private DrawerLayout drawerLayout;
    private Handler handler;
    private NativeAdManager adController;
    /**
     * Set on the worker thread in onGoogleDriveClick before connectToDrive is called;
     * onDriveConnected starts the upload only while it is true.
     */
    boolean awaitingDriveBackup = false;

    PagerSlidingTabStrip tabStrip;
    /**
     * Absolute paths of known backup files, null until loadBackupFiles runs.
     * onRestoreFromListedClick casts it to ArrayList, which holds because loadBackupFiles creates
     * an ArrayList.
     */
    List<String> backupFiles;

    /**
     * Given to the tab strip as its delegate listener, so it receives the pager's page events in
     * addition to the strip's own handling.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Resets any vertical offset of the strip while pages scroll, so the tabs are fully
            // shown during a swipe.
            tabStrip.setTranslationY(0);
        }

        @Override public void onPageSelected(int position) {
            Utils.highlightSelectedTab(position, tabContainer, false, ActivityBackupRestore.this);
        }

        @Override public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Returning false shows no activity options menu; the options live in the popup built by
     * showPopup instead.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    /**
     * The option_menu item opens the popup. Every other item, the home/up arrow included, closes
     * the activity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_menu) {
            showPopup(findViewById(R.id.option_menu));
        } else finish();

        return true;
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.wifi_upload) {
            // Flips the stored Wi-Fi-only flag (default true) and sets the check mark from the
            // stored value. isBackupAllowed reads the same key to block cloud transfers without
            // Wi-Fi.
            Prefs.putBoolean(this, "k63", !Prefs.getBoolean(this, "k63", true));
            item.setChecked(Prefs.getBoolean(this, "k63", true));
        }

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onSetupExtras() {

    }

    @Override protected void onViewReady(View rootView) {

    }


    /**
     * The restore runs off the main thread, and the progress and message calls post themselves to
     * the UI thread. Request code 100 marks a file downloaded from a cloud list, so that temporary
     * copy is deleted whether or not the restore worked; code 102 files are user files and are
     * kept.
     */
    private void restoreFile(final File file, final int requestCode) {
        showProgress("Restoring...");
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ret = Utils.restoreBackup(file, settings, ActivityBackupRestore.this);
                hideProgress();
                // if downloaded from cloud storage then remove the file
                if (requestCode == 100)
                    file.delete();

                if (ret) showMessage("Restoration done successfully");
                else showMessage("File you selected either corrupted, or has invalid data format");
            }
        }).start();
    }

    public void onRestoreFromGoogleDrive(View v) {
        // Needs a network, and Wi-Fi too while Wi-Fi-only is on. The chosen file returns through
        // onActivityResult under code 100, so the downloaded copy is deleted after restoring.
        if (!isBackupAllowed()) return;

        startActivityForResult(new Intent(this, ActivityBackupListGoogleDrive.class), 100);
    }

    public void onRestoreFromDropboxClick(View view) {
        if (!isBackupAllowed()) return;

        if (Utils.isDropboxLinked(this)) {
            startActivityForResult(ActivityBackupListDropBox.createIntent(this, "/Backup"), 100);
        } else {
            // Without a linked account, the flag makes onResume call this method again after
            // sign-in. The OAuth call gets the dropbox_scheme string without its first three
            // characters as the app key.
            awaitingDropboxRestore = true;

            Auth.startOAuth2Authentication(this, getString(R.string.dropbox_scheme).substring(3));
        }
    }

    public void onRestoreFromListedClick(View view) {
        // The list is filled by loadBackupFiles; until that runs, or when it finds nothing, only a
        // toast is shown.
        if (backupFiles == null || backupFiles.size() == 0) {
            Utils.showToast(this, "No local backup files found", Toast.LENGTH_LONG);
        } else {
            Intent i = new Intent(this, ActivityBackupListSD.class);
            i.putStringArrayListExtra("path_list", (ArrayList<String>) backupFiles);

            startActivityForResult(i, 102);
        }
    }

    public void onRestoreFromPhoneClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
        }

        // Opens the chooser in the public Downloads folder in file mode, without file creation;
        // the chosen file comes back under code 102 and is not deleted after restoring.
        openFileChooser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), false, false, 102);
    }

    public void onRestoreFromSdClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
        }

        // The storage roots are taken as internal storage first and a removable card second; with
        // fewer than two roots there is no card to browse.
        String[] roots = Utils.getStorageRoots();
        // roots[0] is internal sd card, roots[1] would be external sd card
        if (roots != null && roots.length > 1) {
            openFileChooser(roots[1], false, false, 102);
        } else {
            Utils.showToast(this, "You don't have a SD Card attached with phone", Toast.LENGTH_LONG);
        }
    }

    /**
     * Folder mode with file creation is used to pick a backup directory (code 101); file mode
     * without creation is used to pick a file to restore (code 102).
     */
    private void openFileChooser(String rootPath, boolean folderModeEnabled, boolean canCreateFiles, int requestCode) {
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra("input_folder_mode", folderModeEnabled);
        intent.putExtra("input_can_create_files", canCreateFiles);
        intent.putExtra("input_start_folder", rootPath);

        startActivityForResult(intent, requestCode);
    }

    @Override protected void onResume() {
        super.onResume();

        // Back from a Dropbox sign-in: its token is kept; once linked, a pending backup or restore goes on.
        initDropboxSession();
        // Both flags are cleared whether or not linking worked, so a cancelled sign-in does not
        // retry on every later resume.
        if (awaitingDropboxBackup || awaitingDropboxRestore) {
            if (Utils.isDropboxLinked(this)) {
                if (awaitingDropboxBackup) onDropBoxClick(null);
                else onRestoreFromDropboxClick(null);
            }
            awaitingDropboxBackup = awaitingDropboxRestore = false;
        }

        try {
            // Failures from the ad manager are caught and logged so they cannot stop the activity
            // from resuming.
            adController.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onPause() {
        super.onPause();

        // Closes any progress dialog when the screen leaves the foreground. A backup still running
        // keeps going, and its later hideProgress finds a null dialog and does nothing.
        hideProgress();

        try {
            adController.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onDestroy() {
        if (adController != null) adController.destroy();

        super.onDestroy();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated afterwards use it.
        Utils.applyTheme(this);
        super.onCreate(savedInstanceState);

        Utils.applyLocale(this);
        Utils.applyOrientation(this);
        Utils.applyWindowFlags(this);

        settings = Utils.getAppSettings(this);

        setContentView(R.layout.activity_backup_restore);

        try {
            // getSupportActionBar can return null when the theme has no action bar; the resulting
            // exception is caught and the screen continues without the up arrow.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler = new Handler();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();

        tabStrip = findViewById(R.id.tabs);
        // Tab icons, when enabled, are matched by position: the backup icon goes to page 0 and the
        // restore icon to page 1, as in TabsPagerAdapter.
        if (Prefs.getBoolean(this, "kl00", AppConfig.SHOW_TAB_ICONS)) {
            tabStrip.setTabIcons(new int[]{
                    R.drawable.ic_backup_white_24dp, R.drawable.ic_restore_white_24dp
            });
        }

        viewPager = findViewById(R.id.pager);
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabStrip.b();
        tabStrip.a();
        // The strip takes pixel sizes, so dp values from resources are converted first; e.g. the
        // indicator is 4 dp and the underline 1 dp.
        tabStrip.setTextSize(Utils.dpToPx(getResources(), getResources().getInteger(R.integer.pager_tab_strip_text)));
        tabStrip.setTextColor(getResources().getColor(R.color.gray8));
        tabStrip.setUnderlineHeight(Utils.dpToPx(getResources(), 1));
        tabStrip.setDividerColor(getResources().getColor(android.R.color.transparent));
        tabStrip.setIndicatorHeight(Utils.dpToPx(getResources(), 4));
        // The delegate is set before setViewPager so the strip forwards page events from the first
        // page on.
        tabStrip.delegatePageListener = pageChangeListener;
        tabStrip.setViewPager(viewPager);
        // The strip's first child holds the tab views; Utils.highlightSelectedTab styles them,
        // starting with tab 0 here.
        tabContainer = (LinearLayout) tabStrip.getChildAt(0);
        Utils.highlightSelectedTab(0, tabContainer, false, this);

        adController = new NativeAdManager(this, AdConfig.getInstance(), new Handler(), findViewById(R.id.templateContainer));

        // Asks for storage access on opening, so local backup and restore can work. The dialog's
        // OK button triggers the real permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            }
        }
    }

    public void onVerticalBarClick(View v) {
        showPopup(v);
    }

    /**
     * KitKat and later use the constructor that takes a gravity, right-aligning the popup; older
     * versions fall back to the two-argument one. The Wi-Fi item is checked from the same flag
     * isBackupAllowed reads.
     */
    @Override public void showPopup(View v) {
        PopupMenu popupMenu;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle), v, Gravity.RIGHT);
        else
            popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.AppTheme), v);

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.menu_backupand_restore_item, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.wifi_upload).setChecked(Prefs.getBoolean(getApplicationContext(), "k63", true));

        popupMenu.show();
    }

    /**
     * Lets the hosted fragments reach the tab strip through TabStripProvider.
     */
    @Override public final PagerSlidingTabStrip getTabStrip() {
        return tabStrip;
    }

    /**
     * Index 0 creates a BackupFragment and any other index a RestoreFragment. Each time, the
     * instance is stored in the activity field so its click handlers can reach it.
     */
    public final class TabsPagerAdapter extends FragmentPagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int index) {
            if (index == 0) {
                backupFragment = BackupFragment.newInstance();

                return backupFragment;
            } else {
                restoreFragment = RestoreFragment.newInstance();

                return restoreFragment;
            }
        }

        @Override public int getCount() {
            // Two pages, backup then restore; getPageTitle follows the same order.
            return 2;
        }

        @Override public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.backup) : getString(R.string.restore);
        }
    }

    // ==============GOOGLE DRIVE SECTION================

    @Override protected final void onDriveConnected() {
        // Set by the Drive backup flow in onGoogleDriveClick. It is cleared before the asynchronous
        // folder lookup so a repeated connect does not upload the same entries twice.
        if (awaitingDriveBackup) {
            awaitingDriveBackup = false;

            // With no Drive service nothing is uploaded and no progress dialog appears, though
            // prepareBackup has already set pendingUploads.
            if (driveService != null) {
                // The folder lookup is asynchronous; the upload starts only from the folder
                // callback.
                Utils.findDriveBackupFolder(driveService, this, new Utils.DriveFolderListener() {
                    @Override public void onFolderReady(com.google.api.services.drive.model.File folder) {
                        uploadToDrive(folder);
                    }
                });
            }

            awaitingDriveBackup = false;
        }
    }

    /**
     * The worker thread prepares the entries with the cloud backup directory and sets the pending
     * flag before connecting. connectToDrive runs on the UI thread, and onDriveConnected takes
     * over from there.
     */
    public void onGoogleDriveClick(View view) {
        if (!isBackupAllowed()) return;

        new Thread(new Runnable() {
            @Override public void run() {

                if (!prepareBackup(AppConfig.getCloudBackupDir(ActivityBackupRestore.this))) return;

                awaitingDriveBackup = true;
                // Settings are saved before the Drive connect, so the preference entry holds the
                // current values.
                Utils.flushSettings(ActivityBackupRestore.this, settings);

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        connectToDrive();
                    }
                });


            }
        }).start();
    }

    private void uploadToDrive(com.google.api.services.drive.model.File folder) {
        showProgress("Uploading...");
        // Each onUploadFinished call counts pendingUploads down by one. The dialog closes once the
        // count set by prepareBackup reaches zero, e.g. after the third call for three entries.
        Utils.uploadBackupsToDrive(driveService, this, folder, backupCollector.getEntries(), new Utils.DriveUploadListener() {
            @Override public void onUploadFinished() {
                onDriveUploadFinished();
            }
        });
    }

    private void onDriveUploadFinished() {
        pendingUploads--;

        if (pendingUploads <= 0) hideProgress();
    }

    private void showPermissionDialog() {
        // Theme index 0 picks the light dialog style; any other index picks the dark one.
        boolean isDay = ThemeManager.getInstance().getCurrentTheme() == 0;

        final SimpleDialog.Builder builder = new SimpleDialog.Builder(isDay ? R.style.SimpleDialogLight : R.style.SimpleDialog) {
            @Override public void onPositiveActionClicked(DialogFragment fragment) {
                // Code 100 is the only value requestStoragePermission acts on.
                requestStoragePermission(100);

                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(Utils.getPermissionDialogMessage())
                .title(Utils.getPermissionDialogTitle())
                .positiveAction("OK");

        DialogFragment dialog = DialogFragment.newInstance(builder);

        try {
            // Showing the dialog can throw, e.g. after the activity state is saved; the exception
            // is logged and no dialog appears.
            dialog.show(getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void requestStoragePermission(int code) {
        // Asks for write and read storage access together under request code 1, which
        // onRequestPermissionsResult expects.
        if (code == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 1 && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Only the first result, write access, is checked. On success the backup tab is
            // refreshed and the file list rebuilt so the restore count is right.
            if (backupFragment != null) backupFragment.refresh();
            loadBackupFiles();
        } else {
            Utils.showToast(this, "Backup to SD card will work only if you grant the storage permission", Toast.LENGTH_LONG);
        }
    }

    // ==============GOOGLE DRIVE SECTION END================

    // ==============LOCAL AND SD BACKUP SECTION================
    public void onProceedBackupToLocal(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
        }

        // Runs on a worker thread: settings are saved first so the preference entry is current,
        // then prepareBackup uses the chosen directory (or the default), and showBackupSummary
        // writes each entry.
        new Thread(new Runnable() {
            @Override public void run() {
                Utils.flushSettings(ActivityBackupRestore.this, settings);

                if (!prepareBackup(Prefs.getString(ActivityBackupRestore.this, "k61", AppConfig.getDefaultBackupDir(ActivityBackupRestore.this))))
                    return;

                showProgress("Backing up...");
                showBackupSummary();
            }
        }).start();
    }

    public void onPhonePickerClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
        }

        // Folder mode with file creation: the chosen directory returns under code 101 and becomes
        // the stored backup location.
        openFileChooser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), true, true, 101);
    }

    public void onSdPickerClick(View view) {
        // Unlike the other pickers, this one checks for a card before checking permission, so
        // without a card only the toast appears.
        String[] roots = Utils.getStorageRoots();
        // roots[0] is internal sd card, roots[1] would be external sd card
        if (roots != null && roots.length > 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog();

                    return;
                }
            }

            openFileChooser(roots[1], true, true, 101);
        } else
            Utils.showToast(this, "You dont have a SD Card attached with phone", Toast.LENGTH_LONG);
    }

    @Override public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        // Cancelled pickers return no OK result and are ignored. Code 100 is a downloaded cloud
        // file (restored, then deleted), 101 a backup directory, and 102 a local file to restore.
        if (result == RESULT_OK) {
            if (requestCode == 100) {
                File f = new File(data.getStringExtra("path"));
                restoreFile(f, 100);

            } else if (requestCode == 101) {
                // A file choice under code 101 is rejected; only a directory is saved as the
                // backup location.
                if (new File(data.getStringExtra("path")).isFile()) {
                    Utils.showToast(this, "Please select a directory as a backup location", Toast.LENGTH_LONG);
                } else {
                    Prefs.putString(backupFragment.getContext(), "k61", data.getStringExtra("path"));
                    backupFragment.refresh();
                }

            } else if (requestCode == 102) {
                File f = new File(data.getStringExtra("path"));
                restoreFile(f, 102);
                // Drops listed paths whose files no longer exist and updates the restore tab's
                // count.
                pruneMissingFiles();

            }
        }
    }

    /**
     * Safe to call from worker threads since it posts to the UI thread. Each call makes a new
     * non-cancelable dialog and replaces the field, and hideProgress closes only the one the field
     * holds.
     */
    final void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                progressDialog = new ProgressDialog(ActivityBackupRestore.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    private void showMessage(final String text) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                notifyUser(text);
            }
        });
    }

    /**
     * Posted to the UI thread, so it runs after any showProgress posted earlier. The null check
     * makes a second call harmless, and errors from dismissing are logged.
     */
    final void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns 0 for a null or empty entry without counting it down; otherwise it returns
     * writeEntry's result. Only Utils.BACKUP_DONE counts as success for callers.
     */
    private int backupEntry(BackupEntry entry) {
        int ret = 0;
        if (entry != null && entry.getItemCount() > 0) {
            // The preference entry is a copy of the default shared-preferences XML.
            ret = Utils.writeEntry(this, entry);

            // For any result but BACKUP_DONE no upload will follow, so the entry is counted down
            // here; otherwise the progress dialog would wait for an upload that never comes.
            if (ret != Utils.BACKUP_DONE) {
                countDownUpload();

                showMessage("Error occurred while taking Backup. Sorry!");
            }

        }

        return ret;
    }

    /** Counts down for the worker thread and the main thread alike. */
    private synchronized int countDownUpload() {
        return --pendingUploads;
    }

    private boolean prepareBackup(String root) {
        // Reads the checkboxes straight from the backup fragment's view, so the backup tab must
        // have been created; this runs on worker threads.
        favoriteChecked = ((CheckBox) backupFragment.getView().findViewById(R.id.cb_favorite)).isChecked();
        historyChecked = ((CheckBox) backupFragment.getView().findViewById(R.id.cb_history)).isChecked();
        logChecked = ((CheckBox) backupFragment.getView().findViewById(R.id.cb_log)).isChecked();
        userAddedChecked = ((CheckBox) backupFragment.getView().findViewById(R.id.cb_user_added)).isChecked();
        preferenceChecked = ((CheckBox) backupFragment.getView().findViewById(R.id.cb_preference)).isChecked();

        if (!favoriteChecked && !historyChecked && !logChecked && !preferenceChecked && !userAddedChecked) {
            Utils.showToastOnUiThread(ActivityBackupRestore.this, "Please select any or all of History, Favorite,User Added, Log View and Preference");

            return false;
        }

        //creating collector with root destination
        backupCollector = new BackupCollector(root, settings, ActivityBackupRestore.this,
                favoriteChecked, historyChecked, logChecked, preferenceChecked, userAddedChecked);

        // One count per entry; each write failure or finished upload takes one off.
        pendingUploads = backupCollector.getEntries().size();

        String notAvailable = backupCollector.getMissingItems();
        // The missing-items text has its last character dropped before it is shown.
        if (!notAvailable.isEmpty())
            Utils.showToastOnUiThread(ActivityBackupRestore.this, "Could not backup " + notAvailable.substring(0, notAvailable.length() - 1) + ". No item!");

        // Returns true only when at least one entry exists, so callers stop early when every
        // checked group was empty.
        if (pendingUploads > 0) return true;

        return false;
    }

    /**
     * Writes each entry in order, adds each written file to backupFiles and to the restore tab's
     * count, and collects the entry names. For entries named A and B the builder holds "A, B, ",
     * and dropping the last two characters gives "A, B backup done successfully".
     */
    private void showBackupSummary() {
        List<BackupEntry> entries = backupCollector.getEntries();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (backupEntry(entries.get(i)) == Utils.BACKUP_DONE) {
                File file = entries.get(i).getFile();
                if (backupFiles != null && file != null && file.exists()) {
                    backupFiles.add(file.getAbsolutePath());
                    // update the number of backups shown on the restore tab
                    if (restoreFragment != null)
                        restoreFragment.setBackupCount(backupFiles.size());

                }
                builder.append(entries.get(i).getName() + ", ");
            }


        }

        // Closes the dialog after all entries are written, even if some failed; failures were
        // already reported by backupEntry.
        hideProgress();

        if (builder.length() > 0) {
            showMessage(builder.toString().substring(0, builder.length() - 2) + " backup done successfully");
        }
    }


    // ==============LOCAL AND SD BACKUP SECTION END================

    // ==============WEB GUI section ================
    public void hideWebGui(View view) {
        if (view == null) return;

        // Searches under the given view, so it hides the web layout only inside that subtree.
        view.findViewById(R.id.web_layout).setVisibility(View.GONE);
    }

    @Override public void onBackPressed() {
        // The exit ad is requested before the normal back handling closes the screen.
        AdmobManager.getInstance(this).showExitAd();

        super.onBackPressed();
    }


    // ==============WEB GUI section end ================

    public void onAllowAutoBackupSDClick(View view) {
        // Each handler below flips its stored flag (default off), shows the new state on the
        // backup tab, and restarts DictionaryService.
        boolean val = !Prefs.getBoolean(this, "b5", false);

        Prefs.putBoolean(this, "b5", val);
        backupFragment.setAutoBackupSd(val);

        //initiate the backup servie for starting or stopping
        Utils.restartService(this, DictionaryService.class);
    }

    public void onAllowAutoBackupDropBoxClick(View view) {
        boolean val = !Prefs.getBoolean(this, "b46", false);

        Prefs.putBoolean(this, "b46", val);
        backupFragment.setAutoBackupDropbox(val);

        //initiate the backup servie for starting or stopping
        Utils.restartService(this, DictionaryService.class);

        // Turning the option on without a linked account starts sign-in. No pending flag is set,
        // so onResume only stores the new token.
        if (val) {
            if (!Utils.isDropboxLinked(this))
                Auth.startOAuth2Authentication(this, getString(R.string.dropbox_scheme).substring(3));
        }
    }

    public void onAllowAutoBackupGoogleDriveClick(View view) {
        boolean val = !Prefs.getBoolean(this, "b48", false);

        Prefs.putBoolean(this, "b48", val);
        backupFragment.setAutoBackupDrive(val);

        //initiate the backup servie for starting or stopping
        Utils.restartService(this, DictionaryService.class);

        // if asked to turn on auto backup and drive is not configured then configure the access to drive
        if (val) {
            // Connects to Drive only when that stored string is unset. awaitingDriveBackup stays
            // false, so onDriveConnected starts no upload here.
            if (Prefs.getString(this, "b47", null) == null) {
                connectToDrive();
            }
        }
    }

    public void autoBackupScheduleClick(View view) {
        // The chosen index is stored as 0 daily, 1 weekly, 2 monthly, in the same order as the
        // choices passed below; the stored value, default 0, is preselected.
        OnChoiceSelectedListener callback = new OnChoiceSelectedListener() {
            @Override public void onSelected(int index) {
                Prefs.putInt(ActivityBackupRestore.this, "b49", index);
                backupFragment.setBackupSchedule(index);

                //initiate the backup servie for starting or stopping
                Utils.restartService(ActivityBackupRestore.this, DictionaryService.class);

            }
        };

        DialogHelper.showSingleChoiceDialog(this, "Auto back up schedule", "OK", "CANCEL",
                new CharSequence[]{"Schedule - Daily", "Schedule - Weekly", "Schedule - Monthly"}, Prefs.getInt(this, "b49", 0), callback);
    }

    /**
     * No network fails at once. With Wi-Fi-only on (the default) and no Wi-Fi, it also opens the
     * popup so the setting can be switched; every other case returns true.
     */
    private boolean isBackupAllowed() {
        if (!Utils.isNetworkAvailable(this)) {
            Utils.showToast(this, "You need to have network connection to get this feature working", Toast.LENGTH_LONG);
            return false;
        } else {
            if (Prefs.getBoolean(this, "k63", true)) {
                if (!Utils.isWifiConnected(this)) {
                    Utils.showToast(this, "No wifi connection detected. Your current plan is to use only wifi for backup and restore. Please connect with wifi or change the plan.", Toast.LENGTH_LONG);

                    showPopup(findViewById(R.id.option_menu));

                    return false;
                }else return true;
            }else return true;
        }
    }

    // ==============DROPBOX BACKUP AND RESTORE SECTION================
    public final void initDropboxSession() {
        // A stored token is used first. Otherwise the token from a sign-in that just finished is
        // saved and used, and the client is set up only when a token exists.
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String token = prefs.getString("access-token", null);
        if (token == null) {
            token = Auth.getOAuth2Token();
            if (token != null) {
                prefs.edit().putString("access-token", token).apply();
                DropboxClientFactory.init(token);
            }
        } else {
            DropboxClientFactory.init(token);
        }

        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        // Saves the account id only when one is known and differs from the stored one.
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    public void onAlterFavoirte(View view) {
        // Each toggle handler looks up its checkbox under the clicked view and inverts it, so the
        // whole row acts as the checkbox.
        CheckBox checkBox = view.findViewById(R.id.cb_favorite);
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void onAlterPreference(View view) {
        CheckBox checkBox = view.findViewById(R.id.cb_preference);
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void onAlterHistory(View view) {
        CheckBox checkBox = view.findViewById(R.id.cb_history);
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void onUserAdded(View view) {
        CheckBox checkBox = view.findViewById(R.id.cb_user_added);
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void onAlterLogView(View view) {
        CheckBox checkBox = view.findViewById(R.id.cb_log);
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void onDropBoxClick(View view) {
        if (!isBackupAllowed())
            return;

        // When not linked, the pending flag makes onResume call this method again after sign-in.
        if (Utils.isDropboxLinked(this)) {
            startDropboxUpload();
        } else {
            awaitingDropboxBackup = true;
            Auth.startOAuth2Authentication(this, getString(R.string.dropbox_scheme).substring(3));
        }
    }

    /**
     * Upload backup in dropbox
     */
    private void startDropboxUpload() {
        // Runs on a worker thread. Each entry is written locally, and only written entries are
        // uploaded; write failures were already counted down in backupEntry. E.g. with three
        // entries and one failed write the count is 2 after the loop, and the two upload callbacks
        // bring it to zero.
        new Thread(new Runnable() {
            @Override public void run() {
                if (!prepareBackup(AppConfig.getCloudBackupDir(ActivityBackupRestore.this))) return;

                dropboxUploadFailed = false;
                showProgress("Uploading..");
                Utils.flushSettings(ActivityBackupRestore.this, settings);

                List<BackupEntry> entries = backupCollector.getEntries();
                for (int i = 0; i < entries.size(); i++) {
                    if (backupEntry(entries.get(i)) == Utils.BACKUP_DONE)
                        uploadToDropbox(entries.get(i).getFile().getAbsolutePath(), "/Backup");
                }

                // Closes the dialog when nothing is left to wait for, e.g. when every write failed
                // and no upload was started.
                if (pendingUploads <= 0) hideProgress();
            }
        }).start();
    }

    private void uploadToDropbox(final String filePath, String destDir) {
        // Without a client the session is initialised; still without one, the upload has failed.
        if (DropboxClientFactory.getClient() == null) initDropboxSession();
        if (DropboxClientFactory.getClient() == null) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    onDropboxUploadDone(filePath, false);
                }
            });

            return;
        }

        // The task gets the local path and the remote folder. Its callback reports success for
        // filePath from this closure, not for the returned target file.
        new UploadFileTask(DropboxClientFactory.getClient(), new Utils.UploadFileCompleteListener() {
            @Override public void onUploadCompleted(File targetFile, boolean success) {
                onDropboxUploadDone(filePath, success);
            }
        }).execute(filePath, destDir);
    }

    /**
     * Counts down one upload. dropboxUploadFailed stays set once any upload fails, so with two
     * uploads and one failure the last one reports the error. The dialog is dismissed here
     * directly rather than through hideProgress.
     */
    private void onDropboxUploadDone(String filePath, boolean success) {
        try {
            // the local copy is no longer needed once it is uploaded; a failed upload keeps it
            if (success) new File(filePath).delete();
            else dropboxUploadFailed = true;

            // Only the last counted upload shows the outcome and closes the dialog.
            if (countDownUpload() <= 0) {
                if (dropboxUploadFailed) showMessage("Error occurred while uploading Backup. Sorry!");
                else Utils.showToast(this, "Backup is uploaded successfully", Toast.LENGTH_LONG);
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // ==============DROPBOX AND RESTORE SECTION END================

    public final void loadBackupFiles() {
        // Rebuilds the list each call. The LinkedHashSet removes the repeat when the stored backup
        // location equals the default and keeps the folders in insertion order.
        backupFiles = new ArrayList<>();
        List<String> favoriteFiles = new ArrayList<>();
        List<String> historyFiles = new ArrayList<>();
        List<String> preferenceFiles = new ArrayList<>();
        List<String> logFiles = new ArrayList<>();
        Set<String> backupDirs = new LinkedHashSet<>();

        // Every data group's subfolder is searched under both the default backup location and the
        // chosen one.
        backupDirs.add(AppConfig.getDefaultBackupDir(this) + File.separator + "History");
        backupDirs.add(Prefs.getString(this, "k61", AppConfig.getDefaultBackupDir(this)) + File.separator + "History");

        backupDirs.add(AppConfig.getDefaultBackupDir(this) + File.separator + "Favorite");
        backupDirs.add(Prefs.getString(this, "k61", AppConfig.getDefaultBackupDir(this)) + File.separator + "Favorite");

        backupDirs.add(AppConfig.getDefaultBackupDir(this) + File.separator + "Log View");
        backupDirs.add(Prefs.getString(this, "k61", AppConfig.getDefaultBackupDir(this)) + File.separator + "Log View");

        backupDirs.add(AppConfig.getDefaultBackupDir(this) + File.separator + "Preference");
        backupDirs.add(Prefs.getString(this, "k61", AppConfig.getDefaultBackupDir(this)) + File.separator + "Preference");

        backupDirs.add(AppConfig.getDefaultBackupDir(this) + File.separator + "User Word");
        backupDirs.add(Prefs.getString(this, "k61", AppConfig.getDefaultBackupDir(this)) + File.separator + "User Word");

        // also look for backups in common folders of every storage root
        String[] folders = new String[]{"Bluetooth", "Download", "Documents"};
        String[] roots = Utils.getStorageRoots();

        // Folders named Bluetooth, Download and Documents under every storage root are added when
        // they exist, e.g. Download on both internal storage and a card.
        for (int i = 0; i < folders.length; i++) {

            for (int j = 0; j < roots.length; j++) {

                File dir = new File(roots[j], folders[i]);
                if (dir.exists()) {
                    backupDirs.add(dir.getAbsolutePath());
                }
            }
        }

        for (String dirPath : backupDirs) {
            // Each folder's files go either into backupFiles or into one of the group lists,
            // depending on how collectBackupFiles sorts them.
            Utils.collectBackupFiles(dirPath, backupFiles, favoriteFiles, historyFiles, preferenceFiles, logFiles);
        }

        // The group lists are appended after the general files, in the order favorites, history,
        // preferences, log.
        backupFiles.addAll(favoriteFiles);
        backupFiles.addAll(historyFiles);
        backupFiles.addAll(preferenceFiles);
        backupFiles.addAll(logFiles);

        // Without the restore tab only the list is kept; the tab's count is set once the fragment
        // exists and this runs again.
        if (restoreFragment == null) return;

        restoreFragment.setBackupCount(backupFiles.size());
    }

    /**
     * Needs both the list and the restore tab; otherwise nothing is pruned.
     */
    private void pruneMissingFiles() {
        if (backupFiles == null) return;

        if (restoreFragment == null) return;

        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // list.
        Iterator<String> iterator = backupFiles.iterator();

        while (iterator.hasNext()) {
            if (!new File(iterator.next()).exists()) iterator.remove();
        }

        restoreFragment.setBackupCount(backupFiles.size());
    }
}
