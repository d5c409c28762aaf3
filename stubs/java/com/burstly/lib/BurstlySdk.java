/*
 * Stand-in for the Burstly ad SDK's lifecycle calls: nothing to start or stop here.
 */
package com.burstly.lib;

import android.content.Context;

public class BurstlySdk {
	public static void init(Context context) {
	}

	public static void shutdown(Context context) {
	}
}
