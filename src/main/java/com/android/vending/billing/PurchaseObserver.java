package com.android.vending.billing;

/**
 * Callbacks for in-app billing events.
 */
public interface PurchaseObserver {
    
	/**
	 * @param supported true if in-app billing is supported.
	 */
	void onBillingSupported(boolean supported);
    
    /**
     * @param requestPurchase the purchase request that returned a response
     * @param responseCode the result of the request
     */
    void onRequestPurchaseResponse(BillingService.RequestPurchase requestPurchase, Consts.ResponseCode responseCode);
    
    /**
     * Called when the purchase state of an item changes.
     */
    void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
					long purchaseTime, String developerPayload, String signedData, String signature);
    
    /**
     * @param request the RestoreTransactions request that returned a response
     * @param responseCode the result of the request
     */
    void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
