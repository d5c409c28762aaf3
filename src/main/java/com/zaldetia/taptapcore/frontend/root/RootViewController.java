/*
 * Static navigation helpers that open, close and replace Android activities, always acting on
 * whatever `Activity.current()` returns. Most screen changes go through `startActivity`, which
 * plays a right-to-left wipe sound first. `goBack` and `goHome` play the reverse sound and log a
 * "navigation" analytics event naming the screen being left. Game start depends on the static
 * `selectedGameType`, so `startGameWithNumberOfPlayersAndGameType` (or another setter of that
 * field) must run before `startGame`. Home navigation also hands any pending interstitial messages
 * to `showPopupMessages` and then clears them from the app delegate.
 */
package com.zaldetia.taptapcore.frontend.root;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.zalmevia.analytics.DMOAnalytics;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadViewActivity;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.frontend.home.TTRHomeViewActivity;
import com.zaldetia.taptapcore.frontend.pregame.TTRSelectLevelViewActivity;
import com.tortelix.taptapcore.RootViewController.TTRGameType;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRSoundPool;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.FeaturedViewActivity;
import com.tortelix.ttr.TTRChallengeInitiationViewActivity;
import com.tortelix.ttr.TTRChatViewActivity;
import com.tortelix.ttr.TTRPopupMessageViewActivity;
import com.tortelix.ttr.TTRPopupWebViewActivity;

import java.io.Serializable;
import java.util.List;

public class RootViewController extends NSObject
{
	/**
	 * Game type as an ordinal of `TTRGameType`; null until a game is first started, and kept
	 * between calls.
	 */
	private static Integer selectedGameType;
	
	/* This method will be used whenever the application starts a new Activity
	 */
	public static void startActivity(Intent intent) {
		TTRSoundPool.getInstance().playSystemSound(R.raw.wipe_rl);

		// Launched from the current activity, so the new screen stacks on top of it.
		Activity.current().startActivity(intent);
	}
	
	public static void goBack()
	{
		TTRSoundPool.getInstance().playSystemSound(R.raw.wipe_lr);
		String leavingView = Activity.current().getClass().getSimpleName();
		// Arguments are value-key pairs ended by null, giving {button_pressed: "Back", from_view:
		// <simple class name>}.
		NSDictionary context = NSDictionary.dictionaryWithObjectsAndKeys("Back", "button_pressed", leavingView,
				"from_view", null);
		// Logging is skipped when no analytics manager exists yet; navigation still proceeds.
		if (DMOAnalytics.unsafeSharedAnalyticsManager() != null) {
			DMOAnalytics.sharedAnalyticsManager().logAnalyticsEventWithContext("navigation", context);
		}
		// Screens with their own history handle Back themselves; the local file view only does so
		// while it has a page to return to, otherwise it falls through to `finish()`.
		if (Activity.current() instanceof TTLocalFileViewActivity) {
			TTLocalFileViewActivity lvc = (TTLocalFileViewActivity) Activity.current();
			if (lvc.canGoBack()) {
				lvc.goBack();
				return;
			}
		} else if (Activity.current() instanceof FeaturedViewActivity) {
			FeaturedViewActivity fva = (FeaturedViewActivity) Activity.current();
			fva.goBack();
			return;
		} else if (Activity.current() instanceof TTRChatViewActivity){
			TTRChatViewActivity cva = (TTRChatViewActivity) Activity.current();
			cva.goBack();
			return;
		}
		// Reached for any other screen, or a local file view with no history, and closes the
		// current activity.
		Activity.current().finish();
		
	}
	
	public static void goBackHome()
	{
		goHome(true, null);
	}
	
	public static void goHomeInitial(Uri uri)
	{
		goHome(false, uri);
	}
	
	/**
	 * `isBackMovement` selects the sound and slide animation for a Back-to-home move; `false` is
	 * the first arrival, which may carry a launch URI and shows queued interstitial messages.
	 */
	private static void goHome(boolean isBackMovement, Uri uri)
	{
		if (isBackMovement)
			TTRSoundPool.getInstance().playSystemSound(R.raw.wipe_lr);
		
		String leavingView = Activity.current().getClass().getSimpleName();
		NSDictionary context = NSDictionary.dictionaryWithObjectsAndKeys("Home", "button_pressed", leavingView,
				"from_view", null);
		if (DMOAnalytics.unsafeSharedAnalyticsManager() != null) {
			DMOAnalytics.sharedAnalyticsManager().logAnalyticsEventWithContext("navigation", context);
		}
		Intent intent = new Intent(Activity.current(), TTRHomeViewActivity.class);
		if (uri != null)
			intent.setData(uri);
		
		// The page address is "<default scheme>://pages/home#home", with the scheme taken from the
		// app delegate.
		intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.URL", TTRAppDelegate.sharedDelegate().defaultURLScheme() + "://pages/home" + "#home");
		// Clears any activities above an existing home screen instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Activity.current().startActivity(intent);
		if (isBackMovement)
			Activity.current().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		else if (TTRAppDelegate.sharedDelegate().interstitialMessages() != null) {
			showPopupMessages(TTRAppDelegate.sharedDelegate().interstitialMessages());
			// Cleared after showing so the same interstitials are not shown again on a later
			// initial home visit.
			TTRAppDelegate.sharedDelegate().setInterstitialMessages(null);
		}
	}
	
