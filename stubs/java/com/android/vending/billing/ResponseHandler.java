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
}
