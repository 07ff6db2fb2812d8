/*
 * Stand-in for the exit ad: the ad service is not rebuilt here, so no ad is shown.
 */
package com.solrivo.android.main.ads.admob;

import android.content.Context;

public final class AdmobManager {
    private static final AdmobManager INSTANCE = new AdmobManager();

    private AdmobManager() {
    }

    public static AdmobManager getInstance(Context context) {
        return INSTANCE;
    }

    public void showExitAd() {
    }
}
