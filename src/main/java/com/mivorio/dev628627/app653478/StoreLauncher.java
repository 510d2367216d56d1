package com.mivorio.dev628627.app653478;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages in the store that installed this app: Amazon, Samsung Apps, or else Google
 * Play.
 */
public final class StoreLauncher {
    static final String AMAZON_INSTALLER = "com.amazon.venezia";
    static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";

    private static String getInstaller() {
        Context context = MivorioApplication.getContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isAmazonStore() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    public static boolean isSamsungStore() {
        return SAMSUNG_INSTALLER.equals(getInstaller());
    }

    /**
     * The package id of a "details?id=<package>" sublink, or "" when it names none.
     */
    public static String extractPackageName(String sublink) {
        int query = sublink.indexOf('?');
        if (query < 0 || !sublink.substring(0, query).equals("details")) {
            return "";
        }
        for (String param : sublink.substring(query + 1).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return "";
    }

    /**
     * The Samsung Apps web address of the package the sublink names (the store app opens it too,
     * and so does a browser), or "" when it names none.
     */
    public static String getSamsungLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        return packageName.length() > 0 ? "http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName : "";
    }

    /**
     * Views url; when no activity handles it, views webUrl instead.
     */
    public static void launchStore(Context context, String url, String webUrl) {
        try {
            context.startActivity(viewIntent(context, url));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, webUrl));
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
