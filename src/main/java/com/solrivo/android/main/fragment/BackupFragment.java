/*
 * Fragment for the backup tab that shows the backup folder and the on/off state of each automatic
 * backup target, plus the schedule, all read from preferences. Every text goes through show(),
 * which does nothing while the fragment has no view.
 */
package com.solrivo.android.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.utility.AppConfig;
import com.solrivo.android.main.utility.Prefs;

/**
 * The Backup tab: categories to back up, the backup folder, the backup buttons and the automatic
 * backup switches (b5 phone, b46 Dropbox, b48 Google Drive) with their schedule (b49).
 */
public class BackupFragment extends Fragment {
    /**
     * Indexed by the value stored under b49: 0 Daily, 1 Weekly, 2 Monthly.
     */
    static final String[] SCHEDULES = {"Daily", "Weekly", "Monthly"};

    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /** Shows the backup folder and the automatic backup settings as they are stored. */
    public void refresh() {
        // Before onCreateView or after the view is destroyed there is nothing to fill.
        if (getView() == null) return;
        // k61 holds the chosen folder; when it is unset, AppConfig's default folder is shown.
        show(R.id.tv_backup_location, "Backup folder: " + Prefs.getString(getContext(), "k61", AppConfig.getDefaultBackupDir(getContext())));
        setAutoBackupSd(Prefs.getBoolean(getContext(), "b5", false));
        setAutoBackupDropbox(Prefs.getBoolean(getContext(), "b46", false));
        setAutoBackupDrive(Prefs.getBoolean(getContext(), "b48", false));
        setBackupSchedule(Prefs.getInt(getContext(), "b49", 0));
    }

    private void show(int id, String text) {
        // The null check lets the public setters be called when there is no view, with no effect.
        if (getView() != null) ((TextView) getView().findViewById(id)).setText(text);
    }

    private static String state(boolean on) {
        return on ? "ON" : "OFF";
    }

    public void setAutoBackupSd(boolean on) {
        show(R.id.tv_auto_sd, "Automatic backup to phone: " + state(on));
    }

    public void setAutoBackupDropbox(boolean on) {
        show(R.id.tv_auto_dropbox, "Automatic backup to Dropbox: " + state(on));
    }

    public void setAutoBackupDrive(boolean on) {
        show(R.id.tv_auto_drive, "Automatic backup to Google Drive: " + state(on));
    }

    /**
     * index must be 0 to 2, or the array access throws ArrayIndexOutOfBoundsException; for
     * example, 1 shows "Automatic backup schedule: Weekly".
     */
    public void setBackupSchedule(int index) {
        show(R.id.tv_schedule, "Automatic backup schedule: " + SCHEDULES[index]);
    }
}
