package com.zalmevia.analytics;

import static org.junit.Assert.*;

import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While the server has not allowed tracking, only the program's start and its coming and going
 * are posted; what the player does is not.
 */
@RunWith(RobolectricTestRunner.class)
public class RestrictedAnalyticsTest extends StartScenario {
	@Test
	public void onlyLifecycleEventsArePostedWhileTrackingIsRestricted() throws Exception {
		serve(dataWith("methods/bootup.plist", "<dict><key>analytics_logger</key><string>NONE</string></dict>"));
		host.launch();
		homePage();
		follow("ttr4cmd://pages/store/#featured");
		follow("ttr4cmd://back");
		follow("ttr4cmd://externalurl/http://www.example.com/");
		host.back();
		assertTrue(host.runUntil(() -> !server.calls("app_foreground").isEmpty(), 5000));
		assertEquals(1, server.calls("app_start").size());
		assertEquals(0, server.calls("ttrcmd").size() + server.calls("navigation").size());
	}
}
