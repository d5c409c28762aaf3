/*
 * Serves a copy of the data in which one track's artwork checksum file does not match, then
 * downloads that track. The download screen's label shows Retrying, then Failed, and no track is
 * stored. A second download, of another track, is stopped with Cancel, which returns to the store
 * page, again with nothing stored. label reads the status text afresh each time runUntil polls it.
 */
package com.zaldetia.taptapcore.frontend.download;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file that fails its checksum is tried again, then the download fails; Cancel stops one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest extends StartScenario {
	private static final String GLASS_HARBOR = "6F0A3C5E-1B2D-4E8F-9A7B-3C4D5E6F7A8B";

	@Test
	public void aBadChecksumRetriesThenFailsAndCancelStops() throws Exception {
		// dataWith copies the served data and replaces only this one file, so every other file
		// keeps its own checksum.
		serve(dataWith("services.ttr4.invalid/tracks/" + GLASS_HARBOR + "/artwork.png.md5", "0123456789abcdef0123456789abcdef"));
		host.launch();
		homePage();
		follow("ttr4cmd://store");
		host.follow("ttr4cmd://download/" + GLASS_HARBOR);
		host.runUntil(TTRDownloadViewActivity.class, 5000);
		// Retrying must be seen before Failed; each runUntil polls the label until its text
		// matches or the time runs out.
		assertTrue(host.runUntil(() -> label().equals("Retrying"), 5000));
		assertTrue(host.runUntil(() -> label().equals("Failed"), 10000));
		// Three tries of the file, and the album art the screen shows.
		assertEquals(4, server.requests.stream().filter(r -> r.path.endsWith("/artwork.png")).count());
		assertNull(TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(GLASS_HARBOR));

		// Back leaves the failed download screen for the store page before the next link is
		// followed.
		host.back();
		host.follow("ttr4cmd://download/9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A");
		host.runUntil(TTRDownloadViewActivity.class, 5000);
		host.tap(host.front().findViewById(R.id.download_cancel));
		host.run(3000);
		assertTrue(host.front() instanceof TTLocalFileViewActivity);
		assertNull(TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID("9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A"));
	}

	private String label() {
		return ((TextView) host.front().findViewById(R.id.download_downloading_label)).getText().toString();
	}
}
