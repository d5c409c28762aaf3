/*
 * Lets the user choose friends and send them the challenge whose id arrives in EXTRA_CHALLENGE_ID.
 * onCreate requests the friends list, and setFriendsDict stores the returned array and refreshes
 * the list on the main thread. Tapping a row toggles that friend's user_id in userIdsToChallenge
 * and redraws the rows with a complete or available icon. The challenge button sends the joined
 * ids, and the response goes through challengeSent to the main thread, where the activity closes,
 * after an error dialog if the send failed.
 */
package com.tortelix.ttr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSObject;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.ListAdapter;
import com.tortelix.ttr.widget.TTRImageView;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TTRChallengeInitiationViewActivity
extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "TTR";

	public static final String EXTRA_CHALLENGE_ID = "com.tortelix.ttr.extra.CHALLENGE_ID";

	private String challengeID;
	private ListView friendsListView;
	private FriendsListAdapter friendsListAdapter;
	private ArrayList<NSDictionary> friends;

	/**
	 * Holds the selected user_id values in tap order and is used both to build the request and to
	 * choose each row's icon; 50 is only the starting capacity, not a limit.
	 */
	final ArrayList<Object> userIdsToChallenge = new ArrayList<Object>(50);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		challengeID = getIntent().getStringExtra(TTRChallengeInitiationViewActivity.EXTRA_CHALLENGE_ID);
		setContentView(R.layout.challenge_initiation_view);
		friendsListView = (ListView)findViewById(R.id.list);
		friendsListAdapter = new FriendsListAdapter();
		friendsListView.setAdapter(friendsListAdapter);
		friendsListView.setOnItemClickListener(this);

		findViewById(R.id.cancel_challenge_button).setOnClickListener(this);
		findViewById(R.id.challenge_selected_friends_button).setOnClickListener(this);

		// This wait message stays up until refreshFriendsList dismisses it.
		Tapplication.displayNetworkWaitMessage("Loading...");
		TTRConnection.connection().sendFriendsListToAndKey(this, "friendsDict");
	}

	@SelectorTarget
	public void setFriendsDict(NSDictionary friendsDict) {
		// The unchecked cast assumes "friends" holds a list of dictionaries; a missing key leaves
		// friends null.
		friends = (ArrayList<NSDictionary>)friendsDict.get("friends");
		// The final false means this callback does not wait; the refresh runs on the main thread
		// because it touches the adapter and the dialog.
		NSObject.performSelectorOnMainThreadWithObjectAndWaitUntilDone(this, new Selector("refreshFriendsList"), null, false);
	}
	
	@SelectorTarget
	public void refreshFriendsList() {
		// Also called from onItemClick to redraw the check icons, which dismisses the wait message
		// again when none is showing.
		friendsListAdapter.setList(friends);
		Tapplication.dismissNetworkWaitMessage();
	}
	
	
	private void challengeSelectedFriends() {
		// For example, selected ids 12 and 40 become "12,40"; with no selection the result is
		// empty and nothing is sent, and the same happens when the intent carried no challenge id.
		String ids = StringUtils.join(userIdsToChallenge, ",");
		if (ids.length() > 0 && challengeID != null) {
			Tapplication.displayNetworkWaitMessage("Sending...");
			DMOBackendResponse r = TTRConnection.connection().challengeAFriend().challengeFriendsWithChallenge(ids, challengeID);
			// The backend response is delivered to challengeSent.
			r.returnTargetAndAction(this, new Selector("challengeSent"));
		}
	}
	
	@SelectorTarget
	public void challengeSent(DMOBackendResponse response) {
		// Hands the response to the main thread, because _challengeSent shows a dialog and
		// finishes the activity.
		NSObject.performSelectorOnMainThreadWithObjectAndWaitUntilDone(this, new Selector("_challengeSent"), response, false);
	}
	
	@SelectorTarget
	public void _challengeSent(Object responseObject) {
		DMOBackendResponse response = (DMOBackendResponse)responseObject;
		Tapplication.dismissNetworkWaitMessage();
        if (!response.ok()) {
            if (response.response() != null) {
                Log.e(TAG, "Could not send challenge. response was: " + response.response());
            }
            
            // The dialog cannot be cancelled, so OK is the only way out, and it also finishes the
            // activity.
            new AlertDialog.Builder(this)
                    .setTitle("Server Error")
                    .setMessage("Unable to send the challenge. Please try again later.")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create().show();
            return;
		}
        finish();
	}
	
	public void onClick(View view) {
		if (view.getId() == R.id.cancel_challenge_button) {
			finish();
		}
		else if (view.getId() == R.id.challenge_selected_friends_button) {
			challengeSelectedFriends();
		}
	}
	
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		NSDictionary friend = friendsListAdapter.getItem(position);
		Object userId = friend.get("user_id");
		// userId is typed Object, so remove(Object) removes by equality rather than by index even
		// when the id is an Integer; a second tap on the same row undoes the first.
		if (userIdsToChallenge.contains(userId)) {
			userIdsToChallenge.remove(userId);
		} else {
			userIdsToChallenge.add(userId);
		}
		refreshFriendsList();
    	
	}

	private class FriendsListAdapter extends ListAdapter<NSDictionary> {
		public FriendsListAdapter() {
			super(TTRChallengeInitiationViewActivity.this, R.layout.live_list_view_table_cell);
		}

		@Override
		protected void fillView(View view, int position, NSDictionary item) {
			// Fills one row: the avatar is loaded from its URL with add_friend as the fallback
			// image, and the username and description fill the two text lines.
			Drawable defaultFriendImage = 
					Application.instance().getResources().getDrawable(R.drawable.add_friend);
            ((TTRImageView)view.findViewById(R.id.icon)).setImageWithURL((String) item.get("avatar"), defaultFriendImage);
            ((TextView)view.findViewById(R.id.firstLine)).setText((String)item.get("username"));
            ((TextView)view.findViewById(R.id.secondLine)).setText((String) item.get("description"));
            // The chevron is hidden and the auxiliary image serves as the selection mark, matched
            // against userIdsToChallenge.
            view.findViewById(R.id.chevron).setVisibility(View.INVISIBLE);
            ImageView auxiliaryImageView = (ImageView)view.findViewById(R.id.auxiliary_image_view);
            auxiliaryImageView.setVisibility(View.VISIBLE);
            Object userId = item.get("user_id");
            auxiliaryImageView.setImageResource(userIdsToChallenge.contains(userId) ? R.drawable.level_icons_complete : R.drawable.level_icons_available);
		}
	}
}
