/*
 * Purchase states stored by the purchase history, each flagged as in flight or settled; stored
 * records are turned back into these values with `fromString`.
 */
package com.zaldetia.taptapcore.frontend.store;

public enum PurchaseStatus {
	Unknown(false),
	/**
	 * Only this and the next two states count as in flight, which is what allows a record to be
	 * sent for server verification.
	 */
	PurchaseRequested(true),
	PurchaseAccepted(true),
	PurchaseReceiptReceived(true),
	PurchaseVerified(false),
	BillingNotSupported(false),
	RequestPurchaseFailed(false),
	DeveloperError(false),
	ServiceUnavailable(false),
	BillingUnavailable(false),
	ItemUnavailable(false),
	Error(false),
	ReceiptNotVerified(false),
	Canceled(false),
	Refunded(false),
	UserCanceled(false),
	;
	private final boolean isInFlight;
	
	private PurchaseStatus(boolean isInFlight) {
		this.isInFlight = isInFlight;
	}
	
	public boolean isInFlight() {
		return isInFlight;
	}
	
	
	/**
	 * Null and any string that is not an exact, case-sensitive constant name give Unknown. For
	 * example, "Refunded" yields Refunded, but "refunded" yields Unknown.
	 */
	public static PurchaseStatus fromString(String statusString) {
		PurchaseStatus status;
		if (statusString == null) {
			status = PurchaseStatus.Unknown;
		} else {
			try {
				status = PurchaseStatus.valueOf(statusString);
			} catch (IllegalArgumentException e) {
				status = PurchaseStatus.Unknown;
			}
		}
		return status;
	}
}
