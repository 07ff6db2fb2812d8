/*
 * Shared helpers for the activity tests in this package. Background work posts back to the main
 * looper, which Robolectric runs only when told, so idleUntil alternates idling it with short
 * pauses until a condition holds. Other helpers open the backup and translation screens in a ready
 * state, answer rey dialogs through their fields, read view and dialog text, write files and set
 * the active network. open keeps its controller in the static screen so a test can recreate that
 * activity.
 */
package com.solrivo.android.main.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.FirebaseApp;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in tests: runs the main looper while the app's threads work. */
final class Host {
    private Host() {
    }

    static void idleUntil(BooleanSupplier done) {
        // At most 1000 rounds of idling plus a 10 ms pause, about ten seconds, then one last idle;
        // a condition that never holds fails with "timed out".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the translation screen; the two speech engines report they are ready, as a device's would. */
    static TranslationActivity openTranslation() {
        // Clears FirebaseApp instances so each test starts without ones left by an earlier test.
        FirebaseApp.clearInstancesForTest();
        final TranslationActivity a = Robolectric.setupActivity(TranslationActivity.class);
        // onInit can be called only once both engines exist; the screen is returned after the
        // second-language label has text.
        idleUntil(() -> a.firstTts != null && a.secondTts != null && a.downloadedLanguages.getValue() != null);
        shadowOf(a.firstTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(a.secondTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleUntil(() -> text(a, com.bddroid.android.litebangla.R.id.tv_second_language).length() > 0);
        return a;
    }

    /** Picks item index (if >= 0) in the last rey dialog, then clicks OK or Cancel. */
    static void answer(FragmentActivity a, int index, boolean positive) {
        // Idling first attaches a dialog that was just shown; the last DialogFragment found is
        // used, and there must be one.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = null;
        for (Fragment each : a.getSupportFragmentManager().getFragments())
            if (each instanceof DialogFragment) f = (DialogFragment) each;
        // The builder and action buttons are read by their field names through reflection, so
        // renamed fields in the rey library break every caller.
        if (index >= 0) ((SimpleDialog.Builder) ReflectionHelpers.getField(f, "mBuilder")).onSelectionChanged(index, true);
        ((android.view.View) ReflectionHelpers.getField(f.getDialog(), positive ? "mPositiveAction" : "mNegativeAction")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The controller of the backup screen opened last. */
    static ActivityController<ActivityBackupRestore> screen;

    /**
     * granted adds both storage permissions before the activity is created; without them the
     * screen asks for them with a dialog. Returning waits until the restore fragment has its view.
     */
    static ActivityBackupRestore open(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityBackupRestore a = (screen = Robolectric.buildActivity(ActivityBackupRestore.class).setup()).get();
        idleUntil(() -> a.restoreFragment != null && a.restoreFragment.getView() != null);
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * An empty string when no alert dialog exists lets startsWith and endsWith checks inside
     * idleUntil keep waiting instead of throwing.
     */
    static String message() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static File write(File file, String text) throws Exception {
        // Parent folders are created, so nested backup paths can be written in one call.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    /** Connects the app to a network of the given type, or to none for -1. */
    static void network(Activity a, int type) {
        // A type of 0 or more becomes a connected, available network; -1 leaves no active network.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
