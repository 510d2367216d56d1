package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when there is an active network that is connected or connecting.
     */
    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnectedOrConnecting();
    }

    /**
     * True only when the active network is connected.
     */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = MivorioApplication.getContext();
        ConnectivityManager cm = (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }
}
