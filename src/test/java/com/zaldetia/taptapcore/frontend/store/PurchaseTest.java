/*
 * Walks a premium track through the store. A download request brings up an offer, which is
 * declined. A purchase while the billing service's static paid flag is unset ends in a cancel that
 * both the page and the purchase history see. After the flag is set, a second purchase is verified
 * with the server. The settings row that restores purchases then opens the download screen.
 */
package com.zaldetia.taptapcore.frontend.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.vending.billing.BillingService;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadViewActivity;
import com.zaldetia.taptapcore.frontend.loading.StartScenario;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A track sold in the store: the offer, a purchase the market does not get paid for, then a paid
 * one, which the settings' restore downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends StartScenario {
	private static final String GOLD_RUSH = "3E4F5A6B-7C8D-4E9F-A0B1-C2D3E4F5A6B7";

	@Test
	public void unpaidPurchaseIsCancelledAndAPaidOneIsVerifiedAndDownloads() throws Exception {
		startHome();
		follow("ttr4cmd://pages/store/#track");
		follow("ttr4cmd://download/" + GOLD_RUSH);
		host.run(500);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Premium track", shadowOf(offer).getTitle());
		assertEquals("Gold Rush is sold in the store.", shadowOf(offer).getMessage());
		// Declining the offer leaves the store page in front for the purchase links that follow.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		follow("ttr4cmd://purchase/gold.rush/" + GOLD_RUSH);
		host.run(500);
		assertTrue(lastScript(), lastScript().startsWith("javascript:Store.purchaseCanceled(") && lastScript().contains("UserCanceled"));
		NSDictionary history = NSDictionary.dictionaryWithContentsOfFile(Application.instance().getExternalFilesDir() + "/purchase_status.plist");
		// The history is stored as purchase_status.plist in the external files dir, and its text
		// must record the cancel.
		assertTrue(String.valueOf(history), String.valueOf(history).contains("UserCanceled"));
		follow("ttr4cmd://purchasecheck/gold.rush/" + GOLD_RUSH);
		// The false argument shows that no purchase of the track is still in progress after the
		// cancel.
		assertEquals("javascript:Store.purchaseInProgress('gold.rush', '" + GOLD_RUSH + "', false);", lastScript());

		Field paid = BillingService.class.getDeclaredField("paid");
		paid.setAccessible(true);
		// paid is a static field, so set is given null in place of an object.
		paid.set(null, true);
		Thread.sleep(1000);
		follow("ttr4cmd://purchase/gold.rush/" + GOLD_RUSH);
		host.run(1000);
		// Exactly one verification call goes to the server.
		assertEquals(1, server.calls("purchase_verify").size());
		assertTrue(lastScript(), lastScript().startsWith("javascript:Store.purchaseSuccess(") && lastScript().contains("PurchaseVerified"));

		follow("ttr4cmd://options");
		host.tap(settingsRow(11));
		// The positive button confirms the restore, which asks the server once for the purchased
		// tracks and opens the download screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(TTRDownloadViewActivity.class, 5000) instanceof TTRDownloadViewActivity);
		assertEquals(1, server.calls("get_tracks_purchased").size());
	}
}
