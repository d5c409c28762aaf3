package com.urbanairship.airmail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RemoteViews;

import com.urbanairship.Logger;
import com.urbanairship.push.proto.Messages;
import com.urbanairship.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for all Relier interactions. It encapsulates all the state
 * associated with a single relier. It maintains details about the app's state,
 * such as whether it's enabled, its push count, etc., and serves as an
 * endpoint for accepting push notifications.
 */
public class Relier {

	/** Thrown when a requested Relier does not exist in the database. */
	public static class RelierNotFound extends Exception {
		private static final long serialVersionUID = 1L;

		public RelierNotFound(String relierName) {
			super(relierName);
		}
	};

	public static boolean useCustomNotificationLayout = true;
	public static int customLayout;
	public static int customLayoutIconId;
	public static int customLayoutSubjectId;
	public static int customLayoutMessageId;
	public static int customLayoutIconDrawableId;
	public static int customStatusBarIconDrawableId;

	public static int customIcon;
	public static String customAppName = "";
	public final static String TABLE_NAME = "relier";
	public final static String PRIMARY_KEY = "package";
	public String pkgName;
	UAShared mixin = UAShared.get();

	BitmapDrawable icon = null;
	PackageManager pm;
	Context ctx;
	private DataHelper dataHelper;

	public Relier(String packageName, Context ctx) {
		this.pkgName = packageName;
		this.ctx = ctx;
		this.pm = ctx.getPackageManager();
		this.dataHelper = new DataHelper(ctx, TABLE_NAME);
	}

	private static String START_REGISTER() {
		return UA.BASE_PACKAGE + ".START_REGISTER";
	}

	private static String UNREGISTER() {
		return UA.BASE_PACKAGE + ".UNREGISTER";
	}

	public static String END_REGISTER() {
		return UA.BASE_PACKAGE + ".END_REGISTER";
	}

	public static String ACCEPT_PUSH() {
		return UA.BASE_PACKAGE + ".ACCEPT_PUSH";
	}

