package com.tortelix.ttr;

import static org.junit.Assert.*;

import com.quaredor.orbital.AndroidApplication;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRTrack;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calibration game measures how late the player taps and keeps that as the audio offset. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest extends StartScenario {
	@Test
	public void calibrationGameStoresTheMeasuredOffset() throws Exception {
		startHome();
		RootViewController.getInstance().startCalibrationGame();
		host.run(500);
		TTRGameActivity game = (TTRGameActivity) host.front();
		assertEquals("13E040AF-2F72-4315-B798-680F3761C756", ((TTRTrack) game.getGameSettings().get("track")).getUniqueID());
		assertEquals(AudioCalibration.AudioCalibrationMode.None, AudioCalibration.getAudioCalibrationMode());

		for (double note = 1.0; note <= 4.0; note += 0.5) {
			final double late = note + 0.15;
			assertTrue(host.runUntil(() -> AndroidApplication.soundUtil.getPlaybackPosition() >= late, 5000));
			host.tap(240, 400);
		}
		assertTrue(host.runUntil(() -> host.front() instanceof TTRHomeViewActivity, 20000));
		host.run(1000);
		assertTrue(host.front() instanceof TTRHomeViewActivity);
		assertEquals(AudioCalibration.AudioCalibrationMode.Automatic, AudioCalibration.getAudioCalibrationMode());
		int offset = AudioCalibration.getAudioOffsetMS();
		assertTrue(String.valueOf(offset), offset >= 150 && offset <= 250);
	}
}
