package com.zaldetia.taptapcore.frontend.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A track promoted by a venue check-in: signing in to the check-in service, checking in, then the download. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends StartScenario {
	@Test
	public void checkingInAtThePromotedVenueLetsTheDownloadGoOn() throws Exception {
		// PromoTest.CAMPAIGN is shared, so both tests serve the same campaign, whose type 2 entry
		// names Harbor Hall.
		serve(dataWith("methods/get_promo_info.json", PromoTest.CAMPAIGN));
		host.launch();
		homePage();
		// The code list arrives after home shows, so the test polls for it before following the
		// gated link.
		assertTrue(host.runUntil(() -> TTRPromoManager.getInstance().getPromoCode(0).equals("HARBOR42"), 10000));
		follow("ttr4cmd://store");
		follow("ttr4cmd://download/3E4F5A6B-7C8D-4E9F-A0B1-C2D3E4F5A6B7");
		assertTrue(host.front() instanceof TTRPromoCheckinActivity);
		// The check-in gate holds the download back, so no track request has gone out yet.
		assertTrue(server.calls("get_track").isEmpty());

		host.tap(host.front().findViewById(R.id.checkin_button));
		assertEquals("https://foursquare.com/oauth2/authenticate?client_id=YOUR_FOURSQUARE_CLIENT_ID&response_type=token&redirect_uri=ttr4cmd://4squareoauth",
				host.opened.get(0).getDataString());
		assertTrue(host.runUntil(() -> !server.calls("get_track").isEmpty(), 10000));
		host.run(2000);
		assertTrue(host.front() instanceof TTLocalFileViewActivity);
		assertEquals("Premium track", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(1, server.requests.stream().filter(r -> r.path.equals("/v2/checkins/add")).count());
		assertEquals("v-harbor-hall", server.requests.stream().filter(r -> r.path.equals("/v2/checkins/add")).findFirst().get().fields.get("venueId"));
	}
}