	/**
	 * Returns a list of all the reliers associated with a map of WHERE clauses.
	 * This is how you use native SQL clauses with search parameters in an
	 * un-sql-like way.
	 */
	public static List<Relier> reliers(Context ctx, Map<String, String> whereMap) {
		ArrayList<Relier> result = new ArrayList<Relier>();
		DataHelper dataHelper = getDataHelper(ctx);
		Cursor cursor = dataHelper.query(new String[] { PRIMARY_KEY },
				dataHelper.mapToWhereClause(whereMap),
				dataHelper.mapToWhereArgs(whereMap));
		try {
			while (cursor.moveToNext()) {
				result.add(new Relier(cursor.getString(0), ctx));
			}

		} catch (Exception e) {
			Logger.error("Error querying list of reliers.", e);
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns an list of all reliers registered in our db.
	 */
	public static List<Relier> reliers(Context ctx) {
		return reliers(ctx, new HashMap<String, String>());
	}

	/**
	 * Returns an ArrayList of marshaled Protobuf reliers.
	 */
	public static ArrayList<Messages.Relier> protoReliers(Context ctx) {
		List<Relier> rlrs;
		ArrayList<Messages.Relier> parray = new ArrayList<Messages.Relier>();
		Messages.Relier relier;

		rlrs = reliers(ctx);
		for (Relier rlr : rlrs) {
			if (rlr.appKey() != null) {
				relier = Messages.Relier.newBuilder().setPackage(rlr.pkgName)
						.setAppKey(rlr.appKey()).build();
				parray.add(relier);
			}
		}
		return parray;
	}

	/**
	 * Returns the Relier-specific DataHelper.
	 */
	public static DataHelper getDataHelper(Context ctx) {
		return new DataHelper(ctx, TABLE_NAME);
	}

	/**
	 * Parse an Intent off the wire into a Relier, and process it according to
	 * what action has been requested.
	 */
	public static void handleIntent(String action, Context ctx, Intent intent) {
		String pName = intent.getStringExtra("packageName");
		Relier relier = new Relier(pName, ctx);
		if (action.equals(Relier.START_REGISTER())) {
			relier.startRegister(intent);
		} else if (action.equals(Relier.UNREGISTER())) {
			relier.unregister();
		}
	}

	/**
	 * Parses a Relier out of a protobuf struct.
	 */
	public static Relier fromProto(Context ctx, Messages.Relier rel) {
		return getOrCreate(rel.getPackage(), ctx);
	}

	/**
	 * Retrives an existing Relier from the database. If the Relier does not
	 * exist, this method returns null. Otherwise it returns a new Relier
	 * instance.
	 */
	public static Relier get(String packageName, Context ctx) {
		Relier relier = new Relier(packageName, ctx);
		if (!relier.exists()) {
			relier = null;
		}
		return relier;
	}

	/**
	 * Creates a new Relier object from the database if it exists. If the
	 * Relier does not yet exist, this method inserts an appropriate database
	 * entry and returns a Relier instance.
	 */
	public static Relier getOrCreate(String packageName, Context ctx) {
		Relier relier = new Relier(packageName, ctx);
		if (!relier.exists()) {
			Logger.info("Relier does not exist in DB; inserting.");
			relier.insert();
		}
		return relier;
	}

	/**
	 * Returns the icon associated with this app.
	 */
	public BitmapDrawable getIcon() {
		if (this.icon != null) {
			return this.icon;
		} else {
			try {
				this.icon = (BitmapDrawable) pm.getApplicationIcon(this.pkgName);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("Error initializing icon; package does not exist.", e);
			}

			return this.icon;
		}
	}

	public ApplicationInfo appInfo() {
		ApplicationInfo pi = null;
		try {
			pi = this.pm.getApplicationInfo(this.pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {

			// Recipient package no longer exist.
			Logger.info("NameNotFound for: " + this.pkgName + ". Disabling.");
			disable();
		}
		return pi;
	}

	public String appName() {
		return (appInfo() != null) ? pm.getApplicationLabel(appInfo())
				.toString() : null;
	}

	public boolean installed() {
		return appInfo() != null;
	}

	public void verifyInstalled() {
		if (!installed()) {
			disable();
		}
	}

	/*
	 * Assertion methods.
	 */

	public boolean exists() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PRIMARY_KEY, this.pkgName);
		return dataHelper.count(map) == 1;
	}

	public void shouldExist() throws RelierNotFound {
		if (!exists()) {
			throw new RelierNotFound(this.pkgName);
		}
	}

	/*
	 * Relier push notification-related methods.
	 */

	public int pushCount() {
		return DataHelper
				.fieldIntegerValue(this.pkgName, "push_count", this.ctx);
	}

	public void incCount() {
		String sql = "UPDATE " + TABLE_NAME + " SET push_count = (push_count + 1) WHERE "
				+ PRIMARY_KEY + " = ?";
		DataHelper.getDb().execSQL(sql, new String[] { pkgName });
	}

	/**
	 * Begins the registration process for an App. If the app is already
	 * registered and valid, responds right away; otherwise stores the key and
	 * schedules the AirMail service to restart.
	 */
	public void startRegister(Intent intent) {
		PendingIntent reporter = (PendingIntent) intent.getExtras().get("app");
		String targetPackage = reporter.getTargetPackage();
		String appKey = intent.getStringExtra("appKey");

		Relier relier = Relier.getOrCreate(targetPackage, this.ctx);
		String oldAppKey = relier.appKey();
		if (oldAppKey != null && oldAppKey.equals(appKey)
				&& relier.enabled()
				&& mixin.lastReg() > (System.currentTimeMillis() - 86400000L)) {
			// The App is registered and valid, respond with success.
			Logger.debug("Not scheduling AirMailService restart, app is valid");
			relier.sendRegistrationResponse();

		} else {
			// Not registered within the last day, store the key and schedule
			// an AirMailService restart.
			relier.assignField("app_key", appKey);
			Logger.debug("got target package name: " + this.pkgName);
			Logger.debug("appKey: " + appKey);
			AirMailService.scheduleRestart(this.ctx);
		}
	}

	/**
	 * Used by client applications that share integration with AirMail. If the
	 * application is registered and valid, nothing is done. Otherwise, the key
	 * is stored and a restart will be scheduled.
	 */
	public static void register(Context context, String appKey) {
		Relier relier = Relier.getOrCreate(context.getPackageName(), context);
		String oldAppKey = relier.appKey();
		if (oldAppKey != null && oldAppKey.equals(appKey) && relier.enabled()
				&& UAShared.get().lastReg() > (System.currentTimeMillis() - 86400000L)) {
			Logger.debug("Registration valid; not scheduling restart.");
		} else {
			relier.assignField("app_key", appKey);
			AirMailService.scheduleRestart(context);
		}
	}

	public void sendRegistrationResponse() {
		Logger.debug("sending valid: " + this.pkgName + ", " + enabled());
		String extIntentName = Relier.END_REGISTER();
		Logger.debug("extIntentName: " + extIntentName);
		Intent extIntent = new Intent(extIntentName);
		extIntent.setClassName(this.pkgName, "com.urbanairship.push.IntentReceiver");
		extIntent.putExtra("apid", mixin.pushId());
		extIntent.putExtra("valid", this.enabled());
		this.ctx.sendBroadcast(extIntent);
	}

	public void insert() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PRIMARY_KEY, this.pkgName);
		dataHelper.insert(map);
	}

	public void unregister() {
		Logger.debug("unregister");
		try {
			shouldExist();
		} catch (RelierNotFound e) {
			Logger.error("Error unregistering; relier not found.");
		}
		disable();
	}

	/**
	 * Returns a Date object for the time of registration. If there's an
	 * exception with parsing the date, then null will be returned.
	 */
	public Date regDate() {
		Date regDate = null;
		SimpleDateFormat resultFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = DataHelper.fieldStringValue(this.pkgName, "reg_date",
				this.ctx);
		try {
			regDate = resultFormat.parse(date);
		} catch (ParseException e) {
			Logger.error("Error parsing registration date.", e);
		}
		return regDate;
	}

