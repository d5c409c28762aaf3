/*
 * Follows commands that hand off to other apps and checks the last intent the stub host recorded
 * as opened. share offers a list whose first item sends the text with a fixed subject and an
 * extended body. amazonmp3 goes to the market page while the music app is absent, and to the app
 * with album and track extras once it is installed. installcheck answers the page with a
 * JavaScript call carrying true or false.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubhost.Host;

/** Commands that reach the device's other apps: the browser, mail, the music store and the market. */
@RunWith(RobolectricTestRunner.class)
public class OutsideCommandsTest extends StartScenario {
	@Test
	public void commandsOpenOtherAppsAndAnswerWhichAreInstalled() throws Exception {
		startHome();
		follow("ttr4cmd://externalurl/http://news.example/today");
		assertEquals("http://news.example/today", last().getDataString());
		host.back();

		follow("ttr4cmd://share/I%20got%2098%25");
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share", shadowOf(share).getTitle());
		shadowOf(share).clickOnItem(0);
		host.run(100);
		assertEquals(Intent.ACTION_SEND, last().getAction());
		assertEquals("Rhythm Game Rocks", last().getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I got 98%\n#TTR\n\n\nhttp://bit.ly/ecF22G", last().getStringExtra(Intent.EXTRA_TEXT));
		host.back();

		follow("ttr4cmd://amazonmp3/B00ALBUM/B00TRACK");
		assertEquals("market://details?id=com.amazon.mp3", last().getDataString());
		host.back();
		// Registering the package with that action's filter makes the next command find it
		// installed.
		Host.install("com.amazon.mp3", Host.filter("com.amazon.mp3.action.EXTERNAL_EVENT"));
		Thread.sleep(1000);
		follow("ttr4cmd://amazonmp3/B00ALBUM/B00TRACK");
		assertEquals("B00ALBUM", last().getStringExtra("com.amazon.mp3.extra.ALBUM_ASIN"));
		assertEquals("B00TRACK", last().getStringExtra("com.amazon.mp3.extra.AUTO_PLAY_TRACK_ASIN"));
		host.back();

		follow("ttr4cmd://installcheck/com.amazon.mp3");
		// An installed package gets more arguments after true, so only the start of the call is
		// compared.
		assertTrue(lastScript(), lastScript().startsWith("javascript:Packages.installCheck('com.amazon.mp3', true, "));
		follow("ttr4cmd://installcheck/com.example.absent");
		assertEquals("javascript:Packages.installCheck('com.example.absent', false);", lastScript());
	}

	private Intent last() {
		// The newest entry is the intent the latest command opened.
		return host.opened.get(host.opened.size() - 1);
	}
}
