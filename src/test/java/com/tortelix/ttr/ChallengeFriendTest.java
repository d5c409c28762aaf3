/*
 * Plays a game, then challenges twice from the first results card. The first challenge sends to
 * friends picked in a list, and the second goes into an email. Each challenge first uploads the
 * recording as a signed challenge_friend call, and the test checks its fields. A Send Challenge
 * list then chooses the route: item 0 opens the friend picker, whose ticks decide the user ids
 * sent, and item 1 opens a mail intent with the link. The challenge helper finds the new dialog by
 * comparing it with the one shown before.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.postgame.TTRPostGameViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.GameServer;

/**
 * Challenging a friend after a game: the game's recording goes to the server, then the challenge
 * goes to the friends ticked in the list, or into an email draft with its link.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeFriendTest extends StartScenario {
	@Test
	public void theRecordingIsUploadedAndSentToTickedFriendsOrByEmail() throws Exception {
		startHome();
		// The assertions below expect five recorded taps and level 2 from this game.
		play(4, R.id.medium_button, 5);
		dismissAward();
		assertTrue(host.front() instanceof TTRPostGameViewActivity);

		challenge();
		GameServer.Request upload = server.calls("challenge_friend").get(0);
		assertTrue(upload.toString(), upload.signed);
		assertEquals("7C8D9E0F-1A2B-4C3D-9E4F-5A6B7C8D9E0F", upload.fields.get("song_id"));
		assertEquals("2", upload.fields.get("level"));
		// (?s) lets the dots span line breaks; the taps array must hold exactly five real numbers.
		assertTrue(upload.fields.get("file:taps"), upload.fields.get("file:taps").matches("(?s).*<key>taps</key><array>(<real>[\\d.]+</real>){5}</array>.*"));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send Challenge", shadowOf(choice).getTitle());
		shadowOf(choice).clickOnItem(0);
		host.run(100);
		assertTrue(host.front() instanceof TTRChallengeInitiationViewActivity);
		assertTrue(host.runUntil(() -> list().getChildCount() == 3, 5000));
		assertEquals("jinx", ((TextView) list().getChildAt(2).findViewById(R.id.firstLine)).getText().toString());
		assertEquals("Level 2", ((TextView) list().getChildAt(2).findViewById(R.id.secondLine)).getText().toString());
		// Rows 0 and 2 are ticked, and row 1 is tapped twice so it ends unticked; the sent ids
		// follow the order of rows 0 and 2.
		host.tap(list().getChildAt(0));
		host.tap(list().getChildAt(2));
		host.tap(list().getChildAt(1));
		host.tap(list().getChildAt(1));
		host.run(100);
		assertEquals(R.drawable.level_icons_complete, tick(0));
		assertEquals(R.drawable.level_icons_available, tick(1));
		host.tap(host.front().findViewById(R.id.challenge_selected_friends_button));
		assertTrue(host.runUntil(() -> host.front() instanceof TTRPostGameViewActivity, 5000));
		GameServer.Request sent = server.calls("send_challenge_to_users").get(0);
		assertEquals("2001,2004", sent.fields.get("user_ids"));
		// The challenge hash is twelve lowercase hex digits.
		assertTrue(sent.fields.get("challenge_hash").matches("[0-9a-f]{12}"));

		challenge();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.run(100);
		// The mail is the last intent the host opened.
		Intent mail = host.opened.get(host.opened.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Try to beat me in Rhythm Game", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The second challenge makes its own upload, so there are now two challenge_friend calls.
		assertEquals(2, server.calls("challenge_friend").size());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
				.matches("(?s)I scored 1,000 on Paper Kites.*ttr4cmd://challenge/[0-9a-f]{12}\n.*"));
		// The mailed link holds a different hash from the one sent to friends, so each challenge
		// gets its own.
		assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains(sent.fields.get("challenge_hash")));
	}

	/** The challenge button of the results' first card, and the upload it makes. */
	private void challenge() {
		// The results' first card is selected before its challenge button is looked up.
		Gallery cards = (Gallery) host.front().findViewById(R.id.gallery);
		cards.setSelection(0);
		host.run(100);
		// The previous dialog is kept so the wait below detects a new Send Challenge dialog rather
		// than the one left from the first challenge.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		host.tap(cards.getSelectedView().findViewById(R.id.challenge_button));
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& "Send Challenge".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000));
	}

	/**
	 * A row's tick state is read as the resource id of its auxiliary image: level_icons_complete
	 * when ticked, level_icons_available when not.
	 */
	private int tick(int row) {
		return shadowOf(((ImageView) list().getChildAt(row).findViewById(R.id.auxiliary_image_view)).getDrawable()).getCreatedFromResId();
	}
}
