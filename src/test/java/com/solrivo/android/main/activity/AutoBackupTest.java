/*
 * Exercises automatic backup on the backup screen and in DictionaryService under Robolectric. The
 * first test clicks each auto-backup switch and the schedule dialog, then checks the stored
 * preference, the label and what was started in response. The second runs the service against a
 * temporary folder: it writes one backup, sets an alarm a day ahead, writes nothing on a run that
 * is not yet due, and stops itself once the switch is off. The third checks the interval rule of
 * nextBackup on its own.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import com.bddroid.android.litebangla.R;
import com.dropbox.core.android.AuthActivity;
import com.solrivo.android.main.service.DictionaryService;
import com.solrivo.android.main.utility.*;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    /**
     * getNextStartedService consumes the entry it returns, so two calls in a row report two
     * different service starts.
     */
    private static String startedService(ActivityBackupRestore a) {
        return shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void switchesAndScheduleAreStoredShownAndRestartTheService() {
        ActivityBackupRestore a = Host.open(true);
        a.findViewById(R.id.tv_auto_sd).performClick();
        assertTrue(Prefs.getBoolean(a, "b5", false));
        assertEquals("Automatic backup to phone: ON", Host.text(a, R.id.tv_auto_sd));
        assertEquals(DictionaryService.class.getName(), startedService(a));

        // With no saved Dropbox sign-in, turning this switch on is expected to launch the Dropbox
        // AuthActivity.
        a.onAllowAutoBackupDropBoxClick(null);
        assertEquals("Automatic backup to Dropbox: ON", Host.text(a, R.id.tv_auto_dropbox));
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Two clicks leave the Drive switch off with "b48" false, yet an account request with code
        // REQUEST_ACCOUNT is still expected to have been started.
        a.onAllowAutoBackupGoogleDriveClick(null);
        a.onAllowAutoBackupGoogleDriveClick(null);
        assertFalse(Prefs.getBoolean(a, "b48", true));
        assertEquals("Automatic backup to Google Drive: OFF", Host.text(a, R.id.tv_auto_drive));
        assertEquals(GDriveTestActivity.REQUEST_ACCOUNT, shadowOf(a).getNextStartedActivityForResult().requestCode);

        a.autoBackupScheduleClick(null);
        // Index 2 in the schedule dialog is stored in "b49", shown as Monthly, and the service is
        // started again.
        Host.answer(a, 2, true);
        assertEquals(2, Prefs.getInt(a, "b49", 0));
        assertEquals("Automatic backup schedule: Monthly", Host.text(a, R.id.tv_schedule));
        assertEquals(DictionaryService.class.getName(), startedService(a));
    }

    @Test
    public void serviceBacksUpWhenDueAndStopsWhenAllAreOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("auto").toFile();
        Prefs.putBoolean(context, "b5", true);
        Prefs.putString(context, "k61", folder.getPath());
        AppUtils.getDatabaseManager(context).insertHistory("in", "out", false);
        // Flags are 0 and the start id is 1; later calls reuse this service instance with start
        // ids 2 and 3.
        ServiceController<DictionaryService> service = Robolectric.buildService(DictionaryService.class).create().startCommand(0, 1);
        File history = new File(folder, "History");
        // The backup runs off the main thread, so the looper is idled until exactly one History
        // file and the Preference entry exist.
        Host.idleUntil(() -> history.list() != null && history.list().length == 1 && new File(folder, "Preference").exists());
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The next alarm must fall one day ahead, within one minute of tolerance.
        assertEquals(24 * 3600_000L, next - System.currentTimeMillis(), 60_000);

        // With the file deleted, a second run inside the same day must write nothing and keep the
        // service running; the sleep gives background work time to show up.
        new File(history, history.list()[0]).delete();
        service.startCommand(0, 2);
        Thread.sleep(300);
        assertEquals(0, history.list().length);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Once the only enabled switch is off, the service stops itself and leaves no alarm
        // scheduled.
        Prefs.putBoolean(context, "b5", false);
        service.startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void scheduleRule() {
        Calendar last = Calendar.getInstance();
        last.set(2026, Calendar.JANUARY, 31, 10, 0, 0);
        long t = last.getTimeInMillis();
        // A last time of 0 yields 0, whatever the schedule.
        assertEquals(0, DictionaryService.nextBackup(0, 1));
        long day = 24 * 3600_000L;
        // From a last time t, schedule 0 adds 86,400,000 ms, schedule 1 adds seven days, and
        // schedule 2 adds a fixed 28 days rather than a calendar month.
        assertEquals(t + day, DictionaryService.nextBackup(t, 0));
        assertEquals(t + 7 * day, DictionaryService.nextBackup(t, 1));
        assertEquals(t + 28 * day, DictionaryService.nextBackup(t, 2));
    }
}
