/*
 * Picks a track from the one-player list, checks the difficulty screen and the game screen,
 * dismisses the tutorial and plays ten taps. It then reads the results' game state and settings
 * from the results intent. The music player's shadow, captured when the player is created, shows
 * that music starts only after the tutorial and is stopped at the results. After backing out, a
 * quick game link is followed and its settings are read from the next started activity's intent.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptapcore.TTRSoundPool;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.postgame.TTRPostGameViewActivity;
import com.zaldetia.taptapcore.frontend.pregame.TTRDifficultySelectActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A track picked from the list, its level chosen, played to its end; then a quick game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends StartScenario {
	/**
	 * Set by the create listener to the shadow of the most recently created media player.
	 */
	private ShadowMediaPlayer music;

	@Test
	public void aTrackPickedAndPlayedToItsEndGoesToTheResults() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music = shadow);
		startHome();
		follow("ttr4cmd://oneplayergame");
		// The pool is private, so reflection reaches it; its played record is cleared so that only
		// the sound from the row tap is checked.
		Field pool = TTRSoundPool.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		shadowOf((SoundPool) pool.get(TTRSoundPool.getInstance())).clearPlayed();
		ListView list = (ListView) host.front().findViewById(R.id.list);
		host.tap(list.getChildAt(4));
		assertTrue(shadowOf((SoundPool) pool.get(TTRSoundPool.getInstance())).wasResourcePlayed(R.raw.wipe_rl));

		TTRDifficultySelectActivity difficulty = (TTRDifficultySelectActivity) host.front();
		assertEquals("Paper Kites", text(R.id.title_text_view));
		assertEquals("Amber Static (Indie; 0:08 min)", text(R.id.info_text_view));
		assertEquals(64, ((BitmapDrawable) ((ImageView) difficulty.findViewById(R.id.album_art_view)).getDrawable()).getBitmap().getWidth());
		// Only easy and medium are enabled for this track.
		boolean[] levels = new boolean[4];
		int[] buttons = {R.id.easy_button, R.id.medium_button, R.id.hard_button, R.id.extreme_button};
		for (int i = 0; i < 4; i++)
			levels[i] = level(buttons[i]).isEnabled();
		assertArrayEquals(new boolean[] {true, true, false, false}, levels);

		host.tap(level(R.id.medium_button));
		assertTrue(host.front() instanceof TTRGameActivity);
		assertEquals("Paper Kites", text(R.id.title));
		assertEquals("by Amber Static (0:08m)", text(R.id.artist));
		ImageView theme = (ImageView) host.front().findViewById(R.id.theme_background);
		assertEquals(32, ((BitmapDrawable) theme.getDrawable()).getBitmap().getWidth());
		// One second after the game opens, the theme background has been hidden.
		host.run(1000);
		assertEquals(View.INVISIBLE, theme.getVisibility());

		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("How to play", shadowOf(tutorial).getTitle());
		// Music stays silent while the tutorial shows and starts only after its countdown.
		assertFalse(music.isReallyPlaying());
		pressAndCountDown(AlertDialog.BUTTON_NEGATIVE);
		host.run(100);
		assertTrue(music.isReallyPlaying());

		// Ten taps at 240,400, with 300 ms of run time after each.
		for (int i = 0; i < 10; i++) {
			host.tap(240, 400);
			host.run(300);
		}
		dismissAward();
		Intent results = host.front().getIntent();
		NSDictionary state = (NSDictionary) results.getSerializableExtra(TTRPostGameViewActivity.EXTRA_GAME_STATE);
		NSDictionary settings = (NSDictionary) results.getSerializableExtra(TTRPostGameViewActivity.EXTRA_GAME_SETTINGS);
		List<NSDictionary> players = state.dictionaryForKey("game").arrayForKey("players");
		// The state holds two player entries; only the first one is checked.
		assertEquals(2, players.size());
		assertEquals(Integer.valueOf(10), players.get(0).integerForKey("totalHit"));
		// Ten hits over 13 give about 0.769, checked to within 0.001.
		assertEquals(10.0 / 13, players.get(0).doubleForKey("hitPercentage"), 0.001);
		assertEquals(Integer.valueOf(2000), players.get(0).integerForKey("score"));
		assertNotNull(state.stringForKey("gameUniqueIdentifier"));
		assertEquals("Paper Kites", ((TTRTrack) settings.get("track")).getTitle());
		assertEquals(Integer.valueOf(2), settings.integerForKey("level"));
		assertTrue(host.front() instanceof TTRPostGameViewActivity);
		assertFalse(music.isReallyPlaying());

		// Three backs leave the results before the quick game link is followed.
		host.back();
		host.back();
		host.back();
		host.follow("ttr4cmd://quickgame");
		// The quick game's settings are read from the intent of the next started activity, not
		// from the screen in front.
		NSDictionary quick = (NSDictionary) shadowOf(host.application()).getNextStartedActivity()
				.getSerializableExtra(TTRGameActivity.EXTRA_GAME_SETTINGS);
		assertEquals(Integer.valueOf(2), quick.integerForKey("level"));
		// The game type is stored as the enum's ordinal number.
		assertEquals(Integer.valueOf(com.tortelix.taptapcore.RootViewController.TTRGameType.kQuickGameType.ordinal()), quick.integerForKey("kTTRGameType"));
		assertTrue(((TTRTrack) quick.get("track")).hasDifficultyLevel(2));
	}

	/**
	 * The text of a view on the screen in front, found by its id.
	 */
	private String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}

	/**
	 * Each difficulty row holds an inner button, and that button's enabled state is the one
	 * checked.
	 */
	private View level(int id) {
		return host.front().findViewById(id).findViewById(R.id.difficulty_select_button);
	}
}
