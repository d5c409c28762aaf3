/*
 * Plays the track at list row 4 at medium with ten taps, then walks through the results. It checks
 * the award card, the scores_add call, the post-game title and artist, and sharing by mail. It
 * then reads the gallery's stats, buzz and leaderboard cards and finishes with the like button and
 * retry. Each gallery card is reached by setSelection followed by a run, so the selected view is
 * laid out before it is read. The private text helper takes either an activity or a view as the
 * parent to search.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TTRGameActivity;
import com.tortelix.ttr.TTRPopupMessageViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The results of a finished game, with what the server answered to its score. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends StartScenario {
	@Test
	public void resultsShowTheCardsTheAwardAndTheBoards() throws Exception {
		startHome();
		// The ten taps give the streak of 10 that the stats card shows.
		play(4, R.id.medium_button, 10);
		assertTrue(host.runUntil(TTRPopupMessageViewActivity.class, 20000) instanceof TTRPopupMessageViewActivity);
		assertTrue(shadowOf(host.page()).getLastLoadDataWithBaseURL().data.contains("New best: 2000 points!"));
		// Dismissing the award card leads to the post-game screen.
		follow("ttr4cmd://popupurl/dismiss");
		assertTrue(host.front() instanceof TTRPostGameViewActivity);
		assertEquals(1, server.calls("scores_add").size());
		assertTrue(server.calls("scores_add").get(0).fields.get("scores").contains("\"score\":2000"));

		assertEquals("Paper Kites", text(host.front(), R.id.title));
		assertEquals("Amber Static", text(host.front(), R.id.artist));
		assertEquals(View.GONE, host.front().findViewById(R.id.purchase_button).getVisibility());
		host.tap(host.front().findViewById(R.id.share_button));
		// The first share choice builds the mail intent; host.opened keeps each intent the program
		// opens, so the last one is the mail.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run(100);
		Intent mail = host.opened.get(host.opened.size() - 1);
		assertEquals("I just scored 2,000 points, playing Paper Kites in Rhythm Game!\n#TTR4\n\nhttp://bit.ly/ecF22G",
				mail.getStringExtra(Intent.EXTRA_TEXT));
		// Back returns from the mail to the results.
		host.back();

		Gallery cards = (Gallery) host.front().findViewById(R.id.gallery);
		View stats = cards.getSelectedView();
		assertEquals("2,000 pts", text(stats, R.id.score_text));
		assertEquals("10", text(stats, R.id.streak_text));
		assertEquals("200 xp", text(stats, R.id.earned_xp_text));
		assertEquals("50 Points to Level 4", text(stats, R.id.points_to_next_level_text));
		assertEquals("42 total", text(stats, R.id.total_coins_text));

		cards.setSelection(1);
		host.run(1000);
		View buzz = cards.getSelectedView();
		assertEquals("(0 Likes)", text(buzz, R.id.likes_text));
		ImageView avatar = (ImageView) buzz.findViewById(R.id.social1_view).findViewById(R.id.avatar1);
		// The avatar loads after the card shows, so the test polls until a bitmap 32 wide is set.
		assertTrue(host.runUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 32, 5000));

		cards.setSelection(2);
		host.run(1000);
		View boards = cards.getSelectedView();
		assertEquals("Your Top Scores", text(boards, R.id.title_text));
		assertEquals(1, ((ListView) boards.findViewById(R.id.leaderboard_list)).getCount());
		// Next switches the board from the player's top scores to the world's top ten; previous
		// switches back.
		host.tap(boards.findViewById(R.id.next_button));
		host.run(100);
		assertEquals("Top Ten in the World", text(boards, R.id.title_text));
		ListView global = (ListView) boards.findViewById(R.id.leaderboard_list);
		assertEquals(3, global.getCount());
		// The second row holds the player's 2,000, matching the rank of 2 shown in the personal
		// view.
		View second = global.getChildAt(1);
		assertEquals("player", text(second, R.id.name_label));
		assertEquals("2,000", text(second, R.id.score_label));
		assertEquals("2.", text(boards.findViewById(R.id.personal_view), R.id.rank_label));
		host.tap(boards.findViewById(R.id.previous_button));
		assertEquals("Your Top Scores", text(boards, R.id.title_text));

		View like = host.front().findViewById(R.id.like_button);
		host.tap(like);
		host.run(500);
		assertEquals("7C8D9E0F-1A2B-4C3D-9E4F-5A6B7C8D9E0F", server.calls("likes_track").get(0).fields.get("track_id"));
		// Once the like is sent with the track's ID, the button's background becomes the active
		// image.
		assertEquals(R.drawable.post_game_like_button_active_2x, shadowOf(like.getBackground()).getCreatedFromResId());

		host.tap(host.front().findViewById(R.id.retry_button));
		TTRGameActivity again = (TTRGameActivity) host.front();
		assertEquals("Paper Kites", ((TTRTrack) again.getGameSettings().get("track")).getTitle());
		// Retry opens the game again for the same track, with medium stored as level 2.
		assertEquals(Integer.valueOf(2), again.getGameSettings().integerForKey("level"));
	}

	private static String text(Object parent, int id) {
		// Activities and views both have findViewById but share no type, so the parent's type is
		// checked before the cast.
		View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
