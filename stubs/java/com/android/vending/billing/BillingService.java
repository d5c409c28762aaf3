/*
 * Stand-in for the market's in-app billing service, which no device here has. It answers unpaid:
 * billing is reported as not supported, and no purchase request is sent.
 */
package com.android.vending.billing;

import android.content.Context;

public class BillingService {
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

	public void setContext(Context context) {
	}

	/**
	 * The answer goes to the observer; true means the question was asked.
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}
}
