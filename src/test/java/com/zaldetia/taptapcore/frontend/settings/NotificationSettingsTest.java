/*
 * Opens the notification settings from the options list, checks rows that the server's kinds fill,
 * toggles three rows, and checks that leaving the screen posts the choice once. Rows are reached
 * by position through the tap helper, so the test depends on the order of the settings list.
 */
package com.zaldetia.taptapcore.frontend.settings;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.dratefen.ios.foundation.NSUserDefaults;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

/**
 * Notifications, in the settings: the device's toggles, and the kinds of notification the
 * server offers; leaving the screen sends the player's choice.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest extends StartScenario {
	@Test
	public void togglesAreKeptAndTheServersKindsAreSentOnLeaving() throws Exception {
		startHome();
		follow("ttr4cmd://options");
		tap(10);
		assertTrue(host.front() instanceof TTRPushNotificationActivity);
		ListView list = (ListView) host.front().findViewById(android.R.id.list);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("News", ((CheckBoxPreference) list.getAdapter().getItem(4)).getTitle());
		assertTrue(((CheckBoxPreference) list.getAdapter().getItem(4)).isChecked());
		assertFalse(((CheckBoxPreference) list.getAdapter().getItem(6)).isChecked());

		// Checking row 0 is saved to user defaults at once, before the screen is left.
		tap(0);
		assertTrue(NSUserDefaults.standardUserDefaults().boolForKey("prefs_notifications_enabled"));
		tap(6);
		tap(4);
		// Back calls onBackPressed on the settings screen; runUntil then waits for exactly one
		// post.
		host.back();
		assertTrue(host.runUntil(() -> server.calls("notification_settings").size() == 1, 5000));
		GameServer.Request sent = server.calls("notification_settings").get(0);
		// With News unchecked, its value is sent as 0. Joining the six fields into one string
		// makes a failure show them all.
		assertEquals("News 0 Challenges 1 Contests 1", sent.fields.get("name0") + " " + sent.fields.get("value0") + " " + sent.fields.get("name1")
				+ " " + sent.fields.get("value1") + " " + sent.fields.get("name2") + " " + sent.fields.get("value2"));
	}

	/** Taps the row at this position of the settings list in front. */
	private void tap(int position) {
		// Pausing 100 ms of program time after each tap lets the change, and any screen it starts,
		// settle.
		host.tap(settingsRow(position));
		host.run(100);
	}
}
