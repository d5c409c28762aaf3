/*
 * Opens the track list from the home page and checks its rows, one track's info line, and the
 * header's level and coins. It then checks that deleting a bundled track from the long-press menu
 * is refused, and that the get-more-music button opens the store page.
 */
package com.zaldetia.taptapcore.frontend.pregame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The track list that the home page's Play link opens. */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest extends StartScenario {
	@Test
	public void listsTheLocalTracksByArtistUnderTheirLettersWithThePlayerAndTheStore() throws Exception {
		startHome();
		follow("ttr4cmd://oneplayergame");
		assertTrue(host.front() instanceof TTRSelectLevelViewActivity);
		ListView list = (ListView) host.front().findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		// Positions before 3 and the last one are left out; letter headers are not TTRTrack items,
		// so they are compared through String.valueOf.
		for (int i = 3; i < list.getCount() - 1; i++) {
			Object item = list.getItemAtPosition(i);
			rows.add(item instanceof TTRTrack ? ((TTRTrack) item).getTitle() : String.valueOf(item));
		}
		assertEquals(Arrays.asList("A", "Paper Kites", "Neon Steps", "B", "Harbor Lights"), rows);
		// ListView keeps child views only for visible rows, so position 5 becomes a child index by
		// subtracting the first visible position.
		View neonSteps = list.getChildAt(5 - list.getFirstVisiblePosition());
		assertEquals("Aurora Lane (Electronic; 0:08 min)", ((TextView) neonSteps.findViewById(R.id.info_text)).getText().toString());
		assertEquals("Level 3", ((TextView) host.front().findViewById(R.id.level_text)).getText().toString());
		assertEquals("40", ((TextView) host.front().findViewById(R.id.coins_text)).getText().toString());

		host.longPress(neonSteps);
		// Choosing the menu's first item brings up the refusal dialog checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Lets the main looper run so that the second dialog is shown before it is read.
		host.run(100);
		AlertDialog cantDelete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't delete", shadowOf(cantDelete).getTitle());
		assertEquals("Neon Steps came with the game and can't be deleted.", shadowOf(cantDelete).getMessage());
		cantDelete.dismiss();

		host.tap(host.front().findViewById(R.id.get_more_music_button));
		host.run(500);
		assertEquals("store", ((TTLocalFileViewActivity) host.front()).pageIdentifier());
		// The store is loaded as data with a base URL whose fragment names the featured section.
		assertEquals("http://html.ttr4.invalid/localfiles/store/#featured", shadowOf(host.page()).getLastLoadDataWithBaseURL().baseUrl);
	}
}
