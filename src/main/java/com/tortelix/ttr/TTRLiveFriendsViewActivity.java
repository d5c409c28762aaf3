/*
 * Lists friends or nearby players handed over in the launching intent. onCreate filters the
 * intent's list by the nearby-only flag into friendsList. beginLoadingContent, triggered by the
 * parent's onStart, fills the shared list adapter from that filtered list. Tapping a player whose
 * entry has a room_id offers a dialog that opens the room screen with a small dictionary holding
 * the room's id and, when present, its name.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.tortelix.taptaprevenge4.R;

import java.util.ArrayList;
import java.util.List;

public class TTRLiveFriendsViewActivity extends TTRLiveListViewActivity {

    public static final String EXTRA_FRIENDS_LIST = "com.tortelix.ttr.extra.FRIENDS_LIST";
    public static final String EXTRA_NEARBY_ONLY = "com.tortelix.ttr.extra.NEARBY_ONLY";

    /**
     * Holds the filtered entries in the same order as the adapter rows, so a clicked position
     * indexes straight into it.
     */
    private List<NSDictionary> friendsList;
    boolean nearbyOnly;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is missing, the screen defaults to the friends list.
        nearbyOnly = getIntent().getBooleanExtra(EXTRA_NEARBY_ONLY, false);
        friendsList = new ArrayList<NSDictionary>();

        // The friends-list extra is required: the loop dereferences it directly, and every entry
        // must carry Integer is_nearby and is_friend values. For example, an entry with is_nearby
        // 1 and is_friend 0 is kept only when nearbyOnly is true.
        for (NSDictionary p : ((List<NSDictionary>) getIntent().getSerializableExtra(EXTRA_FRIENDS_LIST))) {

            // Don't include non-friends for that list, and vice-versa.
            if ((nearbyOnly && ((Integer) p.get("is_nearby")) != 0)
                    || (!nearbyOnly && ((Integer) p.get("is_friend")) != 0)) {

                friendsList.add(p);
            }
        }
        setNavigationTitle(nearbyOnly ? "Nearby Players" : "Friends");
    }

    @Override
    protected void beginLoadingContent() {
        // No loading is needed, because all the data already came in the intent.
        displayContent();
    }

    private void displayContent() {
        // The adapter is cleared first so that a repeated call does not duplicate rows.
        getListAdapter().clear();
        for (final NSDictionary personInfo : friendsList) {
            String text = (String) personInfo.get("username");
            String detailText = (String) personInfo.get("distance");
            String imageURLString = (String) personInfo.get("avatar");
            // Passed with the avatar URL as the image to fall back on.
            Drawable defaultFriendImage = Application.instance().getResources().getDrawable(R.drawable.add_friend);
            getListAdapter().add(new LiveListItem(imageURLString,
                                                  defaultFriendImage,
                                                  text,
                                                  detailText));
        }
    }

    private void joinPersonInRoom(NSDictionary roomDict) {
        Intent intent = new Intent(this, TTRLiveRoomViewActivity.class);
        // This extra key is the same one the room category screen uses when it opens a room.
        intent.putExtra("com.tortelix.ttr.extra.EXTRA_ROOM", roomDict);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        final NSDictionary personInfo = friendsList.get(position);
        // A player without a room_id is not in a room, so tapping them does nothing.
        if (personInfo.containsKey("room_id")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage((String) personInfo.get("username") + " is playing online")
                    .setCancelable(true)
                    .setPositiveButton("Join in game room", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Sized for the two keys it can hold: id, plus an optional name.
                    NSDictionary roomDict = new NSDictionary(2);
                    roomDict.put("id", personInfo.get("room_id"));

                    Object roomName = personInfo.get("room_name");
                    // The name is copied only when the player entry has one; the id is always
                    // copied.
                    if (roomName != null) {
                        roomDict.put("name", roomName);
                    }

                    joinPersonInRoom(roomDict);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Cancel only dismisses the dialog.
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
