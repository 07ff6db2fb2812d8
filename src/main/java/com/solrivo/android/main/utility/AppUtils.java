/*
 * Collects small helpers for screens: applying the saved full-screen, orientation and
 * keep-screen-on settings, keyboard and toast handling, opening system screens and mail, returning
 * to the main screen, the saved pair of translate languages, and material dialogs. Most settings
 * are read afresh through Utils on each call. The two language codes live in the default
 * preferences under their own keys.
 */
package com.solrivo.android.main.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bddroid.android.litebangla.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.app.ThemeManager;
import com.solrivo.android.main.database.DatabaseManager;
import com.solrivo.android.main.listener.DialogCallback;
import com.solrivo.android.main.model.Language;

import java.util.List;

/**
 * Helpers of the translation and help screens.
 */
public final class AppUtils {
    /**
     * Default-preference keys of the two chosen language codes, read by savedCode and written by
     * the save methods.
     */
    private static final String FIRST_LANGUAGE = "first_language_code";
    private static final String SECOND_LANGUAGE = "second_language_code";
    /**
     * Used while nothing is saved, and as the fallback when a saved code is not in the offered
     * list.
     */
    public static final String DEFAULT_FIRST_LANGUAGE = "en";
    public static final String DEFAULT_SECOND_LANGUAGE = "bn";

    private AppUtils() {
    }

    public static void applyTheme(Activity activity) {
        Utils.applyTheme(activity);
    }

    public static void applyFullScreen(Activity activity) {
        // Read afresh from the settings on each call; this method only adds the flag and never
        // clears it.
        if (Utils.getAppSettings(activity).fullScreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The orientation and keep-screen-on settings. */
    public static void applyScreenSettings(Activity activity) {
        Utils.applyOrientation(activity);
        if (Utils.getAppSettings(activity).keepScreenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The keyboard stays hidden until a text field is touched. */
    public static void prepareWindow(Activity activity) {
        // The keyboard is hidden when the screen opens, and the window resizes rather than pans
        // when the keyboard shows.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // No view means no window token to hide from.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showMessage(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        Utils.showToast(context, text, duration);
    }

    public static DatabaseManager getDatabaseManager(Context context) {
        // Built on the application context rather than the screen's; each call makes a new
        // manager.
        return new DatabaseManager(context.getApplicationContext());
    }

    public static boolean repairDatabase(Context context, DatabaseManager databaseManager) {
        return databaseManager.repair();
    }

    /** The system's app-details screen of this package, where its data can be cleared. */
    public static void openAppSettings(Activity activity) {
        // The package: URI selects this app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // The mailto: scheme limits the chooser to mail apps; the recipient goes in EXTRA_EMAIL as
        // a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, "Send feedback"));
    }

    /**
     * Called once the screen is finishing. A screen opened from inside the app returns to the
     * screen below it; one opened from outside (a launcher, shortcut or notification: its intent
     * has an action) leads to the app's main screen instead, unless it is that screen.
     */
    public static void navigateBack(Intent intent, Activity activity) {
        // With no intent or no action, the finishing screen simply returns to the one below.
        if (intent == null || intent.getAction() == null) return;
        Intent main = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // No launcher intent, or this screen is the launcher one, so there is nothing to open.
        if (main == null || new ComponentName(activity, activity.getClass()).equals(main.getComponent())) return;
        // When the main screen is already in the task, the screens above it are cleared and it
        // comes to the front instead of opening a second copy.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(main);
    }

    public static void saveFirstLanguageCode(Context context, String code) {
        Prefs.putString(context, FIRST_LANGUAGE, code);
    }

    public static void saveSecondLanguageCode(Context context, String code) {
        Prefs.putString(context, SECOND_LANGUAGE, code);
    }

    public static int getFirstLanguageIndex(Context context, List<Language> languages) {
        // The index in languages of the resolved code; it is -1 only when the list is null or
        // empty.
        return indexOf(languages, getFirstLanguageCode(context, languages));
    }

    public static int getSecondLanguageIndex(Context context, List<Language> languages) {
        return indexOf(languages, getSecondLanguageCode(context, languages));
    }

    public static String getFirstLanguageCode(Context context, List<Language> languages) {
        return savedCode(context, FIRST_LANGUAGE, DEFAULT_FIRST_LANGUAGE, languages);
    }

    public static String getSecondLanguageCode(Context context, List<Language> languages) {
        return savedCode(context, SECOND_LANGUAGE, DEFAULT_SECOND_LANGUAGE, languages);
    }

    /** The saved code when the list has it, else the default when the list has that, else the first. */
    private static String savedCode(Context context, String key, String def, List<Language> languages) {
        String code = Prefs.getString(context, key, def);
        // With languages en, bn, hi, a saved fr is not found, so the default en is returned; with
        // hi, bn and default en, neither is found and hi, the first, is returned. A null or empty
        // list returns the saved code unchecked.
        if (languages == null || languages.isEmpty() || indexOf(languages, code) >= 0) return code;
        return indexOf(languages, def) >= 0 ? def : languages.get(0).getCode();
    }

    private static int indexOf(List<Language> languages, String code) {
        if (languages == null) return -1;
        // Codes are compared exactly, case included.
        for (int i = 0; i < languages.size(); i++)
            if (languages.get(i).getCode().equals(code)) return i;
        return -1;
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String positive,
                                         String negative, final DialogCallback callback) {
        // Each override runs the builder's default handling before telling the callback.
        SimpleDialog.Builder builder = new SimpleDialog.Builder(dialogStyle()) {
            @Override public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                callback.onPositive();
            }

            @Override public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
                callback.onNegative();
            }
        };
        builder.message(message).title(title).positiveAction(positive).negativeAction(negative);
        // activity must be a FragmentActivity, or the cast throws ClassCastException; the fragment
        // is shown without a tag.
        DialogFragment.newInstance(builder).show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    /** A dialog in the app's style, for the caller to give its content and show. */
    public static Dialog createDialog(Context context, View view) {
        // The dialog is made cancelable and styled like the confirm dialogs; its content and
        // showing are left to the caller.
        return new Dialog(context, dialogStyle()).cancelable(true);
    }

    public static int dialogStyle() {
        // Theme 0 picks SimpleDialogLight, and any other theme picks SimpleDialog.
        return ThemeManager.getInstance().getCurrentTheme() == 0 ? R.style.SimpleDialogLight : R.style.SimpleDialog;
    }
}
