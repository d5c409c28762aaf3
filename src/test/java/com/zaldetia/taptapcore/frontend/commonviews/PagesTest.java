/*
 * Drives the store and profile pages through ttr4cmd links followed from the home page, using the
 * host and server that StartScenario sets up. A page command opens a TTLocalFileViewActivity whose
 * web view loads local HTML at a base URL with a fragment. In-page links and back are answered by
 * scripts run in that same web view. A back past the page's first location, or the pages/home
 * command, returns to the home screen, leaving one screen.
 */
package com.zaldetia.taptapcore.frontend.commonviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The page commands from the home page's links: other pages, their history, home. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends StartScenario {
	@Test
	public void pageLinksOpenPagesWalkTheirHistoryAndGoHome() throws Exception {
		startHome();
		follow("ttr4cmd://store");
		TTLocalFileViewActivity store = (TTLocalFileViewActivity) host.front();
		assertEquals("store", store.pageIdentifier());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(host.page()).getLastLoadDataWithBaseURL();
		assertEquals("http://html.ttr4.invalid/localfiles/store/#featured", page.baseUrl);
		assertTrue(page.data, page.data.contains("<h1>Rhythm Game</h1>") && page.data.contains("<h2>Store</h2>"));

		// Once the page reports that it loaded, the program runs a focus script in the web view;
		// lastScript reads the last URL loaded there.
		follow("ttr4cmd://pagedidload/store");
		assertEquals("javascript:Focus.focus()", lastScript());
		follow("ttr4cmd://pages/store/#track");
		assertEquals("javascript:Navigator.clientLocationUpdate('ttr4cmd://pages/store/#track');", lastScript());
		follow("ttr4cmd://back");
		// Back inside the page moves to the earlier location by script, while the same store
		// activity stays in front.
		assertEquals("javascript:Navigator.clientLocationUpdate('ttr4cmd://pages/store/#featured');", lastScript());
		assertSame(store, host.front());
		Thread.sleep(1000);
		follow("ttr4cmd://back");
		// A back with no earlier location left in the page leaves the store and returns home.
		assertTrue(host.front() instanceof TTRHomeViewActivity);

		follow("ttr4cmd://profile");
		assertEquals("profile", ((TTLocalFileViewActivity) host.front()).pageIdentifier());
		assertEquals("http://html.ttr4.invalid/localfiles/profile/#profile", shadowOf(host.page()).getLastLoadDataWithBaseURL().baseUrl);
		follow("ttr4cmd://pages/home");
		assertTrue(host.front() instanceof TTRHomeViewActivity);
		// pages/home goes back to the existing home screen rather than opening another, so only
		// one screen is left.
		assertEquals(1, host.screens());
	}
}
