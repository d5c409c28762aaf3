/*
 * Opens the options from home, starts calibration from settings row 7, and taps each note of the
 * calibration track 150 ms after it is due. It then checks that the measured lateness became the
 * stored automatic offset and that the settings show it.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.quaredor.orbital.AndroidApplication;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calibrate, in the settings: the calibration game measures how late the player taps, keeps that
 * as the audio offset, and the settings show it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest extends StartScenario {
	@Test
	public void calibrationGameStoresTheMeasuredOffset() throws Exception {
		startHome();
		follow("ttr4cmd://options");
		host.tap(settingsRow(7).findViewById(R.id.calibrate));
		host.run(500);
		TTRGameActivity game = (TTRGameActivity) host.front();
		assertEquals("13E040AF-2F72-4315-B798-680F3761C756", ((TTRTrack) game.getGameSettings().get("track")).getUniqueID());
		// The mode starts as None, so the Automatic mode asserted later can only come from this
		// calibration game.
		assertEquals(AudioCalibration.AudioCalibrationMode.None, AudioCalibration.getAudioCalibrationMode());

		// The notes run 1.0, 1.5, … 4.0 s, seven taps in all; half-steps are exact in binary, so
		// 4.0 is reached. Each tap waits until playback passes note + 0.15.
		for (double note = 1.0; note <= 4.0; note += 0.5) {
			final double late = note + 0.15;
			assertTrue(host.runUntil(() -> AndroidApplication.soundUtil.getPlaybackPosition() >= late, 5000));
			host.tap(240, 400);
		}
		assertTrue(host.runUntil(() -> host.front() instanceof TTRSettingsViewActivity, 20000));
		host.run(1000);
		assertEquals(AudioCalibration.AudioCalibrationMode.Automatic, AudioCalibration.getAudioCalibrationMode());
		int offset = AudioCalibration.getAudioOffsetMS();
		// The window of 150 to 250 ms leaves room for polling and tap-handling delay beyond the
		// intended 150 ms; the message shows the offset.
		assertTrue(String.valueOf(offset), offset >= 150 && offset <= 250);
		// The shown value is the offset followed by "ms", for example "180ms" for 180.
		assertEquals(offset + "ms", ((TextView) host.front().findViewById(R.id.value_text)).getText().toString());
	}
}
