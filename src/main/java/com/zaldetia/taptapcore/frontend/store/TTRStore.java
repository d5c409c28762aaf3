/*
 * Singleton that drives in-app purchases and keeps their state in `TTRPurchaseHistory`. A purchase
 * is recorded as requested and sent to the billing service. The billing callbacks move its record
 * to accepted, then to receipt received together with signed data and signature. Every in-flight
 * record holding both signed data and a signature is sent to the server, whose answer marks it
 * verified or not verified. Failures, cancellations and verifications are posted as notifications
 * carrying the item id and state name. Purchases fail straight away until the billing service has
 * reported support through `onBillingSupported(true)`.
 */
package com.zaldetia.taptapcore.frontend.store;

import android.util.Log;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.TTRPreprocessor;
import com.zaldetia.taptapcore.network.TTRConnection;

public class TTRStore extends NSObject implements PurchaseObserver {
    
	private static String TAG = "TTR_IAB";


	//====================================================================================
	// Singleton:
	//====================================================================================
	private static TTRStore instance;
	/**
	 * Created lazily on first call; construction registers with the billing response handler and
	 * starts verifying saved purchases, so the first call has these side effects.
	 */
	public static TTRStore instance() {
		if (instance == null) {
			instance = new TTRStore();
		}
		return instance;
	}
	
	
	private final TTRPurchaseHistory purchaseHistory = new TTRPurchaseHistory();

	/**
	 * Starts as Unknown and only becomes Supported in `onBillingSupported`, which `purchase`
	 * requires.
	 */
	private BillingServiceStatus billingServiceStatus = BillingServiceStatus.Unknown;
	private final BillingService billingService;
	
	private TTRStore()  {
		// Registers this store as the PurchaseObserver of the IAB service.
		ResponseHandler.register(this);
		
		billingService = new BillingService();
		billingService.setContext(Application.instance());

		if (!billingService.checkBillingSupported()) {
			Log.w(TAG, "checkBillingSupported returned false");
			billingServiceStatus = BillingServiceStatus.Unsupported;
		}
		
	    verifyPurchases();
	}
	
	public void verifyPurchases() {
		// For each saved purchase, send to server to verify and finish when we get a response
		for (String tortelixItemId : purchaseHistory.getPurchaseRecords()) {
			Log.d(TAG, "Attempting to verify purchase record for " + tortelixItemId);
			verifyPurchase(tortelixItemId);
		}
	}
	
	public boolean isPurchaseInFlight(String marketProductId, String tortelixItemId) {
		PurchaseStatus status = purchaseHistory.getPurchaseStatus(tortelixItemId);
		return (status != null && status.isInFlight());
	}
	
	public void purchase(String marketProductId, String tortelixItemId) {
		// Any pending receipts are resent for verification before the new purchase is handled.
		verifyPurchases();

        // A simulation switch or any status other than Supported (including Unknown) fails the
        // purchase with BillingNotSupported and posts the failure notification.
        if (TTRPreprocessor.shouldBillingServiceNotSupported() ||
        		billingServiceStatus != BillingServiceStatus.Supported) {
        	if (TTRPreprocessor.shouldBillingServiceNotSupported()) {
        		Log.e(TAG, "Simulating billing service not supported.");
        	}
			failPurchase(tortelixItemId, PurchaseStatus.BillingNotSupported);
        } else {
    		// Recorded as in flight before the request, so a request that fails right away is then
    		// overwritten with RequestPurchaseFailed.
    		purchaseHistory.updatePurchaseStatus(tortelixItemId, PurchaseStatus.PurchaseRequested);
    		if (!billingService.requestPurchase(marketProductId, tortelixItemId)) {
    			failPurchase(tortelixItemId, PurchaseStatus.RequestPurchaseFailed);
    		}
        }
	}
	
	
	//====================================================================================
	// PurchaseObserver implementation methods:
	//====================================================================================
    @Override
	public void onBillingSupported(boolean supported) {
    	Log.i(TAG, "onBillingSupported: " + supported);
    	billingServiceStatus = (supported ? BillingServiceStatus.Supported : BillingServiceStatus.Unsupported);
    }
    
