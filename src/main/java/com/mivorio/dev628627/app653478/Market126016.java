package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.widget.Toast;

public class Market126016 {
	public void runIntent(final Context context) {
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Market126016_sublink);
		
	    String url, package_name, web_url;
		if (StoreLauncher.isAmazon()) {
			// using amazon
			package_name = StoreLauncher.extractPackageName(sublink);
			// An empty package name marks a sublink that cannot be opened on Amazon.
			if (package_name.length() > 0) {
				// open amazon app if available, otherwise open browser
				url = "amzn://apps/" + package_name;
				web_url = "http://www.amazon.com/gp/mas/dl/" + package_name;
				StoreLauncher.openUrl(context, url, web_url);
				Analytics.logLink("Market", url, null);
				Analytics.logStore("Market", "Amazon", null);
				Analytics.endEvent();
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLauncher.isSamsung()) {
			// using Samsung market
			package_name = StoreLauncher.getSamsungLink(context, sublink);
			if (package_name != null && !package_name.equals("")) {
				// The Samsung link serves as both the app URL and the web fallback.
				StoreLauncher.openUrl(context, package_name, package_name);
				Analytics.logLink("Market", package_name, null);
				Analytics.logStore("Market", "Samsung Apps", null);
				Analytics.endEvent();
			}
		} else {
			// not using amazon or samsung
			url = "market://" + sublink;
		    if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
		    	// details and developer links live under /store/apps/
		    	web_url = "http://play.google.com/store/apps/" + sublink;
		    } else {
		    	web_url = "http://play.google.com/store/" + sublink; // other links don't require us to add /apps
		    }
			StoreLauncher.openUrl(context, url, web_url);
			Analytics.logLink("Market", url, null);
			Analytics.logStore("Market", "Google Play", null);
			Analytics.endEvent();
		}
		
		// Logged and dispatched on every path, including the toast and empty Samsung link cases.
		Analytics.logAction("Market");
		Analytics.dispatch();
	}
}
