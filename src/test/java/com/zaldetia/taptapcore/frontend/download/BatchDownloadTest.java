/*
 * Follows a downloadbatch link from the store page that names two track IDs, separated by a comma.
 * It watches the download screen count through them, then finds both titles in the level-select
 * list and deletes one with a long press. The private titles helper reads the list's items on each
 * call, so it is called again after the delete to see the new contents. The delete is checked
 * three ways: in the list, in the shared local track database and by the track file's absence
 * under the external files directory.
 */
package com.zaldetia.taptapcore.frontend.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dratefen.android.Application;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;
import com.zaldetia.taptapcore.frontend.pregame.TTRSelectLevelViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Several tracks downloaded by one link land in the track list, where a downloaded one can go. */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest extends StartScenario {
	private static final String GLASS_HARBOR = "6F0A3C5E-1B2D-4E8F-9A7B-3C4D5E6F7A8B";
	private static final String NIGHT_SHIFT = "9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A";

	@Test
	public void batchDownloadGoesToTheListWhereADownloadedTrackCanBeDeleted() throws Exception {
		startHome();
		follow("ttr4cmd://store");
		// host.follow skips the fixed 500 ms run that follow adds; runUntil waits for the download
		// screen instead.
		host.follow("ttr4cmd://downloadbatch/" + GLASS_HARBOR + "," + NIGHT_SHIFT);
		assertTrue(host.runUntil(TTRDownloadViewActivity.class, 5000) instanceof TTRDownloadViewActivity);
		assertEquals("Downloading 1 of 2", ((TextView) host.front().findViewById(R.id.download_downloading_label)).getText().toString());
		assertTrue(host.runUntil(() -> "Downloading 2 of 2".equals(
				((TextView) host.front().findViewById(R.id.download_downloading_label)).getText().toString()), 10000));
		// Once both tracks are in, the program moves on to the level-select list.
		assertTrue(host.runUntil(TTRSelectLevelViewActivity.class, 10000) instanceof TTRSelectLevelViewActivity);
		host.run(100);
		assertEquals(3, host.screens());
		List<String> titles = titles();
		assertTrue(titles.toString(), titles.contains("Glass Harbor") && titles.contains("Night Shift"));

		ListView list = (ListView) host.front().findViewById(R.id.list);
		int row = titles.indexOf("Night Shift");
		// setSelection scrolls the row into view, but getChildAt counts only visible children, so
		// the row's index is shifted by getFirstVisiblePosition. For example, row 7 with first
		// visible position 5 is child 2.
		list.setSelection(row);
		host.run(100);
		host.longPress(list.getChildAt(row - list.getFirstVisiblePosition()));
		// The first item of the menu that the long press brings up deletes the track.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run(100);
		assertFalse(titles().contains("Night Shift"));
		assertNull(TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(NIGHT_SHIFT));
		assertFalse(new File(Application.instance().getExternalFilesDir(), "Tracks/" + NIGHT_SHIFT + ".track").exists());
		assertTrue(titles().contains("Glass Harbor"));
	}

	/** The titles of the list's rows, by position, with "" for the other rows. */
	private List<String> titles() {
		ListView list = (ListView) host.front().findViewById(R.id.list);
		List<String> titles = new ArrayList<String>();
		// Rows whose item is not a TTRTrack give an empty string, so each index in the result
		// still matches a list position.
		for (int i = 0; i < list.getCount(); i++)
			titles.add(list.getItemAtPosition(i) instanceof TTRTrack ? ((TTRTrack) list.getItemAtPosition(i)).getTitle() : "");
		return titles;
	}
}
