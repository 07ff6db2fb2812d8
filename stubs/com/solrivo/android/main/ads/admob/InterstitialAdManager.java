/*
 * Stand-in for the interstitial ad: the ad service is not rebuilt here, so no ad is shown.
 */
package com.solrivo.android.main.ads.admob;

public final class InterstitialAdManager {
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void showAd() {
    }
}
