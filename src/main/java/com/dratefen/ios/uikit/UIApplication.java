package com.dratefen.ios.uikit;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.urbanairship.airmail.Relier;

/**
 * The running application, made once by Application.createApplicationAndDelegate. The window
 * flags it holds are applied by the screens as they come to the front.
 */
public class UIApplication {
	public static final int UIRemoteNotificationTypeBadge = 1;
	public static final int UIRemoteNotificationTypeSound = 2;
	public static final int UIRemoteNotificationTypeAlert = 4;

	private final UIApplicationDelegate delegate;
	private boolean idleTimerDisabled = false;
	private boolean statusBarHidden = false;
	private boolean haveToldDelegate = false;

	public UIApplication(UIApplicationDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Throws IllegalStateException before the application is made.
	 */
	public static UIApplication sharedApplication() {
		UIApplication application = unsafeSharedApplication();
		if (application == null)
			throw new IllegalStateException("The UIApplication has not been created yet");
		return application;
	}

	/**
	 * Null before the application is made.
	 */
	public static UIApplication unsafeSharedApplication() {
		return Application.instance() == null ? null : Application.instance().application();
	}

	public boolean isIdleTimerDisabled() {
		return idleTimerDisabled;
	}

	public void setIdleTimerDisabled(boolean disabled) {
		idleTimerDisabled = disabled;
		Activity.applyWindowFlags(Activity.current());
	}

	public boolean isStatusBarHidden() {
		return statusBarHidden;
	}

	public void setStatusBarHidden(boolean hidden) {
		statusBarHidden = hidden;
		Activity.applyWindowFlags(Activity.current());
	}

	/**
	 * Android shows no network activity indicator.
	 */
	public void setNetworkActivityIndicatorVisible(boolean visible) {
	}

	/**
	 * Opens the URL with whatever app handles it; false for a null URL or when none does.
	 */
	public boolean openURL(NSURL url) {
		if (url == null)
			return false;
		Intent intent = new Intent(Intent.ACTION_VIEW, url.toUri());
		Context context = Activity.current();
		if (context == null) {
			context = Application.instance();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Android has no icon badge, so the number is only kept; clearing it to 0 clears the app's
	 * notifications.
	 */
	public int applicationIconBadgeNumber() {
		Integer number = NSUserDefaults.standardUserDefaults().integerForKey("applicationIconBadgeNumber");
		return number == null ? 0 : number;
	}

	public void setApplicationIconBadgeNumber(int number) {
		NSUserDefaults.standardUserDefaults().setIntegerForKey(number, "applicationIconBadgeNumber");
		if (number == 0)
			((NotificationManager) Application.instance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Registration itself is the push client's: this registers the app with it under the app key
	 * of Info.plist ("AirMailAppKey"); the client stores the token under "prefs_device_token" and
	 * reports through onNotificationSettingChange. A token already stored is handed on now. No
	 * dialog is shown.
	 */
	public void registerForRemoteNotificationTypes(int types) {
		Relier.register(Application.instance(), NSBundle.mainBundle().infoDictionary().stringForKey("AirMailAppKey"));
		onNotificationSettingChange();
	}

	/**
	 * 0 when the user has turned notifications off; else alert and badge, with sound if chosen.
	 */
	public int enabledRemoteNotificationTypes() {
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		if (!defaults.boolForKey("prefs_notifications_enabled"))
			return 0;
		return UIRemoteNotificationTypeAlert | UIRemoteNotificationTypeBadge
				| (defaults.boolForKey("prefs_notifications_sound") ? UIRemoteNotificationTypeSound : 0);
	}

	/**
	 * Tells the delegate the stored token once; clearHaveToldDelegate makes the next change tell
	 * it again.
	 */
	public void onNotificationSettingChange() {
		String token = NSUserDefaults.standardUserDefaults().stringForKey("prefs_device_token");
		if (token != null && !haveToldDelegate) {
			haveToldDelegate = true;
			delegate.applicationDidRegisterForRemoteNotificationsWithDeviceToken(this, token);
		}
	}

	public void clearHaveToldDelegate() {
		haveToldDelegate = false;
	}
}
