/*
 * Stand-in for the native ad banner: the ad service is not rebuilt here. It takes the screen's
 * container and shows no ad in it; its lifecycle calls do nothing.
 */
package com.solrivo.android.main.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

public class NativeAdManager {
    public NativeAdManager(Activity activity, AdConfig config, Handler handler, ViewGroup container) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
