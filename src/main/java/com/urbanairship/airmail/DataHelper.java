/*
 * Wraps one static SQLite database that every instance shares: the static initDb must succeed
 * first, and the other database methods then use that single connection. Each instance works on
 * the table name it was built with, turning column-to-value maps into ContentValues for writes or
 * into "col = ? AND ..." clauses with bound arguments for filters. The static field helpers read
 * one column from the "relier" row whose package matches, via rawSelect, and catch cursor errors
 * so they return null.
 */
package com.urbanairship.airmail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.urbanairship.Logger;
import com.urbanairship.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataHelper {

	/**
	 * Static, so when test mode is set any constructor call switches the name for the whole
	 * process, not just that instance.
	 */
	public static String DATABASE_NAME = "ua_nc.db";
	public final static int DATABASE_VERSION = 1;
	/**
	 * Null until initDb succeeds; the data methods call it without a null check.
	 */
	public static SQLiteDatabase db = null;
	public static final String tableListQuery = "SELECT tbl_name FROM sqlite_master WHERE type = 'table'";
	protected Context ctx = null;
	protected String tableName = "";

	public DataHelper(Context ctx, String tableName) {
		this.ctx = ctx;
		this.tableName = tableName;
		if (AirMailApplication.testMode) {
			DATABASE_NAME = "ua_nc_test.db";
		}
	}

	public static SQLiteDatabase getDb() {
		return db;
	}

	public static boolean initDb(Context context) throws Exception {
		if (context == null) {
			throw new Exception("Null context");
		}
		// getWritableDatabase opens or creates the database; it is stored before the null check so
		// getDb reads the new value.
		db = new DBManager(context).getWritableDatabase();
		if (getDb() == null) {
			throw new Exception("OpenHelper returned null DB!");
		}
		return true;
	}

	public static void deleteDb() {
		String path = getDb().getPath();
		if (path != null) {
			File f = new File(path);
			f.delete();
		}
	}

	public static void close() {
		if (getDb() != null && getDb().isOpen()) {
			getDb().close();
		}
	}

	public static List<String> tables() {
		List<String> tableNames = new ArrayList<String>();
		Cursor cursor = getDb().rawQuery(tableListQuery, null);
		try {
			while (cursor.moveToNext()) {
				tableNames.add(cursor.getString(0));
			}
		} catch (Exception e) {
			Logger.error("Error listing tables in the database.", e);
		} finally {
			cursor.close();
		}
		return tableNames;
	}

	public static void clearTables() {
		List<String> tableNames = tables();
		for (String tableName : tableNames) {
			// Tables starting with "android_", such as the metadata table Android creates, are
			// skipped; the others lose their rows but keep their schema.
			if (!tableName.startsWith("android_")) {
				getDb().execSQL("DELETE FROM " + tableName);
			}
		}
	}

	public Cursor query(String[] columns, String selection, String[] args) {
		return getDb().query(tableName, columns, selection, args, null, null,
				null, null);
	}

	public static Cursor rawSelect(String packageName, Context ctx,
			String[] columns) {
		String[] args = { packageName };
		// The package is bound as a "?" argument rather than pasted into the SQL.
		return new DataHelper(ctx, "relier").query(columns, "package = ?", args);
	}

	public void deleteAll() {
		getDb().execSQL("DELETE FROM " + tableName);
	}

	public void insert(Map<String, String> insertMap) {
		getDb().insert(tableName, null, mapToContentValues(insertMap));
	}

	public void update(Map<String, String> updateMap, Map<String, String> args) {
		getDb().update(tableName, mapToContentValues(updateMap),
				mapToWhereClause(args), mapToWhereArgs(args));
	}

	/**
	 * Example: {pkg: "a", id: "7"} gives "pkg = ? AND id = ?", and mapToWhereArgs gives ["a",
	 * "7"]; both walk the same map, so clause and arguments line up as long as the map is not
	 * changed between the two calls.
	 */
	public String mapToWhereClause(Map<String, String> args) {
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> condition : args.entrySet()) {
			pairs.add(condition.getKey() + " = ?");
		}
		return Util.join(pairs.toArray(), " AND ");
	}

	public String[] mapToWhereArgs(Map<String, String> args) {
		return args.values().toArray(new String[args.size()]);
	}

	public ContentValues mapToContentValues(Map<String, String> map) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> condition : map.entrySet()) {
			values.put(condition.getKey(), condition.getValue());
		}
		return values;
	}

	public int count(Map<String, String> where) {
		Integer count = null;
		// The aggregate yields exactly one row with one column, so moving to the first row and
		// reading index 0 gives the count.
		String[] countCol = new String[] { "COUNT(*) as _cnt" };
		Cursor cursor = this.query(countCol, mapToWhereClause(where),
				mapToWhereArgs(where));
		try {
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			Logger.error("Error querying list of reliers.", e);
		} finally {
			cursor.close();
		}
		return count;
	}

	public int delete(Map<String, String> where) {
		return getDb().delete(tableName, mapToWhereClause(where),
				mapToWhereArgs(where));
	}

	protected static String fieldStringValue(String pkgName, String fieldName,
			Context ctx) {
		String result = null;
		Cursor c = rawSelect(pkgName, ctx, new String[] { fieldName });
		try {
			// Only the first matching row is read; with no match, reading the column throws and
			// the catch logs it and returns null.
			c.moveToNext();
			int nameIndex = c.getColumnIndex(fieldName);
			result = c.getString(nameIndex);
		} catch (Exception e) {
			Logger.error("Error fetching string from database.", e);
			return result;
		} finally {
			c.close();
		}
		return result;
	}

	protected static Integer fieldIntegerValue(String pkgName,
			String fieldName, Context ctx) {
		Integer result = null;
		Cursor c = rawSelect(pkgName, ctx, new String[] { fieldName });
		try {
			c.moveToNext();
			int nameIndex = c.getColumnIndex(fieldName);
			result = c.getInt(nameIndex);
		} catch (Exception e) {
			Logger.error("Error fetching value from database.", e);
			return result;
		} finally {
			c.close();
		}
		return result;
	}

	protected static boolean fieldBooleanValue(String pkgName,
			String fieldName, Context ctx) {
		Integer num = fieldIntegerValue(pkgName, fieldName, ctx);
		// True only when the stored value is exactly 1; no row gives false.
		return num != null && num.intValue() == 1;
	}

}
