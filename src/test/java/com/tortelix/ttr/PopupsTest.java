/*
 * Drives the two popup commands from home. popup splits its text at three underscores into the
 * alert's message and title. popupurl opens a web screen whose page keeps the given URL as its
 * base, and following the dismiss URL returns to home.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The popup commands: an alert, and a web page over the current screen. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest extends StartScenario {
	@Test
	public void popupShowsAnAlertAndPopupUrlAWebPageUntilDismissed() throws Exception {
		startHome();
		// The text before ___ becomes the message and the text after it the title, with each %20
		// decoded to a space.
		follow("ttr4cmd://popup/Gems%20cross%20the%20line___How%20to%20play");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("How to play", shadowOf(alert).getTitle());
		assertEquals("Gems cross the line", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		String profile = "http://services.ttr4.invalid/tapplications/coresocial/v1/profile/?jQuery=1&d=abc&api_key=key#/popup/ace";
		follow("ttr4cmd://popupurl/" + profile);
		assertTrue(host.front() instanceof TTRPopupWebViewActivity);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(host.page()).getLastLoadDataWithBaseURL();
		assertEquals(profile, page.baseUrl);
		// The page data is served content that begins with a script and carries the profile's
		// level and points.
		assertTrue(page.data, page.data.contains("Level 7, 12,400 points.") && page.data.startsWith("<script"));

		follow("ttr4cmd://popupurl/dismiss");
		assertTrue(host.front() instanceof TTRHomeViewActivity);
	}
}
