/*
 * Opens the profile page and checks that me passes the served profile to the page through a
 * setResult call that wraps Me.onLoad. It also checks that an undefined answer makes the page call
 * Me.onError, and that updateuser asks the server for the profile again.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import static org.junit.Assert.*;

import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile page's commands: the player's profile handed to the page, and its refresh. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCommandsTest extends StartScenario {
	@Test
	public void meHandsTheProfileToThePageAndUpdateUserFetchesItAgain() throws Exception {
		startHome();
		follow("ttr4cmd://profile");
		follow("ttr4cmd://me");
		String call = lastScript();
		assertTrue(call, call.startsWith("javascript:window.ttrEvalResult.setResult('") && call.contains("Me.onLoad({")
				&& call.contains("\"username\" : \"player\"") && call.contains("\"level\" : 3"));
		// An ok answer sends no further script, so the last script is still the onLoad call.
		host.answer("ok");
		host.run(100);
		assertEquals(call, lastScript());

		Thread.sleep(1000);
		follow("ttr4cmd://me");
		host.answer("undefined");
		host.run(100);
		assertEquals("javascript:Me.onError('Me.onLoad failed');", lastScript());

		follow("ttr4cmd://updateuser");
		host.run(1000);
		// Two calls in total: the one made at startup and the one made by updateuser.
		assertEquals(2, server.calls("get_profile_and_networks_list").size());
	}
}
