/*
 * Logs the player into the live service and then shows a list with three fixed rows (Chat, Nearby,
 * Friends) followed by one row per named room category. beginLoadingContent registers didLogin for
 * the did-login notification, then either shows an account-needed dialog or goes to
 * checkLocationPref. checkLocationPref asks once whether to share location and stores the answer
 * in user defaults; locationOptedIn may wait up to 5 seconds for a location fix. Every path ends
 * in loginWithLocationEnabled, and didLogin either counts friends and nearby players and rebuilds
 * the list or offers a retry. onItemClick maps the fixed rows to chat or the friends screen and
 * every later row to a room category screen.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.tortelix.taptapcore.TTRLocationCache;
import com.tortelix.taptaprevenge4.R;

import java.io.Serializable;
import java.util.List;

public class TTRPlayOnlineViewActivity extends TTRLiveListViewActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "TTR";

    /**
     * Filled from the "people" entry of a successful login reply and passed whole to the friends
     * screen; null until then.
     */
    private List<NSDictionary> mFriendList;
    /**
     * Both counts are rebuilt on every successful login; friendsSelected ignores taps on a row
     * whose count is 0.
     */
    private int mFriendsCount;
    private int mNearbyCount;
    /**
     * Replaced after login with a count, e.g. 3 friends gives "Friends (3)".
     */
    private String mFriendsTitle = "Friends";
    private String mNearbyTitle = "Nearby";

    private static final String kImageURLStringKey = "imageURL";
    private static final String kTitleKey = "title";
    private static final String kDescriptionKey = "description";

    public static final String EXTRA_ROOM_NAME = "com.tortelix.ttr.extras.EXTRA_ROOM_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNavigationTitle(R.string.online_text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaves the live area only when the connection still reports itself active.
        if (TTRLiveConnection.liveConnectionActive()) {
            // If the connection is still alive, exit the live area
            TTRLiveConnection.sharedConnection().exitTortelixLive();
        }
    }

    /**
     * Registers for the did-login notification before any login is sent, so the reply reaches
     * didLogin. The wait message is dismissed at once when the player is not authenticated, or
     * later by a successful didLogin.
     */
    @Override
    protected void beginLoadingContent() {
        // Listen for the did login notification
        NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(
                this,
                new Selector("didLogin"),
                TTRLiveConnection.kTapLiveNotificationDidLogin,
                null);

        Tapplication.displayNetworkWaitMessage("Connecting");

        // Try to log in to Live if the player is logged in.
        if (!TTRAppDelegate.sharedDelegate().playerAuthenticated()) {
            Log.w(TAG, "Player is not authenticated");
            Tapplication.dismissNetworkWaitMessage();
            // The dialog cannot be cancelled, so its OK button is the only way out, and it
            // finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle("Tortelix Account Needed")
                    .setMessage("You need a Tortelix account to play online.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            signUpWasCancelled();
                        }
                    })
                    .create().show();
        } else {
            checkLocationPref();
        }
    }

    /**
     * Finishes the activity; used by the account-needed dialog and by the OK button after a failed
     * login.
     */
    void signUpWasCancelled() {
        finish();
    }

    /**
     * The notification object is an NSDictionary on success, or an error or other object on
     * failure. On success each entry of "people" reads is_friend and is_nearby as Integer, and any
     * nonzero value counts, so one entry can count for both. For example, flags (1,1), (1,0),
     * (0,0) give "Friends (2)" and "Nearby (1)".
     */
    @SelectorTarget
    public void didLogin(NSNotification notification) {
        Object result = notification.object();
        if (result != null && result instanceof NSDictionary) {
            NSDictionary dict = (NSDictionary)result;
            mFriendList = (List<NSDictionary>)dict.get("people");
            // Reset so a repeated login does not add to earlier totals.
            mFriendsCount = 0;
            mNearbyCount = 0;
            for (NSDictionary f : mFriendList) {
                int isFriend = ((Integer)f.get("is_friend")).intValue();
                if (isFriend != 0)
                    mFriendsCount ++;
                int isNearby = ((Integer)f.get("is_nearby")).intValue();
                if (isNearby != 0)
                    mNearbyCount ++;
            }
            Tapplication.dismissNetworkWaitMessage();
            mFriendsTitle = "Friends (" + mFriendsCount + ")";
            mNearbyTitle = "Nearby (" + mNearbyCount + ")";
            // The titles must be set before this call because the rebuild reads them.
            updateCategoriesFromRooms();
        } else {
            Log.d(TAG, "Login failed: " + result);
            String errorMsg = "Connection failed";
            // Only an NSError gets a specific description; any other object, including null, keeps
            // the generic text.
            if (result instanceof NSError) {
                errorMsg = TTRLiveConnection.TTRLiveGetErrorDescription(result);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.setTitle("Tortelix Live")
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retrying re-runs the location check, which logs in again straight
                            // away when the preference is already stored.
                            checkLocationPref();
                        }
                    })
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            signUpWasCancelled();
                        }
                    })
                    .create();
            alert.show();
        }
    }

    /**
     * booleanForKey returns a Boolean that is null when the user was never asked; only then is the
     * prompt shown, otherwise the stored value is sent with the login.
     */
    private void checkLocationPref() {
        // Does the user have a location pref?
        Boolean locPref = NSUserDefaults.standardUserDefaults().booleanForKey(TTRLiveConnection.kTapLiveSettingShouldSendLocation);
        if (locPref == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.setTitle("Enable location features?")
                    .setMessage("Would you like to enable Tortelix Live location features, so you can play Tap Tap with players near you?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            locationOptedIn();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            locationOptedOut();
                        }
                    })
                    .create();
            alert.show();
        } else
            loginWithLocationEnabled(locPref);
    }

    /**
     * Tracks the wait for a location fix so that only the first of the fix callback or the timeout
     * goes on to log in.
     */
    enum locationCacheStateType {
        Unknown,
        Waiting,
        Finished,
        TimedOut
    }

    /**
     * Starts as Unknown; only the Waiting state lets locationCacheFinished or
     * locationCacheTimedOut act.
     */
    locationCacheStateType locationCacheState = locationCacheStateType.Unknown;

    /**
     * Stores the opt-in, then logs in at once if the cache already has a position. Otherwise it
     * registers for the cache callback, shows a wait message and starts a 5 second timer, and
     * whichever fires first performs the login.
     */
    void locationOptedIn() {
        Log.d(TAG, toString() + ".locationOptedIn");
        // remember that the user wants to use location
        NSUserDefaults.standardUserDefaults().setBooleanForKey(Boolean.TRUE, TTRLiveConnection.kTapLiveSettingShouldSendLocation);
        if (TTRLocationCache.sharedCache().hasAnyIdeaWhereWeAre()) {
            loginWithLocationEnabled(Boolean.TRUE);
        } else {
            locationCacheState = locationCacheStateType.Waiting;
            TTRLocationCache.sharedCache().setTargetAndSelector(this, new Selector("locationCacheFinished"));
            Tapplication.displayNetworkWaitMessage("Locating you...");

            // Start a 5 second timer
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    locationCacheTimedOut();
                }
            }, 5000);
        }
    }

    /**
     * The delivered location is not read here. Clearing the cache target stops further callbacks
     * to this activity, and the state change blocks the pending timeout.
     */
    @SelectorTarget
    public void locationCacheFinished(Location location) {
        if (locationCacheState == locationCacheStateType.Waiting) {
            Log.d(TAG, toString() + ".locationCacheFinished");
            TTRLocationCache.sharedCache().setTargetAndSelector(null, null);
            loginWithLocationEnabled(Boolean.TRUE);
            // The wait message switches from the locating text to the loading text while the login
            // runs.
            Tapplication.displayNetworkWaitMessage(loadingButtonText());
            locationCacheState = locationCacheStateType.Finished;
        }
    }

    /**
     * Behaves like locationCacheFinished and still logs in with location enabled even without a
     * fix; it only records TimedOut instead of Finished.
     */
    public void locationCacheTimedOut() {
        if (locationCacheState == locationCacheStateType.Waiting) {
            Log.d(TAG, toString() + ".locationCacheTimedOut");
            TTRLocationCache.sharedCache().setTargetAndSelector(null, null);
            loginWithLocationEnabled(Boolean.TRUE);
            Tapplication.displayNetworkWaitMessage(loadingButtonText());
            locationCacheState = locationCacheStateType.TimedOut;
        }
    }

    /**
     * Stores the opt-out, so later visits skip the prompt and log in with location disabled.
     */
    void locationOptedOut() {
        Log.d(TAG, toString() + ".locationOptedOut");
        // remember that the user wants to shutoff location tracking
        NSUserDefaults.standardUserDefaults().setBooleanForKey(Boolean.FALSE, TTRLiveConnection.kTapLiveSettingShouldSendLocation);
        loginWithLocationEnabled(Boolean.FALSE);
    }

    /**
     * Builds a one-entry settings dictionary from alternating object and key arguments, with the
     * trailing null ending the list. The outcome is handled by didLogin when the did-login
     * notification is posted.
     */
    private void loginWithLocationEnabled(Boolean locationEnabled) {
        Log.d(TAG, toString() + ".loginWithLocationEnabled");
        NSDictionary dic = NSDictionary.dictionaryWithObjectsAndKeys(
                locationEnabled, TTRLiveConnection.kTapLiveSettingShouldSendLocation,
                null);
        TTRLiveConnection.sharedConnection().loginToTortelixLiveWithSettings(dic);
    }

    /**
     * Clears and refills the list. The three fixed rows must come first so that positions 0 to 2
     * match the branches in onItemClick. Categories with an empty name are skipped. The detail
     * text counts rooms: 1 gives "1 room", while a missing or empty list gives "0 rooms" and 4
     * rooms give "4 rooms".
     */
    private void updateCategoriesFromRooms() {
        getListAdapter().clear();

        addCategory(null, "Chat", "Chat with other players.");
        addCategory(null, mNearbyTitle, "Play against people in your area.");
        addCategory(null, mFriendsTitle, "See if your friends are online.");
        List<NSDictionary> storedRoomList = TTRLiveConnection.sharedConnection().storedRoomList();

        for (NSDictionary categoryDict : storedRoomList) {
            String categoryName = (String)categoryDict.get("name");
            if (categoryName.length() > 0) {
                List<?> roomList = (List<?>)categoryDict.get("rooms");
                int roomCount = roomList != null ? roomList.size() : 0;
                String roomsAvailable = roomCount == 1 ? "1 room" : roomCount + " rooms";
                addCategory((String)categoryDict.get("category_icon_URL"), categoryName, roomsAvailable);
            }
        }
    }

    private void addCategory(String imageURL, String text, String detailText) {
        // The default image is looked up by the row title; the fixed rows pass no image URL and
        // rely on this image alone.
        Drawable defaultCategoryImage = TTRLiveConnection.sharedConnection().imageForCategory(text);

        getListAdapter().add(new LiveListItem(imageURL, defaultCategoryImage, text, detailText));
    }

    /**
     * Opens the category screen, identified only by its name in an extra.
     */
    private void roomCategoryClicked(String categoryName) {
        Intent intent = new Intent(Application.instance(), TTRLiveRoomCategoryListViewActivity.class);
        intent.putExtra("com.tortelix.ttr.extra.CATEGORY_NAME", categoryName);

        this.startActivity(intent);
    }

    private void chatSelected() {
        String scheme = TTRAppDelegate.sharedDelegate().defaultURLScheme();
        String locChatURL = scheme + "://chat/";
        NSURL locURL = NSURL.URLWithString(locChatURL);
        TTRAppDelegate.sharedDelegate().handleCommandURL(null, locURL);
    }

    /**
     * Does nothing when the chosen count is 0. Otherwise it sends the full people list plus a
     * nearby-only flag, leaving the filtering to the friends screen.
     */
    private void friendsSelected(boolean nearby) {
        if (nearby && mNearbyCount == 0)
            return;
        if (!nearby && mFriendsCount == 0)
            return;
        Intent intent = new Intent(Application.instance(), TTRLiveFriendsViewActivity.class);
        intent.putExtra("com.tortelix.ttr.extra.FRIENDS_LIST", (Serializable)mFriendList);
        intent.putExtra("com.tortelix.ttr.extra.NEARBY_ONLY", nearby);
        this.startActivity(intent);
    }

    // This method is called when user selects an item in the list
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        // Pre-filled items:
        // * Chat
        // * Friends (nearby)
        // * Friends (online)
        int row = position;
        // Position 0 is Chat, 1 is Nearby and 2 is Friends, matching the order used in
        // updateCategoriesFromRooms.
        if (row == 0) {
            chatSelected();
        } else if (row == 1) {
            friendsSelected(true);
        } else if (row == 2) {
            friendsSelected(false);
        } else if (TTRLiveConnection.sharedConnection().storedRoomList() != null) {
            // Each later row's text is the category name given to addCategory, so it can be sent
            // back as the category key.
            LiveListItem item = getListAdapter().getItem(position);
            String categoryName = item.getText();
            roomCategoryClicked(categoryName);
        }
    }
}
