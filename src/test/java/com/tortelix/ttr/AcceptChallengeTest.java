/*
 * Drives the app from home through a challenge link and checks each stage against the stub
 * server's recorded calls and the game's settings dictionary. The test first waits for the game
 * screen. It then reads the accept and track requests, the two-player settings and the fetched
 * files, plays six taps, and waits for the outro dialog to check its card and avatar. Last, it
 * confirms the results screen and the score upload. Each stage reads state left in front by the
 * previous one.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.postgame.TTRPostGameViewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Accepting a friend's challenge from its link: the challenge's track is downloaded, the friend's
 * recording and both avatars fetched, a two-player game is played against the recording, and
 * its winner card comes before the results.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AcceptChallengeTest extends StartScenario {
	@Test
	public void theChallengedTrackIsFetchedAndPlayedAgainstTheRecording() throws Exception {
		startHome();
		follow("ttr4cmd://challenge/c0ffee");
		// Waiting for the game screen comes before any server call is read, because get(0) below
		// fails when no such call has been recorded yet.
		assertTrue(host.runUntil(() -> host.front() instanceof TTRGameActivity, 30000));
		assertEquals("c0ffee", server.calls("accept_challenge").get(0).fields.get("challenge_hash"));
		assertEquals("9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A", server.calls("get_track").get(0).fields.get("song_id"));
		NSDictionary settings = ((TTRGameActivity) host.front()).getGameSettings();
		assertEquals(Integer.valueOf(2), settings.integerForKey("numberOfPlayers"));
		assertEquals(Integer.valueOf(2), settings.integerForKey("level"));
		assertEquals("ace", settings.get("challenger_name"));
		assertTrue(new File((String) settings.get("secondPlayerRecording")).isFile());
		// Each avatar path in the settings carries a "Resources/" prefix, which is stripped before
		// the path is resolved under the external files directory; both files must be exactly 90
		// bytes.
		NSDictionary avatars = (NSDictionary) settings.get("loadShadersFromTheseUIImages");
		for (String avatar : new String[] {"user_avatar", "challenger_avatar"})
			assertEquals(90, new File(Application.instance().getExternalFilesDir(), ((String) avatars.get(avatar)).replace("Resources/", "")).length());

		// The tutorial may or may not appear for this game, so it is dismissed only when it is
		// showing.
		host.run(1000);
		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		if (tutorial != null && tutorial.isShowing())
			pressAndCountDown(AlertDialog.BUTTON_NEGATIVE);
		// Six taps at screen point 240,400, each followed by 300 ms of run time.
		for (int i = 0; i < 6; i++) {
			host.tap(240, 400);
			host.run(300);
		}
		// The outro is recognised as the latest dialog that holds a next view and is showing, with
		// up to 60 s allowed.
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.next) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 60000));
		Dialog outro = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.post_challenge_winner_card,
				shadowOf(((ImageView) outro.findViewById(R.id.background)).getDrawable()).getCreatedFromResId());
		ImageView avatar = (ImageView) outro.findViewById(R.id.avatar_image);
		// The avatar image arrives asynchronously, so the test polls until it is a bitmap whose
		// pixel at 16,16 equals the expected colour.
		assertTrue(host.runUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(16, 16) == 0xff3070d0, 5000));
		// The outro sits over the game, which stays in front until next is tapped.
		assertTrue(host.front() instanceof TTRGameActivity);
		host.tap(outro.findViewById(R.id.next));
		assertTrue(host.runUntil(() -> host.front() instanceof TTRPostGameViewActivity || host.front() instanceof TTRPopupMessageViewActivity, 10000));
		assertTrue(host.runUntil(() -> server.calls("scores_add").size() == 1, 5000));
		String scores = server.calls("scores_add").get(0).fields.get("scores");
		// The scores field is JSON text that must hold both the opponent's 600 and the player's
		// 1200; the string itself is the failure message.
		assertTrue(scores, scores.contains("\"opponent_score\":600") && scores.contains("\"score\":1200"));
	}
}