    @Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		Log.i(TAG, "onRequestPurchaseResponse: " + request.mProductId + ", " + request.mDeveloperPayload + " - " + responseCode);
		final String tortelixItemId = request.mDeveloperPayload;  // we stored tortelixItemId in developerPayload
    	// Codes not listed leave the record unchanged and post nothing. User cancellation posts
    	// the cancelled notification, not the failure one.
    	switch (responseCode) {
    	case RESULT_DEVELOPER_ERROR:
    		failPurchase(tortelixItemId, PurchaseStatus.DeveloperError);
    		break;

    	case RESULT_SERVICE_UNAVAILABLE:
    		failPurchase(tortelixItemId, PurchaseStatus.ServiceUnavailable);
    		break;

    	case RESULT_BILLING_UNAVAILABLE:
    		failPurchase(tortelixItemId, PurchaseStatus.BillingUnavailable);
    		break;
    		
    	case RESULT_ITEM_UNAVAILABLE:
    		failPurchase(tortelixItemId, PurchaseStatus.ItemUnavailable);
    		break;
    		
    	case RESULT_ERROR:
			failPurchase(tortelixItemId, PurchaseStatus.Error);
			break;
    		
    	case RESULT_USER_CANCELED:
    		cancelPurchase(tortelixItemId, PurchaseStatus.UserCanceled);
    		break;
    		
    	case RESULT_OK:
    		// Purchase request was accepted.
    		purchaseHistory.updatePurchaseStatus(tortelixItemId, PurchaseStatus.PurchaseAccepted);
    		break;
    	}
    }

    @Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, String signedData, String signature) {
		Log.i(TAG, "onPurchaseStateChange purchaseState=" + purchaseState
				+ ", itemId=" + itemId + ", quantity=" + quantity
				+ ", purchaseTime=" + purchaseTime);
    	final String tortelixItemId = developerPayload; // we stored tortelixItemId in developerPayload
    	// A purchase stores its receipt and triggers verification. A refund updates the record
    	// without posting a notification. Other states are ignored.
    	switch (purchaseState) {
    	case PURCHASED:
    		receiptPurchase(tortelixItemId, PurchaseStatus.PurchaseReceiptReceived, signedData, signature);
    		break;
    		
    	case CANCELED:
    		failPurchase(tortelixItemId, PurchaseStatus.Canceled);
    		break;
    		
    	case REFUNDED:
    		purchaseHistory.updatePurchaseStatus(tortelixItemId, PurchaseStatus.Refunded);
    		break;
    	}
    }

    @Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		Log.i(TAG, "onRestoreTransactionsResponse responseCode=" + responseCode);
    }

	
	//====================================================================================
	// Internal methods:
	//====================================================================================
	@SelectorTarget
	public void setVerifyPurchaseStatusCode(NSDictionary result) {
		// When the failure simulation is on, the result is dropped and the record stays in flight.
		if (TTRPreprocessor.shouldFailVerifyPurchaseStatusCode()) {
			Log.e(TAG, "Simulating failure to receive purchase verification from server.");
		} else {
			int statusCode = result.intForKey("statusCode");
			String tortelixItemId = result.stringForKey("item_id");
			// Status 1 marks the purchase verified and 0 marks it not verified. Any other code
			// leaves the record unchanged, so it is retried on the next `verifyPurchases`.
			if (statusCode == 1) {
				successPurchase(tortelixItemId, PurchaseStatus.PurchaseVerified);
			} else if (statusCode == 0) {
				failPurchase(tortelixItemId, PurchaseStatus.ReceiptNotVerified);
			}
		}
	}

	private void receiptPurchase(String tortelixItemId, PurchaseStatus status, String signedData, String signature) {
		purchaseHistory.updatePurchaseStatus(tortelixItemId, status, signedData, signature);
		
		// Saving the receipt first makes this record pass the in-flight and signature checks in
		// `verifyPurchase`.
		verifyPurchases();
	}
	
	private void verifyPurchase(String tortelixItemId) {
		// Settled records are skipped. For example, a Verified or Canceled record is never sent
		// again.
		if (!purchaseHistory.getPurchaseStatus(tortelixItemId).isInFlight()) {
			Log.d(TAG, "  Skipping, purchase is not in flight.");
			return;
		}
		
		String signedData = purchaseHistory.getSignedData(tortelixItemId);
		if (signedData == null) {
			Log.d(TAG, "  Skipping, purchase has no signed data.");
			return;
		}

		String signature = purchaseHistory.getSignature(tortelixItemId);
		if (signature == null) {
			Log.d(TAG, "  Skipping, purchase has no signature.");
			return;
		}

		if (TTRPreprocessor.shouldCorruptSignature()) {
			Log.e(TAG, "Simulating corrupted signature on verifyPurchase call.");
			// Appends a marker so the server receives a signature that does not match, for testing
			// the not-verified path.
			signature += "-CORRUPTED";
		} 
		
		TTRConnection.connection().verifyPurchaseWithSignedDataSignatureTortelixItemIdentifierReceiverAndKey(
				signedData, signature, tortelixItemId, this, "verifyPurchaseStatusCode");
	}
	
	private void successPurchase(String tortelixItemId, PurchaseStatus status) {
		purchaseHistory.updatePurchaseStatus(tortelixItemId, status);
		postNotification(tortelixItemId, TTRConnection.kTTRItemReceiptWasVerifiedNotificationName, status);
	}
	
	private void failPurchase(String tortelixItemId, PurchaseStatus status) {
		purchaseHistory.updatePurchaseStatus(tortelixItemId, status);
		postNotification(tortelixItemId, TTRConnection.kTTRItemFailedToBePurchasedNotificationName, status);
	}
	
	
	private void cancelPurchase(String tortelixItemId, PurchaseStatus status) {
		purchaseHistory.updatePurchaseStatus(tortelixItemId, status);
		postNotification(tortelixItemId, TTRConnection.kTTRItemPurchasingWasCancelledNotificationName, status);
	}

	private void postNotification(String tortelixItemId, String notification, PurchaseStatus status) {
		// The user info holds the item id under "item_id" and the status constant name under
		// "state".
		NSDictionary userInfo = NSDictionary.dictionaryWithObjectsAndKeys(
				tortelixItemId, "item_id",
				status.toString(), "state");
		NSNotificationCenter.defaultCenter().postNotificationNameObjectAndUserInfo(notification, this, userInfo);
	}
	
	
	private enum BillingServiceStatus {
		Unknown,
		Unsupported,
		Supported
	}
}
