/*
 * Stand-in for the market's in-app billing service, which no device here has. It answers as the
 * market does for a player who does not pay: billing is supported, and each purchase request
 * comes back cancelled by the user. Only a test may set the private paid to true: the market then
 * reports the item purchased, with a receipt signed by the market's key. Its answers reach the
 * program through ResponseHandler on the main thread, as the market's broadcasts do.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingService {
	private static final String MARKET_KEY = "stand-in market receipts";
	private static boolean paid = false;

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	private final Handler market = new Handler(Looper.getMainLooper());

	public void setContext(Context context) {
	}

	/**
	 * The answer goes to the observer; true means the question was asked.
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	/** The request is taken; the market's answer follows. */
	public boolean requestPurchase(final String productId, final String developerPayload) {
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		market.post(new Runnable() {
			public void run() {
				if (!paid) {
					ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
					return;
				}
				ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
				long time = System.currentTimeMillis();
				String receipt = "{\"productId\":\"" + productId + "\",\"purchaseTime\":" + time + ",\"developerPayload\":\""
						+ developerPayload + "\"}";
				ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, 1, time, developerPayload, receipt, sign(receipt));
			}
		});
		return true;
	}

	private static String sign(String receipt) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(MARKET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(receipt.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
