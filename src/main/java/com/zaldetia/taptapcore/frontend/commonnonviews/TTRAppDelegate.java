/*
 * Acts as the app's shared application delegate: at launch it seeds user defaults, starts the ad
 * and promo requests, asks the server for featured information, loads the local track database and
 * reacts to a launch push notification. Command URLs in the app's own scheme, coming from web
 * views or from outside the app, go through handleCommandURL, which maps the URL host to
 * activities, dialogs, store calls, track downloads or JavaScript replies. Server replies arrive
 * later through @SelectorTarget setters named after the keys passed with each request. Those
 * setters fill shared state: featured information, startup image download progress, the current ad
 * batch and the purchase URLs the purchase dialog's buttons open.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.zalmevia.analytics.DMOAnalytics;
import com.zalmevia.analytics.DMOJSON;
import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.dratefen.ios.uikit.UIApplication;
import com.dratefen.ios.uikit.UIDevice;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.Actionable;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.facebook.FacebookConnectController;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.frontend.live.FourSquareManager;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.zaldetia.taptapcore.frontend.live.TTRPromoCheckinActivity;
import com.zaldetia.taptapcore.frontend.live.TTRPromoManager;
import com.zaldetia.taptapcore.frontend.pregame.TTRDifficultySelectActivity;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.zaldetia.taptapcore.frontend.settings.TutorialViewActivity;
import com.zaldetia.taptapcore.frontend.store.TTRStore;
import com.zaldetia.taptapcore.live.Downloader;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.RootViewController.TTRGameType;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRLocationCache;
import com.tortelix.taptapcore.TTRSoundPool;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.AudioCalibration;
import com.tortelix.ttr.CSAppSpecificSettingsController;
import com.tortelix.ttr.TTRChatViewActivity;
import com.tortelix.ttr.TTRGameActivity;
import com.tortelix.ttr.TTRPlayOnlineViewActivity;
import com.tortelix.ttr.TTRPopupMessageViewActivity;
import com.tortelix.ttr.TTRSettingsViewActivity;

import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

public class TTRAppDelegate extends Tapplication
		implements
			TTRChallengeAcceptor.TTRChallengeAcceptorDelegate {
	
	/**
	 * Posted with a null object at the end of every setFeaturedInformation call, including when
	 * offline data is used in place of a server reply.
	 */
	public static final String TTRFeaturedInfoBecameAvailableNotification = "TTRFeaturedInfoBecameAvailableNotification";
	
	/**
	 * Backward and forward wipe sounds; the play_sound command's "back" and "forward" names play
	 * these same raw resources.
	 */
	public final static int kTTRBackwardSound = R.raw.wipe_lr;
	public final static int kTTRForwardSound = R.raw.wipe_rl;
	public final static int kTTRChangeTabSound = R.raw.difficulty_level;
	
	/**
	 * Assigned in init and returned by sharedDelegate(), so it stays null until init has run.
	 */
	private static TTRAppDelegate sharedDelegate;
	
	/**
	 * Size of purchaseURLStrings: index 0 belongs to the purchase dialog's left (negative) button
	 * and index 1 to its right (positive) button.
	 */
	public final static int kTTRAppNumberOfPurchaseURLStrings = 2;	
	private static String TAG = "TTR";
	private static String defaultURLScheme = null;
	
	/**
	 * Kept so the get_ads request made during launch has its connection held by this object while
	 * the reply is pending.
	 */
	private DMOBackendConnection adConnection;
	/**
	 * Copy of the "content" dictionary from the last ad reply; adsForGroup reads it and falls back
	 * to an empty dictionary while it is null.
	 */
	private NSDictionary currentBatch;
	
	// UIAlertView delegate members.
	private final String[] purchaseURLStrings = new String[kTTRAppNumberOfPurchaseURLStrings];
	
	private NSDictionary featuredInformation;
	/**
	 * Rebuilt from the "settings" array each time featured information is set.
	 */
	private NSArray<NSDictionary> pushSettingsArray;
	/**
	 * Non-null only while a startup image download is running; startupImageDownloadProgress clears
	 * it once the download finishes, whether or not it failed.
	 */
	private Downloader startupImageDownloader;
	private String startupImageTempPath;
	/**
	 * URL of the image being downloaded; it is written to user defaults only after the file has
	 * been moved into place.
	 */
	private String startupImageURLStr;
	private boolean navigatingToLocalFile;
	private String pushNotificationDeviceTokenString;
	private String lastPageURL;
	private TTRChallengeAcceptor challengeAcceptor;
	private FacebookConnectController facebookController;
	private boolean playerAuthenticated;
	/**
	 * Set from a launch push notification's "url" field and handed on by a zero-delay selector
	 * call.
	 */
	private NSURL commandToHandle;
	
	/**
	 * Taken from videoPower/interstitial in the featured information; it is reset to 0 first, so
	 * it stays 0 when that key is absent.
	 */
	private int showTransitionalInterstitial;
	
	public static TTRAppDelegate sharedDelegate() {
		return sharedDelegate;
	}
	
	public boolean playerAuthenticated() {
		return playerAuthenticated;
	}
	
	@Override
	@SelectorTarget
	public TTRAppDelegate init() {
		// The base class is initialised before the static shared instance is published.
		super.init();
		lastPageURL = null;
		sharedDelegate = this;
		return null;
	}
	
	public NSArray<NSDictionary> pushSettingsArray() {
		return pushSettingsArray;
	}
	
	/**
	 * Launch sequence. Defaults are written only when their key is absent, so a value the user has
	 * changed survives later launches. The connection and featured-information request are started
	 * before super runs. A push notification in the launch options is checked last: its challenge
	 * is scheduled and counted as handled, while a url command is only scheduled.
	 */
	@Override
	public boolean applicationDidFinishLaunchingWithOptions(
			final UIApplication application, NSDictionary launchOptions) {
		// Prevent the device from going to sleep when the main event loop is
		// sitting idle.
		application.setIdleTimerDisabled(true);
		
		// Initialize any calibration stuff.
		AudioCalibration.init();
		
		// The ad request starts before anything else that touches the network; its reply comes
		// back to adRequestCompleteAndUserData.
		performAdRequest();
		TTRPromoManager.getInstance().startPromoManagerPingThread();
		
		if(!NSUserDefaults.standardUserDefaults().contains("kTTRDisplayOnlineAvatars")) {
			// Online avatars default to on, except on first-generation devices, where they default
			// to off.
			NSUserDefaults.standardUserDefaults().setBooleanForKey(!UIDevice.currentDevice.isFirstGeneration(),
					"kTTRDisplayOnlineAvatars");
		}		
		
		if(!NSUserDefaults.standardUserDefaults().contains("kTTRPlayStartupSound")) {
			NSUserDefaults.standardUserDefaults().setBooleanForKey(true,
					"kTTRPlayStartupSound");
		}
		
		if(!NSUserDefaults.standardUserDefaults().contains("kTTRUseDefaultTheme")) {
			NSUserDefaults.standardUserDefaults().setBooleanForKey(false,
					"kTTRUseDefaultTheme");
		}
		
		pushNotificationDeviceTokenString = null;
		// Badge, sound and alert notification types.
		application.registerForRemoteNotificationTypes(7);
		
		// coreSocialBecameReady refreshes playerAuthenticated once core social is ready; false
		// asks for no loading view.
		coreSocialReadyTargetActionAndShowLoadingViewIfNeededInternal(this,
				new Selector("coreSocialBecameReady"), false);
		
		application.setStatusBarHidden(true);
		connection = TTRConnection.connection();
		// The key "featuredInformation" matches the @SelectorTarget setter setFeaturedInformation,
		// which receives the server's reply.
		TTRConnection.connection().sendFeaturedInformationToAndKey(this,
				"featuredInformation");
		// Read now and refreshed later by coreSocialBecameReady and
		// tapplicationDidFinishAuthentication.
		playerAuthenticated = CSPerson.localPerson().authenticated();
		
		boolean URLWasHandled = super.applicationDidFinishLaunchingWithOptions(
				application, launchOptions);
		
		// Load the database.
		TTRLocalTrackDatabase.sharedDatabase().tracks();
		// Runs after tracks() so that the database is loaded before unused themes are removed.
		TTRLocalTrackDatabase.sharedDatabase().removeUnusedThemes();
		
		if(NSUserDefaults.standardUserDefaults().boolForKey(
				TTRLiveConnection.kTapLiveSettingShouldSendLocation)) {
			// The location cache is created only when the user allows location to be sent.
			TTRLocationCache.sharedCache();
		}
		
		NSDictionary remoteNotification = launchOptions
				.dictionaryForKey("UIApplicationLaunchOptionsRemoteNotificationKey");
		if(remoteNotification != null) {
			NSDictionary apsInfo = remoteNotification.dictionaryForKey("aps");
			if(apsInfo != null) {
				String challengeId = apsInfo.stringForKey("challenge_hash");
				String urlMessage = apsInfo.stringForKey("url");
				// A challenge hash wins over a url when the notification carries both. Delay 0.0
				// defers the call until after launch has returned, so it runs once the app is set
				// up.
				if(challengeId != null && challengeId.length() > 0) {
					performSelectorWithObjectAfterDelay(
							new Selector("startChallengeWithId"), challengeId,
							0.0);
					// A challenge counts as handling the launch; the url branch below leaves the
					// value returned by super unchanged.
					URLWasHandled = true;					
				} else if(urlMessage != null && urlMessage.length() > 0) {
					commandToHandle = NSURL.URLWithString(urlMessage);
					performSelectorWithObjectAfterDelay(
							new Selector("handleCommandURL"), commandToHandle,
							0.0);
				}
			}
		}
		
		return URLWasHandled;
	}
	
	/**
	 * Reads kTTRUsesShakes as a nullable Boolean, so an unset key gives true and only an explicit
	 * false turns shakes off.
	 */
	public boolean hasShakes() {
		Boolean usesShakes = NSUserDefaults.standardUserDefaults()
				.booleanForKey("kTTRUsesShakes");
		// Shakes are enabled unless the setting says otherwise.
		return usesShakes != null ? usesShakes.booleanValue() : true;
	}
	
	public boolean areShakesDisabled() {
		return !hasShakes();
	}
	
	NSDictionary randomOfflineFeaturedInformation() {
		return CSAppSpecificSettingsController
				.randomOfflineFeaturedInformation();
	}
	
	/**
	 * Downloads into a random UUID-named file in the "startupImage" cache directory. Progress is
	 * reported to startupImageDownloadProgress, which moves the finished file to startupImagePath
	 * ("current" in the same directory).
	 */
	private void downloadStartupImage(String remoteImageURL)  {
		UUID uuid = java.util.UUID.randomUUID();
		String fileName = uuid.toString();
		String documentsPath = Application.instance().getInternalCacheDir(
				"startupImage");
		startupImageTempPath = PathUtils.combine(documentsPath, fileName);
		startupImageDownloader = Downloader
				.newDownloadURLToDelegateAndSelector(remoteImageURL,
						startupImageTempPath, this, new Selector(
								"startupImageDownloadProgress"));
	}
	
	public NSDictionary featuredInformation() {
		return featuredInformation;
	}
	
	/**
	 * Returns null both when no featured information has arrived yet and when it has no
	 * "featuredButton" entry.
	 */
	public NSDictionary featuredButton() {
		NSDictionary retVal = featuredInformation != null ? (NSDictionary) featuredInformation
				.get("featuredButton") : null;
		return retVal;
	}
	
	@SelectorTarget
	public void setFeaturedInformation(NSDictionary newFeaturedInformation) {
		if(newFeaturedInformation == null)
			newFeaturedInformation = randomOfflineFeaturedInformation();
		
		String networkMagic = newFeaturedInformation.stringForKey("networkMagic");
		if(networkMagic != null) {
			NSString.boolValue(networkMagic);
		}
		
		String restrictedTrackingString = newFeaturedInformation
				.stringForKey("analytics_logger");
		// Only the exact value "ALL" changes anything here, and only once the analytics manager
		// exists; restricted tracking is never turned back on at this point.
		if(restrictedTrackingString != null
				&& restrictedTrackingString.equals("ALL")
				&& DMOAnalytics.unsafeSharedAnalyticsManager() != null) {
			DMOAnalytics.sharedAnalyticsManager()
					.setRestrictedTracking(false);
		}
		
		featuredInformation = newFeaturedInformation.copy();
		// Save off the offline messages.
		if(interstitialMessages == null
				&& featuredInformation.containsKey("interstitials")) {
			interstitialMessages = featuredInformation
					.arrayForKey("interstitials");
		}
		
		pushSettingsArray = NSArray.arrayWithCollection(featuredInformation
				.arrayForKey("settings"));
		
		if(featuredInformation.containsKey("TapTapDanceAppStoreURL")) {
			NSUserDefaults.standardUserDefaults().setObjectForKey(
					featuredInformation.stringForKey("TapTapDanceAppStoreURL"),
					"TapTapDanceAppStoreURL");
		}
		
		startupImageURLStr = featuredInformation.stringForKey("loadingSrc");
		int shouldShowInterstitial = 0;
		if(featuredInformation.containsKey("videoAds"))
			shouldShowInterstitial = NSString.intValue(featuredInformation
					.dictionaryForKey("videoAds").stringForKey("bootup"));
		
		// The bootup video interstitial is suppressed for players who are not authenticated.
		if( !CSPerson.localPerson().authenticated() )
			shouldShowInterstitial = 0;
		
		showTransitionalInterstitial = 0;
		if(featuredInformation.containsKey("videoPower"))
			showTransitionalInterstitial = NSString.intValue(featuredInformation
					.dictionaryForKey("videoPower").stringForKey("interstitial"));
		
		if(shouldShowInterstitial == 0 && showTransitionalInterstitial != 0) {
		}
		
		// Worked trace, first run with loadingSrc "X": the first-try flag is false, so the stored
		// URL and image are removed and the flag is set, with no download. On a later call with
		// "X", the flag is true and the stored URL is null, which differs from "X", so the
		// download starts.
		if(startupImageURLStr == null
				|| startupImageURLStr.length() <= 0
				|| NSUserDefaults.standardUserDefaults().boolForKey(
						"kTTRFirstTryToGetStartupScreen") == false) {
			// We either don't have an image, or this is the first run of a
			// newer build. (Or both.)
			NSUserDefaults.standardUserDefaults().removeObjectForKey(
					"kTTRStartupImageURLString");
			NSUserDefaults.standardUserDefaults().setBooleanForKey(true,
					"kTTRFirstTryToGetStartupScreen");
			// Remove the existing image.
			Out<NSError> error = new Out<NSError>();
			// The error result is collected but not inspected, so a missing file here does not
			// stop the rest of the method.
			NSFileManager.defaultManager().removeItemAtPathAndError(
					startupImagePath(), error);
		} else {
			String oldStartupURLStr = NSUserDefaults.standardUserDefaults()
					.stringForKey("kTTRStartupImageURLString");
			// An unchanged URL keeps the image already cached; only a different URL triggers
			// deletion and a new download.
			if(!startupImageURLStr.equals(oldStartupURLStr)) {
				// The image is available, but is not the same as before. Delete
				// the existing one and download the new one.
				NSUserDefaults.standardUserDefaults().removeObjectForKey(
						"kTTRStartupImageURLString");
				Out<NSError> error = new Out<NSError>();
				NSFileManager.defaultManager().removeItemAtPathAndError(
						startupImagePath(), error);
				
				downloadStartupImage(startupImageURLStr);
			}
		}
		
		NSNotificationCenter.defaultCenter().postNotificationNameAndObject(
				TTRFeaturedInfoBecameAvailableNotification, null);
	}
	
	public String longAppName() {
		return NSBundle.mainBundle().infoDictionary()
				.stringForKey("kTTRLongAppName");
	}
	
	// Selector called once core social is ready.
	@SelectorTarget
	public void coreSocialBecameReady(Object sender) {
		// Refreshes the cached authentication state once core social has finished starting up.
		playerAuthenticated = CSPerson.localPerson().authenticated();
	}
	
	/** Override from base class and do extra functionality */
	@Override
	public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(
			UIApplication application, String devToken) {
		NSDictionary devTkDict = NSDictionary.dictionary();
		devTkDict.setObjectForKey(devToken, "device_token");
		// The token is sent only when at least one notification type is enabled, but it is stored
		// in the field below either way.
		if(application.enabledRemoteNotificationTypes() != 0) {
			// Try to submit the info, regardless of whether or not it's been submitted before.
			TTRConnection.connection().submitDeviceTokenInformation(devTkDict);
		}
		pushNotificationDeviceTokenString = devToken;
	}
	
	// Override to turn off parent functionality
	@Override
	public void applicationDidFailToRegisterForRemoteNotificationsWithError(
			UIApplication application, NSError error) {
	}
	
	@Override
	public void applicationDidReceiveRemoteNotification(UIApplication application,
			NSDictionary dict) {
		NSDictionary apsDict = dict.dictionaryForKey("aps");
		String challengeId = apsDict.stringForKey("challenge_hash");
		String alertMessage;
		NSDictionary alertDict = apsDict.dictionaryForKey("alert");
		if(alertDict != null)
			alertMessage = alertDict.stringForKey("body");
		else
			alertMessage = apsDict.stringForKey("alert");
		
		final String url = apsDict.stringForKey("url");
		
		if((challengeId == null || challengeId.length() <= 0) && url != null
				&& url.length() > 0) {
			if(Activity.current() instanceof TTRGameActivity) {
				return;
			}
		}
	}
	
	/**
	 * Copies the settings and logs a "game_start" analytics event with track, difficulty, game
	 * type, player count and shake settings. The event is logged only when the analytics manager
	 * already exists. The track entry must be present, since its fields are read without a null
	 * check.
	 */
	public void startGameWithSettings(NSDictionary settings_in) {
		NSDictionary settings = settings_in.copy();
		TTRTrack track = (TTRTrack) settings.objectForKey("track");
		Integer level = settings.integerForKey("level");
		Integer gameType = settings.integerForKey("kTTRGameType");
		Integer numberOfPlayers = settings.integerForKey("numberOfPlayers");
		Boolean shakesDisabled = settings.booleanForKey("shakesDisabled");		
		
		NSDictionary trackingDict = NSDictionary.dictionaryWithObjectsAndKeys(
				track.getUniqueID(), "track_uid", track.getTitle(),
				"track_title", track.getArtist(), "track_artist", level,
				"difficulty_level", gameType, "game_type", numberOfPlayers,
				"num_players", shakesDisabled, "shakes_disabled", null);					
		
		if(DMOAnalytics.unsafeSharedAnalyticsManager() != null) {
			DMOAnalytics.sharedAnalyticsManager()
					.logAnalyticsEventWithContext("game_start", trackingDict);
		}
	}
	
	// begin TTRWebView pass-through methods
	
	public String defaultURLScheme() {
		// Computed once and cached in a static field: the first scheme of the first entry under
		// CFBundleURLTypes in the bundle's info dictionary.
		if(defaultURLScheme == null) {
			List<Object> urlTypes = NSBundle.mainBundle().infoDictionary()
					.arrayForKey("CFBundleURLTypes");
			NSDictionary urlType = (NSDictionary) urlTypes.get(0);
			List<Object> urlSchemes = urlType
					.arrayForKey("CFBundleURLSchemes");
			defaultURLScheme = (String) urlSchemes.get(0);
		}
		return defaultURLScheme;
	}
	
	/**
	 * Null-safe: a null URL or a URL without a host gives false; otherwise the host must equal
	 * "download", ignoring case.
	 */
	public boolean isDownloadURL(NSURL url) {
		boolean ret = false;
		if(url != null) {
			String command = url.host();
			if(command != null) {
				ret = command.equalsIgnoreCase("download");
			}
		}
		return ret;
	}
	
	/**
	 * Dispatches a command URL on its host, ignoring case, and returns true when a branch handled
	 * it. URLs in any other scheme are refused at once. Branches that reply with JavaScript need a
	 * non-null sendingWebView; with null they fall through and the method ends with false.
	 */
	public boolean handleCommandURL(final TTRWebView sendingWebView, NSURL url) {
		if(!url.scheme().equals(defaultURLScheme())) {
			return false;
		}
		
		String command = url.host();
		
		// Every command except purchasecheck is logged to analytics with its name and full URL
		// before being dispatched.
		if( command != null && !command.equalsIgnoreCase("purchasecheck") )
		{
			NSDictionary trackingPointsDict = NSDictionary.dictionaryWithObjectsAndKeys(command, "ttrcmd_name", url.absoluteString(), "url_string",  null);
			
			if(DMOAnalytics.unsafeSharedAnalyticsManager() != null) 
			{
				
				DMOAnalytics.sharedAnalyticsManager().logAnalyticsEventWithContext("ttrcmd", trackingPointsDict);
			}
		}
		
		if(command.equalsIgnoreCase("4squareoauth")) {
			Intent intent = new Intent(Activity.current(),
					TTRPromoCheckinActivity.class);
			RootViewController.startActivity(intent);
			FourSquareManager.getInstance().setToken(url);
			return true;
		}
		
		// The page identifier is taken from the URL. If the current activity already shows that
		// page, the URL goes to it directly. "home" goes back to the root; any other page opens a
		// new local file activity with the URL as an extra.
		if(command.equalsIgnoreCase("pages")) {
			// Pull out page identifier.
			String pageIdentifier = TTLocalFileViewActivity
					.pageIdentifierFromURL(url);
			if(pageIdentifier == null) {
				return false;
			}
			
			// If current view controller is well established, and is refreshable, then reload;
			// otherwise make a new view controller.
			if(Activity.current() instanceof TTLocalFileViewActivity) {
				TTLocalFileViewActivity lvc = (TTLocalFileViewActivity) Activity
						.current();
				if(lvc.pageIdentifier().equals(pageIdentifier)) {
					// We've got our view controller already -- give it the command directly.
					lvc.handleCommandURL(url);
					return true;
				}
			}
			
			// Handle some things natively.
			if(pageIdentifier.equalsIgnoreCase("home")) {
				RootViewController.goBackHome();
			} else {
				Intent intent = new Intent(Activity.current(),
						TTLocalFileViewActivity.class);
				intent.putExtra(
						"com.zaldetia.taptapcore.frontend.commonviews.extra.URL", url.absoluteString());
				RootViewController.startActivity(intent);
			}
			return true;
		}
		
		if(command.equalsIgnoreCase("back")) {
			RootViewController.goBack();
			return true;
		}
		
		if(command.equalsIgnoreCase("play_sound")) {
			// relative URL is implicitly appended to host
			
			String resPath = url.resourceSpecifier();
			// Example: a resource specifier of "//play_sound/forward" becomes "forward". Any name
			// other than "forward" or "back" returns false.
			String soundName = resPath.replace("//play_sound/", "");
			
			if(soundName.equals("forward")) {
				TTRSoundPool.getInstance().playSystemSound(R.raw.wipe_rl);
				return true;
			} else if(soundName.equals("back")) {
				TTRSoundPool.getInstance().playSystemSound(R.raw.wipe_lr);
				return true;
			}
			
			return false;
		}
		
		if(command.equalsIgnoreCase("externalurl")) {
			// relative URL is implicitly appended to host
			
			String resPath = url.resourceSpecifier();
			// Example: "//externalurl/<target>" leaves "<target>". If it does not parse as a URL,
			// nothing is opened, but the command still counts as handled.
			String urlStr = resPath.replace("//externalurl/", "");
			
			NSURL finalURL = NSURL.URLWithString(urlStr);
			if(finalURL != null) {
				UIApplication.sharedApplication().openURL(finalURL);
			}
			return true;
		}
		
		if (command.equalsIgnoreCase("popup")) {
			// The path without its leading "/" is URL-decoded and split on "___". Example:
			// "/Hello___Hi" gives message "Hello" and title "Hi"; with no "___" the title stays
			// empty. With no parts at all, the method continues to the later checks.
			final String path = URLDecoder.decode(url.path().substring(1));
			
			NSArray<String> pathParts = NSString.componentsSeparatedByString(
					path, "___");
			if (pathParts.count() > 0) {
				String message = pathParts.objectAtIndex(0);
				String title = "";
				if (pathParts.count() > 1) {
					title = pathParts.objectAtIndex(1);
				}
								
				AlertDialog alert = new AlertDialog.Builder(Activity.current())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.create();
				
				alert.show();
				
				return true;
			}
		}
		
		if (command.equalsIgnoreCase("popupurl")) {
			{
				// relative URL is implicitly and always appended to host in TTRWebView
				String resPath = url.resourceSpecifier();
				String URLString = resPath.replace("//popupurl/", "");
				// "dismiss" closes both the popup web view and the popup message view. Any other
				// text is opened as a popup web view if it parses as a URL.
				if (URLString.equals("dismiss")) {
					RootViewController.dismissPopupWebViewController();
                                        TTRPopupMessageViewActivity.dismissCurrentView();
				} else {
					NSURL completeURL = NSURL.URLWithString(URLString);
					if (completeURL != null) {
						RootViewController.displayPopupWebViewControllerWithURL(completeURL);
					}
				}
				return true;
			}
		}
		
		if(command.equalsIgnoreCase("challenge")) {
			// The component at index 1 is taken as the challenge id. When there are fewer than two
			// components, nothing starts, but true is still returned.
			NSArray<String> pathComponents = NSString.pathComponents(url
					.path());
			if(pathComponents.count() >= 2) {				
				startChallengeWithId(pathComponents.objectAtIndex(1));
			}
			return true;
		}
		
		if(command.equalsIgnoreCase("download")) {
			String urlparts = url.resourceSpecifier();
			String trackGUID = urlparts.replace("//download/", "");
			TTRTrack track = TTRLocalTrackDatabase.sharedDatabase()
					.trackForUniqueID(trackGUID);
						
			NSURL appendableURL = NSURL
					.URLWithString(CSAppSpecificSettingsController.appEndpoint());
			
			// The local track is used directly only when it exists and the app endpoint is
			// unreachable. Otherwise the server is asked even for a local track, so that
			// setDownloadableTrack can compare versions. Its reply goes to the setters matching
			// the keys "downloadableTrack" and "purchaseInfo".
			if(track != null
					&& DMOReachability.sharedReachability()
					.internetConnectionStatusForURL(appendableURL) == DMONetworkStatus.NotReachable) {
				// use track
				Intent intent = new Intent(Activity.current(),
						TTRDifficultySelectActivity.class);
				intent.putExtra(
						"com.zaldetia.taptapcore.frontend.commonviews.extra.URL", track);
				RootViewController.startActivity(intent);
			} else {
				Tapplication.displayNetworkWaitMessage("Preparing");
				TTRConnection.connection().sendDownloadableSongWithIdToKeyAndPurchaseKey(
						trackGUID, this, "downloadableTrack", "purchaseInfo");
			}						
			
			return true;
		}
		
		if(command.equalsIgnoreCase("downloadbatch")) {
			String urlparts = url.resourceSpecifier();
			String trackGUIDsString = urlparts
					.replace("//downloadbatch/", "");
			// Example: "//downloadbatch/a,b,c" gives the ids a, b and c. Only when songsExist
			// accepts all of them does the first one open in difficulty select without a server
			// call.
			NSArray<String> trackGUIDs = NSString.componentsSeparatedByString(
					trackGUIDsString, ",");
			if(TTRLocalTrackDatabase.sharedDatabase().songsExist(trackGUIDs)) {
				// Don't bother calling to the remote server to get information about these
				// songs, since they're already downloaded.
				TTRTrack firstTrack = TTRLocalTrackDatabase.sharedDatabase()
						.trackForUniqueID(trackGUIDs.objectAtIndex(0));

				Intent intent = new Intent(Activity.current(),
						TTRDifficultySelectActivity.class);
				intent.putExtra(
						"com.zaldetia.taptapcore.frontend.commonviews.extra.URL", firstTrack);
				RootViewController.startActivity(intent);
			} else {
				TTRConnection.connection().sendDownloadableSongsWithIdsToKeyAndPurchaseKey(
						trackGUIDs, this, "downloadableTracks", "purchaseInfo");
			}
			return true;
		}
		
		if(command.equalsIgnoreCase("purchase")) {
			String resSpec = url.resourceSpecifier();			
			// Components at index 2 and 3 are read as the market id and the product id, so at
			// least four components are required; fewer are logged and return false.
			NSArray<String> components = NSString.pathComponents(resSpec);
			if( components.count() >= 4 )
			{
				String marketId = components.objectAtIndex(2);
				String productId = components.objectAtIndex(3);
				TTRStore.instance().purchase(marketId, productId);
				return true;			
			}
			else
			{
				Log.d(TAG, "ttr3cmd://purchase/ url has unexpected number of pathComponents.");
				return false;
			}			
		}
		
		if(command.equalsIgnoreCase("purchasecheck") && sendingWebView != null) {
			String resSpec = url.resourceSpecifier();			
			NSArray<String> components = NSString.pathComponents(resSpec);
			if( components.count() >= 4 )
			{
				String marketId = components.objectAtIndex(2);
				String productId = components.objectAtIndex(3);
				boolean result = TTRStore.instance().isPurchaseInFlight(marketId, productId);
				// Replies to the page with Store.purchaseInProgress(market, product, true|false).
				// Both ids are escaped because they come from the URL and are placed inside
				// single-quoted JavaScript strings.
				sendingWebView.executeJavaScript( "Store.purchaseInProgress('" + escapeJavaScriptString(marketId) + "', '" + escapeJavaScriptString(productId) + "', " + result + ");");
				return true;			
			}
			else
			{
				Log.d(TAG, "ttr3cmd://purchasecheck/ url has unexpected number of pathComponents.");
				return false;
			}			
		}
		
		if(command.equalsIgnoreCase("facebookconnect")) {
			// The controller is created lazily on first use and then reused. If the player is
			// already logged in, a dialog offers to log out instead of showing the login panel
			// again.
			if (facebookController == null) {
				facebookController = FacebookConnectController.controller();
			}
			if (!facebookController.isLoggedIn()) {
				facebookController.showLoginPanel(Activity.current());
			} else {				
				AlertDialog alert = new AlertDialog.Builder(Activity.current())
				.setTitle("Connected with Facebook")
				.setMessage("You are already connected with Facebook.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton("Logout", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						facebookController.logoutFromFacebook(Activity.current());
					}
				})
				.create();
				alert.show();
			}
			return true;
		}
		
		if(command.equalsIgnoreCase("updateuser")) {
			updateUserProfileFromNetwork();
			return true;
		}
		
		if(command.equalsIgnoreCase("tutorial")) {
			playTutorial();
			return true;
		}
		
		if(command.equalsIgnoreCase("store")) {			
			// Rewritten to the pages/store URL and dispatched again, so it goes through the pages
			// branch and is logged to analytics a second time, as "pages".
			NSURL homeURL = NSURL
					.URLWithString(sharedDelegate().defaultURLScheme()
							+ "://pages/store/#featured");
			sharedDelegate().handleCommandURL(sendingWebView, homeURL);
			return true;
		}
		
		if (command.equalsIgnoreCase("pagedidload") && sendingWebView != null) {
    		NSArray<String> pathComponents = NSString.pathComponents(url.path());
    		if (pathComponents.count() >= 2) {
    			String pageIdentifier = pathComponents.objectAtIndex(1);
    			// Only a web view hosted by a local file activity is told which page finished
    			// loading; otherwise the command is simply accepted.
    			if (sendingWebView.getContext() instanceof TTLocalFileViewActivity) {
    				TTLocalFileViewActivity vc = (TTLocalFileViewActivity)sendingWebView.getContext();
    				vc.pageDidLoad(pageIdentifier);
    			}
    		}
    		return true;
    	}
		
		// local goto pages functions up here
		if(command.equalsIgnoreCase("profile")) {
			// Like store, this rewrites to the pages/profile URL and dispatches it again through
			// this method.
			NSURL homeURL = NSURL
					.URLWithString(sharedDelegate.defaultURLScheme()
							+ "://pages/profile#profile");
			handleCommandURL(sendingWebView, homeURL);
			return true;
		}
		
		if(command.equalsIgnoreCase("chat")) {
			chat();
			return true;
		} else if(command.equalsIgnoreCase("clear_notifications")) {
			UIApplication.sharedApplication().setApplicationIconBadgeNumber(0);
			return true;
		} else if(command.equalsIgnoreCase("confirmfirstrun")) {
			String longAppName = longAppName();
			if(StringUtil.isNullOrEmpty(longAppName)) {
				longAppName = "Tap Tap Revenge";
			}
			
			String message = "We've sent you a verification email. Quit "
					+ longAppName
					+ " and verify profile ownership to complete the login process.";
			
			AlertDialog alert = new AlertDialog.Builder(Activity.current())
			.setTitle("Verify Profile")
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Activity.finishAll();
				}
			})
			.create();
			alert.show();
			
			return true;
			
		} else if(command.equalsIgnoreCase("oneplayergame")) {
			RootViewController.startGameWithNumberOfPlayersAndGameType(1, TTRGameType.kNormalGameType.ordinal());
			return true;
		} else if(command.equalsIgnoreCase("quickgame")) {
			RootViewController.startGameWithNumberOfPlayersAndGameType(1, TTRGameType.kQuickGameType.ordinal());
			return true;
		} else if(command.equalsIgnoreCase("onlinemenu")) {
			playOnlineStartingWithRoom(null);
			return true;
		}
		else if(command.equalsIgnoreCase("me") && sendingWebView != null) {
			CSPerson person = CSPerson.localPerson();

			// Each missing value is replaced by "" for strings or -1 for numbers before the
			// dictionary is turned into JSON, so the page always receives every key.
			NSDictionary dictionary = NSDictionary.dictionaryWithObjectsAndKeys(
					coalesce(person.getUsername(), ""),
				"username",
					coalesce(UIDevice.currentDevice.getUidInfo(), ""),
				"uidInfo",
					coalesce(person.getLevel(), -1),
				"level",
					coalesce(person.getNextLevel(), -1),
				"next_level",
					coalesce(person.getNewCoins(), -1),
				"new_coins",
					coalesce(person.getPoints(), -1),
				"points",
					coalesce(person.getTotalCoins(), -1),
				"total_coins",
					coalesce(person.getPercentage(), -1),
				"percentage",
					coalesce(API_KEY(), ""),
				"api_key",
					coalesce(person.getPointsNeededForCurrentLevel(), -1),
				"points_needed_for_current_level",
					coalesce(person.getPointsNeededForNextLevel(), -1),
				"points_needed_for_next_level",
					coalesce(UIApplication.sharedApplication().applicationIconBadgeNumber(), -1),
				"notification_count",
				null);

			final String json = DMOJSON.JSONStringFromDictionary(dictionary);
			String javaScript = "Me.onLoad("+json+")";
			
			sendingWebView.stringByEvaluatingJavaScriptFromString(javaScript, new Actionable<String>() {
				@Override
				public void action(String retVal) {
					// The page is expected to answer "ok"; any other result, including null,
					// triggers Me.onError in the same web view.
					if (retVal == null || !retVal.equals("ok")) {
						sendingWebView.executeJavaScript("Me.onError('Me.onLoad failed');");
					}
				}});
			return true;
		}
		else if(command.equalsIgnoreCase("share")) {
			NSArray<String> pathComponents = NSString.pathComponents(url.path());
			final String message;
			// The message is the percent-unescaped component at index 1 with "\n#TTR\n" appended;
			// with no such component it is empty.
			if (pathComponents.count() > 1)
				message = NSString.stringByReplacingPercentEscapes(pathComponents.objectAtIndex(1)) + "\n#TTR\n";
			else
				message = "";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Activity.current())
			.setTitle("Share")
			.setItems(
					new String[] { "Email" },
					 new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list has a single entry, so index 0 is the only choice that
							// leads to an email.
							if (which == 0) {
								shareEmail(message);
							}					
						}
					})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(true);

			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		else if( command.equalsIgnoreCase("options"))
		{
			RootViewController.startActivity( new Intent(Activity.current(), TTRSettingsViewActivity.class) );
			return true;
		}		
		else if(command.equalsIgnoreCase("challenge_via_profile")) {
			NSArray<String> pathComponents = NSString.pathComponents(url.path());
			if(pathComponents.count() >= 1) {
			}
			return true;
		} else if( command.equalsIgnoreCase("amazonmp3") )
		{
			NSArray<String> replayDataComponents = NSString.pathComponents(url.path());
			final String puid;
			final String trackAsin;
			
			if( replayDataComponents.count() >= 2 )
			{
				puid = replayDataComponents.objectAtIndex(1);
			}
			else
			{
				puid = null;
			}
			
			if( replayDataComponents.count() >= 3 )
			{
				trackAsin = replayDataComponents.objectAtIndex(2);
			}
			else
			{
				trackAsin = null;
			}
			
			final Activity activity = Activity.current();
			TTRAmazon.showAlbumDetail( activity, null, puid, trackAsin );
			
			return true;
		}
		else if( command.equalsIgnoreCase("installcheck") && sendingWebView != null)
		{
			// ttr3cmd://installcheck/<package name>
			NSArray<String> replayDataComponents = NSString.pathComponents(url.path());
			final String packageName;
			
			if( replayDataComponents.count() >= 2 )
			{
				packageName = replayDataComponents.objectAtIndex(1);
			}
			else
			{
				packageName = null;
			}
			
			try
			{
				// Example reply for an installed package: Packages.installCheck('name', true,
				// versionCode, 'versionName'). When the package is not found, the reply carries
				// only the name and false.
				final PackageInfo pi = Application.instance().getPackageManager().getPackageInfo( packageName, 0 );
				sendingWebView.executeJavaScript( "Packages.installCheck('" + escapeJavaScriptString(packageName) + "', true, " + pi.versionCode + ", '" + escapeJavaScriptString(pi.versionName) + "');" );
			}
			catch( final PackageManager.NameNotFoundException e )
			{
				sendingWebView.executeJavaScript( "Packages.installCheck('" + escapeJavaScriptString(packageName) + "', false);" );
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean applicationHandleOpenURL(UIApplication application, NSURL url) {
		// URLs in the app's own scheme are treated as commands with no sending web view; all
		// others are handed to the base class.
		boolean isCommand = url.scheme().equals(defaultURLScheme());
		
		if(isCommand) {
			return handleCommandURL(null, url);
		} else {
			return super.applicationHandleOpenURL(application, url);
		}
	}
	
	
	/**
	 * Builds an email whose subject is the long app name plus " Rocks" and whose body is the
	 * shared message followed by a blank line and a link.
	 */
	private void shareEmail(String messageToShare) {
		final TTRAppDelegate delegate = TTRAppDelegate.sharedDelegate();
		String longAppName = delegate.longAppName();
		
		String bodyMessage = messageToShare
			+ "\n"
			+ "\n"
			+ "http://bit.ly/ecF22G";
		
		RootViewController.emailActivity( longAppName + " Rocks", bodyMessage, "text/html" );
	}
	
	private void shareTwitter(String messageToShare) {
	}
	
	private void shareFacebook(String messageToShare) {		
		TTRAppDelegate delegate = TTRAppDelegate.sharedDelegate();
		String longAppName = delegate.longAppName();
		Bundle parameters = new Bundle();
		parameters.putString("name", longAppName);
		parameters.putString("description", messageToShare);
		parameters.putString("link", "http://bit.ly/dFuCMv");
		FacebookConnectController.controller().publishFeed(Activity.current(), parameters, null);		
	}

	@Override
	protected void tapplicationDidFinishAuthentication(String sessId) {
		// A non-empty session id marks the player as authenticated; a null or empty id leaves the
		// flag as it was.
		if(sessId != null && sessId.length() > 0) {
			playerAuthenticated = true;
		}
	}
	
	/**
	 * Returns the first argument unless it is null. Because T is inferred from both arguments, a
	 * numeric value and its default of -1 share one boxed type.
	 */
	private static <T> T coalesce(T str, T alt) {
		return str == null ? alt : str;
	}
	
	private static String escapeJavaScriptString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Backslash must be escaped together with the quotes, or an escaped quote could be
			// undone by a preceding backslash in the input.
			if(c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if(c < 0x20 || c == '<' || c == '>' || c == '&'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/** @brief  Determine whether or not we should download a song.
	 */
	@SelectorTarget
	public void setDownloadableTrack(TTRDownloadableItem downloadableTrack) {		
		// Called with the server's reply to a download command. A null item downloads nothing and
		// opens nothing. A track with no local copy is downloaded. A local copy is replaced only
		// when its version is strictly lower: local 3 against server 4 downloads, 4 against 4
		// opens difficulty select with the local track.
		Tapplication.dismissNetworkWaitMessage();

		boolean shouldDownload = downloadableTrack != null;
		TTRTrack existingTrack = downloadableTrack != null ? TTRLocalTrackDatabase.sharedDatabase()
				.trackForUniqueID(downloadableTrack.getUniqueIdentifier()) : null;
		if(existingTrack != null) {
			// If the track does exist, then we need to check to see if it's
			// newer than the version that's local.
			shouldDownload = existingTrack.getVersion() < downloadableTrack
					.getVersion();
		}
		if(shouldDownload)
			RootViewController.downloadTrack(downloadableTrack);
		else if(existingTrack != null) {
			// Do not download, but still go into the difficulty select
			// activity.
			Intent intent = new Intent(Activity.current(),
					TTRDifficultySelectActivity.class);
			intent.putExtra(
					"com.zaldetia.taptapcore.frontend.commonviews.extra.URL", existingTrack);
			RootViewController.startActivity(intent);
		}
	}
	
	/** @brief  Determine whether or not we should download a song.
	 */
	@SelectorTarget
	public void setDownloadableTracks(
			NSArray<TTRDownloadableItem> downloadableTracks) {
		// Keeps only tracks that are missing locally or older than the server's version. If none
		// remain, nothing happens, and no screen is opened.
		dismissNetworkWaitMessage();
		NSArray<TTRDownloadableItem> filtered = NSArray.array();
		for(TTRDownloadableItem downItem : downloadableTracks) {
			TTRTrack existingTrack = TTRLocalTrackDatabase.sharedDatabase()
					.trackForUniqueID(downItem.getUniqueIdentifier());
			boolean shouldDownload = true;
			if(existingTrack != null) {
				// If the track does exist, then we need to check to see if it's
				// newer than the version that's local.
				shouldDownload = existingTrack.getVersion() < downItem
						.getVersion();
			}
			if(shouldDownload) {
				filtered.addObject(downItem);
			}
		}
		if(filtered.count() > 0) {
			RootViewController.downloadTracks(filtered);
		}
	}
	
	/** @brief  Suggest to the user that downloading songs requires some
	 purchase.
	 
	 @param  purchaseInformation The dictionary with plist keys for the
	 alert.
	 */
	public void suggestPurchase(NSDictionary purchaseInformation) {
		String alertTitle = "Purchase";
		String alertBody = "This song is part of one of our premium games.";
		String leftButtonTitle = "Cancel";
		String rightButtonTitle = "Purchase";
		
		// Both buttons start with a default purchase URL, which the left and right button "url"
		// entries can replace.
		purchaseURLStrings[0] = "http://tr.im/taptap2";
		purchaseURLStrings[1] = "http://tr.im/taptap2";
		if(purchaseInformation != null) {
			// Each title, description and button entry is optional; a missing one keeps the
			// default text set above.
			String tmp = (String) purchaseInformation.get("title");
			if(tmp != null) {
				alertTitle = tmp;
			}
			tmp = (String) purchaseInformation.get("description");
			if(tmp != null) {
				alertBody = tmp;
			}
			NSDictionary leftButtonInfo = (NSDictionary) purchaseInformation
					.get("leftButton");
			if(leftButtonInfo != null) {
				tmp = (String) leftButtonInfo.get("title");
				if(tmp != null) {
					leftButtonTitle = tmp;
				}
				tmp = (String) leftButtonInfo.get("url");
				if(tmp != null) {
					purchaseURLStrings[0] = tmp;
				}
			}
			NSDictionary rightButtonInfo = (NSDictionary) purchaseInformation
					.get("rightButton");
			if(rightButtonInfo != null) {
				tmp = (String) rightButtonInfo.get("title");
				if(tmp != null) {
					rightButtonTitle = tmp;
				}
				tmp = (String) rightButtonInfo.get("url");
				if(tmp != null) {
					purchaseURLStrings[1] = tmp;
				}
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Activity.current());
		builder.setTitle(alertTitle).setMessage(alertBody)
				.setCancelable(true).setPositiveButton(rightButtonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						if(purchaseURLStrings[1]!=null && purchaseURLStrings[1].length()>0) {
							UIApplication.sharedApplication().openURL(NSURL.URLWithString(purchaseURLStrings[1]));
						}
					}
				}).setNegativeButton(leftButtonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(purchaseURLStrings[0]!=null && purchaseURLStrings[0].length()>0) {
							UIApplication.sharedApplication().openURL(NSURL.URLWithString(purchaseURLStrings[0]));
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	@SelectorTarget
	public void setPurchaseInfo(NSDictionary purchaseInfo) {
		Tapplication.dismissNetworkWaitMessage();
		suggestPurchase(purchaseInfo);
	}
	
	/**
	 * The final location of the downloaded startup image; the temporary download file lives in the
	 * same cache directory under a random name.
	 */
	public String startupImagePath() {
		String documentsPath = Application.instance().getInternalCacheDir(
				"startupImage");
		String startupImgPath = PathUtils.combine(documentsPath, "current");
		
		return startupImgPath;
	}
	
	@SelectorTarget
	public void startupImageDownloadProgress() {
		// Progress calls before the download finishes are ignored. Once it finishes, the temporary
		// file is moved into place and checked. Only then is the URL recorded, so the next
		// setFeaturedInformation call sees a matching URL and does not download again.
		if(startupImageDownloader.finished()) {
			// We do care about this message.
			if(!startupImageDownloader.failed()) {
				boolean success = false;
				NSFileManager fileManager = NSFileManager.defaultManager();
				if(fileManager.fileExistsAtPath(startupImageTempPath)) {
					String documentPath = startupImagePath();
					success = fileManager.moveItemAtPathToPath(
							startupImageTempPath, documentPath);
					if(success) {
						success = fileManager.fileExistsAtPath(documentPath);
					}
				}
				if(success) {
					NSUserDefaults.standardUserDefaults().setObjectForKey(
							startupImageURLStr, "kTTRStartupImageURLString");
				}
			}
			
			startupImageDownloader = null;
			startupImageURLStr = null;
		}
		
	}
	
	/**
	 * The acceptor is kept in a field until one of the two delegate callbacks below clears it.
	 */
	private void startChallengeWithId(String challengeId) {
		challengeAcceptor = TTRChallengeAcceptor
				.challengeAcceptorWithChallengeIdAndDelegate(challengeId, this);
		challengeAcceptor.begin();
	}
	
	@Override
	public void challengeDidCancel(TTRChallengeAcceptor challengeAcceptor) {
		this.challengeAcceptor = null;
	}
	
	@Override
	public void challengeShouldBeginWithGameSettings(
			TTRChallengeAcceptor challengeAcceptor, TTRTrack track, int numberOfPlayers,
			NSDictionary gameFlags) {
		// Hands the track, player count and flags to the other RootViewController's singleton and
		// then drops the acceptor.
		com.tortelix.taptapcore.RootViewController	.getInstance().startChallengeGame(track, numberOfPlayers, gameFlags);			
		this.challengeAcceptor = null;
	}
	
	// Assorted functions from main world (menu) logic.
	private void chat() {
		// Without an Internet connection an alert is shown in place of the chat screen.
		if(DMOReachability.sharedReachability().internetConnectionStatus() == DMONetworkStatus.NotReachable) {
			AlertDialog alert = new AlertDialog.Builder(Activity.current())
			.setTitle("Connection Required")
			.setMessage("An Internet connection is required to chat with real people.")
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.create();
			alert.show();
		} else {			
			Intent intent = new Intent(Activity.current(),
					TTRChatViewActivity.class);
			RootViewController.startActivity(intent);
		}
	}
	
	private void playTutorial() {		
		Intent intent = new Intent(Activity.current(), TutorialViewActivity.class);
		RootViewController.startActivity(intent);
	}
	
	/**
	 * Checks connectivity first. When online, the room name is passed as an extra only if one is
	 * given, so null opens the online menu without a room.
	 */
	private void playOnlineStartingWithRoom(String room) {
		if(DMOReachability.sharedReachability().internetConnectionStatus() == DMONetworkStatus.NotReachable) {
			String errorMessage = "An Internet connection is required to play "
					+ sharedDelegate().longAppName() + " online.";
			
			AlertDialog alert = new AlertDialog.Builder(Activity.current())
			.setTitle("Connection Required")
			.setMessage(errorMessage)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.create();
			alert.show();
		} else {
			Intent intent = new Intent(Activity.current(), TTRPlayOnlineViewActivity.class);
			if (room != null) {
				intent.putExtra("com.tortelix.ttr.extras.EXTRA_ROOM_NAME", room);
			}
			RootViewController.startActivity(intent);
		}
		
	}
	
	/*			 ---- This part of the app is used for Advertisement purposes ------- */
	
	// performing ad Request
	private void performAdRequest() {
		// Builds a backend connection from the ad manager URL, API key and secret and calls
		// "get_ads" with the device description; the reply goes to adRequestCompleteAndUserData.
		adConnection = new DMOBackendConnection()
				.initWithURLKeyAndSecret(
						NSURL.URLWithString(CSAppSpecificSettingsController
								.adManagerURL()),
						CSAppSpecificSettingsController.apiKey(),
						CSAppSpecificSettingsController.apiSecret());
		
		NSDictionary configurationDictionary = configurationDictionary();
		DMOBackendResponse backEndResponse = adConnection
				._callRemoteMethodWithParameters("get_ads",
						configurationDictionary);
		backEndResponse.returnTargetAndAction(this, new Selector(
				"adRequestCompleteAndUserData"));
	}
	
	@SelectorTarget
	public void adRequestCompleteAndUserData(
			DMOBackendResponse dmoBackEndResponse, NSDictionary userData) {
		// Only a dictionary under "content" replaces the current batch; any other reply leaves the
		// previous batch as it was. Each zone key and its value are logged.
		Object adData = dmoBackEndResponse.response().objectForKey("content");
		if(adData instanceof NSDictionary) {
			currentBatch = ((NSDictionary) adData).copy();
			NSArray<String> keysArray = currentBatch.allKeys();
			int count = keysArray.count();
			for(int i = 0; i < count; i++) {
				Object keyZoneId = keysArray.objectAtIndex(i);
				Log.d(TAG, "key: " + keyZoneId + " value: "
						+ currentBatch.objectForKey(keyZoneId));
			}
		}
	}
	
	/**
	 * Describes the device and app to the ad server: OS version, "Android" as OS type, device
	 * model, API key and app version.
	 */
	private NSDictionary configurationDictionary() {
		NSDictionary result = NSDictionary.dictionary();
		result.setObjectForKey(UIDevice.currentDevice.getSystemVersion(),
				"OperatingSystemVersion");
		result.setObjectForKey("Android", "os_type");
		result.setObjectForKey(UIDevice.currentDevice.getModel(), "DeviceType");
		result.setObjectForKey(CSAppSpecificSettingsController.apiKey(),
				"applicationIdentifier");
		result.setObjectForKey(TTRLiveConnection.getAppVersion(), "app_version");
		return result;
	}
	
	public NSDictionary adsForGroup(String groupId) {
		// With no ad batch yet, an empty dictionary is used, so the group lookup runs on an empty
		// map.
		NSDictionary adsDictionary = currentBatch != null ? currentBatch
				.dictionaryForKeySafe("ads") : NSDictionary.dictionary();
		return adsDictionary.dictionaryForKeySafe(groupId);				
	}
	
	public String zoneIdForGroup(String groupId) {
		NSDictionary adDictionary = adsForGroup(groupId);
		if(adDictionary == null) {
			return null;
		}
		
		// The group's "sdkKey" entry is used as its zone id; a missing group gives null.
		String zoneId = adDictionary.stringForKey("sdkKey");

		System.out.println("### group " + groupId + " has zone " + zoneId);

		if(zoneId == null)
			zoneId = null;
		
		return zoneId;
	}

    /**
     * Immutable pair of an ad zone id and its refresh time, as read from one ad group.
     */
    public static class ZoneAndRefreshTime {
        public final String zoneId;
        public final int refreshTime;

        public ZoneAndRefreshTime(String zoneId, int refreshTime) {
            this.zoneId = zoneId;
            this.refreshTime = refreshTime;
        }
    }

    /**
     * Returns null when the group has no "sdkKey". Otherwise it pairs the key with the group's
     * "refreshTime" integer.
     */
    public ZoneAndRefreshTime getZoneIdAndRefreshTime(String groupId) {
        NSDictionary adDictionary = adsForGroup(groupId);
		String zoneId = adDictionary.stringForKey("sdkKey");
        ZoneAndRefreshTime result;
		if(zoneId == null)
			result = null;
		else {
			int refreshTime = adDictionary.intForKey("refreshTime");
			System.out.println("Requested group "
					+ groupId + " and received zone " + zoneId);
			result = new ZoneAndRefreshTime(zoneId, refreshTime);
		}

        return result;
	}
	
	/**
	 * Filled from the first featured information that contains "interstitials", unless
	 * setInterstitialMessages has set it first.
	 */
	private List<NSDictionary> interstitialMessages;

	public List<NSDictionary> interstitialMessages() {
		return interstitialMessages;
	}

	public void setInterstitialMessages(
			List<NSDictionary> interstitialMessages) {
		this.interstitialMessages = interstitialMessages;
	}

}
