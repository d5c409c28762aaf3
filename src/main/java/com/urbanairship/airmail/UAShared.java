package com.urbanairship.airmail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

/**
 * A singleton container class for data primitives that are accessed by various
 * parts of the system. Moreover it prevents redundant storage of things like
 * application contexts.
 */
public class UAShared {

	private static UAShared INSTANCE = null;
	public Context context = null;

	private UAShared() {
		if (this.context == null) {
			this.context = AirMailApplication.instance.getApplicationContext();
		}
	}

	private UAShared(Context context) {
		this.context = context;
	}

	/**
	 * Returns a Thread-safe reference to the UAShared object for
	 * retrieving/storing data. The Airmail Application needs to be initialized
	 * first.
	 */
	public static UAShared get() {
		synchronized (UAShared.class) {
			if (INSTANCE == null) {
				INSTANCE = new UAShared();
			}

			return INSTANCE;
		}
	}

	/**
	 * Returns a Thread-safe singleton for UAShared, instantiating a new
	 * instance using the supplied context if necessary. Use this method as an
	 * alternative to manually initializing the AirMailApplication.
	 * 
	 * @param context
	 *            A context. In order to avoid memory leaks, please supply an
	 *            application context.
	 */
	public static UAShared getOrInit(Context context) {
		synchronized (UAShared.class) {
			if (INSTANCE == null) {
				INSTANCE = new UAShared(context);
			}

			return INSTANCE;
		}
	}

	/**
	 * Returns a Thread-safe singleton for UAShared, instantiating a new
	 * instance using the supplied context if necessary. Use this method as an
	 * alternative to manually initializing the AirMailApplication.
	 * 
	 * @param context
	 *            A context. In order to avoid memory leaks, please supply an
	 *            application context.
	 */
	public synchronized static UAShared initialize(Context context) {
		synchronized (UAShared.class) {
			if (INSTANCE == null) {
				INSTANCE = new UAShared(context);
			}

			return INSTANCE;
		}

	}

	public SharedPreferences prefs() {
		return this.context.getSharedPreferences(UA.TAG, Context.MODE_PRIVATE);
	}

	/**
	 * Returns whether push is enabled globally.
	 */
	public boolean pushEnabled() {
		return prefs().getBoolean(UA.PUSH_ENABLED, true);
	}

	/**
	 * Returns whether quiet time is enabled.
	 */
	public boolean quietTimeEnabled() {
		return prefs().getBoolean("UAQuietTimeEnabled", false);
	}

	/**
	 * Returns true if we are within quiet time. If quiet time is not enabled,
	 * it returns false.
	 */
	public boolean beQuiet() {
		boolean inQuietTime = false;
		if (quietTimeEnabled()) {
			Date currentDate = new Date();

			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);

			int nowHour = cal.get(Calendar.HOUR_OF_DAY);
			int nowMinute = cal.get(Calendar.MINUTE);

			Integer[] quietTimeSettings = fetchQuietTimeSettings();
			int startHr = quietTimeSettings[0];
			int startMin = quietTimeSettings[1];
			int endHr = quietTimeSettings[2];
			int endMin = quietTimeSettings[3];

			boolean belowHr = false;
			boolean aboveHr = false;

			if (nowHour < endHr) {
				belowHr = true;
			} else if (nowHour == endHr) {
				if (nowMinute < endMin) {
					belowHr = true;
				} else {
					belowHr = false;
				}
			} else {
				belowHr = false;
			}

			if (nowHour > startHr) {
				aboveHr = true;
			} else if (nowHour == startHr) {
				if (nowMinute >= startMin) {
					aboveHr = true;
				} else {
					aboveHr = false;
				}
			} else {
				aboveHr = false;
			}

			if (startHr > endHr) {
				// The interval wraps past midnight.
				if (belowHr || aboveHr) {
					inQuietTime = true;
				}
			} else {
				if (belowHr && aboveHr) {
					inQuietTime = true;
				}
			}
		}

		return inQuietTime;
	}

	public Integer[] fetchQuietTimeSettings() {
		return new Integer[] {
				prefs().getInt("UAQuietTimeStartHour", -1),
				prefs().getInt("UAQuietTimeStartMinute", -1),
				prefs().getInt("UAQuietTimeEndHour", -1),
				prefs().getInt("UAQuietTimeEndMinute", -1) };
	}

	public Date[] quietTimeInterval() {
		Integer[] quietTimeSettings = fetchQuietTimeSettings();
		int startHr = quietTimeSettings[0];
		int startMin = quietTimeSettings[1];
		int endHr = quietTimeSettings[2];
		int endMin = quietTimeSettings[3];

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, startHr);
		cal.set(Calendar.MINUTE, startMin);
		Date start = cal.getTime();

		cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, endHr);
		cal.set(Calendar.MINUTE, endMin);

		if (endHr < startHr) {
			cal.add(Calendar.DATE, 1);
		}

		Date end = cal.getTime();
		return new Date[] { start, end };
	}

	/**
	 * Returns the APID, or null if it does not yet exist.
	 */
	public String pushId() {
		return prefs().getString("APID", null);
	}

	/**
	 * Returns the last-saved push secret or null if it does not exist.
	 */
	public String pushSecret() {
		return prefs().getString("APSECRET", null);
	}

	/**
	 * Returns the last time the Airmail Service has registered the current APID
	 * with our services.
	 */
	public Long lastReg() {
		return prefs().getLong(UA.LASTREG_KEY, 0);
	}

	public void setLastReg() {
		prefs().edit().putLong(UA.LASTREG_KEY, System.currentTimeMillis())
				.commit();
	}

}
