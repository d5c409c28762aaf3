/*
 * Lists the rooms of one category with live countdowns to each room's next song. onCreate builds
 * roomList from the connection's stored room list and subscribes to room-list notifications. While
 * the activity is resumed, a repeating timer calls updateCountdown, which rebuilds every row from
 * roomList. Once any song is playing, updateCountdown asks the server for a new list at most once
 * every 10 seconds. A received list reloads roomList after a short delay, and the next tick shows
 * it. Tapping an unlocked room opens it; tapping a locked room suggests a purchase. The timer
 * pauses while the list scrolls.
 */
package com.tortelix.ttr;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalmevia.analytics.DMOAnalytics;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSTimer;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.tortelix.taptaprevenge4.R;

import java.util.ArrayList;
import java.util.List;

public class TTRLiveRoomCategoryListViewActivity extends TTRLiveListViewActivity implements AbsListView.OnScrollListener {

    public static final String EXTRA_CATEGORY_NAME = "com.tortelix.ttr.extra.CATEGORY_NAME";

    /**
     * Rooms in adapter row order, so a clicked position indexes straight into this list.
     */
    ArrayList<NSDictionary> roomList;
    /**
     * Non-null only between onResume and onPause.
     */
    NSTimer countdownTimer;
    private String categoryName;
    /**
     * Set by reloadListData when any shown room's song has already started.
     */
    boolean updateRoomList;
    /**
     * Zero means no list has been requested yet.
     */
    long lastUpdateTimeMS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, no category name matches, and the list stays empty.
        categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        setNavigationTitle(categoryName);
        loadRoomList();
        final NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        center.addObserverSelectorNameAndObject(this,
                new Selector("roomListReceived"),
                TTRLiveConnection.kTapLiveNotificationDidReceiveRoomList, null);
        // Called after super.onCreate, because that call creates the list view.
        getListView().setOnScrollListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh the countdowns roughly every half second.
        countdownTimer = NSTimer.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(
                0.49, this, new Selector("updateCountdown"), null, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        countdownTimer.invalidate();
        // Nulled so that onScrollStateChanged ignores scroll events while the activity is paused.
        countdownTimer = null;
    }

    @Override
    protected void beginLoadingContent() {
        // This only refreshes roomList; the rows appear on the next timer tick.
        displayContent();
    }

    @SuppressWarnings("unchecked")
    private void loadRoomList() {
        // Find the full set of rooms for this category from the stored room list.
        List<NSDictionary> roomsFromServer = null;
        final List<NSDictionary> storedRoomList = TTRLiveConnection.sharedConnection().storedRoomList();
        if (storedRoomList != null) {
            // The first category whose name matches wins. Every category entry must have a
            // non-null name.
            for (NSDictionary categoryDict : storedRoomList) {
                final Object catName = categoryDict.get("name");
                if (catName.equals(categoryName)) {
                    roomsFromServer = (List<NSDictionary>) categoryDict.get("rooms");
                    break;
                }
            }
        }

        if (roomsFromServer == null) {
            roomList = new ArrayList<NSDictionary>();
        } else {
            // The loop iterates the original list while removing from this copy, so removal does
            // not disturb the iteration. Rooms with an empty next_song_name are dropped, and every
            // room must have a non-null next_song_name.
            final ArrayList<NSDictionary> netRoomsFromServer =
                    new ArrayList<NSDictionary>(roomsFromServer);
            for (NSDictionary room : roomsFromServer) {
                final Object nextSongName = room.get("next_song_name");
                if (nextSongName.equals("")) {
                    netRoomsFromServer.remove(room);
                }
            }
            // roomList is replaced rather than modified in place.
            roomList = netRoomsFromServer;
        }
    }

    @SelectorTarget
    public void displayContent() {
        loadRoomList();
    }

    /**
     * A room is locked only when both its level and the user's level are known and the user's is
     * lower. For example, a level 5 room is locked for a level 3 user and unlocked when the user's
     * level is null.
     */
    private boolean roomIsLocked(NSDictionary roomDict) {
        boolean roomIsLocked = false;
        final Integer roomLevelRequirement = (Integer) roomDict.get("level");
        if (roomLevelRequirement != null) {
            final Integer userLevel = CSPerson.localPerson().getLevel();
            if (userLevel != null && userLevel < roomLevelRequirement) {
                roomIsLocked = true;
            }
        }

        return roomIsLocked;
    }

