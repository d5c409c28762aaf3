/*
 * Drives a session that covers the program with the browser, opens and leaves a store page and
 * starts a game. It then checks that each expected event was posted, signed, to the analytics
 * port. A second test checks the JSON writer's escaping on its own.
 */
package com.zalmevia.analytics;

import static org.junit.Assert.*;

import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

/**
 * The game's events reach the analytics server as signed posts once the server allows tracking:
 * the start, going to the background and back, commands, navigation and a game's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends StartScenario {
	@Test
	public void eventsArePostedWhileTrackingIsAllowed() throws Exception {
		startHome();
		// The browser covers the program and back uncovers it, which produces the background and
		// foreground events.
		follow("ttr4cmd://externalurl/http://www.example.com/");
		host.back();
		follow("ttr4cmd://pages/store/#featured");
		follow("ttr4cmd://back");
		play(4, R.id.easy_button, 1);
		for (String event : new String[] {"app_start", "app_background", "app_foreground", "ttrcmd", "navigation", "game_start"}) {
			// Each event is waited for separately, until the later of 5 s of program time and 10 s
			// of real time.
			assertTrue(event, host.runUntil(() -> !server.calls(event).isEmpty(), 5000));
			GameServer.Request posted = server.calls(event).get(0);
			assertTrue(posted.toString(), posted.signed && posted.port == GameServer.ANALYTICS_PORT);
		}
		assertTrue(server.calls("game_start").get(0).fields.get("data").contains("7C8D9E0F-1A2B-4C3D-9E4F-5A6B7C8D9E0F"));
	}

	@Test
	public void quotesAndBackslashesInAnEventAreEscaped() throws Exception {
		// The arguments run value first, then key, and end with null. Parsing the output back must
		// return the original value under the original key.
		String json = DMOJSON.JSONStringFromDictionary(NSDictionary.dictionaryWithObjectsAndKeys("say \"hi\" \\ now", "a\"b", null));
		assertEquals("say \"hi\" \\ now", new JSONObject(json).getString("a\"b"));
	}
}
