/*
 * Walks the settings screen once, end to end, after first downloading one track so that the delete
 * action has something to remove. It checks that the slider, list and switch preferences write to
 * NSUserDefaults, and that the calibration row shows and resets its offset. It also checks that
 * restore, delete, unlocked downloads and profile run their actions. Rows are found by preference
 * key through the list adapter and reached through settingsRow, and dialogs are answered through
 * the latest AlertDialog. Finally it sets the developer system property, reopens options to see
 * the developer group, and clears the property.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSUserDefaults;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen: its preferences kept in the program's defaults, the calibration slider,
 * restore, unlocked downloads, deleting downloads, the profile, the banner, the version line and
 * the developer screen that only the developer switch shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StartScenario {
	/**
	 * Unique id of the track downloaded at the start and expected to be gone after deleting
	 * downloaded tracks.
	 */
	private static final String NIGHT_SHIFT = "9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A";

	@Test
	public void preferencesAreKeptAndTheirActionsRun() throws Exception {
		startHome();
		follow("ttr4cmd://download/" + NIGHT_SHIFT);
		// Waits up to 20 s for the downloaded track to appear in the local database.
		assertTrue(host.runUntil(() -> TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(NIGHT_SHIFT) != null, 20000));
		host.back();
		// The count is taken after the download, so deleting downloaded tracks must lower it by
		// exactly one.
		int tracks = TTRLocalTrackDatabase.sharedDatabase().tracks().size();

		follow("ttr4cmd://options");
		assertTrue(host.front() instanceof TTRSettingsViewActivity);
		// Without the developer property, the developer group is absent from the screen.
		assertNull(settings().findPreference("prefs_developer"));
		assertEquals("v. 1.0 (1)", settings().findPreference("app_version_name").getTitle());
		assertEquals("Ad: zone zone-options", ((TextView) host.front().findViewById(R.id.ad_view)).getText().toString());

		// find searches the row for its first SeekBar; slider position 8 is stored as the integer
		// 8.
		host.slide(find(row("prefs_tapper_speed"), SeekBar.class), 8);
		assertEquals(Integer.valueOf(8), NSUserDefaults.standardUserDefaults().integerForKey("prefs_tapper_speed"));
		host.tap(row("kTTRQuality"));
		AlertDialog quality = ShadowAlertDialog.getLatestAlertDialog();
		// Lets the list dialog lay out its rows so that child 0 exists before it is tapped.
		host.run(100);
		host.tap(quality.getListView().getChildAt(0));
		// The list closes itself by a post to its window, which Robolectric's dialog window never runs.
		quality.dismiss();
		host.run(100);
		// Picking the first entry stores its index, 0.
		assertEquals(Integer.valueOf(0), NSUserDefaults.standardUserDefaults().integerForKey("kTTRQuality"));
		host.tap(row("kTTRDisplayOnlineAvatars"));
		// A single tap leaves the avatars switch false.
		assertFalse(NSUserDefaults.standardUserDefaults().boolForKey("kTTRDisplayOnlineAvatars"));

		View calibration = row("kTTRAudioOffsetMS");
		// Slider position 223 is shown and stored as 115 ms, and moving the slider sets
		// calibration to Manual mode.
		host.slide((SeekBar) calibration.findViewById(R.id.seek_bar), 223);
		assertEquals("115ms", ((TextView) calibration.findViewById(R.id.value_text)).getText().toString());
		assertEquals(115, AudioCalibration.getAudioOffsetMS());
		assertEquals(AudioCalibration.AudioCalibrationMode.Manual, AudioCalibration.getAudioCalibrationMode());
		// Reset puts the label back to the device's own offset and the mode back to Device.
		host.tap(calibration.findViewById(R.id.reset));
		assertEquals(AudioCalibration.getDeviceAudioOffsetMS() + "ms", ((TextView) calibration.findViewById(R.id.value_text)).getText().toString());
		assertEquals(AudioCalibration.AudioCalibrationMode.Device, AudioCalibration.getAudioCalibrationMode());

		// Restore makes one get_tracks_purchased call; with nothing purchased, the result alert is
		// titled Nothing to Restore and is closed before the next step.
		choose("prefs_restore_purchased_tracks", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.runUntil(() -> server.calls("get_tracks_purchased").size() == 1
				&& "Nothing to Restore".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Confirming the delete removes the downloaded track both by its id and from the count.
		choose("prefs_delete_downloaded_tracks", DialogInterface.BUTTON_POSITIVE);
		assertNull(TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(NIGHT_SHIFT));
		assertEquals(tracks - 1, TTRLocalTrackDatabase.sharedDatabase().tracks().size());

		// Unlocked downloads and edit profile each open a local file screen; each back returns to
		// settings, and the third back closes settings before they are reopened with the property
		// set.
		choose("prefs_download_unlocked_tracks", DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.front() instanceof TTLocalFileViewActivity);
		host.back();
		host.tap(row("prefs_edit_profile"));
		assertTrue(host.front() instanceof TTLocalFileViewActivity);
		host.back();
		host.back();

		// The property must be set before options is followed so the new screen sees it; clearing
		// it afterwards keeps it from leaking into later tests in the same JVM.
		System.setProperty("ttr.developerOptions", "true");
		follow("ttr4cmd://options");
		Preference developer = settings().findPreference("prefs_developer");
		// Version name 1.0 and number 1 agree with the v. 1.0 (1) line checked earlier.
		assertEquals("1.0", ((android.preference.PreferenceGroup) developer).findPreference("version_name").getTitle());
		assertEquals("1", ((android.preference.PreferenceGroup) developer).findPreference("version_number").getTitle());
		System.clearProperty("ttr.developerOptions");
	}

	private PreferenceActivity settings() {
		return (PreferenceActivity) host.front();
	}

	/** Taps the preference's row, then this button of the dialog it opens. */
	private void choose(String key, int button) {
		host.tap(row(key));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the host for 200 ms so the button's work has taken effect before the caller checks
		// it.
		host.run(200);
	}

	/** The row of a preference, scrolled into view. */
	private View row(String key) {
		ListView list = (ListView) host.front().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Finds the first adapter item that is a Preference with this key and passes its position
		// to settingsRow.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
				return settingsRow(i);
		// A missing key fails the test at once instead of returning null.
		throw new AssertionError("No preference " + key);
	}

	/**
	 * Depth-first search: returns the view itself if it has the type, otherwise the first match in
	 * child order, or null when nothing in the tree matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
