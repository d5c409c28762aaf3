/*
 * Checks a player whose served profile holds only a device entry. Online play and accepting a
 * challenge must show the account-needed alert with no progress dialog, and must send no login or
 * accept call. After a game played through play, the result card's challenge button asks for a
 * profile. Once the host is disconnected, the same button asks for a network connection, and no
 * challenge call is sent.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Gallery;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A player with no account is told so, and the wait message goes: playing online, accepting a
 * challenge, challenging a friend; offline, challenging a friend asks for a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInNeededTest extends StartScenario {
	@Test
	public void onlinePlayAndChallengesAskForAnAccountOrAConnection() throws Exception {
		// The served profile has a device entry and nothing else, which puts the player in the
		// no-account case.
		serve(dataWith("methods/get_profile_and_networks_list.plist",
				"<dict><key>profile</key><dict><key>device</key><string>${token_info}</string></dict></dict>"));
		host.launch();
		homePage();

		follow("ttr4cmd://onlinemenu");
		assertEquals("Tortelix Account Needed", told());
		assertFalse(waiting());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertTrue(host.front() instanceof TTRHomeViewActivity);
		// Confirming the alert keeps the player on home and sends no login request.
		assertEquals(0, server.calls("login").size());

		follow("ttr4cmd://challenge/c0ffee");
		assertEquals("Tortelix Account Needed", told());
		assertFalse(waiting());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(0, server.calls("accept_challenge").size());

		play(4, R.id.medium_button, 3);
		dismissAward();
		Gallery cards = (Gallery) host.front().findViewById(R.id.gallery);
		host.tap(cards.getSelectedView().findViewById(R.id.challenge_button));
		assertEquals("Tortelix Profile Needed", told());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		host.disconnect();
		// Pressing the same button after disconnecting gives the connection alert instead of the
		// profile one.
		host.tap(cards.getSelectedView().findViewById(R.id.challenge_button));
		assertEquals("Network Connection Required", told());
		assertEquals(0, server.calls("challenge_friend").size());
	}

	private static String told() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static boolean waiting() {
		// True only while some progress dialog is still up; the shown list can hold dialogs that
		// are already closed, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}
}
