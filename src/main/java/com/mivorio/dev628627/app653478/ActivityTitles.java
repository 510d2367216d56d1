/*
 * Resolves a screen title from the manifest label of an activity named in a string-array resource,
 * and falls back to the application's label.
 */
package com.mivorio.dev628627.app653478;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen listed at index of activity_000_classes, or the app's label when the
     * index lists none.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if ((index >= 0) && (index < classNames.length)) {
            try {
                // Entries are class names relative to the package, so an entry "Main" is looked up
                // as the package name followed by ".Main".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry with no matching activity in the manifest is logged and falls through
                // to the app label below.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
