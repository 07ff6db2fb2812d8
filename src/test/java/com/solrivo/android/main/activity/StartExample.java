package com.solrivo.android.main.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's three screens under Robolectric, the host here, and prints what each shows:
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        print("Translation", Host.openTranslation());
        print("Help", Robolectric.setupActivity(TroubleShootActivity.class));
        ActivityBackupRestore backup = Robolectric.setupActivity(ActivityBackupRestore.class);
        Host.idleUntil(() -> backup.restoreFragment != null && backup.restoreFragment.getView() != null);
        print("Backup and restore", backup);
    }

    private static void print(String name, Activity activity) {
        StringBuilder out = new StringBuilder("== " + name + " screen ==\n");
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
