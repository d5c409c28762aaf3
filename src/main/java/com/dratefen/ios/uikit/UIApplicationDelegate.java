package com.dratefen.ios.uikit;

import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSURL;

/**
 * The app's delegate. The launching screen calls the first method; UIApplication tells it about
 * push registration.
 */
public interface UIApplicationDelegate {
	boolean applicationDidFinishLaunchingWithOptions(UIApplication application, NSDictionary launchOptions);

	boolean applicationHandleOpenURL(UIApplication application, NSURL url);

	void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken);

	void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, NSError error);

	void applicationDidReceiveRemoteNotification(UIApplication application, NSDictionary userInfo);
}