	public static void downloadTrack(TTRDownloadableItem item) {
		Intent intent = new Intent(Activity.current(), TTRDownloadViewActivity.class);
		intent.setAction("com.tortelix.taptapcore.TTRDownloadViewActivity.DOWNLOAD_ITEM");
		intent.putExtra("DOWNLOAD_ITEM", item);
		startActivity(intent);
	}
	
	public static void downloadTracks(NSArray<TTRDownloadableItem> items) {
		// The whole list is packed into one string token; a null token means packing failed, and
		// an error dialog is shown instead of opening the download screen.
		String token = TTRDownloadViewActivity.serialize(items);
		if (token == null) {
			new AlertDialog.Builder(Activity.current())
				.setTitle("Error")
				.setMessage("Could not start downloading files.")
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
		} else {
			Intent intent = new Intent(Activity.current(), TTRDownloadViewActivity.class);
			intent.setAction("com.tortelix.taptapcore.TTRDownloadViewActivity.DOWNLOAD_ITEMS");
			intent.putExtra("DOWNLOAD_ITEMS", token);
			startActivity(intent);
		}
	}
	
	public static void startGameWithNumberOfPlayersAndGameType(int numberOfPlayers, int gameType) {
		// Only the game type is kept; it drives the branch taken in `startGame`.
		selectedGameType = gameType;
		startGame();
	}
	
	/**
	 * Precondition: `selectedGameType` must be non-null, because it is unboxed here. A quick game
	 * starts straight away on a random local track. Any other type opens level selection.
	 */
	public static void startGame() {
		// A quick match plays a random local track
		if (selectedGameType.intValue() == TTRGameType.kQuickGameType.ordinal()) {
			TTRTrack track = TTRLocalTrackDatabase.sharedDatabase().randomTrack();
			// With no local tracks nothing happens and no screen changes.
			if (track == null)
				return;
			// A stored difficulty of null falls back to level 1.
			Integer level = NSUserDefaults.standardUserDefaults().integerForKey("TTRLastGameDifficultyLevel");
			com.tortelix.taptapcore.RootViewController.getInstance().startGame
				(TTRGameType.kQuickGameType, track, level == null ? 1 : level); }
		else {
			Intent intent = new Intent(Activity.current(), TTRSelectLevelViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	public static void getMoreMusic() {
		// Builds "<default scheme>://pages/store/#featured" and lets the app delegate route it
		// like any other command URL.
		String homeURLString = TTRAppDelegate.sharedDelegate().defaultURLScheme() + "://pages/store" + "/#featured";
		NSURL homeURL = NSURL.URLWithString(homeURLString);
		TTRAppDelegate.sharedDelegate().handleCommandURL(null, homeURL);
	}
	

	public static void displayPopupWebViewControllerWithURL(NSURL url) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
		  url.toUri(), Activity.current(), TTRPopupWebViewActivity.class);
		
		startActivity(intent);
	}
	
	public static void dismissPopupWebViewController()
	{
		// Only closes the current screen if it is the popup web view, so calling this elsewhere
		// does nothing.
		if (Activity.current() instanceof TTRPopupWebViewActivity)
			Activity.current().finish();
	}
	
	public static void emailActivity(String subject, String body, String mimeType)
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		emailIntent.setType(mimeType);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);  
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);  

		// Started directly rather than through `startActivity`, so no wipe sound plays.
		Activity.current().startActivity(emailIntent);

	}
	public static void challengeInitiationViewActivity(String challengeID)
	{
		Intent intent = new Intent(Activity.current(), TTRChallengeInitiationViewActivity.class);
		intent.putExtra("com.tortelix.ttr.extra.CHALLENGE_ID", challengeID);
		startActivity(intent);
	}
	
	public static void showPopupMessages(List<NSDictionary> messages)
	{
		// A null or empty list opens nothing.
		if (messages == null || messages.size() == 0)
			return;
		
		Intent intent = new Intent(Application.instance(), TTRPopupMessageViewActivity.class);
		// The list is cast to `Serializable`; a list type that does not implement it throws
		// `ClassCastException` here.
		intent.putExtra("com.tortelix.ttr.extras.EXTRA_MESSAGES", (Serializable)messages);
		Activity.current().startActivity(intent);
	}
}
