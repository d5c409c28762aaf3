/*
 * Plays one medium game, then checks the bests it recorded in several places: the track plists on
 * disk, the select-level list's indicators, the difficulty screen and a freshly loaded TTRTrack.
 * The popup and the market link are handled on the way back from the game, before the checks on
 * disk begin.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TTRPopupMessageViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.pregame.TTRDifficultySelectActivity;
import com.zaldetia.taptapcore.frontend.pregame.TTRSelectLevelViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A completed game keeps its track's bests and opens the next level's tracks. */
@RunWith(RobolectricTestRunner.class)
public class UnlocksTest extends StartScenario {
	private static final String NEON_STEPS = "Tracks/2A6F1C3E-5B7D-4E9A-8C1F-0D2E3F4A5B6C.track";

	@Test
	public void completedGameRecordsBestsTheListsShowAndUnlocksTheNextLevel() throws Exception {
		startHome();
		play(5, R.id.medium_button, 12);
		host.runUntil(TTRPopupMessageViewActivity.class, 20000);
		// Dismissing goes through the web view's client, as a followed link does, and leaves the
		// post-game screen in front.
		follow("ttr4cmd://popupurl/dismiss");
		assertTrue(host.front() instanceof TTRPostGameViewActivity);
		host.tap(host.front().findViewById(R.id.purchase_button));
		// The market intent goes to the device's market app, which Host records in opened and lets
		// cover the program; back then resumes the post-game screen.
		assertEquals("market://details?id=com.amazon.mp3", host.opened.get(host.opened.size() - 1).getDataString());
		host.back();

		NSDictionary neon = attribs(NEON_STEPS);
		assertEquals(Integer.valueOf(2400), neon.integerForKey("best_accuracy_score_2"));
		// 12/13 is about 0.923, the accuracy that the difficulty screen shows below as 92%.
		assertEquals(12.0 / 13, neon.doubleForKey("best_accuracy_level_2"), 0.001);
		assertEquals(Boolean.TRUE, neon.get("completed_level_2"));
		// Another track's level-3 lock state is written as 0. The next track has no attribs file
		// at all, so attribs gives null for it.
		assertEquals(Integer.valueOf(0), attribs("Tracks/B4C5D6E7-F809-4A1B-8C2D-3E4F5A6B7C8D.track").integerForKey("lock_state_level_3"));
		assertNull(attribs("Tracks/7C8D9E0F-1A2B-4C3D-9E4F-5A6B7C8D9E0F.track"));

		host.tap(host.front().findViewById(R.id.play_more_button));
		assertTrue(host.front() instanceof TTRSelectLevelViewActivity);
		// Lets the list lay out its rows before a child view is read.
		host.run(100);
		View row = ((ListView) host.front().findViewById(R.id.list)).getChildAt(5);
		ImageView medium = (ImageView) row.findViewById(R.id.indicator_medium);
		assertEquals(R.drawable.indicator_bars_4_2x, shadowOf(medium.getDrawable()).getCreatedFromResId());
		// No hard game was played, so the hard indicator has no drawable.
		assertNull(((ImageView) row.findViewById(R.id.indicator_hard)).getDrawable());

		// The row has no click listener of its own, so Host's tap reports it to the list as an
		// item click.
		host.tap(row);
		assertTrue(host.front() instanceof TTRDifficultySelectActivity);
		View level = host.front().findViewById(R.id.medium_button);
		assertEquals("2,400\n@ 92%", ((TextView) level.findViewById(R.id.score_and_accuracy_difficulty_select)).getText().toString());
		assertEquals(R.drawable.indicator_track_bars_4_2x,
				shadowOf(((ImageView) level.findViewById(R.id.indicator_difficulty_select)).getDrawable()).getCreatedFromResId());

		// A new TTRTrack read from the files dirs shows that the bests outlive the objects the
		// game used.
		TTRTrack later = new TTRTrack().initWithContentsOfDirectory(Application.instance().getInternalFilesDir(),
				Application.instance().getExternalFilesDir(), NEON_STEPS);
		later.loadLocalState();
		assertEquals(2400, later.bestScoreForDifficultyLevelUsingShakes(2, true));
		assertTrue(later.isCompletedAtDifficultyLevel(2));
	}

	/**
	 * Reads a track's attribs.plist under the internal files dir; the assertNull above relies on
	 * this giving null for a track without one.
	 */
	private static NSDictionary attribs(String track) {
		return NSDictionary.dictionaryWithContentsOfFile(Application.instance().getInternalFilesDir() + "/" + track + "/attribs.plist");
	}
}
