/*
 * Reports which action, positive or negative, a confirmation dialog's user chose.
 */
package com.solrivo.android.main.listener;

public interface DialogCallback {
    void onPositive();

    void onNegative();
}
