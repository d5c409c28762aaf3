/*
 * Exercises the push client's list, quiet time and per-app screens after two pushes reach the
 * registered device token. The main list has six rows while push is on and five while it is off.
 * The quiet time checkbox and pickers are set directly and read back from the main list's detail
 * text after going back. The sixth row opens the app's settings, where turning off one switch
 * later shows on the main list as a disabled sound icon.
 */
package com.urbanairship.airmail;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dratefen.ios.foundation.NSUserDefaults;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push client's own screens: push on and off, the quiet time kept, the registered app with
 * its count of pushes, and that app's alert, sound and vibration switches kept in its store.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientScreensTest extends StartScenario {
	@Test
	public void pushSwitchQuietTimeAndAnAppsSettingsAreKept() throws Exception {
		startHome();
		// Waits up to 20 s for registration to store the device token that the pushes are sent to.
		assertTrue(host.runUntil(() -> NSUserDefaults.standardUserDefaults().stringForKey("prefs_device_token") != null, 20000));
		String device = NSUserDefaults.standardUserDefaults().stringForKey("prefs_device_token");
		assertTrue(server.push(device, "One", "ttr4cmd://store"));
		assertTrue(server.push(device, "Two", "ttr4cmd://store"));
		// Gives both pushes time to arrive so the app's count reads 2.
		host.run(1000);

		host.start(new Intent(host.application(), MainListActivity.class));
		ListView list = (ListView) host.front().findViewById(android.R.id.list);
		// Six rows while push is on, with index 5 being the registered app.
		assertEquals(6, list.getCount());
		assertEquals("Push notifications on", text(R.id.push_enabled_text));
		assertEquals("Quiet time is off", text(R.id.quiet_detail_text));
		View app = list.getChildAt(5);
		assertEquals("Rhythm Game", ((TextView) app.findViewById(R.id.app_name)).getText().toString());
		assertEquals("2 notifications", ((TextView) app.findViewById(R.id.count)).getText().toString());

		host.tap(host.front().findViewById(R.id.push_enabled));
		assertEquals("Push notifications off", text(R.id.push_enabled_text));
		// Turning push off removes one row, and turning it back on restores it.
		assertEquals(5, list.getCount());
		host.tap(host.front().findViewById(R.id.push_enabled));
		assertEquals(6, list.getCount());

		host.tap(host.front().findViewById(R.id.quiet_time_layout));
		assertTrue(host.front() instanceof QuietTimeActivity);
		((CheckBox) host.front().findViewById(R.id.quiet_time_enabled)).setChecked(true);
		((TimePicker) host.front().findViewById(R.id.start_time)).setCurrentHour(22);
		((TimePicker) host.front().findViewById(R.id.end_time)).setCurrentHour(7);
		host.back();
		assertTrue(host.front() instanceof MainListActivity);
		// The pattern accepts 22 or 10 and 7 or 07, so the check holds under either 24-hour or
		// 12-hour formatting.
		assertTrue(text(R.id.quiet_detail_text), text(R.id.quiet_detail_text).matches("Enabled from (22|10):\\d\\d.* to (0?7):\\d\\d.*"));
		host.tap(host.front().findViewById(R.id.quiet_time_layout));
		((TimePicker) host.front().findViewById(R.id.start_time)).setCurrentHour(23);
		host.back();
		assertTrue(text(R.id.quiet_detail_text), text(R.id.quiet_detail_text).matches("Enabled from (23|11):\\d\\d.* to (0?7):\\d\\d.*"));

		host.tap(list.getChildAt(5));
		assertTrue(host.front() instanceof PushSettingsActivity);
		assertTrue(text(R.id.push_count), text(R.id.push_count).startsWith("2 notifications since "));
		ListView settings = (ListView) host.front().findViewById(android.R.id.list);
		assertEquals(3, settings.getCount());
		// Index 1 is the sound switch, since the main row's sound icon becomes disabled after it
		// is tapped.
		host.tap(settings.getChildAt(1).findViewById(R.id.enabled));
		host.back();
		// Lets the main list refresh before its app row is read again.
		host.run(100);
		View row = ((ListView) host.front().findViewById(android.R.id.list)).getChildAt(5);
		assertFalse(row.findViewById(R.id.sound_icon).isEnabled());
		assertTrue(row.findViewById(R.id.vibrate_icon).isEnabled());
	}

	private String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}
}
