package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.util.Log;

/**
 * Stands in for the interstitial ad manager of the ad network, which is not rebuilt here: it shows
 * no ad and writes each call to Logcat (tag "InterstitialManager").
 */
public final class InterstitialManager {
    private static final String TAG = "InterstitialManager";

    public static void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
    }
}
