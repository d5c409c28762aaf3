/*
 * Starts an easy game, waits for the idle pause menu, and resumes through its countdown. It then
 * opens the menu from the pause button to set the volume and resume again, restarts the game, and
 * finally ends it after one tap. The music player's shadow, captured at creation, shows the music
 * stopped while paused and during each countdown. The results' game state records the single tap.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.postgame.TTRPostGameViewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The pause menu, after the idle time or from the game's pause button: volume, resume, restart and end game. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest extends StartScenario {
	/**
	 * Set by the create listener to the shadow of the most recently created media player.
	 */
	private ShadowMediaPlayer music;

	@Test
	public void pauseMenuSetsTheVolumeResumesRestartsAndEndsTheGame() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music = shadow);
		startHome();
		follow("ttr4cmd://oneplayergame");
		// Row 5 of the list is the track played here, at easy level.
		host.tap(((ListView) host.front().findViewById(R.id.list)).getChildAt(5));
		host.tap(host.front().findViewById(R.id.easy_button).findViewById(R.id.difficulty_select_button));
		TTRGameActivity game = (TTRGameActivity) host.front();
		host.run(1000);
		// The tutorial is closed with its negative button and its countdown is run through.
		pressAndCountDown(AlertDialog.BUTTON_NEGATIVE);

		// Fifteen seconds of the player's real time without a tap open the menu; the song's clock
		// runs at a third of that pace meanwhile, so the song is still playing.
		long idle = System.currentTimeMillis();
		// The wait polls every 100 ms of real time plus 50 ms of run time, for up to 20 s.
		while (!menuShown() && System.currentTimeMillis() - idle < 20000) {
			Thread.sleep(100);
			host.run(50);
		}
		assertTrue(menuShown());
		// The menu must not open before gIdleTime of real time has passed.
		assertTrue(System.currentTimeMillis() - idle >= TTRGameActivity.gIdleTime);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Volume", "Resume", "Restart", "End Game"), Arrays.asList(shadowOf(menu).getItems()));
		// The music stops while the pause menu shows.
		assertFalse(music.isReallyPlaying());
		// Resuming once makes the countdown before the volume dialog; that countdown still ends.
		shadowOf(menu).clickOnItem(1);
		host.run(100);
		countDown();
		// The menu is opened again with the pause button in the top-right corner.
		menu = pause();
		shadowOf(menu).clickOnItem(0);
		host.run(100);
		AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Media volume", shadowOf(volume).getTitle());
		AudioManager audio = (AudioManager) host.application().getSystemService(Context.AUDIO_SERVICE);
		((SeekBar) shadowOf(volume).getView()).setProgress(75);
		// The slider at 75 must leave the music stream at half its maximum, rounded down, for
		// example 7 when the maximum is 15.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(100);
		// Confirming the volume returns to the pause menu, whose item 1 resumes.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.run(100);
		// The resume countdown starts at "3", and the music stays off until it ends.
		assertEquals("3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.count)).getText().toString());
		assertFalse(music.isReallyPlaying());
		countDown();
		host.run(100);
		assertTrue(music.isReallyPlaying());

		// Restart replaces the game with a new activity on the same track and level, and the old
		// one finishes.
		shadowOf(pause()).clickOnItem(2);
		host.run(500);
		TTRGameActivity again = (TTRGameActivity) host.front();
		assertNotSame(game, again);
		assertTrue(game.isFinishing());
		assertEquals("Neon Steps", ((TTRTrack) again.getGameSettings().get("track")).getTitle());
		assertEquals(Integer.valueOf(1), again.getGameSettings().integerForKey("level"));
		host.run(1000);
		pressAndCountDown(AlertDialog.BUTTON_NEGATIVE);
		// The single tap is the only one recorded before End Game.
		host.tap(240, 400);
		host.run(1000);

		shadowOf(pause()).clickOnItem(3);
		// The runUntil overload that takes a class returns the activity in front once it matches.
		assertTrue(host.runUntil(TTRPopupMessageViewActivity.class, 5000) instanceof TTRPopupMessageViewActivity);
		// The popup is dismissed to reach the results, which hold the game state.
		follow("ttr4cmd://popupurl/dismiss");
		NSDictionary state = (NSDictionary) host.front().getIntent().getSerializableExtra(TTRPostGameViewActivity.EXTRA_GAME_STATE);
		NSDictionary game1 = state.dictionaryForKey("game");
		assertEquals(Integer.valueOf(1), game1.integerForKey("totalTaps"));
		// The game ended early by End Game, so the last tap comes before the game's end time.
		assertTrue(game1.doubleForKey("lastTapperTime") < game1.doubleForKey("gameTime"));
	}

	/**
	 * True when the latest dialog exists, is showing and is titled Game Paused; it is safe to call
	 * before any dialog has been shown.
	 */
	private static boolean menuShown() {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		return menu != null && menu.isShowing() && "Game Paused".equals(shadowOf(menu).getTitle());
	}

	/** The player taps the game's pause button, in the top-right corner. */
	private AlertDialog pause() {
		// 470,20 is the tap point of the pause button; 200 ms of run time let the menu show.
		host.tap(470, 20);
		host.run(200);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game Paused", shadowOf(menu).getTitle());
		assertTrue(menu.isShowing());
		return menu;
	}
}
