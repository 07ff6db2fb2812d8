/*
 * Stand-in for the ad service's configuration: the ad service is not rebuilt here. It holds no
 * ad unit and enables nothing.
 */
package com.solrivo.android.main.ads;

public final class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }
}
