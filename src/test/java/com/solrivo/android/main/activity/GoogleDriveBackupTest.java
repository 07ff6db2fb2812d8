package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.model.BackupEntry;
import com.solrivo.android.main.service.DictionaryService;
import com.solrivo.android.main.utility.AppUtils;
import com.solrivo.android.main.utility.Prefs;
import com.solrivo.android.main.utility.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.DriveStubServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBackupTest {
    private DriveStubServer server;
    private File stored;

    @Before
    public void startServer() throws Exception {
        stored = Files.createTempDirectory("drive").toFile();
        server = new DriveStubServer(stored);
        server.start(0);
        System.setProperty("drive.rootUrl", server.rootUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static ActivityBackupRestore openOnWifi() {
        ActivityBackupRestore a = Host.open(true);
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppUtils.getDatabaseManager(a).insertHistory("in", "out", false);
        return a;
    }

    private int storedFiles() {
        return stored.list((dir, name) -> name.endsWith(".bin")).length;
    }

    @Test
    public void backsUpToDriveThenRestoresFromIt() throws Exception {
        ActivityBackupRestore a = openOnWifi();
        a.onGoogleDriveClick(null);
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(a)).addAccount(account);
        AccountManager.get(a).setAuthToken(account, GDriveTestActivity.DRIVE_TOKEN_TYPE, "token-1");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        Host.idleUntil(() -> storedFiles() == 1 && a.pendingUploads == 0 && a.progressDialog == null);
        assertEquals("token-1", Prefs.getString(a, "b47", null));

        a.onGoogleDriveClick(null);
        Host.idleUntil(() -> storedFiles() == 3 && a.pendingUploads == 0);
        assertEquals(4, stored.list((dir, name) -> name.endsWith(".properties")).length);

        AppUtils.getDatabaseManager(a).getWritableDatabase().delete(DatabaseManager.TABLE_HISTORY, null, null);
        a.onRestoreFromGoogleDrive(null);
        Intent list = shadowOf(a).getNextStartedActivity();
        ActivityBackupListGoogleDrive drive = Robolectric.buildActivity(ActivityBackupListGoogleDrive.class, list).setup().get();
        Host.idleUntil(() -> ((ListView) drive.findViewById(android.R.id.list)).getCount() == 3);
        ListView files = drive.findViewById(android.R.id.list);
        int history = 0;
        while (!files.getItemAtPosition(history).toString().startsWith("History_")) history++;
        files.performItemClick(null, history, 0);
        Host.idleUntil(() -> shadowOf(drive).getResultIntent() != null);
        File downloaded = new File(shadowOf(drive).getResultIntent().getStringExtra("path"));
        shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(drive).getResultIntent());
        Host.idleUntil(() -> Host.message().startsWith("Restoration done"));
        assertEquals(1, AppUtils.getDatabaseManager(a).count(DatabaseManager.TABLE_HISTORY));
        assertFalse(downloaded.exists());
    }

    @Test
    public void aFailedUploadIsStillReported() throws Exception {
        ActivityBackupRestore a = openOnWifi();
        File notAFolder = new File(a.getCacheDir(), "plain");
        Files.write(notAFolder.toPath(), new byte[1]);
        BackupEntry entry = new BackupEntry("History", new File(notAFolder, "History_1.backup"), 1, new ArrayList<>());
        AtomicInteger heard = new AtomicInteger();
        Utils.uploadBackupsToDrive(GDriveTestActivity.createDriveService(a, "t"), a,
                new com.google.api.services.drive.model.File().setId("root"), Collections.singletonList(entry), heard::incrementAndGet);
        Host.idleUntil(() -> heard.get() == 1);
        assertEquals(0, storedFiles());
    }

    @Test
    public void serviceUploadsWhenDriveIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.putBoolean(context, "b48", true);
        Prefs.putString(context, "b47", "token-1");
        AppUtils.getDatabaseManager(context).insertHistory("in", "out", false);
        Robolectric.buildService(DictionaryService.class).create().startCommand(0, 1);
        Host.idleUntil(() -> storedFiles() == 2);
    }
}
