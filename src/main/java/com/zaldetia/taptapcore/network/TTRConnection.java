/*
 * Wraps the game's backend connection. Public request methods build a parameter dictionary and
 * call _callRemoteMethodWithParameters with a remote method name. Each then returns the response
 * to the caller, ignores the reply, or registers a callback on this object by selector name. That
 * callback's user-data dictionary carries a receiver and key. Callbacks unpack the response and
 * hand the result to the receiver through NSObject.setValueForKey under that key. Scores take a
 * longer path: they are turned into signed parameters, kept in a signed plist queue on disk,
 * uploaded as one batch and cleared only after a successful reply.
 */
package com.zaldetia.taptapcore.network;

import android.util.Log;

import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.uikit.UIDevice;
import com.quaredor.orbital.java.streams.StreamUtil;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.facebook.FacebookConnectController;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.ttr.CSAppSpecificSettingsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTRConnection extends DMOBackendConnection {
    private static final String TAG = "TTR";

    /**
     * Appended to the serialized queue's description before hashing, both when saving and when
     * loading. Changing this value makes every previously saved queue fail the signature check, so
     * it is read back as empty.
     */
    private static final String QUEUE_SIGNATURE_SALT = "kUTTypeImage\n"
    + "CoreSocialViewController\n"
    + "performSelector:withObject:afterDelay:\n"
    + "ab09j092gj9-01";

    /**
     * Created on first use by connection(); also registered as the backend's shared connection.
     */
    private static TTRConnection sharedConnection = null;
    /**
     * Notification names whose values equal their own field names.
     */
    public static String kTTRItemReceiptWasVerifiedNotificationName = "kTTRItemReceiptWasVerifiedNotificationName";
    public static String kTTRItemFailedToBePurchasedNotificationName = "kTTRItemFailedToBePurchasedNotificationName";
    public static String kTTRItemPurchasingWasCancelledNotificationName = "kTTRItemPurchasingWasCancelledNotificationName";
    /**
     * One helper per connection; as an inner class it sends its requests through this connection's
     * remote-call method.
     */
    private final ChallengeAFriend challengeAFriend = new ChallengeAFriend();

    /**
     * Lazy singleton. The first call builds and initialises the instance and registers it with
     * DMOBackendConnection, so later calls return the same object.
     */
    public static TTRConnection connection() {
        if (sharedConnection == null) {
            sharedConnection = new TTRConnection().init();
            DMOBackendConnection.setSharedBackendConnection(sharedConnection);
        }
        return sharedConnection;
    }

    /**
     * Reads endpoint URL, API key and secret from the app-specific settings; must run before any
     * remote call is made.
     */
    private TTRConnection init() {
        initWithURLKeyAndSecret(NSURL.URLWithString(CSAppSpecificSettingsController.appEndpoint()),
                CSAppSpecificSettingsController.apiKey(),
                CSAppSpecificSettingsController.apiSecret());
        return this;
    }

    // ===========================================================
    // verify the purchase of item with signedData and signature
    public void verifyPurchaseWithSignedDataSignatureTortelixItemIdentifierReceiverAndKey(
    		final String signedData, final String signature, final String tortelixItemIdentifier, final Object receiver, final String key)
    {
		// Sends the signed purchase data and signature with the item id under "purchase_verify";
		// the receiver and key travel only in the callback's user data, not to the server.
		DMOBackendResponse response = _callRemoteMethodWithParameters("purchase_verify", NSDictionary
				.dictionaryWithObjectsAndKeys(
                    signedData, "signedData",
                    signature, "signature",
                    tortelixItemIdentifier, "item_id",
                    null));
        // The selector string matches the callback method name below, so the two must be renamed
        // together.
        response.returnTargetActionAndUserData(
        		this,
                new Selector("verifyPurchaseWithReceiptDidCompleteAndUserData"),
                NSDictionary
                        .dictionaryWithObjectsAndKeys(
                                receiver, "receiver",
                                key, "key",
                                tortelixItemIdentifier, "item_id",
                                null));
    }

    @SelectorTarget
    public void verifyPurchaseWithReceiptDidCompleteAndUserData(
    		final DMOBackendResponse response, final NSDictionary userData)
    {
		// Rebuilds the caller's context from the user data attached when the request was sent.
		final Object receiver = userData.objectForKey("receiver");
		final String key = userData.stringForKey("key");
		final String tortelixItemIdentifier = userData.stringForKey("item_id");

		// The receiver gets a dictionary with the raw status code and item id whether or not the
		// call succeeded, so it must inspect statusCode itself.
		NSDictionary result = NSDictionary.dictionaryWithObjectsAndKeys(
				response.statusCode(), "statusCode",
                tortelixItemIdentifier, "item_id");
		NSObject.setValueForKey(receiver, result, key);

		if (response.ok() && response.statusCode()==1) {
		}
	}

    // ===========================================================
    // send featured information to receiver and key
    public void sendFeaturedInformationToAndKey(final Object receiver, final String key) {
        // Starts from the app version. If that dictionary cannot be built, an empty one is used so
        // the bundle, device and OS fields below are still sent.
        NSDictionary paramDict = NSDictionary.dictionaryWithObjectForKey(
                TTRLiveConnection.getAppVersion(),
                "app_version");
        if (null == paramDict) {
            paramDict = NSDictionary.dictionary();
        }
        paramDict.setObjectForKey(NSBundle.mainBundle().bundleIdentifier(), "bundle_id");
        paramDict.setObjectForKey(UIDevice.currentDevice.getModel(), "model");
        paramDict.setObjectForKey("Android", "os_type");
        paramDict.setObjectForKey(UIDevice.currentDevice.getSystemVersion(), "os_version");
        paramDict.setObjectForKey(UIDevice.currentDevice.machineIdentifier(), "machine");

        // The "bootup" reply is routed to the generic callDidCompleteAndUserData handler, which
        // delivers the response content to the receiver.
        DMOBackendResponse response = _callRemoteMethodWithParameters("bootup", paramDict);

        response.returnTargetActionAndUserData(
                this,
                new Selector("callDidCompleteAndUserData"),
                NSDictionary
                        .dictionaryWithObjectsAndKeys(
                                receiver, "receiver",
                                key, "key",
                                null));
    }

    // ================================================================
    // get list of friends to receiver and key
    public void sendFriendsListToAndKey(final Object receiver, final String key) {
        // Takes no parameters; the friends list comes back through the generic content handler.
        DMOBackendResponse response = _callRemoteMethodWithParameters("friends_get", NSDictionary.dictionary());
        response.returnTargetActionAndUserData(
                this,
                new Selector("callDidCompleteAndUserData"),
                NSDictionary
                        .dictionaryWithObjectsAndKeys(
                                receiver, "receiver",
                                key, "key",
                                null));
    }

    // ================================
    // get list of songs purchased in the past
    public void sendAllPurchasedSongsToAndKey(final Object receiver, final String key) {
        // Passes null rather than an empty dictionary as parameters.
        DMOBackendResponse response = _callRemoteMethodWithParameters("get_tracks_purchased", null);
            response.returnTargetActionAndUserData(this,
                                               new Selector("callDidCompleteAndUserData"),
                                               NSDictionary.dictionaryWithObjectsAndKeys(
                                                       receiver, "receiver",
                                                       key, "key", null));

    }

    /**
     * Generic handler shared by the bootup, friends and purchased-tracks requests.
     */
    @SelectorTarget
    public void callDidCompleteAndUserData(final DMOBackendResponse response, final NSDictionary userData) {
		final Object receiver = userData.objectForKey("receiver");
        Object content;
        // An optional "contentKeyPath" in the user data narrows the delivered value to a nested
        // part of the content. This assumes the content is a dictionary.
        if (userData.containsKey("contentKeyPath")) {
            content = ((NSDictionary)response.content()).valueForKeyPath(userData.stringForKey("contentKeyPath"));
        } else {
            content = response.content();
        }
        // Binary content and selector-based delivery are not supported and throw; only key-based
        // delivery to the receiver is handled.
        if(content instanceof  NSData) {
            throw new UnsupportedOperationException();
        }
        if(userData.containsKey("key")) {
            String key = userData.stringForKey("key");
            // After parsing the response, send it to the message receiver.
            NSObject.setValueForKey(receiver, content, key);
        }
        else if(userData.containsKey("selector")) {
            throw new UnsupportedOperationException();
        }
    }

    // ===============================================
    // like a track
    public void submitLikeTrackAndTrack(final CSPerson person, TTRTrack track) {
        // Only non-empty track id and user name are added, so either may be missing from the
        // request.
        NSDictionary params = new NSDictionary();
        if (!StringUtil.isNullOrEmpty(track.getUniqueID())) {
            params.setObjectForKey(track.getUniqueID(), "track_id");
        }
        if (!StringUtil.isNullOrEmpty(person.getUsername())) {
            params.setObjectForKey(person.getUsername(), "user_name");
        }
        DMOBackendResponse response = _callRemoteMethodWithParameters("likes_track", params);
        // Passes null user data, so the callback below has no receiver to deliver to.
        response.returnTargetActionAndUserData(
                this,
                new Selector("submitLikeTrackCallDidCompleteAndUserData"),
                null);
    }

    @SelectorTarget
    public void submitLikeTrackCallDidCompleteAndUserData(final DMOBackendResponse response, final NSDictionary userData) {
		// responseDict is never filled from the response here. When a key and receiver are
		// present, the receiver is set to null.
		NSDictionary responseDict = null;
		if (response.ok()) {
		}
        if (null != userData) {
            final String key = userData.stringForKey("key");
            final Object receiver = userData.objectForKey("receiver");
            if (null != key && null != receiver) {
                NSObject.setValueForKey(receiver, responseDict, key);
            }
        }
	}

	/**
	 * Returns the response directly so the caller can attach its own handling.
	 */
	public DMOBackendResponse submitChallengeMessage(NSDictionary params) {
		return _callRemoteMethodWithParameters("challenge_message", params);
     }

    /**
     * Turns the finished game's settings and state into the score parameter dictionary stored in
     * the submission queue. Expects "players" to hold at least one entry, and a second for
     * two-player and challenge games.
     */
    private static NSDictionary scoreParamsForGame(
			final NSDictionary gameSettings, final NSDictionary gameState)
	{
		NSDictionary params = new NSDictionary();

        // Quick play is detected by comparing the stored game type with the ordinal of
        // kQuickGameType.
        boolean quickPlay = (((Integer) gameSettings
                .objectForKey("kTTRGameType")).intValue() == RootViewController.TTRGameType.kQuickGameType
                .ordinal());
        final Integer level = (Integer) gameSettings.objectForKey("level");
        int numberOfPlayers = (Integer) gameSettings
                .objectForKey("numberOfPlayers");
        // A game counts as a challenge whenever a second-player recording is present in the
        // settings.
        boolean challengeMode = (null != gameSettings
                .objectForKey("secondPlayerRecording"));
        // Shakes count as disabled when the setting is 1, or in multiplayer games that are not
        // challenges. Example: 2 players, no recording, setting 0 gives disabled, so has_shakes is
        // sent as 0.
        boolean shakesDisabled = (1 == ((Integer) gameSettings
                .objectForKey("shakesDisabled"))
                .intValue())
                || (numberOfPlayers > 1 && !challengeMode);

        final NSDictionary game = gameState.dictionaryForKey("game");
        final List<NSDictionary> players = game.arrayForKey("players");
        final NSDictionary p1 = players.get(0);
        NSDictionary p2 = null;
        if (players.size() > 1) {
            p2 = players.get(1);
        }

		final Integer totalTaps = game.integerForKey("totalTaps");
		final Integer score = p1.integerForKey("score");
		final Integer bestStreak = p1.integerForKey("bestStreak");
		final Integer totalHit = p1.integerForKey("totalHit");
		// Misses are derived from taps, for example 120 total taps and 100 hits give 20 misses.
		final Integer totalMisses = totalTaps - totalHit;
		final Double accuracy = p1.doubleForKey("hitPercentage");
		// Complete when the last tap time does not exceed the game time.
		final boolean isComplete = (game
				.doubleForKey("lastTapperTime") <= game
				.doubleForKey("gameTime"));
        boolean liveMode = gameSettings.containsKey("liveEnabled");

        // Game type priority is challenge, then quick, then two_player, then online, then normal.
        // So a two-player challenge is reported as "challenge".
        if (challengeMode) {
            params.put("game_type", "challenge");
        } else if (quickPlay) {
            params.put("game_type", "quick");
        } else if (numberOfPlayers == 2) {
            params.put("game_type", "two_player");
        } else if (liveMode) {
            params.put("game_type", "online");
            // In online games, opponent_catchups is read from the first player's entry.
            final Integer opponentCatchups = p1.integerForKey("numberOfCatchups");
            params.setObjectForKey(opponentCatchups, "opponent_catchups");
		} else {
			params.put("game_type", "normal");
		}

        params.setObjectForKey(
                gameState.objectForKey("gameUniqueIdentifier"),
                "gameUniqueIdentifier");
        params.setObjectForKey(level, "level");
        // The flag is inverted: disabled shakes are sent as has_shakes 0.
        params.setObjectForKey(shakesDisabled ? Integer.valueOf(0) : Integer.valueOf(1), "has_shakes");
        params.setObjectForKey(score, "score");
        params.setObjectForKey(totalHit, "total_hit");
        params.setObjectForKey(totalMisses, "total_misses");
        params.setObjectForKey(bestStreak, "best_streak");
        params.setObjectForKey(accuracy, "accuracy");
		params.setObjectForKey(isComplete ? Integer.valueOf(1) : Integer.valueOf(0), "is_complete");
		final TTRTrack track = (TTRTrack) gameSettings.get("track");
		params.setObjectForKey(track.getUniqueID(), "track_id");
		params.setObjectForKey(getUnixTimestamp(), "timestamp");
        params.setObjectForKey(p1.objectForKey("sequencesHit"), "sequences_hit");
        params.setObjectForKey(p1.objectForKey("sequencesDeployed"), "sequences_deployed");
        params.setObjectForKey(p1.objectForKey("weaponsDeployed"), "weapons_deployed");

        // Two-player games add the second player's stats under opponent_ keys.
        if (params.objectForKey("game_type").equals("two_player")) {
            final Integer opponentScore = p2.integerForKey("score");
            final Integer opponentTotalHit = p2.integerForKey("totalHit");
            final Integer opponentBestStreak = p2.integerForKey("bestStreak");
            final Double opponentAccuracy = p2.doubleForKey("hitPercentage");
            final Integer opponentCatchups = p2.integerForKey("numberOfCatchups");

            params.setObjectForKey(opponentScore, "opponent_score");
            params.setObjectForKey(opponentTotalHit, "opponent_total_hit");
            params.setObjectForKey(opponentBestStreak, "opponent_best_streak");
            params.setObjectForKey(opponentCatchups, "opponent_catchups");
            params.setObjectForKey(opponentAccuracy, "opponent_accuracy");
        }
        if (params.objectForKey("game_type").equals("challenge")) {
            // A tie counts as a win: with scores 500 and 500, result is 1.
            boolean p1Wins = p1
                    .integerForKey("score") >= p2.integerForKey("score");
            params.setObjectForKey(p1Wins ? Integer.valueOf(1) : Integer.valueOf(0), "result");
            params.setObjectForKey(p2.integerForKey("score"), "opponent_score");
            params.setObjectForKey(gameSettings.objectForKey("challengeId"),
                    "challenge_hash");
            params.setObjectForKey(
                    gameSettings.objectForKey("challenger_level"),
                    "opponent_level");
        }

        params.setObjectForKey(
                gameState.objectForKey("fingerprint"),
                "game_fingerprint");
        // The score hash covers score, best streak, total hit and level joined by slashes after a
        // fixed prefix. For example, 5000, 40, 100 and 2 give the string
        // "SCORE_HASH_SALT5000/40/100/2" before MD5.
        final String scoreHash = NSString.MD5Hash(
				NSString.stringWithFormat(
                        "SCORE_HASH_SALT%@/%@/%@/%@",
                        params.objectForKey("score"),
                        params.objectForKey("best_streak"),
                        params.objectForKey("total_hit"),
                        params.objectForKey("level")));

        params.setObjectForKey(scoreHash, "score_hash");

        // Ties the submission to the track: the tap hash is the MD5 of the track binary hash
        // concatenated with the score hash. It is only added when non-null.
        final String midiFileHash = StreamUtil.MD5Hash(track.getTapTrackBinaryPath());

        final String trackHash = NSString.MD5Hash(midiFileHash + scoreHash);
        if (null != trackHash) {
            params.setObjectForKey(trackHash, "tap_hash");
        }
        params.setObjectForKey(
                TTRLiveConnection.getAppVersion(),
                "app_version");
        return params;
    }

    /**
     * May be called repeatedly for the same game; the queue keeps only the latest entry per
     * gameUniqueIdentifier.
     */
    public void noteGameProgress(
			final NSDictionary gameSettings, final NSDictionary gameState)
	{
        NSDictionary params = scoreParamsForGame(gameSettings, gameState);
        enqueueScoreSubmission(params);
    }

    public void sendScoreReplyToAndKey(
			final Object receiver, final String key)
	{
        // Uploads the whole persisted queue in one "scores_add" call.
        ArrayList<NSDictionary> scores = queuedScoreSubmissions();
        String jsonString = toJSONRepresentation(scores);
        // An empty queue serialises to "[]", which is non-empty, so a request is still sent. Only
        // a failed JSON conversion, which yields null, skips the call.
        if (jsonString != null && jsonString.length() > 0) {
			NSDictionary scoresDict =
					NSDictionary.dictionaryWithObjectForKey(jsonString, "scores");
			// Copies the scores entry into a dictionary sized for one extra key, which holds the
			// ordinal of the current Facebook connect state.
			NSDictionary scoresFBDict = new NSDictionary(scoresDict.count()+1);
			scoresFBDict.addEntriesFromDictionary(scoresDict);
			Integer fbState =
					FacebookConnectController.controller().connectState().ordinal();
			scoresFBDict.setObjectForKey(fbState, "facebook_status");
			DMOBackendResponse response =
					_callRemoteMethodWithParameters("scores_add", scoresFBDict);
            response.returnTargetActionAndUserData(
					this,
                    new Selector("submitScoreCallDidCompleteAndUserData"),
                    NSDictionary.dictionaryWithObjectsAndKeys(
                            receiver, "receiver",
                            key, "key",
                            null));
        }
	}

    /**
     * Copies each queued dictionary entry by entry into a JSON object and returns the array's
     * text. A JSONException is logged and turned into null.
     */
    private String toJSONRepresentation(ArrayList<NSDictionary> scores) {
        String s;
        try {
            JSONArray scoresJson = new JSONArray();
            for (NSDictionary score : scores) {
                JSONObject scoreJson = new JSONObject();
                for (Map.Entry<String, Object> entry : score.entrySet()) {
                    scoreJson.put(entry.getKey(), entry.getValue());
                }
                scoresJson.put(scoreJson);
            }
            s = scoresJson.toString();
        } catch (JSONException e) {
            Log.e("TTRConnection", "Could not convert NSDictionary of scores to JSON", e);
            s = null;
        }
        return s;
    }

    @SelectorTarget
	public void submitScoreCallDidCompleteAndUserData(
    		final DMOBackendResponse response, final NSDictionary userData)
    {
		// The queue file is deleted only after an ok reply, so failed uploads keep the scores for
		// the next send.
		NSDictionary responseDict = null;
		if (response.ok()) {
			NSDictionary responseResp = response.response();
			if (responseResp != null) {
				responseDict = responseResp;
			}
			clearScoreSubmissionQueue();
		}
		// The receiver gets the response dictionary, or null on failure or an empty reply.
		final String key = userData.stringForKey("key");
		final Object receiver = userData.objectForKey("receiver");
		if (null != key && null != receiver) {
			NSObject.setValueForKey(receiver, responseDict, key);
		}
    }
	
	// =============================================================
    // this sends the downloadable song from the backend
	public void sendDownloadableSongWithIdToKeyAndPurchaseKey(
			String songId, Object receiver, final String key, final String purchaseKey)
	{
		// The current reachability status is sent as text under "network_type" alongside the song
		// id.
		String connectionType = DMOReachability.sharedReachability().internetConnectionStatus().toString();
		DMOBackendResponse response = _callRemoteMethodWithParameters("get_track", NSDictionary.dictionaryWithObjectsAndKeys(
						songId, "song_id",
                        connectionType, "network_type",
                        null));

		// A separate purchaseKey lets the callback route purchase information apart from the song
		// itself.
		response.returnTargetActionAndUserData(
				this,
				new Selector("sendDownloadableSongCallDidCompleteAndUserData"),
				NSDictionary.dictionaryWithObjectsAndKeys(
						receiver, "receiver",
						key, "key",
						purchaseKey, "purchaseKey",
                        null));
	}

	@SelectorTarget
	public void sendDownloadableSongCallDidCompleteAndUserData(
			final DMOBackendResponse response, final NSDictionary userData)
	{
		final String key = userData.stringForKey("key");
        final String purchaseKey = userData.stringForKey("purchaseKey");
		final Object receiver = userData.objectForKey("receiver");
		// Nothing is delivered unless both key and receiver are present.
		if (null != key && null != receiver) {
			TTRDownloadableItem item = null;
            NSDictionary purchaseInfo = null;
			if (response.ok()) {
                NSDictionary result = response.response();
                if (null != result) {
                    // The expected reply shape is response, then "content", then optional
                    // "purchase" and "song" dictionaries. Any missing level leaves the
                    // corresponding value null.
                    NSDictionary contentDict = response.response().dictionaryForKey("content");
                    if (null != contentDict) {
                        purchaseInfo = contentDict.dictionaryForKey("purchase");
                        NSDictionary songAttributes = contentDict.dictionaryForKey("song");
                        if (null != songAttributes) {
                            item = new TTRDownloadableItem().initWithAttributes(songAttributes);
                        }
                    }
                }
			} else {
                Log.e("TTR", "get_track failed with: " + response.response());
            }

            // Purchase information takes precedence: when present, the song item is dropped and
            // only purchaseKey is set.
            if(purchaseInfo != null) {
                // If there's purchase info, pass it back instead of the song.
                NSObject.setValueForKey(receiver, purchaseInfo, purchaseKey);
            } else {
                // Even if we did not find a song, still pass the result back. This might be null.
                NSObject.setValueForKey(receiver, item, key);
			}
		}
	}
    public void sendDownloadableSongsWithIdsToKeyAndPurchaseKey(
            NSArray<String> songIds, Object receiver, final String key, final String purchaseKey)
    {
        // Ids are sent as one comma-separated string, for example ["12","34"] becomes "12,34".
        String stringParam = songIds.componentsJoinedByString(",");
        String connectionType = DMOReachability.sharedReachability().internetConnectionStatus().toString();
        DMOBackendResponse response = _callRemoteMethodWithParameters("get_batchedTracks", NSDictionary.dictionaryWithObjectsAndKeys(
                        stringParam, "song_ids",
                        connectionType, "network_type",
                        null));

        response.returnTargetActionAndUserData(
                this,
                new Selector("sendDownloadableSongsCallDidCompleteAndUserData"),
                NSDictionary.dictionaryWithObjectsAndKeys(
                        receiver, "receiver",
                        key, "key",
                        purchaseKey, "purchaseKey",
                        null));
    }

    @SelectorTarget
    public void sendDownloadableSongsCallDidCompleteAndUserData(
            final DMOBackendResponse response, final NSDictionary userData)
    {
        final String key = userData.stringForKey("key");
        final String purchaseKey = userData.stringForKey("purchaseKey");
        final Object receiver = userData.objectForKey("receiver");
        // Starts empty, so the receiver gets an empty array rather than null when the reply has no
        // songs.
        NSArray<TTRDownloadableItem> downloadableItems = new NSArray<>();
        if (null != key && null != receiver) {
            NSDictionary purchaseInfo = null;
            if (response.ok()) {
                NSDictionary result = response.response();
                if (null != result) {
                    NSDictionary contentDict = response.response().dictionaryForKey("content");
                    if (null != contentDict) {
                        purchaseInfo = contentDict.dictionaryForKey("purchase");
                        List<NSDictionary> songsArray = contentDict.arrayForKey("songs");
                        if (null != songsArray) {
                            // Parse out each song.
                            for (NSDictionary attribs : songsArray) {
                                // Each song entry becomes an item; null results are skipped so the
                                // array holds only built items.
                                TTRDownloadableItem item = new TTRDownloadableItem().initWithAttributes(attribs);
                                if (null != item) {
                                    downloadableItems.addObject(item);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e("TTR", "get_tracks failed with: " + response.response());
            }

            // As in the single-song handler, purchase information replaces the song list.
            if(purchaseInfo != null) {
                // If there's purchase info, pass it back instead of the songs.
                NSObject.setValueForKey(receiver, purchaseInfo, purchaseKey);
            } else {
                // Even if we did not find a song, still pass the result back. This might be empty.
                NSObject.setValueForKey(receiver, downloadableItems, key);
            }
        }
    }

	//=============================================================
	// score queue
	private void savePropertyListAtPath(NSData qdata, String path) {
		// Stores the serialized queue beside an MD5 of its description plus the salt; the file is
		// written atomically.
		String hash = NSString.MD5Hash(qdata.description() + QUEUE_SIGNATURE_SALT);
		NSDictionary queueDic = NSDictionary.dictionaryWithObjectsAndKeys(qdata, "qdata", hash, "signature");
		queueDic.writeToFileAtomically(path, true);
	}

	public String savedScoresPath() {
		// Fixed file in the app's internal files directory; all queue reads, writes and deletes
		// use this path.
		return PathUtils.combine(Application.instance().getInternalFilesDir(), "SavedScoresSubmission.plist");
	}

    /**
     * Returns null when the file is missing, lacks either entry, or its signature does not match a
     * recomputed hash. The signature check guards against a modified or foreign file.
     */
    public ArrayList<NSDictionary> decodedScoreSubmissionQueue() {
        ArrayList<NSDictionary> list = null;
        final NSDictionary queueDic = NSDictionary
                .dictionaryWithContentsOfFile(savedScoresPath());
        if (null != queueDic) {
            String hash = (String) queueDic.get("signature");
            NSData qdata = (NSData) queueDic.get("qdata");
            if (null != hash && null != qdata) {
                String hashCheck = NSString.MD5Hash(qdata.description() + QUEUE_SIGNATURE_SALT);
                if (hash.equals(hashCheck)) {
                    list = (ArrayList) NSPropertyListSerialization
                            .propertyListWithDataOptionsFormatAndError(qdata,
                                    NSPropertyListSerialization.NSPropertyListReadOptions.Default,
                                    NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
                                    null);
                }
            }

        }
        return list;
    }

	/**
	 * Serialises the list as an XML property list before signing and writing it.
	 */
	public void saveScoreSubmissionQueue(ArrayList<NSDictionary> scores) {
		NSData qdata = NSPropertyListSerialization.dataWithPropertyListFormatOptionsAndError(scores,
                NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
				NSPropertyListSerialization.NSPropertyListWriteOptions.Default,
                null);
		savePropertyListAtPath(qdata, savedScoresPath());
    }

    /**
     * Never returns null: a missing or rejected queue becomes a new empty list.
     */
    public ArrayList<NSDictionary> queuedScoreSubmissions() {
        ArrayList<NSDictionary> scores = decodedScoreSubmissionQueue();
        if (null == scores) {
            scores = new ArrayList<NSDictionary>();
        }
        return scores;
    }

	public void enqueueScoreSubmission(NSDictionary scoreParams) {
		ArrayList<NSDictionary> scores = queuedScoreSubmissions();
		if (null == scores) {
			scores = new ArrayList<NSDictionary>();
		}

		// Remove any existing queued scores which match this gameUniqueIdentifier.
		// Only send the most recent.
        final ArrayList<NSDictionary> obsoleteScores = new ArrayList<NSDictionary>();
        for(NSDictionary score : scores) {
            if(score.get("gameUniqueIdentifier").equals(scoreParams.get("gameUniqueIdentifier"))) {
                obsoleteScores.add(score);
            }
        }
        // Removal is collected first and done after the loop so the list is not changed while
        // iterating.
        scores.removeAll(obsoleteScores);

        scores.add(scoreParams);       
        saveScoreSubmissionQueue(scores);
	}

	/**
	 * Deleting the file empties the queue, since a missing file reads back as an empty list.
	 */
	public void clearScoreSubmissionQueue() {
		NSFileManager fileManager = NSFileManager.defaultManager();
		String scoresPath = savedScoresPath();
		fileManager.removeItemAtPath(scoresPath);
    }

    // ===============================
    // get leaderboard for track and difficulty, with receiver and key
    public void sendScoreForTrackIDDifficultyLevelPersonalGameTypeReceiverAndKey(
    		final String trackUniqueID, final Integer difficulty, final boolean personal, final String gameType,
            final Object receiver, final String key)
    {
        // Leaderboard requests always ask for 10 entries. Here has_shakes is sent as the strings
        // "1" or "0" from the app delegate's setting.
        NSDictionary params = NSDictionary.dictionary();
        params.setObjectForKey(trackUniqueID, "track_id");
        params.setObjectForKey(difficulty, "level");
        params.setObjectForKey(
                "10", "count");
        params.setObjectForKey(
                personal ? "personal" : "global", "type");
        params.setObjectForKey(
                TTRAppDelegate.sharedDelegate().hasShakes() ? "1" : "0",
                "has_shakes");
        params.setObjectForKey(
                TTRLiveConnection.getAppVersion(),
                "app_version");
        params.setObjectForKey(gameType, "game_type");
        DMOBackendResponse response = _callRemoteMethodWithParameters("get_leaderboard", params);
        response.returnTargetActionAndUserData(
        		this,
                new Selector("submitForTrackCallDidCompleteAndUserData"),
                NSDictionary
                        .dictionaryWithObjectsAndKeys(
                        		receiver, "receiver",
                                key, "key",
                                null));
    }

    @SelectorTarget
    public void submitForTrackCallDidCompleteAndUserData(
    		final DMOBackendResponse response, final NSDictionary userData)
    {
        // The receiver is set only on an ok reply with a non-null "content" dictionary; otherwise
        // it is left untouched.
        if (response.ok()) {
            final String key = userData.stringForKey("key");
            final Object receiver = userData.objectForKey("receiver");
            NSDictionary result = response.response();
            if (null != key && null != receiver && null != result) {
                NSDictionary scoreInfoDict = result.dictionaryForKey("content");
                if (null != scoreInfoDict) {
                    NSObject.setValueForKey(receiver, scoreInfoDict, key);
                }
            }
        }
    }

    // ======================================================
    // send device token information
    public void submitDeviceTokenInformation(
    		final NSDictionary info)
    {
		// Fire-and-forget: the reply is ignored, so failures are not reported to the caller.
		DMOBackendResponse response = _callRemoteMethodWithParameters("save_notification", info);
		response.ignoreReturn();
    }

    public void submitPushNotificationSettings(
    		final NSDictionary info)
    {
		// Also fire-and-forget, using the caller's dictionary unchanged as parameters.
		DMOBackendResponse response = _callRemoteMethodWithParameters("notification_settings", info);
		response.ignoreReturn();
    }

    public ChallengeAFriend challengeAFriend() {
        return challengeAFriend;
    }

    /**
     * Groups the challenge requests. Each method returns the response directly so the caller
     * attaches its own handling.
     */
    public class ChallengeAFriend {
        // ======================================================
        // challenge a friend
        public DMOBackendResponse challengeAFriendWithSongIDDifficultyLevelScoreGameTypeAndTapData(
        		final String songId, final Integer difficultyLevel, final Integer score, final String gameType,
        		final NSData tapData)
        {
            NSDictionary params = NSDictionary.dictionary();
            params.setObjectForKey(songId, "song_id");
            params.setObjectForKey(difficultyLevel, "level");
            params.setObjectForKey(score, "score");
            // Here has_shakes is sent as an Integer 1 or 0, unlike the string form used for
            // leaderboard requests.
            params.setObjectForKey(
                    TTRAppDelegate.sharedDelegate().hasShakes() ? Integer.valueOf(1)
                            : Integer.valueOf(0),
                "has_shakes");
            // The recorded tap data is sent as raw binary under "taps".
            params.setObjectForKey(tapData, "taps");
            params.setObjectForKey(gameType, "game_type");
            return _callRemoteMethodWithParameters("challenge_friend", params);
        }

        public DMOBackendResponse challengeFriendsWithChallenge(
        		final String friendIDs, final String challengeID)
        {
            NSDictionary params = NSDictionary.dictionary();
            // Friend ids are passed as one string under "user_ids".
            params.setObjectForKey(friendIDs,
                    "user_ids");
            params.setObjectForKey(challengeID,
                    "challenge_hash");
            return _callRemoteMethodWithParameters("send_challenge_to_users", params);
        }

        public DMOBackendResponse acceptChallengeAndFetchData(final String challengeId) {
            // Sends only the challenge hash to accept it and fetch its data.
            return _callRemoteMethodWithParameters("accept_challenge", NSDictionary
                    .dictionaryWithObjectForKey(challengeId, "challenge_hash"));
        }
    }
}
