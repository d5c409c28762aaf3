/*
 * Covers a launcher start in two cases. With the server's data, the loading screen shows one of
 * four tips after 1.2 seconds. Home then shows the page from the server, and each of five startup
 * methods is called once and signed; their answers are kept in TTRAppDelegate. Without external
 * storage, the loading screen asks for it, and OK finishes that screen.
 */
package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StartScenario {
	@Test
	public void launcherShowsTipsThenHomeWithWhatTheServersGave() throws Exception {
		serve(DATA);
		Activity loading = host.launch();
		assertTrue(loading instanceof TTRLoadingActivity);
		// The tip is picked from four, so any one of them is accepted.
		host.run(1200);
		String tip = ((TextView) loading.findViewById(R.id.tip_text)).getText().toString();
		assertTrue(tip, Arrays.asList("Tip: tap each gem as it crosses the line.", "Tip: long streaks multiply your score.",
				"Tip: shake the device when a shake gem comes by.", "Tip: calibrate the audio in Options if taps feel late.").contains(tip));

		String page = homePage();
		assertTrue(page, page.contains("Updated from the server.") && page.contains("<h1>Rhythm Game</h1>"));
		// The loading screen finishes once home is shown.
		assertTrue(loading.isFinishing());
		for (String method : new String[] {"get_ads", "bootup", "get_profile_and_networks_list", "authentic_user", "app_start"}) {
			assertEquals(method, 1, server.calls(method).size());
			assertTrue(method, server.calls(method).get(0).signed);
		}
		assertEquals("zone-fsgl", TTRAppDelegate.sharedDelegate().zoneIdForGroup("FSGL"));
		assertEquals("Featured tracks", TTRAppDelegate.sharedDelegate().featuredButton().stringForKey("title_middle"));
	}

	@Test
	public void withoutExternalStorageItAsksAndOkEnds() {
		// Set before the launch, so the loading screen finds the storage removed; no server is
		// served for this case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity loading = host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("External Storage Required", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertTrue(loading.isFinishing());
	}
}
