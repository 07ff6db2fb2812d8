/*
 * Opens the translation, help and backup screens under Robolectric, prints the visible text of
 * each window's view tree, and checks that each dump holds one expected phrase.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.*;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * Starts the app's three screens under Robolectric, the host here, and prints what each shows:
 * mvn -q test -Dtest=StartExampleTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {
    @Test
    public void start() {
        assertTrue(print("Translation", Host.openTranslation()).contains("English"));
        assertTrue(print("Help", Robolectric.setupActivity(TroubleShootActivity.class)).contains("Repair the database"));
        assertTrue(print("Backup and restore", Host.open(false)).contains("local backup file"));
    }

    private static String print(String name, Activity activity) {
        StringBuilder out = new StringBuilder("== " + name + " screen ==\n");
        // Starting from the decor view covers the whole window, not only the layout the activity
        // set as its content.
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Returning here skips the subtree too, so text inside an invisible or gone parent is left
        // out.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views, such as blank inputs, add no line.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
