package com.dratefen.android;

import android.os.Bundle;
import android.view.WindowManager;

import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.uikit.UIApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It tracks the current screen, the live ones and whether the app is
 * in front, and posts the UIApplication background, foreground and terminate notifications.
 * PreferenceActivity screens take part through the same static hooks, but never become current.
 */
public class Activity extends android.app.Activity {
	private static volatile Activity current;
	private static final List<android.app.Activity> live = new ArrayList<android.app.Activity>();
	private static int started = 0;
	private static int resumed = 0;
	private static boolean inBackground = false;
	private static boolean ignoreBackgroundEvent = false;

	/**
	 * The screen most recently created or resumed. It stays current while it finishes, until
	 * another screen takes its place.
	 */
	public static Activity current() {
		return current;
	}

	/**
	 * A screen that is not one of the framework's is ignored.
	 */
	public static void setCurrent(android.app.Activity activity) {
		if (activity instanceof Activity)
			current = (Activity) activity;
	}

	/**
	 * True while one of the app's screens is in front.
	 */
	public static boolean isActive() {
		return resumed > 0;
	}

	/**
	 * The next time every screen stops, it is not taken as the app going to the background.
	 */
	public static void ignoreBackgroundEvent() {
		ignoreBackgroundEvent = true;
	}

	/**
	 * Finishes every live screen, after posting the terminate notification.
	 */
	public static void finishAll() {
		post("UIApplicationWillTerminateNotification");
		List<android.app.Activity> all;
		synchronized (live) {
			all = new ArrayList<android.app.Activity>(live);
		}
		for (android.app.Activity activity : all)
			activity.finish();
	}

	/**
	 * The name of the ad-zone group of this screen; null shows no ads.
	 */
	public String group() {
		return null;
	}

	/**
	 * Applies the UIApplication's keep-screen-on and full-screen flags to the screen's window.
	 */
	public static void applyWindowFlags(android.app.Activity activity) {
		UIApplication application = UIApplication.unsafeSharedApplication();
		if (activity == null || application == null)
			return;
		setFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, application.isIdleTimerDisabled());
		setFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, application.isStatusBarHidden());
	}

	private static void setFlag(android.app.Activity activity, int flag, boolean on) {
		if (on)
			activity.getWindow().addFlags(flag);
		else
			activity.getWindow().clearFlags(flag);
	}

	static void created(android.app.Activity activity) {
		synchronized (live) {
			live.add(activity);
		}
		setCurrent(activity);
		applyWindowFlags(activity);
	}

	static void started() {
		started++;
		if (inBackground) {
			inBackground = false;
			post("UIApplicationWillEnterForegroundNotification");
		}
	}

	static void resumed(android.app.Activity activity) {
		resumed++;
		setCurrent(activity);
		applyWindowFlags(activity);
	}

	static void paused() {
		resumed--;
	}

	static void stopped() {
		started--;
		if (started == 0) {
			if (ignoreBackgroundEvent) {
				ignoreBackgroundEvent = false;
			} else {
				inBackground = true;
				post("UIApplicationDidEnterBackgroundNotification");
			}
		}
	}

	static void destroyed(android.app.Activity activity) {
		synchronized (live) {
			live.remove(activity);
		}
	}

	private static void post(String name) {
		NSNotificationCenter.defaultCenter().postNotificationNameAndObject(name, UIApplication.unsafeSharedApplication());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		started();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed(this);
	}
}
