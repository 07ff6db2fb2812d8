/*
 * Shows a single-choice list dialog in the app's dialog style and reports the confirmed index.
 */
package com.solrivo.android.main.utility;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.solrivo.android.main.listener.OnChoiceSelectedListener;

public final class DialogHelper {
    private DialogHelper() {
    }

    /** A list of choices with one selected; the positive action reports the chosen index. */
    public static void showSingleChoiceDialog(Context context, String title, String positive, String negative,
                                              CharSequence[] items, int selected, final OnChoiceSelectedListener listener) {
        // The listener reads getSelectedIndex before the builder's default positive handling runs;
        // the negative action gets only the default handling, so the listener hears nothing on
        // cancel.
        SimpleDialog.Builder builder = new SimpleDialog.Builder(AppUtils.dialogStyle()) {
            @Override public void onPositiveActionClicked(DialogFragment fragment) {
                listener.onSelected(getSelectedIndex());
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.items(items, selected).title(title).positiveAction(positive).negativeAction(negative);
        // context must be a FragmentActivity for the cast to hold.
        DialogFragment.newInstance(builder).show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }
}
