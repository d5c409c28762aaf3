/*
 * Stand-in for the Crittercism crash reporter: it reports nothing, and only notes that it was
 * started.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
	public static void init(Context context, String appId) {
		Log.i("Crittercism", "crash reporting stand-in started for " + appId);
	}
}
