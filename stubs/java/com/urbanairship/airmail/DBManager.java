/*
 * Stand-in for the push service's database helper: the table of the apps that receive pushes
 * (reliers), each enabled once the server accepts its key, with alerts, sound and vibration on
 * until the user turns them off, and its count of pushes since it registered.
 */
package com.urbanairship.airmail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {
	public DBManager(Context context) {
		super(context, DataHelper.DATABASE_NAME, null, DataHelper.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE relier (package TEXT PRIMARY KEY, app_key TEXT, enabled INTEGER DEFAULT 0,"
				+ " push_count INTEGER DEFAULT 0, reg_date TEXT DEFAULT CURRENT_TIMESTAMP, sound_enabled INTEGER DEFAULT 1,"
				+ " vibrate_enabled INTEGER DEFAULT 1, alert_enabled INTEGER DEFAULT 1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
