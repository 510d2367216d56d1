/*
 * Each method only formats its arguments into one debug line; calling getClass on a null activity,
 * context or fragment throws NullPointerException.
 */
package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stands in for the analytics service, which is not rebuilt here: every call writes one line to
 * Logcat (tag "Analytics") and sends nothing.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static void trackScreen(Activity activity, String screen) {
        Log.d(TAG, "trackScreen " + screen + " (" + activity.getClass().getSimpleName() + ")");
    }

    public static void startSession(Context context) {
        Log.d(TAG, "startSession " + context.getClass().getSimpleName());
    }

    public static void endSession(Context context) {
        Log.d(TAG, "endSession " + context.getClass().getSimpleName());
    }

    public static void endSession() {
        Log.d(TAG, "endSession");
    }

    public static void trackFragment(Object fragment) {
        Log.d(TAG, "trackFragment " + fragment.getClass().getSimpleName());
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "logEvent " + category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "trackEvent " + category + " / " + action + " / " + label);
    }

    public static void trackStoreLink(String category, String url, String label) {
        Log.d(TAG, "trackStoreLink " + category + " / " + url + " / " + label);
    }

    public static void flush() {
        Log.d(TAG, "flush");
    }

    public static void trackCategory(String category) {
        Log.d(TAG, "trackCategory " + category);
    }
}
