/*
 * Drives ActivityBackupRestore through its local features: the two-tab pager and storage
 * permission request, backing up the checked categories, choosing a folder through
 * FileChooserActivity, restoring from the listed, picked and SD card sources, the Wi-Fi-only menu
 * with its network checks, and the web panel. Each test opens the screen through Host, with or
 * without storage permissions, and waits with Host.idleUntil wherever the screen works in the
 * background. Results are read back from preferences, view text, toasts, the latest alert dialog
 * and the database.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.filepicker.FileChooserActivity;
import com.solrivo.android.main.utility.*;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreScreenTest {
    @Test
    public void opensOnTwoTabsAsksForStorageAndCountsBackups() throws Exception {
        // Without permissions the screen shows a rey dialog; index -1 only confirms it, which must
        // lead to a permission request with code 1.
        ActivityBackupRestore a = Host.open(false);
        assertEquals(2, a.viewPager.getAdapter().getCount());
        Host.answer(a, -1, true);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // One History backup is written before the grant is reported, so the count label must
        // start with "1 " once the screen reloads.
        Host.write(new File(AppConfig.getDefaultBackupDir(a), "History/History_1.backup"), "History\n");
        // A result of 0 equals PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1, new String[0], new int[]{0});
        Host.idleUntil(() -> Host.text(a, R.id.tv_backup_count).startsWith("1 "));
    }

    @Test
    public void backsUpTheCheckedCategoriesWithItemsAfterTheScreenIsTurned() throws Exception {
        Host.open(true);
        // Switching to landscape recreates the activity through Host.screen, so the backup below
        // runs on the new instance.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityBackupRestore a = Host.screen.configurationChange().get();
        DatabaseManager db = AppUtils.getDatabaseManager(a);
        db.insertHistory("in", "out", false);
        // History and Favorite each get one row while the user word table stays empty, which
        // produces the "No item!" toast below.
        db.insertAll(DatabaseManager.TABLE_FAVORITE, Arrays.asList(new String[][]{{"word", "1"}}));
        // With this row toggled, no Log View folder is written; the message lists only the three
        // categories that were actually saved.
        a.onAlterLogView(a.findViewById(R.id.row_log));
        a.onProceedBackupToLocal(null);
        Host.idleUntil(() -> Host.message().endsWith("backup done successfully"));
        assertEquals("History, Favorite, Preference backup done successfully", Host.message());
        assertEquals("Could not backup User Word. No item!", ShadowToast.getTextOfLatestToast());
        File root = new File(AppConfig.getDefaultBackupDir(a));
        assertEquals(1, new File(root, "History").list().length);
        assertFalse(new File(root, "Log View").exists());
        // Three category folders make the count label start with "3 ".
        assertTrue(Host.text(a, R.id.tv_backup_count).startsWith("3 "));

        // Toggling these four rows, after the log view row above, leaves nothing selected, so the
        // next backup ends in the "Please select" toast.
        for (int row : new int[]{R.id.row_favorite, R.id.row_history, R.id.row_user_added, R.id.row_preference})
            a.findViewById(row).performClick();
        a.onProceedBackupToLocal(null);
        Host.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Please select"));
    }

    @Test
    public void choosingAFolderStoresAndShowsIt() {
        ActivityBackupRestore a = Host.open(true);
        a.onPhonePickerClick(null);
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The chooser is built from the same folder-mode intent, and its select-folder button
        // produces the result that is fed back to the screen.
        assertTrue(pick.getBooleanExtra("input_folder_mode", false));
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick).setup().get();
        chooser.findViewById(R.id.btn_select_folder).performClick();
        Intent chosen = shadowOf(chooser).getResultIntent();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, chosen);
        // The chooser is expected to start in the public Downloads folder, which becomes both the
        // "k61" value and the label.
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        assertEquals(folder, Prefs.getString(a, "k61", null));
        assertEquals("Backup folder: " + folder, Host.text(a, R.id.tv_backup_location));
    }

    @Test
    public void restoresFromListPhoneAndSdIntoDatabaseAndPreferences() throws Exception {
        ActivityBackupRestore a = Host.open(true);
        // A backup file starts with a line naming its category and then holds one JSON array per
        // row.
        File backup = Host.write(new File(AppConfig.getDefaultBackupDir(a), "Favorite/Favorite_2.backup"), "Favorite\n[\"sun\",\"5\"]\n");
        // Reloading puts the new file into the list that ActivityBackupListSD shows.
        a.loadBackupFiles();
        a.onRestoreFromListedClick(null);
        Intent list = shadowOf(a).getNextStartedActivity();
        ActivityBackupListSD sd = Robolectric.buildActivity(ActivityBackupListSD.class, list).setup().get();
        ((ListView) sd.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(sd).getResultIntent());
        Host.idleUntil(() -> Host.message().startsWith("Restoration done"));
        assertEquals(Arrays.asList("sun", "5"), Arrays.asList(AppUtils.getDatabaseManager(a).readAll("favorite").get(0)));

        // A row with one value instead of the two written above is expected to be rejected with a
        // "File you selected" message.
        Files.write(backup.toPath(), "Favorite\n[\"only one value\"]\n".getBytes());
        a.onRestoreFromPhoneClick(null);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertFalse(pick.getBooleanExtra("input_folder_mode", true));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", backup.getPath()));
        Host.idleUntil(() -> Host.message().startsWith("File you selected"));

        // With no removable storage the SD restore only toasts; once a temporary folder is
        // registered as removable, the picker starts in that card folder.
        a.onRestoreFromSdClick(null);
        assertEquals("You don't have a SD Card attached with phone", ShadowToast.getTextOfLatestToast());
        File storage = Files.createTempDirectory("storage").toFile();
        File card = new File(storage, "card");
        card.mkdirs();
        ShadowEnvironment.setStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        a.onRestoreFromSdClick(null);
        assertEquals(card.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("input_start_folder"));

        // The same file is overwritten with shared-preferences XML and renamed Preference_3, then
        // passed straight to onActivityResult with request code 102 and a "path" extra.
        Host.write(backup, "<?xml version='1.0' ?><map><int name='theme' value='1' /><string name='k61'>/sdcard/Mine</string></map>");
        File prefs = new File(backup.getParent(), "Preference_3.backup");
        backup.renameTo(prefs);
        a.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("path", prefs.getPath()));
        // The theme value 1 must reach the activity's settings, and "k61" is replaced by the value
        // from the file.
        Host.idleUntil(() -> Host.message().startsWith("Restoration done") && a.settings.theme == 1);
        assertEquals("/sdcard/Mine", Prefs.getString(a, "k61", null));
    }

    @Test
    public void wifiOnlyMenuTogglesAndCloudJobsNeedTheNetwork() {
        ActivityBackupRestore a = Host.open(true);
        // The popup shows Wi-Fi upload checked by default and a click stores false in "k63"; it is
        // set back to true so the checks below run with Wi-Fi only on.
        a.onVerticalBarClick(a.findViewById(R.id.option_menu));
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.wifi_upload).isChecked());
        a.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.wifi_upload));
        assertFalse(Prefs.getBoolean(a, "k63", true));
        Prefs.putBoolean(a, "k63", true);

        // On mobile data with Wi-Fi only set, a Drive restore is refused; with no network at all
        // (-1) Dropbox is refused too, and no activity is launched.
        Host.network(a, ConnectivityManager.TYPE_MOBILE);
        a.onRestoreFromGoogleDrive(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No wifi connection"));
        Host.network(a, -1);
        a.onDropBoxClick(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to have network"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void hidesTheWebPanel() {
        ActivityBackupRestore a = Host.open(true);
        a.findViewById(R.id.web_panel).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.web_layout).getVisibility());
    }
}
