/*
 * Starts the featured screen directly on a page, follows a link within it, and checks that back
 * first returns to the earlier page and then closes the screen to home.
 */
package com.tortelix.ttr;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.Host;

/** The featured web screen shows the web page it is started with; back walks its history. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedViewTest extends StartScenario {
	@Test
	public void showsTheWebPageAndBackWalksItsHistoryThenCloses() throws Exception {
		startHome();
		String featured = "http://services.ttr4.invalid/featured/";
		// An explicit intent carries the page address as its data, so the screen opens on exactly
		// that URL.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(featured), Host.application(), FeaturedViewActivity.class));
		assertEquals(featured, host.page().getUrl());
		follow(featured + "week");
		assertEquals(featured + "week", host.page().getUrl());

		// The first back stays on the screen and goes one page back; the second one, with no
		// history left, closes the screen.
		follow("ttr4cmd://back");
		assertTrue(host.front() instanceof FeaturedViewActivity);
		assertEquals(featured, host.page().getUrl());
		Thread.sleep(1000);
		follow("ttr4cmd://back");
		assertTrue(host.front() instanceof TTRHomeViewActivity);
	}
}
