/*
 * Opens chat from home and checks the page's base URL, which carries the device id and a
 * signature, and the lobby text in its content. Back is handled by asking the page whether it can
 * go back: a "yes" answer runs Views.back() and keeps chat open, while "no" returns home. After
 * the host disconnects, chat and the online menu each raise a dialog and home stays in front.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.dratefen.ios.uikit.UIDevice;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chat from home: the chat page signed for this device; back walks the page's views, then closes.
 * Once the device loses its network, chat and online play ask for a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StartScenario {
	@Test
	public void chatLoadsThePlayersPageAndBackWalksItsViewsThenCloses() throws Exception {
		startHome();
		follow("ttr4cmd://chat");
		assertTrue(host.front() instanceof TTRChatViewActivity);
		assertTrue(host.runUntil(() -> shadowOf(host.page()).getLastLoadDataWithBaseURL() != null, 5000));
		String device = UIDevice.currentDevice.getUniqueIdentifier();
		// The signature is the MD5 of the device id followed by the signature string. BigInteger
		// with signum 1 keeps the value non-negative, and %032x pads it to 32 hex digits even when
		// the digest starts with zero bytes.
		String sig = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest((device + "YOUR_STORE_SIGNATURE").getBytes(StandardCharsets.UTF_8))));
		assertEquals("https://services.ttr4.invalid/tapplications/coresocial/v1/chat/?jQuery=1&d=" + device + "&sig=" + sig
				+ "&api_key=YOUR_API_KEY", shadowOf(host.page()).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(host.page()).getLastLoadDataWithBaseURL().data.contains("Lobby: ace, rift and nova are here."));

		follow("ttr4cmd://back");
		// Back first sends a script that asks the page whether it can go back; the host's answer
		// decides what happens next.
		assertTrue(lastScript(), lastScript().contains("Views.canGoBack()"));
		host.answer("yes");
		host.run(100);
		assertEquals("javascript:Views.back()", lastScript());
		assertTrue(host.front() instanceof TTRChatViewActivity);

		Thread.sleep(1000);
		follow("ttr4cmd://back");
		host.answer("no");
		host.run(100);
		assertTrue(host.front() instanceof TTRHomeViewActivity);

		// With the network gone, chat shows a message dialog, and the online menu shows one titled
		// Connection Required without leaving home.
		host.disconnect();
		Thread.sleep(1000);
		follow("ttr4cmd://chat");
		assertEquals("An Internet connection is required to chat with real people.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		follow("ttr4cmd://onlinemenu");
		assertEquals("Connection Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(host.front() instanceof TTRHomeViewActivity);
	}
}
