/*
 * Opens the store page named by the Market126016_sublink string resource, picking Amazon, Samsung
 * or Google Play from what StoreLauncher reports. Each successful launch is logged to Analytics
 * under the Market category.
 */
package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.widget.Toast;

public class Market126016 {
	public void runIntent(final Context context) {
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Market126016_sublink);
		
	    String url, package_name, web_url;
		if (StoreLauncher.isAmazonStore()) {
			// using amazon
			package_name = StoreLauncher.extractPackageName(sublink);
			// If no package name can be extracted from the sublink, the user gets a toast and no
			// store is launched.
			if (package_name.length() > 0) {
				// open amazon app if available, otherwise open browser
				url = "amzn://apps/" + package_name;
				web_url = "http://www.amazon.com/gp/mas/dl/" + package_name;
				StoreLauncher.launchStore(context, url, web_url);
				Analytics.trackStoreLink("Market", url, null);
				Analytics.trackEvent("Market", "Amazon", null);
				Analytics.flush();
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLauncher.isSamsungStore()) {
			// using Samsung market
			package_name = StoreLauncher.getSamsungLink(context, sublink);
			// The Samsung link is used both as the store URI and as the web fallback; a null or
			// empty link launches nothing and shows no message.
			if (package_name != null && !package_name.equals("")) {
				StoreLauncher.launchStore(context, package_name, package_name);
				Analytics.trackStoreLink("Market", package_name, null);
				Analytics.trackEvent("Market", "Samsung Apps", null);
				Analytics.flush();
			}
		} else {
			// not using amazon or samsung
			url = "market://" + sublink;
		    // A sublink such as details?id=... gains store/apps/ in the web fallback URL, while
		    // other sublinks go directly under store/.
		    if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
		    	// details and developer links live under /store/apps/
		    	web_url = "http://play.google.com/store/apps/" + sublink;
		    } else {
		    	web_url = "http://play.google.com/store/" + sublink; // other links don't require us to add /apps
		    }
			StoreLauncher.launchStore(context, url, web_url);
			Analytics.trackStoreLink("Market", url, null);
			Analytics.trackEvent("Market", "Google Play", null);
			Analytics.flush();
		}
		
		// Runs after every branch, including one where nothing was launched, so the category is
		// tracked and the session ended each time.
		Analytics.trackCategory("Market");
		Analytics.endSession();
	}
}
