package com.solrivo.android.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.activity.ActivityBackupRestore;

/**
 * The Restore tab: how many local backups there are, and the restore buttons.
 */
public class RestoreFragment extends Fragment {
    private int backupCount;

    public static RestoreFragment newInstance() {
        return new RestoreFragment();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restore, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackupCount(backupCount);
        // The activity finds the local backups and reports their count through setBackupCount.
        if (getActivity() instanceof ActivityBackupRestore)
            ((ActivityBackupRestore) getActivity()).loadBackupFiles();
    }

    /** May be called from any thread; the count is shown on the UI thread. */
    public void setBackupCount(final int count) {
        backupCount = count;
        final View view = getView();
        if (view != null) view.post(new Runnable() {
            @Override public void run() {
                ((TextView) view.findViewById(R.id.tv_backup_count)).setText(count + " local backup file(s) found");
            }
        });
    }
}
