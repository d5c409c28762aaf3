/*
 * Robolectric tests of the Android host. One test checks that the application builds the delegate
 * class named in the manifest meta-data and that UIApplication hands a stored device token to that
 * delegate. The other checks that activities report the current screen and post the background and
 * foreground notifications.
 */
package com.dratefen.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.dratefen.ios.uikit.UIApplication;
import com.dratefen.ios.uikit.UIApplicationDelegate;
import com.quaredor.orbital.util.Selector;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	public static class Delegate implements UIApplicationDelegate {
		static Delegate made;
		boolean initialised;
		String token;

		/**
		 * Records the instance in made so the test can compare it with the delegate the
		 * application holds; the test expects that delegate to be this instance, although init
		 * returns null.
		 */
		public Delegate init() {
			initialised = true;
			made = this;
			return null;
		}

		public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, NSDictionary launchOptions) { return true; }
		public boolean applicationHandleOpenURL(UIApplication application, NSURL url) { return false; }
		public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken) { token = deviceToken; }
		public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, NSError error) { }
		public void applicationDidReceiveRemoteNotification(UIApplication application, NSDictionary userInfo) { }
	}

	@Test
	public void createsTheDelegateTheManifestNames() throws Exception {
		Application app = Application.instance();
		Bundle metaData = new Bundle();
		metaData.putString(Application.DELEGATE_CLASS_KEY, Delegate.class.getName());
		// Writes the delegate class name into the package's application meta-data through the
		// Robolectric shadow, before createApplicationAndDelegate runs.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		assertNull(app.application());
		assertNull(UIApplication.unsafeSharedApplication());
		app.createApplicationAndDelegate();
		assertSame(Delegate.made, app.delegate());
		assertTrue(Delegate.made.initialised);
		assertSame(UIApplication.sharedApplication(), app.application());
		app.createApplicationAndDelegate();
		assertSame(Delegate.made, app.delegate());

		// Stores the token under the key onNotificationSettingChange reads. haveToldDelegate
		// starts false on the new UIApplication, so this first change passes the token on.
		NSUserDefaults.standardUserDefaults().setStringForKey("tok", "prefs_device_token");
		app.application().onNotificationSettingChange();
		assertEquals("tok", Delegate.made.token);
	}

	public static class Events {
		final ArrayList<String> names = new ArrayList<String>();

		public void seen(com.dratefen.ios.foundation.NSNotification n) {
			names.add(n.name());
		}
	}

	@Test
	public void activitiesReportTheCurrentScreenAndTheBackground() {
		Events events = new Events();
		// Subscribes before any activity starts, so every notification of either name is recorded
		// in order.
		for (String name : new String[] {"UIApplicationDidEnterBackgroundNotification", "UIApplicationWillEnterForegroundNotification"})
			NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(events, new Selector("seen"), name, null);

		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		assertSame(first.get(), Activity.current());
		assertTrue(Activity.isActive());
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		// The first screen stops while the second is in front, so the app is not yet in the
		// background. Only when the second stops is exactly one background notification expected.
		first.pause().stop();
		assertSame(second.get(), Activity.current());
		second.pause().stop();
		assertFalse(Activity.isActive());
		assertEquals("[UIApplicationDidEnterBackgroundNotification]", events.names.toString());
		// Bringing the second screen back posts the foreground notification as the second entry.
		second.start().resume();
		assertEquals(2, events.names.size());

		// Both activities are expected to be finishing after this, including the first, which was
		// only stopped.
		Activity.finishAll();
		assertTrue(first.get().isFinishing());
		assertTrue(second.get().isFinishing());
		// The default center is shared, so the observer is removed to keep it from seeing
		// notifications posted by later tests.
		NSNotificationCenter.defaultCenter().removeObserver(events);
	}
}