	public boolean enabled() {
		return DataHelper.fieldBooleanValue(this.pkgName, "enabled", this.ctx);
	}

	/**
	 * Returns the application key, as supplied to the Relier, or null if the
	 * key is yet unset.
	 */
	public String appKey() {
		return DataHelper.fieldStringValue(this.pkgName, "app_key", this.ctx);
	}

	public boolean soundEnabled() {
		return DataHelper.fieldBooleanValue(this.pkgName, "sound_enabled",
				this.ctx);
	}

	public boolean vibrateEnabled() {
		return DataHelper.fieldBooleanValue(this.pkgName, "vibrate_enabled",
				this.ctx);
	}

	public boolean alertEnabled() {
		return DataHelper.fieldBooleanValue(this.pkgName, "alert_enabled",
				this.ctx);
	}

	/* Field routines. */

	public void disableSound() {
		assignField("sound_enabled", "0");
	}

	public void enableSound() {
		assignField("sound_enabled", "1");
	}

	public void disableVibrate() {
		assignField("vibrate_enabled", "0");
	}

	public void enableVibrate() {
		assignField("vibrate_enabled", "1");
	}

	public void enableAlert() {
		assignField("alert_enabled", "1");
	}

	public void disableAlert() {
		assignField("alert_enabled", "0");
	}

	public void disable() {
		assignField("enabled", "0");
	}

	public void enable() {
		assignField("enabled", "1");
	}

	public void delete() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PRIMARY_KEY, this.pkgName);
		dataHelper.delete(map);
	}

	/**
	 * Assigns field to the value supplied. Valid for all fields except
	 * PRIMARY_KEY.
	 */
	public void assignField(String field, String value) {
		try {
			this.shouldExist();
		} catch (RelierNotFound e) {
			Logger.error("Error assigning field; relier not found.", e);
		}

		Logger.debug(String.format("%s: Assigning %s to %s", this.toString(),
				field, value));

		Map<String, String> change = new HashMap<String, String>();
		change.put(field, value);

		Map<String, String> key = new HashMap<String, String>();
		key.put(PRIMARY_KEY, this.pkgName);

		dataHelper.update(change, key);
	}

	@Override
	public String toString() {
		return String.format("Relier(%s)", this.pkgName);
	}

	/**
	 * Accept an incoming AirMail push and display a notificaiton.
	 */
	public void deliverPush(Messages.PushNotification push) {

		if (!this.alertEnabled()) {
			Logger.info("Message received, but alert not enabled.");
			return;
		}

		if (!this.installed()) {
			Logger.info("Message received for app not installed.");
			return;
		}

		this.incCount();

		String extIntentName = Relier.ACCEPT_PUSH();
		String message = push.getMessage();
		String payload = push.getPayload();
		if (message != null && !message.equals("")) {
			showNotification(message, payload);
		}

		Intent extIntent = new Intent(extIntentName);
		Logger.debug("Using intent: " + extIntentName);
		extIntent.setClassName(this.pkgName, "com.urbanairship.push.IntentReceiver");

		extIntent.putExtra("message", message);
		extIntent.putExtra("payload", payload);

		// Broadcast the push notification.
		this.ctx.sendBroadcast(extIntent);
	}

	public void showNotification(String message, String payload) {
		Notification notification;

		if (useCustomNotificationLayout) {

			notification = new Notification(customStatusBarIconDrawableId,
					message, System.currentTimeMillis());

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = 0;

			final int layout = (customLayout == 0 ? R.layout.notification
					: customLayout);

			RemoteViews contentView;
			contentView = new RemoteViews(ctx.getPackageName(), layout);
			contentView.setTextViewText(customLayoutSubjectId, appName());
			contentView.setTextViewText(customLayoutMessageId, message);
			contentView.setImageViewResource(customLayoutIconId,
					customLayoutIconDrawableId);

			notification.contentView = contentView;
		} else {
			// The ticker text can be the message because showNotification is not
			// called if the relier doesn't have an alert
			CharSequence tickerText = message;
			notification = new Notification(Relier.customIcon, tickerText,
					System.currentTimeMillis());

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(
					UAShared.get().context,
					Relier.customAppName, message,
					null);
			notification.defaults = 0;
		}

		if (! mixin.beQuiet()) {
			if (this.vibrateEnabled()) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (this.soundEnabled()) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}

		Intent nIntent = new Intent("com.urbanairship.airmail.NOTIFY."
				+ UUID.randomUUID().toString());

		// Add custom payload to the Notification Intent
		nIntent.setClassName(this.pkgName, "com.urbanairship.push.IntentReceiver");
		nIntent.putExtra("message", message);
		nIntent.putExtra("payload", payload);
		PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, nIntent, 0);

		notification.contentIntent = pIntent;

		NotificationManager nm = (NotificationManager) this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int unique = Util.rand.nextInt();

		nm.notify(unique, notification);
	}
}
