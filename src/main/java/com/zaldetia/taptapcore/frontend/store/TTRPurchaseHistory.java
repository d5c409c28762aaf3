/*
 * Keeps one record per item id in a dictionary loaded from "purchase_status.plist" in the app's
 * external files directory. Each record holds a status name plus, once received, signed data and a
 * signature. Every status update changes the in-memory record and then rewrites the whole file.
 */
package com.zaldetia.taptapcore.frontend.store;

import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptapcore.PathUtils;

public class TTRPurchaseHistory {

	private static String TAG = "TTR_IAB";

	private String purchaseHistoryPath() {
		return PathUtils.combine(Application.instance().getExternalFilesDir(), "purchase_status.plist");
	}
	/**
	 * Field initializers run before the constructor body, so the file is read first and the null
	 * check below sees the loaded result.
	 */
	private NSDictionary purchaseRecords = NSDictionary.dictionaryWithContentsOfFile(purchaseHistoryPath());

	public TTRPurchaseHistory() {
		// A null load result is replaced with an empty dictionary, so lookups and writes always
		// have a map to use.
		if (purchaseRecords == null) {
			purchaseRecords = NSDictionary.dictionary();
		}
	}

	private void writePurchaseRecords() {
		// The bool value indicates whether the file is saved atomically, that is,
		// whether it is first written to a temporary file and then the temporary file
		// is renamed to the specified name.
		purchaseRecords.writeToFileAtomically(purchaseHistoryPath(), true);
	}

	private NSDictionary getPurchaseRecord(String tortelixItemId) {
		return purchaseRecords.dictionaryForKeySafe(tortelixItemId);
	}

	NSArray<String> getPurchaseRecords() {
		return purchaseRecords.allKeys();
	}
	
	PurchaseStatus getPurchaseStatus(String tortelixItemId) {
		// The stored status string is turned back into the enum; a missing or unknown string gives
		// Unknown.
		return PurchaseStatus.fromString(getPurchaseRecord(tortelixItemId).stringForKey("status"));
	}

	String getSignedData(String tortelixItemId) {
		return getPurchaseRecord(tortelixItemId).stringForKey("signedData");
	}

	String getSignature(String tortelixItemId) {
		return getPurchaseRecord(tortelixItemId).stringForKey("signature");
	}
	
	void updatePurchaseStatus(String tortelixItemId, PurchaseStatus status) {
		updatePurchaseStatus(tortelixItemId, status, null, null);
	}
	
	/**
	 * Null `signedData` or `signature` leaves any previously stored value in place, so later
	 * status-only updates keep the receipt needed for verification.
	 */
	void updatePurchaseStatus(String tortelixItemId, PurchaseStatus status, String signedData, String signature) {
		Log.d(TAG, "updatePurchaseStatus: " + status + " for " + tortelixItemId + " (signedData=" + signedData + ", signature=" + signature + ")");
		NSDictionary purchaseRecord = getPurchaseRecord(tortelixItemId);
		purchaseRecord.setObjectForKey(status.toString(), "status");
		if (signedData != null) {
			purchaseRecord.setObjectForKey(signedData, "signedData");
		}
		if (signature != null) {
			purchaseRecord.setObjectForKey(signature, "signature");
		}
		// Puts the record back under its id before saving, so it is in the map that gets written.
		purchaseRecords.setObjectForKey(purchaseRecord, tortelixItemId);
		writePurchaseRecords();
	}
}
