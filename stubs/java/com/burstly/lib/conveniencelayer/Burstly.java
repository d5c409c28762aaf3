/*
 * Stand-in for the Burstly ad SDK's entry point. The real SDK cannot be had here; this one
 * only records the app id, and its ads show the zone they were asked for.
 */
package com.burstly.lib.conveniencelayer;

import android.app.Activity;

public class Burstly {
	private static String appId;

	public static void init(Activity activity, String appId) {
		Burstly.appId = appId;
	}

	public static String appId() {
		return appId;
	}
}
