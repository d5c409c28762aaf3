/*
 * Downloads one track from the store page and follows the download screen from Downloading 1 of 1
 * to Download Ready. It checks the title, the artist, the progress bar, the album art and which
 * level buttons show. It then taps the medium level, presses through the game's alert and
 * countdown, and checks that the song plays. The MediaPlayer create listener is set first, so
 * music holds the shadow of the player that the game makes.
 */
package com.zaldetia.taptapcore.frontend.download;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TTRGameActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A track downloaded from the store page's link, then played from the download screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StartScenario {
	/**
	 * Set by the create listener, and null until the game creates a player.
	 */
	private ShadowMediaPlayer music;

	@Test
	public void downloadedTrackIsCheckedInstalledAndPlaysItsDecryptedMusic() throws Exception {
		// The listener must be in place before the game starts, or the player made for the song
		// would not be caught.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music = shadow);
		startHome();
		follow("ttr4cmd://store");
		host.follow("ttr4cmd://download/6F0A3C5E-1B2D-4E8F-9A7B-3C4D5E6F7A8B");
		assertTrue(host.runUntil(TTRDownloadViewActivity.class, 5000) instanceof TTRDownloadViewActivity);
		TTRDownloadViewActivity download = (TTRDownloadViewActivity) host.front();
		assertEquals("Downloading 1 of 1", text(R.id.download_downloading_label));
		assertTrue(text(R.id.download_title_label).startsWith("Glass Harbor"));
		assertEquals("Coral Drive", text(R.id.download_artist_label));
		assertEquals(View.VISIBLE, download.findViewById(R.id.download_progress).getVisibility());

		assertTrue(host.runUntil(() -> "Download Ready".equals(text(R.id.download_downloading_label)), 10000));
		assertEquals(View.GONE, download.findViewById(R.id.download_progress).getVisibility());
		ImageView art = (ImageView) download.findViewById(R.id.download_album_art_view);
		// The art is set after Download Ready, so the test polls until a bitmap is in the view.
		assertTrue(host.runUntil(() -> art.getDrawable() instanceof BitmapDrawable, 5000));
		int[] levels = {R.id.download_easy, R.id.download_medium, R.id.download_hard, R.id.download_extreme};
		// Each entry of shown is the expected visibility of the button at the same index of
		// levels: easy, medium and hard show, extreme does not.
		int[] shown = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};
		for (int i = 0; i < 4; i++)
			assertEquals(shown[i], download.findViewById(levels[i]).getVisibility());
		assertEquals(5, server.requests.stream().filter(r -> r.path.startsWith("/tracks/")).count());

		host.tap(download.findViewById(R.id.download_medium));
		TTRGameActivity game = (TTRGameActivity) host.front();
		assertEquals(24, ((BitmapDrawable) ((ImageView) game.findViewById(R.id.theme_background)).getDrawable()).getBitmap().getWidth());
		host.run(1000);
		// The negative button of the alert that shows once the game has run for a second is
		// pressed, then the 3-2-1 countdown runs in real seconds before the music starts.
		pressAndCountDown(android.app.AlertDialog.BUTTON_NEGATIVE);
		host.run(100);
		assertTrue(music.isReallyPlaying());
		// The 8-second duration, within 0.001, is read from a static sound utility, not from the
		// media player shadow.
		assertEquals(8.0, com.quaredor.orbital.AndroidApplication.soundUtil.getPlaybackDuration(), 0.001);
	}

	private String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}
}
