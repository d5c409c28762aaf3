/*
 * Stand-in for the market's in-app billing dispatcher: it hands the billing service's replies to
 * the registered observer.
 */
package com.android.vending.billing;

public class ResponseHandler {
	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver observer) {
		ResponseHandler.observer = observer;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (observer != null)
			observer.onBillingSupported(supported);
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode code) {
		if (observer != null)
			observer.onRequestPurchaseResponse(request, code);
	}

	static synchronized void purchaseResponse(Consts.PurchaseState state, String productId, int quantity, long time,
			String developerPayload, String signedData, String signature) {
		if (observer != null)
			observer.onPurchaseStateChange(state, productId, quantity, time, developerPayload, signedData, signature);
	}
}
