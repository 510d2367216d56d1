package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network, which is not rebuilt here: it shows no ad, keeps the ad slot
 * hidden, and writes each call to Logcat (tag "AdHelper").
 */
public final class AdHelper {
    private static final String TAG = "AdHelper";

    public static void loadAds(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
        Log.d(TAG, "loadAds " + activity.getClass().getSimpleName() + ": no ad");
    }

    public static void refreshAds() {
        Log.d(TAG, "refreshAds: no ad");
    }

    public static void resetInterstitial() {
        Log.d(TAG, "resetInterstitial: no interstitial");
    }
}
