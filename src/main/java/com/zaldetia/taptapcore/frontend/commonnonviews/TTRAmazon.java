/*
 * Opens the store app's album detail view, falling back to the marketplace listing for that app
 * and then to an error dialog, and logs a "buy_album" analytics event that records which of the
 * three happened. A package-added receiver also logs an "install_detect" event when the store's
 * package is installed.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.amazon.mp3store.MP3Store;
import com.android.marketplace.Marketplace;
import com.zalmevia.analytics.DMOAnalytics;
import com.dratefen.ios.foundation.NSDictionary;

/**
 * Provides an interface to watch for install of the MP3 Store.
 * 
 */
public class TTRAmazon {

	/**
	 * Each call registers a new receiver, so calling it twice would log the install event twice.
	 * The "package" scheme is needed because package-added broadcasts carry a package: data URI,
	 * and a filter without that scheme would not match them.
	 */
	public static void watchForInstalls(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		context.registerReceiver(new PackageBroadcastReceiver(), filter);
	}

	/**
	 * Tries the outcomes in order and logs the action string for the one that happened: "mp3store"
	 * if the album view opened, "marketplace" if the store app's listing opened instead, and
	 * otherwise "error" plus an alert.
	 */
	public static void showAlbumDetail(Context context, String trackId, String asinAlbum, String asinTrack) {
		if (MP3Store.showAlbumDetail(context, asinAlbum, asinTrack)) {
			sendBuyAlbumAnalyticEvent("mp3store", trackId, asinAlbum, asinTrack);
		} else {
			if (Marketplace.showApplicationDetails(context, MP3Store.Component.getPackageName())) {
				sendBuyAlbumAnalyticEvent("marketplace", trackId, asinAlbum, asinTrack);
			} else {
				sendBuyAlbumAnalyticEvent("error", trackId, asinAlbum, asinTrack);
				new AlertDialog.Builder(context)
						.setTitle("Error")
						.setMessage(
								"Could not start the Amazon MP3 Store, it is either not installed or running in an unsupported locale.")
						.setPositiveButton("ok", null)
						.create()
						.show();
			}
		}
	}

	/**
	 * Null ids become empty strings so that every key is present in the event. The dictionary
	 * arguments are value-then-key pairs. If no shared analytics manager exists, the event is
	 * silently dropped.
	 */
	public static void sendBuyAlbumAnalyticEvent(String action, String trackId, String asinAlbum, String asinTrack) {
		NSDictionary event = NSDictionary.dictionaryWithObjectsAndKeys(action, "action",
					trackId != null ? trackId : "", "track_id",
					asinAlbum != null ? asinAlbum : "", "asin_album",
					asinTrack!= null ? asinTrack : "", "asin_track");

		DMOAnalytics sharedAnalyticsManager = DMOAnalytics.unsafeSharedAnalyticsManager();
		if (null != sharedAnalyticsManager) {
			sharedAnalyticsManager.logAnalyticsEventWithContext("buy_album", event);
		}
	}

	private static class PackageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String packageName = getPackageName(intent);
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					&& MP3Store.Component.getPackageName().equals(packageName)) {
				sendBuyAlbumAnalyticEvent("install_detect", null, null, null);
			}
		}

		/**
		 * For a URI such as package:com.example.app, getSchemeSpecificPart returns
		 * "com.example.app", the bare package name that onReceive compares with the store's
		 * package.
		 */
		private String getPackageName(Intent intent) {
			Uri uri = intent.getData();
			return uri != null ? uri.getSchemeSpecificPart() : null;
		}
	};

}
