/*
 * Opens the app's store page in whichever store StoreLauncher reports, checking Amazon first, then
 * Samsung, and falling back to Google Play. The target comes from the Market126017_sublink string
 * resource. It is turned into a store-app URL plus a web URL for StoreLauncher.launchStore, and
 * each launch is logged to Analytics and flushed. Category tracking and endSession run at the end
 * of every call, whether or not a store was opened.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.widget.Toast;

public class Market126017 {
    public void runIntent(Context context) {

        String subLink = context.getApplicationContext().getResources().getString(R.string.Market126017_sublink);
        String packageName;

        if (StoreLauncher.isAmazonStore()) {
            // Amazon links need a bare package name pulled out of the sublink; an empty result
            // shows a toast instead of launching anything.
            if ((packageName = StoreLauncher.extractPackageName(subLink)).length() > 0) {
                String amazonUrl = "amzn://apps/" + packageName;
                StoreLauncher.launchStore(context, amazonUrl, "http://www.amazon.com/gp/mas/dl/" + packageName);
                Analytics.trackStoreLink("Market", amazonUrl, null);
                Analytics.trackEvent("Market", "Amazon", null);
                Analytics.flush();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isSamsungStore()) {
            String samsungLink = StoreLauncher.getSamsungLink(context, subLink);
            // A null or empty Samsung link skips launch silently, with no toast.
            if (samsungLink != null && !samsungLink.equals("")) {
                StoreLauncher.launchStore(context, samsungLink, samsungLink);
                Analytics.trackStoreLink("Market", samsungLink, null);
                Analytics.trackEvent("Market", "Samsung Apps", null);
                Analytics.flush();
            }
        } else {
            String marketUrl = "market://" + subLink;

            // App and developer pages live under "store/apps/" on the web.
            String marketWebUrl = subLink;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                marketWebUrl = "apps/" + marketWebUrl;
            }
            marketWebUrl = "http://play.google.com/store/" + marketWebUrl;

            StoreLauncher.launchStore(context, marketUrl, marketWebUrl);
            Analytics.trackStoreLink("Market", marketUrl, null);
            Analytics.trackEvent("Market", "Google Play", null);
            Analytics.flush();
        }

        Analytics.trackCategory("Market");
        Analytics.endSession();
    }
}
