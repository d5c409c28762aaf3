/*
 * Accepts a friend's challenge as a chain of asynchronous callbacks. begin waits for CoreSocial,
 * then continueChallengeAccept checks the connection and login and requests the challenge
 * metadata, which arrives in gotChallengeMetadata. The track is then found locally or downloaded,
 * and the recording file is downloaded, converted to XML if needed, and turned into game settings
 * for the delegate. The fields challengeId, challengeInfo and track fill in along the way, and
 * later steps read challengeInfo, so it must be set before _getTrackAndEventData runs. Each error
 * branch ends in _abort, which dismisses the wait message and reports cancellation to the
 * delegate.
 */
package com.zaldetia.taptapcore.frontend.commonnonviews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.zalmevia.network.DMOBackendResponse;
import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLRequest;
import com.quaredor.orbital.AndroidApplication;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadViewActivity;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRSimpleDownloader;
import com.tortelix.taptapcore.TTRTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.UUID;

/**
 * Handles the network layer and setup flow to begin a challenge played by a
 * friend. An initial network query to the server receives an asynchronous
 * callback when it has finished gathering all the data needed to begin.
 * 
 */
public class TTRChallengeAcceptor extends NSObject implements
		TTRSimpleDownloader.TTRSimpleDownloaderDelegate,
		TTRDownloadViewActivity.DownloadViewControllerDelegate {

	private String challengeId;
	/**
	 * The server's "content" dictionary, later read for "song_id", "file", "has_shakes",
	 * "challenger" and "level".
	 */
	private NSDictionary challengeInfo;
	private TTRChallengeAcceptorDelegate delegate;
	/**
	 * Set either from the local database or from the download callback, and passed to the delegate
	 * when the challenge starts.
	 */
	private TTRTrack track;

	/**
	 * Construction only stores the id and delegate and shows a wait message; nothing happens on
	 * the network until begin is called.
	 */
	public static TTRChallengeAcceptor challengeAcceptorWithChallengeIdAndDelegate(
			String challengeId, TTRChallengeAcceptorDelegate newDelegate) {
		return new TTRChallengeAcceptor()
				.initWithChallengeIdAndDelegate(challengeId, newDelegate);
	}

	// Should only ever be created from challengeAcceptorWithChallengeIdAndDelegate
	private TTRChallengeAcceptor() {}

	// Should only ever be called from challengeAcceptorWithChallengeIdAndDelegate
	private TTRChallengeAcceptor initWithChallengeIdAndDelegate(
			String challengeId, TTRChallengeAcceptorDelegate newDelegate) {
		Tapplication.displayNetworkWaitMessage("Initiating Challenge");

		this.challengeId = challengeId;
		this.delegate = newDelegate;

		return this;
	}

	public void begin() {
		// Shown first: a CoreSocial that is ready already continues, or aborts, right away.
		Tapplication.displayNetworkWaitMessage("Getting Challenge Data");
		// See if CoreSocial is ready for the user to perform an action which
		// requires it.
		Tapplication.coreSocialReadyTargetActionAndShowLoadingViewIfNeeded(this,
				new Selector("continueChallengeAccept"), false);
	}

	/**
	 * Three branches. When offline, it aborts with a message. When the player is authenticated and
	 * has a username, it sends the accept request, whose response is routed to
	 * gotChallengeMetadata. Otherwise it shows an account dialog and aborts at once, without
	 * waiting for OK.
	 */
	@SelectorTarget
	public void continueChallengeAccept(Object sender) {
		if (DMOReachability.sharedReachability().internetConnectionStatus() == DMONetworkStatus.NotReachable) {
			_abortWithErrorHeadingAndErrorBody("Network Connection Required",
					"Sorry, you need to be connected to the Internet in order to accept your friend's "
							+ "challenge. Be sure to try again and show them up once you have a connection!");
		} else if (TTRAppDelegate.sharedDelegate().playerAuthenticated()
				&& TTRConnection.connection().authenticatedUsername() != null) {
			Log.d("TTRChallengeAcceptor", "Trying to accept challenge id " + challengeId);
			DMOBackendResponse response = TTRConnection.connection()
					.challengeAFriend().acceptChallengeAndFetchData(challengeId);
			response.returnTargetAndAction(this, new Selector("gotChallengeMetadata"));
			Tapplication.displayNetworkWaitMessage("Loading");
		} else {
			
			new AlertDialog.Builder(Activity.current())
					.setTitle("Tortelix Account Needed")
					.setMessage(
							"Sorry, you need a Tortelix account to be able to accept your friend's challenge. " +
							"But don't worry, just fill out this form and you'll be ready to go!")
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
			// _abort runs right after show(), so the delegate hears of the cancellation while the
			// dialog is still on screen.
			_abort();
		}
	}

	@SelectorTarget
	public void gotChallengeMetadata(DMOBackendResponse response) {
		// Continues only with a non-null body, an ok flag and a "content" value that is an
		// NSDictionary. Any other response falls through to the server-error abort.
		if (response.response() != null && response.ok()) {
			Object ci = response.response().get("content");
			if (ci != null && ci instanceof NSDictionary) 
			{
				challengeInfo = (NSDictionary) ci;

				Log.d("TTRChallengeAcceptor", "Received challenge data: " + challengeInfo);
				_getTrackAndEventData();
				return;
			}
		}

		Log.d("TTRChallengeAcceptor", "Could not get OK response for challenge: "
				+ response.response());
		_abortWithServerError();
	}

	/**
	 * Uses "song_id" to look up the track. A local track goes straight to the recording download.
	 * Otherwise the connection is asked to deliver results under the keys "downloadableTrack" and
	 * "purchaseInfo", which match the setters setDownloadableTrack and setPurchaseInfo below.
	 */
	private void _getTrackAndEventData() {
		String songId = (String)challengeInfo.get("song_id");
		track = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(songId);

		if (track != null)
			_beginDownloadingEventData();
		else {
			Log.d("TTRChallengeAcceptor", "Track isn't downloaded");
			// If we don't have the track, download it.
			TTRConnection.connection().sendDownloadableSongWithIdToKeyAndPurchaseKey(
					songId, this, "downloadableTrack", "purchaseInfo");
		}
	}
	
	@SelectorTarget
	public void setDownloadableTrack(TTRDownloadableItem downloadableTrack) {
		Log.d("TTRChallengeAcceptor", "Got item " + downloadableTrack);
		boolean downloadTrack = false;
		if (downloadableTrack != null) {
			downloadTrack = true;
		}
		if (downloadableTrack != null) {
			TTRTrack localTrack = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(
						downloadableTrack.getUniqueIdentifier());
			if (localTrack != null && localTrack.getVersion() >= downloadableTrack.getVersion()) {
				downloadTrack = false;
			}
			if (downloadTrack) {
				TTRDownloadViewActivity downloadViewController = new TTRDownloadViewActivity();
				downloadViewController.setDelegate(this);
				downloadViewController.downloadItem(downloadableTrack);
				Tapplication.displayNetworkWaitMessage("Getting Track");
			}
		} else {
			_abortWithErrorHeadingAndErrorBody("Error Downloading Track",
					TTRAppDelegate.sharedDelegate().longAppName() + " could not download the track your friend is challenging you on.\n\n"
					+ "If the challenge is from a long time ago, the track may have been removed from the online database.");
		}
	}

	@SelectorTarget
	public void setPurchaseInfo(NSDictionary purchaseInfo) {
		_abort();
		TTRAppDelegate.sharedDelegate().suggestPurchase(purchaseInfo);
	}

	private void _beginDownloadingEventData() {
		String eventDataURLString = (String)challengeInfo.get("file");
		Log.d("TTRChallengeAcceptor", "Downloading challenge data from "
				+ eventDataURLString);
		Tapplication.displayNetworkWaitMessage("Beginning Challenge");

		try {
			URL eventDataURL = new URL(eventDataURLString);
			String tempDir = PathUtils.combine(Application.instance().getExternalFilesDir(), "temp");
			String fileName = PathUtils.combine(Application.instance().getExternalFilesDir(), "temp", eventDataURL.getFile());
			// Rejects a URL path such as /../../x, whose canonical form lands outside the temp
			// directory.
			if (!isInsideDirectory(tempDir, fileName)) {
				Log.e("TTRChallengeAcceptor", "URL for challenge data was invalid: " + eventDataURLString);
				_abort();
				return;
			}
			// Completion arrives in downloaderFinished, and failure arrives in
			// downloaderFailedWithError.
			TTRSimpleDownloader.startDownloaderWithRequestFileNameAndDelegate(
					NSURLRequest.requestWithURL(NSURL.URLWithString(eventDataURLString)),
					fileName, this);
		} catch (MalformedURLException e) {
			Log.e("TTRChallengeAcceptor", "URL for challenge data was invalid: " + eventDataURLString, e);
			_abort();
		} catch (IOException e) {
			Log.e("TTRChallengeAcceptor", "Could not resolve download location for: " + eventDataURLString, e);
			_abort();
		}
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so /data/temp2/x does not pass
	 * for base /data/temp. getCanonicalPath may throw IOException, which the caller turns into an
	 * abort.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	public void downloadViewControllerDidCompleteDownloadingTrack(TTRDownloadViewActivity downloadViewActivity, TTRTrack track) {
		this.track = track;
		if (track == null)
			_abortWithErrorHeadingAndErrorBody("Error Downloading Track", TTRAppDelegate
					.sharedDelegate().longAppName()	+ " downloaded the track, but it was corrupt.");
		else
			_getTrackAndEventData();
	}

	@Override
	public void downloadViewControllerAbortedDownloadWithError(NSError error) {
		Log.d("TTRChallengeAcceptor", "Download of track aborted with error " + error);
		_abortWithServerError();
	}

	@Override
	public void downloaderFailedWithError(TTRSimpleDownloader downloader, NSError error) {
		Log.d("TTRChallengeAcceptor", "Download of tap data failed with error " + error);
		_abortWithServerError();
	}

	@Override
	public void downloaderFinished(TTRSimpleDownloader theDownloader) {
		Log.d("TTRChallengeAcceptor", "OK, starting challenge");
		String challengeFileName;
		if (this.isXmlFile(theDownloader.getFileName())) {
			challengeFileName = theDownloader.getFileName();
		} else {
			challengeFileName = theDownloader.getFileName() + ".xml";
			AndroidApplication.getInstance().nativePListBinaryToXml(theDownloader.getFileName(), challengeFileName);
		}
		NSDictionary gameSettings = new NSDictionary();
		// "has_shakes" of "0" gives shakesDisabled 1, and "1" gives 0.
		gameSettings.put("shakesDisabled", (NSString.intValue(challengeInfo.stringForKey("has_shakes")) == 0) ? 1 : 0);
		gameSettings.put("secondPlayerRecording", challengeFileName);
		gameSettings.put("challengeId", challengeId);
		// Add loadShader if images
		NSDictionary challengerDict = (NSDictionary)challengeInfo.get("challenger");
		if (challengerDict != null) {
			Object serverData = challengerDict.get("username");
			if (serverData != null) {
				gameSettings.put("challenger_name", serverData);
			}
			serverData = challengerDict.get("level");
			if (serverData != null) {
				gameSettings.put("challenger_level", serverData);
			}
			serverData = challengerDict.get("large_avatar_src");
			if (serverData != null) {
				gameSettings.put("challenger_avatar_src", serverData);
			}
			serverData = challengerDict.get("small_avatar_src");
			if (serverData != null) {
				// Both the challenger's and the local user's small avatars are fetched here, and
				// the shader images are set only when both downloads succeed.
				String challengerImgFile = downloadAvatarImage(URI.create((String)serverData));
				String avatarImgFile = downloadAvatarImage(CSPerson.localPerson().getSmallAvatarURL());
				if (challengerImgFile != null && avatarImgFile != null) {
						NSDictionary avatarDic = NSDictionary.dictionaryWithObjectsAndKeys(avatarImgFile, "user_avatar", 
								challengerImgFile, "challenger_avatar");
					gameSettings.setObjectForKey(avatarDic, "loadShadersFromTheseUIImages");
				}
			}
		}
		
		this.performSelectorWithObjectAfterDelay(new Selector("_tellDelegateToStartChallengeWithSettings"), gameSettings, 0.0);
	}
	
	/**
	 * Fetches the image synchronously and writes it to cache/avatars/<random UUID> under the
	 * external files dir, creating the folder first. It returns the path relative to "Resources",
	 * not the absolute path, or null if the fetch or the write fails.
	 */
	private String downloadAvatarImage(URI uri) {
		String localFileName = null;
		
		// Download the image
		NSData avatarImage = NSData.dataWithContentsOfURL(NSURL.URLWithURI(uri));
		if (avatarImage != null) {
			// Write avatar to a random location
			String resourceRelativePath = PathUtils.combine("cache/avatars", UUID.randomUUID().toString());
			File imageFile = new File(PathUtils.combine(Application.instance().getExternalFilesDir(), resourceRelativePath));
			imageFile.getParentFile().mkdirs();
			if (avatarImage.writeToFileAtomically(imageFile.getAbsolutePath(), false)) {
				localFileName = PathUtils.combine("Resources", resourceRelativePath);
			}
		}
		return localFileName;
	}

	/**
	 * Reads the first five characters as UTF-8 and compares them with "<?xml". A shorter read, a
	 * missing file or any IO error gives false.
	 */
	private boolean isXmlFile(String fileName) {
		boolean isXml = false;
		
		try {
			final char [] xmls = {'<', '?', 'x', 'm', 'l'};
			char [] fileHeader = new char[xmls.length];
			Reader inputReader = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
			try {
				if (inputReader.read(fileHeader) == fileHeader.length) {
					if ("<?xml".equals(new String(fileHeader))) {
						isXml = true;
					}
				}
			} finally {
				inputReader.close();
			}
		} catch (UnsupportedEncodingException e1) {
			
		} catch (IOException e1) {
			
		}
		return isXml;
	}
	
	@SelectorTarget
	public void _tellDelegateToStartChallengeWithSettings(NSDictionary gameSettings) {
		Tapplication.dismissNetworkWaitMessage();
		
		delegate.challengeShouldBeginWithGameSettings(this, track, NSString.intValue(challengeInfo.stringForKey("level")), gameSettings);		
	}

	private void _abort() {
		Tapplication.dismissNetworkWaitMessage();
		delegate.challengeDidCancel(this);
	}

	/**
	 * Shows a dialog whose OK does nothing, then aborts immediately instead of waiting for the
	 * user to dismiss it.
	 */
	private void _abortWithErrorHeadingAndErrorBody(String errorHeading, String errorBody) {
		new AlertDialog.Builder(Activity.current())
				.setTitle(errorHeading)
				.setMessage(errorBody)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create().show();
		_abort();
	}

	private void _abortWithServerError() {
		_abortWithErrorHeadingAndErrorBody("Server Error", "Sorry, we can't seem "
						+ "to fetch your friend's challenge. Please try again later.");
	}
	
	/**
	 * The flow tells the delegate either to start the game with the track and settings, or that
	 * the challenge was cancelled.
	 */
	public interface TTRChallengeAcceptorDelegate {
		public void challengeShouldBeginWithGameSettings(TTRChallengeAcceptor challengeAcceptor, TTRTrack track, int trackDifficulty, NSDictionary gameSettings);
		public void challengeDidCancel(TTRChallengeAcceptor challengeAcceptor);
	}
}
