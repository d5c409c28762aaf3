/*
 * Stand-in for the Burstly ad SDK's full-screen ad: showAd shows a plain notice naming the ad's
 * zone and view.
 */
package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.widget.Toast;

public class BurstlyInterstitial {
	private final Activity activity;
	private final String zoneId;
	private final String viewName;

	public BurstlyInterstitial(Activity activity, String zoneId, String viewName, boolean autoCache) {
		this.activity = activity;
		this.zoneId = zoneId;
		this.viewName = viewName;
	}

	public void showAd() {
		Toast.makeText(activity, "Ad " + viewName + ": zone " + zoneId, Toast.LENGTH_SHORT).show();
	}
}
