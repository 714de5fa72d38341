// Stand-in for the irisstudio ads library: nothing is ever loaded, so callers take their fall-backs.
package com.irisstudio.adslibrary;

import android.content.Context;

public class Ads_init {
    public static boolean isMoreAppsLoaded() {
        return false;
    }

    public static boolean isLoaded() {
        return false;
    }

    public static void showInterstitialAd(Context context) {
    }

    public void loadInterstitialAds(String packageName) {
    }
}