    private void reloadListData() {
        getListAdapter().clear();
        for (final NSDictionary room : roomList) {
            final boolean roomIsLocked = roomIsLocked(room);
            
            // A missing count is shown as 0, giving for example "Lobby (0)".
            Integer playerCount = (Integer) room.get("player_count");
            if (playerCount == null) {
                playerCount = 0;
            }
            String text = room.get("name") + " (" + playerCount + ")";

            String detailText = null;
            if (roomIsLocked) {
                // Locked rows show only locked_text, which may be null, and have no countdown.
                detailText = (String) room.get("locked_text");
            } else {

                // detailText is always null at this point, so this step always reads room_rules.
                if (detailText == null) {
                    detailText = (String) room.get("room_rules");
                    if (detailText == null) {
                        detailText = "";
                    }
                }

                // Every unlocked room must carry next_song_at as a Long in epoch milliseconds.
                final long nextSongTimeMS = (Long) room.get("next_song_at");
                // Integer division truncates. For example, 125,400 ms ahead gives 125 seconds,
                // which shows as "Starts in 02:05".
                final int seconds = (int) ((nextSongTimeMS - System.currentTimeMillis()) / 1000);
                if (seconds > 0) {
                    if (detailText.length() > 0) {
                        detailText = "Starts in ##CD##, " + detailText;
                    } else {
                        detailText = "Starts in ##CD##";
                    }
                    final int minutes = seconds / 60;
                    final int seconds2 = seconds % 60;
                    // The pattern has no regex metacharacters, and the replacement holds only
                    // digits and a colon, so replaceAll acts as a plain substitution.
                    detailText = detailText.replaceAll("##CD##",
                            StringUtil.padLeft(Integer.toString(minutes), 2, "0") + ":"
                          + StringUtil.padLeft(Integer.toString(seconds2), 2, "0"));
                } else {
                    if (detailText.length() > 0) {
                        detailText = "Playing now, " + detailText;
                    } else {
                        detailText = "Playing now";
                    }
                    // The song has started, so the next updateCountdown may request fresh start
                    // times.
                    updateRoomList = true;
                }
            }

            // The category's image is used as the fallback beside each room's icon URL.
            Drawable defaultRoomImage = TTRLiveConnection.sharedConnection().imageForCategory(categoryName);
            final String imageURLString = (String) room.get("room_icon_URL");

            Drawable badgeImage = null;
            if (roomIsLocked) {
                final Application application = Application.instance();
                final Resources resources = application.getResources();
                // The lock badge is set only for locked rooms, which makes the row's badge
                // visible.
                badgeImage = resources.getDrawable(R.drawable.lock_icon);
            }

            getListAdapter().add(new LiveListItem(imageURLString,
                                            defaultRoomImage,
                                            text,
                                            detailText,
                                            badgeImage));
        }
    }
    @SelectorTarget
    public void updateCountdown() {

        // Once a song has started, request a new room list for accurate next song start times,
        // but don't flood server requests (only request each 10 seconds).
        if (updateRoomList
                && (lastUpdateTimeMS == 0 || System.currentTimeMillis() - lastUpdateTimeMS > 10000)) {
            TTRLiveConnection.sharedConnection().getRoomList();
            // The flag is cleared so that the following ticks do not request again. reloadListData
            // sets it again while a song is still playing, but a new request waits until 10
            // seconds have passed.
            updateRoomList = false;
            lastUpdateTimeMS = System.currentTimeMillis();
        }

        // Runs on every tick, so each countdown is recomputed from the current time.
        reloadListData();
    }

    @SelectorTarget
    public void roomListReceived(NSNotification n) {
        // After 0.1 seconds, displayContent reloads roomList from the newly stored list.
        NSObject.performSelectorWithObjectAfterDelay(this, new Selector("displayContent"), null, 0.1);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The timer is null while the activity is paused, so scroll events in that state are
        // ignored.
        if (countdownTimer != null) {
            switch (scrollState) {
                // Pause the countdown while the list is scrolling.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    countdownTimer.resume();
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // Touch scrolling and flinging both pause the countdown; only the idle state
                    // resumes it.
                    countdownTimer.pause();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        final NSDictionary room = roomList.get(position);
        final boolean roomIsLocked = roomIsLocked(room);

        if (!roomIsLocked) {
            // The event is logged only when an analytics manager exists, with the room stored
            // under the key "room".
            if (DMOAnalytics.unsafeSharedAnalyticsManager() != null) {
                DMOAnalytics.sharedAnalyticsManager().logAnalyticsEventWithContext("online",
                        NSDictionary.dictionaryWithObjectsAndKeys(room, "room", null));
            }
            final Intent intent = new Intent(this, TTRLiveRoomViewActivity.class);
            intent.putExtra("com.tortelix.ttr.extra.EXTRA_ROOM", room);
            startActivity(intent);
        } else {
            // Locked room: suggest the purchase that unlocks it.
            final NSDictionary purchaseInfo = (NSDictionary) room.get("purchase");
            // A locked room without purchase info does nothing when tapped.
            if (purchaseInfo != null) {
                TTRAppDelegate.sharedDelegate().suggestPurchase(purchaseInfo);
            }
        }
    }
}
