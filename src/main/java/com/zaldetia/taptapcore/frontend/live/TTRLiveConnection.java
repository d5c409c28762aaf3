/*
 * A lazily created, single shared client for the live game backend. It runs each remote call on a
 * background thread and reports the answer as a notification posted on the main thread. Public
 * request methods pack their parameters into a dictionary, and the background call yields either
 * the response content or an NSError wrapping the raw response. That result is posted under a
 * notification name chosen for each request. Login and room-list answers first go to private
 * internal names, where they are processed and reposted under public names, and logging out
 * removes all observers and drops the shared instance.
 */
package com.zaldetia.taptapcore.frontend.live;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSURL;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.TTRLocationCache;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.CSAppSpecificSettingsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTRLiveConnection extends DMOBackendConnection {

	private static final String TAG = null;

	public static String kTapLiveSettingShouldSendLocation = "kTapLiveSettingShouldSendLocation";

	public static String kTapLiveNotificationDidLogin = "kTapLiveNotificationDidLogin";
	public static String kTapLiveNotificationDidJoinRoom = "kTapLiveNotificationDid";
	public static String kTapLiveNotificationDidReceiveFriendsList = "kTapLiveNotification" +
			"DidReceiveFriendsList";
	public static String kTapLiveNotificationDidReceiveRoomList = "kTapLiveNotificationDidReceiveRoomList";
	public static String kTapLiveNotificationDidReceiveRoomInfo = "kTapLiveNotificationDidRecei" +
			"veRoomInfo";
	public static String kTapLiveNotificationDidReceiveLiveScoreboard = "kTaplivenotificationdidreceivelivescoreboarjda09ov9jew0";
	public static String kTapLiveNotificationDidLogoutOfLive = "kTapLiveNotification" +
			"DidLogoutOfLive";

	private static String kTapLiveNotificationDidReceiveRoomList_Internal = "kTapLiveNotificationDidReceiveRoomList" +
			"_Internal";
	private static String kTapLiveNotificationDidLogin_Internal = "kTapLiveNotificationDidLogin_Internal";
	/**
	 * Set by sharedConnection and cleared by destroySharedConnection; null means no live session
	 * object exists.
	 */
	private static TTRLiveConnection singletonLiveConnection;

	/**
	 * The first call builds the connection and registers its observers; later calls return that
	 * same object until destroySharedConnection runs.
	 */
	public static TTRLiveConnection sharedConnection() {
		if (singletonLiveConnection == null) {
			singletonLiveConnection = new TTRLiveConnection().init();
		}
		return singletonLiveConnection;
	}

	/**
	 * Observers are removed before the reference is dropped, so the discarded instance stops
	 * receiving notifications; the next sharedConnection starts over with the default intervals.
	 */
	public static void destroySharedConnection() {
		if (singletonLiveConnection != null) {
			singletonLiveConnection.dealloc();
			singletonLiveConnection = null;
		}
	}

	/**
	 * True from the first sharedConnection call until destruction; it says nothing about whether
	 * login succeeded.
	 */
	public static boolean liveConnectionActive() {
		return (singletonLiveConnection != null);
	}

	/**
	 * Category dictionaries from the last successful room list, with each room stamped with
	 * next_song_at; null until a list arrives and after dealloc.
	 */
	public List<NSDictionary> storedRoomList() {
		return storedRoomList;
	}

	public int gamePingInterval() {
		return gamePingInterval;
	}

	public int leaderboardPingInterval() {
		return leaderboardPingInterval;
	}

	/**
	 * Within this class it is set only in init.
	 */
	private boolean loggedIn;

	private boolean useSimpleLeaderboard;

	private NSDictionary settings;

	private List<NSDictionary> storedRoomList;

	/**
	 * Defaults to 5 and is replaced only by a login response; no getter exposes it.
	 */
	private int udpPingInterval;

	private int gamePingInterval;

	private int leaderboardPingInterval;

	/**
	 * The defaults 5, 15 and 15 stay in force until a login response supplies the matching ping
	 * interval keys.
	 */
	private TTRLiveConnection init() {
		this.initWithURLKeyAndSecret(NSURL.URLWithString(CSAppSpecificSettingsController.liveEndpoint()),
				CSAppSpecificSettingsController.liveApiKey(), CSAppSpecificSettingsController.liveApiSecret());

		this.loggedIn = false;
		this.useSimpleLeaderboard = true;
		this.udpPingInterval = 5;
		this.gamePingInterval = 15;
		this.leaderboardPingInterval = 15;

		// Set up reception of some notifications
		this.registerNotificationDuplicators();
		// The internal names are private, so only requests made by this class post them, and the
		// handlers repost under public names after processing.
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("roomListReceived"),
				kTapLiveNotificationDidReceiveRoomList_Internal, null);
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("loginInfoReceived"),
				kTapLiveNotificationDidLogin_Internal, null);

		return this;
	}

	private void dealloc() {
		NSNotificationCenter.defaultCenter().removeObserver(this);

		this.storedRoomList = null;
		this.settings = null;
	}

	/**
	 * Both duplicators listen on public names, so every login or join post triggers them,
	 * including the null one posted for a failed login.
	 */
	private void registerNotificationDuplicators() {
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector(
				"copyLoginToFriendsInfo"), kTapLiveNotificationDidLogin, null);
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("copyJoinToRoomInfo"),
				kTapLiveNotificationDidJoinRoom, null);
	}

	/**
	 * Only a dictionary is forwarded to the friends-list name; a null or NSError login result is
	 * not.
	 */
	@SelectorTarget
	public void copyLoginToFriendsInfo(NSNotification n) {
		// Grab the second 'notification dictionary' of information for the
		// friends list if we have one.
		if (n.object() instanceof NSDictionary) {
			NSNotificationCenter.defaultCenter().postNotificationNameAndObject(kTapLiveNotificationDidReceiveFriendsList,
					n.object());
		}
	}

	/**
	 * Only a successful room_join answer is re-sent as room info; error results stop here.
	 */
	@SelectorTarget
	public void copyJoinToRoomInfo(NSNotification n) {
		// Grab the second 'notification dictionary' of information for the
		// room info if we have one.
		if (n.object() instanceof NSDictionary) {
			NSNotificationCenter.defaultCenter().postNotificationNameAndObject(kTapLiveNotificationDidReceiveRoomInfo,
					n.object());
		}
	}

	/**
	 * The response's "rooms" entry is a list of categories, and each category holds its own
	 * "rooms" list. Each room's next_song_in_seconds is turned into an absolute time in
	 * milliseconds: at a clock of 1,000,000 with 30 seconds, next_song_at becomes 1,030,000. Rooms
	 * are edited in place, so both the stored list and the reposted object carry the new key.
	 */
	@SelectorTarget
	public void roomListReceived(NSNotification notification) {
		Object responseObject = notification.object();
		// On failure the previous stored list is kept and no public room-list notification is
		// posted.
		if (responseObject == null || !(responseObject instanceof NSDictionary)) {
			Log.d(TAG, "Room list failed: " + responseObject);
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<NSDictionary> categoriesFromServer = (ArrayList<NSDictionary>) ((NSDictionary) responseObject)
					.get("rooms");

			for (NSDictionary dictionary : categoriesFromServer) {
				@SuppressWarnings("unchecked")
				ArrayList<NSDictionary> roomsFromServer = (ArrayList<NSDictionary>) dictionary.get("rooms");
				// A category without rooms is skipped but still kept in the stored list.
				if (roomsFromServer == null) {
					continue;
				}
				for (NSDictionary roomFromServer : roomsFromServer) {
					Integer nextSongInSeconds = (Integer) roomFromServer.get("next_song_in_seconds");
					roomFromServer.put("next_song_at", System.currentTimeMillis() + nextSongInSeconds * 1000);
				}
			}

			// Replaces any earlier list completely.
			this.storedRoomList = categoriesFromServer;

			NSNotificationCenter.defaultCenter().postNotificationNameAndObject(kTapLiveNotificationDidReceiveRoomList,
					notification.object());
		}
	}

	/**
	 * Each path posts DidLogin exactly once, with null on failure and with the original response
	 * dictionary on success.
	 */
	@SelectorTarget
	public void loginInfoReceived(NSNotification n) {

		if (TTRLiveNotificationIsAnError(n)) {
			NSNotificationCenter.defaultCenter().postNotificationNameAndObject(kTapLiveNotificationDidLogin, null);
		} else {
			NSDictionary response = TTRLiveNotificationResponse(n);
			if (response == null) {
				NSNotificationCenter.defaultCenter().postNotificationNameAndObject(kTapLiveNotificationDidLogin, null);
			} else {
				// Each interval is overwritten only when the settings carry that key; keys left
				// out keep their previous values.
				NSDictionary s = response.dictionaryForKey("settings");
				if (s.integerForKey("game_ping_interval") != null) {
					this.gamePingInterval = s.integerForKey("game_ping_interval");
				}
				if ((s.integerForKey("udp_ping_interval")) != null) {
					this.udpPingInterval = s.integerForKey("udp_ping_interval");
				}
				if (s.integerForKey("leaderboard_ping_interval") != null) {
					this.leaderboardPingInterval = s.integerForKey("leaderboard_ping_interval");
				}
				// The same notification is reused for the room list, so a login response carrying
				// rooms posts DidReceiveRoomList before DidLogin.
				if (response.containsKey("rooms")) {
					this.roomListReceived(n);
				}
				NSNotificationCenter.defaultCenter().postNotificationNameAndObject(kTapLiveNotificationDidLogin,
						n.object());
			}
		}
	}

	/**
	 * This call blocks and runs only on the background thread started by threadCallMethod. Every
	 * failed response becomes an NSError with code 500 and the raw response as user info.
	 * TTRLiveGetErrorDescription later reads status.reason from that user info.
	 */
	private Object synchronousCallMethodWithDic(String methodName, NSDictionary dic) {
		DMOBackendResponse resp = this._callRemoteMethodWithParameters(methodName, dic);
		Object obj;

		if (resp.ok()) {
			obj = resp.content();
		} else {
			obj = NSError.errorWithDomainCodeAndUserInfo("com.tortelix.live_response_error",
					500, resp.response());
		}
		return obj;
	}

	/**
	 * Unpacks the three keys packed by callMethodNotificationNameWithDic. It then hands the post
	 * to the main thread without waiting, so observers always run on the main thread.
	 */
	@SelectorTarget
	public void threadCallMethod(NSDictionary parms) {
		String methodName = parms.stringForKey("methodName");
		NSDictionary dic = parms.dictionaryForKey("dic");
		Object outdic = this.synchronousCallMethodWithDic(methodName, dic);
		String notificationName = parms.stringForKey("notificationName");
		NSNotificationCenter.defaultCenter().performSelectorOnMainThreadWithObjectAndWaitUntilDone(
				new Selector("postNotification"),
				NSNotification.notificationWithNameAndObject(notificationName, outdic), false);
	}

	/**
	 * Returns at once. The answer arrives later as notification notificationName.
	 */
	private void callMethodNotificationNameWithDic(String methodName, String notificationName, NSDictionary dic) {
		// The three values travel in one dictionary because the background selector takes a single
		// argument; the trailing null ends the objects-and-keys list.
		this.performSelectorInBackgroundWithObject(new Selector("threadCallMethod"), NSDictionary
				.dictionaryWithObjectsAndKeys(methodName, "methodName",
						dic, "dic",
						notificationName, "notificationName",
						null)
		);
	}

	/**
	 * Arguments alternate value then key, in that order, as the login call shows.
	 */
	private void callMethodNotificationNameWithObjectsAndKeys(String methodName, String notificationName,
			Object... objectsAndKeys) {
		NSDictionary dic = NSDictionary.dictionaryWithObjectsAndKeys(objectsAndKeys);
		callMethodNotificationNameWithDic(methodName, notificationName, dic);
	}

	// Public methods

	public void loginToTortelixLiveWithSettings(NSDictionary s) {
		this.settings = s;
		Boolean enableLocation = s.booleanForKey(TTRLiveConnection.kTapLiveSettingShouldSendLocation);
		String userName = TTRConnection.connection().authenticatedUsername();

		// With location sharing off, 0 is sent for both latitude and longitude.
		double latitude = 0;
		if (enableLocation) {
			latitude = TTRLocationCache.sharedCache().getLatitude();
		}

		double d = 0;
		if (enableLocation) {
			d = TTRLocationCache.sharedCache().getLongitude();
		}

		// The answer goes to the internal login name, so loginInfoReceived stores the intervals
		// and rooms before the public DidLogin fires.
		this.callMethodNotificationNameWithObjectsAndKeys("login",
				TTRLiveConnection.kTapLiveNotificationDidLogin_Internal,
				NSBundle.mainBundle().bundleIdentifier(), "game",
				latitude, "latitude",
				d, "longitude",
				userName, "username",
				null);
	}

	public void joinRoom(Integer roomId) {
		// The answer is posted as DidJoinRoom and, when it is a dictionary, copied to the
		// room-info name.
		this.callMethodNotificationNameWithObjectsAndKeys("room_join",
				TTRLiveConnection.kTapLiveNotificationDidJoinRoom, roomId, "room_id", null);

	}

	/**
	 * The leave answer is posted as DidLogoutOfLive, so once exitTortelixLive has registered, any
	 * leave reply tears the connection down.
	 */
	public void leaveCurrentRoom() {
		this.callMethodNotificationNameWithObjectsAndKeys("room_leave",
				TTRLiveConnection.kTapLiveNotificationDidLogoutOfLive, (Object[]) null);
	}

	public void exitTortelixLive() {
		// The observer is registered before the request is sent, so it exists before any answer
		// can be posted.
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("logoutComplete"),
				kTapLiveNotificationDidLogoutOfLive, null);
		this.leaveCurrentRoom();
	}

	@SelectorTarget
	public void logoutComplete(NSNotification n) {
		NSNotificationCenter.defaultCenter().removeObserver(this);

		TTRLiveConnection.destroySharedConnection();
	}

	/**
	 * Routed through the internal name so roomListReceived stamps the times and stores the list
	 * before the public post.
	 */
	public void getRoomList() {
		this.callMethodNotificationNameWithObjectsAndKeys("room_list",
				kTapLiveNotificationDidReceiveRoomList_Internal);
	}

	public void getCurrentRoomInfo() {
		this.callMethodNotificationNameWithObjectsAndKeys("room_info",
				kTapLiveNotificationDidReceiveRoomInfo);
	}

	/**
	 * The scoreboard answer is posted straight to the public name with no processing here.
	 */
	@SelectorTarget
	public void getCurrentScoreboard() {
		this.callMethodNotificationNameWithObjectsAndKeys("get_scores",
				kTapLiveNotificationDidReceiveLiveScoreboard);
	}

	/**
	 * Maps category titles to drawable ids; titles with a count suffix are normalized in
	 * imageForCategory before lookup.
	 */
	private static final Map<String, Integer> sKnownRooms = new HashMap<String, Integer>() {
		/**
		 * Required to silence Serializable warnings.
		 */
		private static final long serialVersionUID = 1L;
		{
			put("Friends", R.drawable.room_friends);
			put("Nearby", R.drawable.room_nearby);
			put("Easy", R.drawable.room_easy);
			put("Medium", R.drawable.room_medium);
			put("Hard", R.drawable.room_hard);
			put("Extreme", R.drawable.room_extreme);
			put("Chat", R.drawable.room_chat);
		}
	};


	/**
	 * For example, "Friends (3)" becomes "Friends" and gets room_friends, while an unknown "Pop"
	 * falls back to room_nearby; category must not be null.
	 */
	public Drawable imageForCategory(String category) {
		if ((category.startsWith("Friends ("))) {
			category = "Friends";
		}
		if ((category.startsWith("Nearby ("))) {
			category = "Nearby";
		}

		Resources resources = Application.instance().getResources();

		Drawable image = null;
		if (sKnownRooms.containsKey(category)) {
			Integer resid = sKnownRooms.get(category);
			image = resources.getDrawable(resid);
		}

		if (image == null) {
			image = resources.getDrawable(R.drawable.room_nearby);
		}

		return image;
	}

	/**
	 * Walks userInfo, then status, then reason. Any missing level, wrong type or empty reason
	 * keeps the default message, and so does any result that is not an NSError.
	 */
	public static String TTRLiveGetErrorDescription(Object returnedObject) {
		String errorDescription = "Could not contact the Tortelix Live server.";
		if ((returnedObject instanceof NSError)) {
			NSError error = (NSError) returnedObject;

			Object responseObject = error.getUserInfo();
			if ((responseObject != null) && (responseObject instanceof NSDictionary)) {
				Object statusObject = ((NSDictionary) responseObject).get("status");
				if ((statusObject != null) && (statusObject instanceof NSDictionary)) {
					Object reasonObject = ((NSDictionary) statusObject).get("reason");
					if ((reasonObject != null) && (reasonObject instanceof String)) {
						String s = (String) reasonObject;
						if (s.length() > 0) {
							errorDescription = s;
						}
					}
				}
			}
		}

		return errorDescription;
	}

	/**
	 * Anything other than an NSDictionary counts as an error, including null and the NSError made
	 * by synchronousCallMethodWithDic.
	 */
	public static boolean TTRLiveNotificationIsAnError(NSNotification notification) {
		return !(notification.object() instanceof NSDictionary);
	}

	/**
	 * Callers check TTRLiveNotificationIsAnError first, because any other non-null object would
	 * fail this cast.
	 */
	public static NSDictionary TTRLiveNotificationResponse(NSNotification notification) {
		return (NSDictionary) notification.object();
	}

}
