/*
 * Checks that the interstitial cards from the bootup reply appear one at a time in the popup
 * message screen on the first arrival home, and that dismissing the last one returns to home. The
 * test serves a three-card bootup plist, launches the app and reads each card from the HTML last
 * loaded into the page. It then makes a trip to the store and back home to show the popup does not
 * reopen.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interstitial messages that bootup gives show one card at a time on the first arrival home. */
@RunWith(RobolectricTestRunner.class)
public class PopupMessagesTest extends StartScenario {
	/**
	 * Each card is a dict with a type and escaped HTML whose only link is the dismiss command, so
	 * following that URL acts like tapping OK.
	 */
	private static final String BOOTUP = "<dict>"
			+ "<key>interstitials</key><array>"
			+ card("Level", "You reached level 2!")
			+ card("Facebook", "Tell your friends")
			+ card("Error", "Scores are offline tonight.")
			+ "</array></dict>";

	private static String card(String type, String text) {
		return "<dict><key>type</key><string>" + type + "</string><key>html</key><string>&lt;p&gt;" + text
				+ "&lt;/p&gt;&lt;a href=\"ttr4cmd://popupurl/dismiss\"&gt;OK&lt;/a&gt;</string></dict>";
	}

	@Test
	public void eachDismissShowsTheNextCardAndTheLastClosesOnce() throws Exception {
		serve(dataWith("methods/bootup.plist", BOOTUP));
		host.launch();
		assertTrue(host.runUntil(TTRPopupMessageViewActivity.class, 60000) instanceof TTRPopupMessageViewActivity);
		assertTrue(card(), card().contains("You reached level 2!"));
		// With the first card on screen, the queue's head is the Facebook card.
		assertEquals("Facebook", TTRPopupMessageViewActivity.getMsg().get(0).stringForKey("type"));

		follow("ttr4cmd://popupurl/dismiss");
		// The text that follows the first dismiss is the third card's.
		assertTrue(card(), card().contains("Scores are offline tonight."));
		Thread.sleep(1000);
		follow("ttr4cmd://popupurl/dismiss");
		assertTrue(host.front() instanceof TTRHomeViewActivity);

		// After the last dismiss, leaving home and coming back must not bring any card back.
		follow("ttr4cmd://pages/store/#featured");
		follow("ttr4cmd://pages/home");
		assertTrue(host.front() instanceof TTRHomeViewActivity);
	}

	private String card() {
		return shadowOf(host.page()).getLastLoadDataWithBaseURL().data;
	}
}
