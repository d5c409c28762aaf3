/*
 * Serves a campaign of four tracks with promoType 0 to 3 and checks how each gate behaves once the
 * promo manager holds its code. In the track list, the row at position 4 has an artwork overlay
 * and the row at position 5 has none. A type 1 track opens a redeem screen that refuses a wrong
 * code, holds the right code once its mobile site is closed, and starts the download on submit. A
 * type 3 track opens a partner-app screen whose button opens the appStore link; back then starts
 * the download.
 */
package com.zaldetia.taptapcore.frontend.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The promotion campaign: its overlay in the list, and the code and partner-app gates of downloads. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest extends StartScenario {
	/**
	 * The campaign JSON as get_promo_info returns it: codeList holds the accepted codes and
	 * appStore the partner app's link. screenAsset names an image for keys 1 to 3 under a ${Host}
	 * prefix. Each trackList entry has a promoType, and the type 2 entry adds checkinMatch with
	 * the venue name.
	 */
	static final String CAMPAIGN = "{\"pingRate\": 3600, \"codeList\": [\"HARBOR42\"],"
			+ " \"appStore\": {\"android\": \"market://details?id=com.partner.radio\"},"
			+ " \"screenAsset\": {\"cdnPrefix\": \"http://${Host}/promo/\", \"version\": 1,"
			+ " \"1\": {\"1x\": \"code.jpg\"}, \"2\": {\"1x\": \"checkin.jpg\"}, \"3\": {\"1x\": \"app.jpg\"}},"
			+ " \"campaign\": {\"trackList\": [{\"trackId\": \"6F0A3C5E-1B2D-4E8F-9A7B-3C4D5E6F7A8B\", \"promoType\": 1},"
			+ " {\"trackId\": \"9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A\", \"promoType\": 3},"
			+ " {\"trackId\": \"3E4F5A6B-7C8D-4E9F-A0B1-C2D3E4F5A6B7\", \"promoType\": 2, \"checkinMatch\": \"Harbor Hall\"},"
			+ " {\"trackId\": \"7C8D9E0F-1A2B-4C3D-9E4F-5A6B7C8D9E0F\", \"promoType\": 0}]}}";

	@Test
	public void promotedTracksShowTheOverlayAndTheirDownloadsPassTheirGates() throws Exception {
		serve(dataWith("methods/get_promo_info.json", CAMPAIGN));
		host.launch();
		homePage();
		// The code list arrives after home shows, so the test polls until the first code is
		// HARBOR42 before any gated link is followed.
		assertTrue(host.runUntil(() -> TTRPromoManager.getInstance().getPromoCode(0).equals("HARBOR42"), 10000));
		assertEquals(1, server.calls("get_promo_info").size());

		follow("ttr4cmd://oneplayergame");
		ListView list = (ListView) host.front().findViewById(R.id.list);
		// overlay is a private field of TTRTrackArtworkView, so reflection reads it from each
		// row's icon view.
		Field overlay = Class.forName("com.zaldetia.taptapcore.frontend.commonviews.TTRTrackArtworkView").getDeclaredField("overlay");
		overlay.setAccessible(true);
		assertNotNull(overlay.get(list.getChildAt(4).findViewById(R.id.icon)));
		assertNull(overlay.get(list.getChildAt(5).findViewById(R.id.icon)));
		host.back();

		follow("ttr4cmd://store");
		follow("ttr4cmd://download/6F0A3C5E-1B2D-4E8F-9A7B-3C4D5E6F7A8B");
		TTRPromoRedeemActivity redeem = (TTRPromoRedeemActivity) host.front();
		View root = (View) redeem.findViewById(R.id.get_submit_button).getParent();
		assertEquals(32, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
		EditText code = (EditText) redeem.findViewById(R.id.code_entry);
		// A code missing from codeList brings up the Invalid code alert, which is dismissed before
		// the next tap.
		code.setText("WRONG1");
		host.tap(redeem.findViewById(R.id.get_submit_button));
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
		assertEquals("Invalid code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The mobile site opens in a web view inside the redeem screen. A back key down and up
		// hides that web view and leaves the redeem screen open.
		host.tap(redeem.findViewById(R.id.get_mobile_site_button));
		WebView site = (WebView) redeem.findViewById(R.id.fb_web);
		assertEquals("http://promo.ttr4.invalid/facebook/", site.getUrl());
		redeem.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		redeem.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, site.getVisibility());
		// Once the site is closed, the entry holds the campaign's code, so submitting it starts
		// the download and finishes the redeem screen.
		assertEquals("HARBOR42", code.getText().toString());
		host.tap(redeem.findViewById(R.id.get_submit_button));
		assertTrue(host.runUntil(TTRDownloadViewActivity.class, 5000) instanceof TTRDownloadViewActivity);
		assertTrue(redeem.isFinishing());
		host.back();

		Thread.sleep(1000);
		follow("ttr4cmd://download/9D8C7B6A-5F4E-4D3C-8B2A-1F0E9D8C7B6A");
		TTRPromoAppActivity app = (TTRPromoAppActivity) host.front();
		host.tap(app.findViewById(R.id.app_button));
		assertEquals("market://details?id=com.partner.radio", host.opened.get(host.opened.size() - 1).getDataString());
		// Back from the partner-app screen, after the store link was opened, goes on to the
		// download.
		host.back();
		assertTrue(host.runUntil(TTRDownloadViewActivity.class, 5000) instanceof TTRDownloadViewActivity);
		assertTrue(app.isFinishing());
	}
}
