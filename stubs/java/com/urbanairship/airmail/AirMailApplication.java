/*
 * Stand-in for the push service's application. The push client runs in the game's process, so
 * its application is the game's; on first use it opens the push client's database, as that
 * application did when it started.
 */
package com.urbanairship.airmail;

import android.content.Context;

import com.urbanairship.Logger;

public class AirMailApplication {
	public static boolean testMode = false;
	public static final AirMailApplication instance = new AirMailApplication();

	static {
		try {
			DataHelper.initDb(instance.getApplicationContext());
		} catch (Exception e) {
			Logger.error("Could not open the push database.", e);
		}
	}

	public Context getApplicationContext() {
		return com.dratefen.android.Application.instance().getApplicationContext();
	}
}
