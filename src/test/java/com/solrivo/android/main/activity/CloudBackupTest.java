/*
 * Each test runs against two local server replacements, one for Drive and one for Dropbox, whose
 * addresses reach the app through system properties, and it seeds one history row so there is data
 * to back up. Tests drive the backup screen or DictionaryService, count what each server has
 * stored on disk, and restore through the remote list screens with restoreThrough. Dropbox sign-in
 * is simulated by setting AuthActivity.result and cycling the screen through onPause and onResume.
 * After each test both servers are stopped and that fake sign-in is cleared, so the next test
 * starts without them.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.widget.ListView;
import com.dropbox.core.android.AuthActivity;
import com.solrivo.android.main.dropbox.*;
import com.solrivo.android.main.model.BackupEntry;
import com.solrivo.android.main.service.DictionaryService;
import com.solrivo.android.main.utility.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubserver.*;

/** Google Drive and Dropbox backup and restore against the server replacements. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DriveStubServer drive;
    private DropboxStubServer dropbox;
    private File driveFiles;
    private File dropboxFiles;

    @Before
    public void startServers() throws Exception {
        driveFiles = Files.createTempDirectory("drive").toFile();
        drive = new DriveStubServer(driveFiles);
        drive.start(0);
        // The addresses are set as system properties before any screen or service is opened, so
        // the app's cloud calls go to these servers.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        dropboxFiles = Files.createTempDirectory("dropbox").toFile();
        dropbox = new DropboxStubServer(dropboxFiles, new File("target/stub-tls/server.p12"), "changeit");
        dropbox.start(0);
        System.setProperty("dropbox.host", dropbox.host());
        // This row gives every test at least the History category to upload.
        AppUtils.getDatabaseManager(context).insertHistory("in", "out", false);
    }

    @After
    public void stopServers() {
        drive.stop();
        dropbox.stop();
        AuthActivity.result = null;
    }

    private static ActivityBackupRestore openOnWifi() {
        ActivityBackupRestore a = Host.open(true);
        Host.network(a, ConnectivityManager.TYPE_WIFI);
        return a;
    }

    private int onDrive() {
        // Drive content is counted by the .bin files in the server's folder.
        return driveFiles.list((dir, name) -> name.endsWith(".bin")).length;
    }

    private int onDropbox() {
        // Before the first Dropbox upload the Backup folder does not exist and list returns null,
        // which counts as 0.
        String[] files = new File(dropboxFiles, "Backup").list();
        return files == null ? 0 : files.length;
    }

    private static void signInToDropbox(ActivityBackupRestore a) {
        // Pausing and resuming the screen makes it pick up this result as if returning from the
        // Dropbox sign-in.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "token-1").putExtra("ACCESS_SECRET", "secret")
                .putExtra("UID", "user-1");
        a.onPause();
        a.onResume();
    }

    /** Picks the file named prefix... on the remote list screen and restores it. */
    private static File restoreThrough(ActivityBackupRestore a, Class<? extends Activity> screen, String prefix) {
        // The history table is emptied first, so the final check of exactly one row shows the
        // restore wrote it.
        AppUtils.getDatabaseManager(a).getWritableDatabase().delete("history", null, null);
        Intent list = shadowOf(a).getNextStartedActivity();
        Activity remote = Robolectric.buildActivity(screen, list).setup().get();
        // The remote list fills in the background; the loop below then searches for the first item
        // starting with prefix and assumes one exists.
        Host.idleUntil(() -> ((ListView) remote.findViewById(android.R.id.list)).getCount() > 0);
        ListView files = remote.findViewById(android.R.id.list);
        int i = 0;
        while (!files.getItemAtPosition(i).toString().startsWith(prefix)) i++;
        files.performItemClick(null, i, 0);
        Host.idleUntil(() -> shadowOf(remote).getResultIntent() != null);
        shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(remote).getResultIntent());
        Host.idleUntil(() -> Host.message().startsWith("Restoration done"));
        assertEquals(1, AppUtils.getDatabaseManager(a).readAll("history").size());
        // Returns the downloaded copy named by the result's "path" extra; callers assert it is
        // gone after the restore.
        return new File(shadowOf(remote).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void backsUpToDriveThenRestoresFromIt() {
        ActivityBackupRestore a = openOnWifi();
        // The first Drive click opens an account chooser; the test registers an account with a
        // token of type DRIVE_TOKEN_TYPE and returns its name and type as the chooser's result.
        a.onGoogleDriveClick(null);
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(a)).addAccount(account);
        AccountManager.get(a).setAuthToken(account, GDriveTestActivity.DRIVE_TOKEN_TYPE, "token-1");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        // The first upload leaves one .bin file and stores the token in "b47"; a second click
        // brings the total to three.
        Host.idleUntil(() -> onDrive() == 1 && a.pendingUploads == 0 && a.progressDialog == null);
        assertEquals("token-1", Prefs.getString(a, "b47", null));
        a.onGoogleDriveClick(null);
        Host.idleUntil(() -> onDrive() == 3 && a.pendingUploads == 0);
        assertEquals(4, driveFiles.list((dir, name) -> name.endsWith(".properties")).length);

        a.onRestoreFromGoogleDrive(null);
        assertFalse(restoreThrough(a, ActivityBackupListGoogleDrive.class, "History_").exists());
    }

    @Test
    public void signsInToDropboxBacksUpThenRestores() {
        ActivityBackupRestore a = openOnWifi();
        // With no saved session, Dropbox first opens AuthActivity, and after sign-in the upload
        // proceeds by itself.
        a.onDropBoxClick(null);
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        signInToDropbox(a);
        Host.idleUntil(() -> onDropbox() == 1 && a.pendingUploads == 0);
        assertEquals("Backup is uploaded successfully", ShadowToast.getTextOfLatestToast());
        // A successful upload leaves the History staging folder in the cache empty.
        assertEquals(0, new File(a.getCacheDir(), "cloud_backup/History").list().length);

        a.onRestoreFromDropboxClick(null);
        assertFalse(restoreThrough(a, ActivityBackupListDropBox.class, "History_").exists());
        // With the server stopped, the upload fails with an error message and the backup file
        // stays in the staging folder.
        dropbox.stop();
        a.onDropBoxClick(null);
        Host.idleUntil(() -> Host.message().startsWith("Error occurred while uploading") && a.progressDialog == null);
        assertEquals(1, new File(a.getCacheDir(), "cloud_backup/History").list().length);
    }

    @Test
    public void failedUploadsAreStillReported() throws Exception {
        // A plain file stands where the backup's folder should be, so the entry's file cannot be
        // read; the completion callback must still run while nothing reaches Drive.
        File notAFolder = new File(context.getCacheDir(), "plain");
        Files.write(notAFolder.toPath(), new byte[1]);
        BackupEntry entry = new BackupEntry("History", new File(notAFolder, "History_1.backup"), 1, new ArrayList<>());
        AtomicReference<Boolean> heard = new AtomicReference<>();
        Utils.uploadBackupsToDrive(GDriveTestActivity.createDriveService(context, "t"), context,
                new com.google.api.services.drive.model.File().setId("root"), Collections.singletonList(entry), () -> heard.set(true));
        Host.idleUntil(() -> heard.get() != null);
        assertEquals(0, onDrive());
    }

    @Test
    public void serviceUploadsOnWifiToDriveAndToDropboxSignedInFromItsSwitch() throws Exception {
        ActivityBackupRestore a = Host.open(true);
        a.onAllowAutoBackupDropBoxClick(null);
        signInToDropbox(a);
        // Drive is enabled by preference with a stored token; the first run has no network, so no
        // cloud staging folder is created.
        Prefs.putBoolean(context, "b48", true);
        Prefs.putString(context, "b47", "token-1");
        Robolectric.buildService(DictionaryService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        assertFalse(new File(AppConfig.getCloudBackupDir(a)).exists());
        Host.network(a, ConnectivityManager.TYPE_WIFI);
        // Clearing "last_auto_backup" makes the second run due again, and on Wi-Fi each server
        // then holds two files.
        Prefs.putString(a, "last_auto_backup", null);
        Robolectric.buildService(DictionaryService.class).create().startCommand(0, 2);
        Host.idleUntil(() -> onDrive() == 2 && onDropbox() == 2);
    }
}
