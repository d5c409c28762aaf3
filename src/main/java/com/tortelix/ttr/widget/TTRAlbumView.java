/*
 * Shows one track's artwork, title and artist with purchase and share buttons, and builds the text
 * used to share a score. The constructor inflates album_view into this layout and wires both
 * buttons to onClick. setTrack supplies the track and score that the click paths read, so it has
 * to run before any click. Purchase opens the album detail through TTRAmazon, and share opens a
 * chooser whose single item emails the score message. Helpers also tweet that message or publish a
 * queued popup message to Facebook.
 */
package com.tortelix.ttr.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNumberFormatter;
import com.zaldetia.taptapcore.facebook.FacebookConnectController;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAmazon;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.zaldetia.taptapcore.twitter.TwitterConnectController;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.TTRPopupMessageViewActivity;

public class TTRAlbumView extends RelativeLayout implements View.OnClickListener
{
	public static final String TAG = "TTR";
	
	private final TextView titleView;
	private final TextView artistView;
	private final ImageView artworkView;

	private final View purchaseButton;
	private final View shareButton;
	
	/**
	 * Null until setTrack runs; the click handlers and share text dereference it.
	 */
	private TTRTrack track;
	
	private int score;
	
	Context thisContext;

	public TTRAlbumView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		thisContext = context;
		
		// Passing true attaches the inflated children directly to this view, so the findViewById
		// calls below search them.
		LayoutInflater.from(context).inflate(R.layout.album_view, this, true);
		
		// Title and artist text.
		titleView = (TextView) findViewById(R.id.title);
		artistView = (TextView) findViewById(R.id.artist);
		
		// Artwork.
		artworkView = (ImageView) findViewById(R.id.artwork);
		
		// Purchase and share buttons.
		purchaseButton = findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(this);
		shareButton = findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
	}
	
	/**
	 * Each call replaces the displayed track; score is kept only for the share message.
	 */
	public void setTrack(final TTRTrack track, int score) {
		this.track = track;
		this.score = score;
		
		// Artwork.
		artworkView.setImageBitmap(track.getArtworkBitmap());
		
		// Title and artist.
		titleView.setText(track.getTitle());
		artistView.setText(track.getArtist());
		
		// Purchase button.
		if (null == track.getAsinAlbum()) {
			// The purchase button shows only when getAsinAlbum() is non-null.
			purchaseButton.setVisibility(View.GONE);
		} else {
			purchaseButton.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(final View view) {
		// Repeating the null check means a click never passes a null album id even if the button
		// is visible.
		if (view == purchaseButton && null != track.getAsinAlbum()) {
			TTRAmazon.showAlbumDetail(getContext(), track.getUniqueID(), track.getAsinAlbum(), track.getAsinTrack());
		} else if (view == shareButton) {
			// The dialog is attached to Activity.current() rather than to this view's context.
			new AlertDialog.Builder(Activity.current())
				.setTitle("Share")
				.setItems(new String[] { "Email" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the only item, Email.
						if (which == 0) {
							shareEmail();
						} 
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(true)
				.create()
				.show();
		}
	}
	
	private void shareEmail() {
		// The subject is the long app name followed by " Rocks"; the body is the score message
		// plus a link, sent as text/html.
		RootViewController
		.emailActivity(
				TTRAppDelegate.sharedDelegate().longAppName() + " Rocks" , 
				getShareMessage() + "\n\nhttp://bit.ly/ecF22G", 
				"text/html");
	}
	
	private void shareTwitter() {
		Log.d(TAG, this.toString() + ".shareTwitter");
		
		Bundle params = new Bundle();
		params.putString("tweetMessage", getShareMessage());
		params.putString("tweetTrack", getShareTrack());
		params.putString("tweetLink", "http://bit.ly/hMziXs");
		
		// A new Twitter session is started before every tweet.
		TwitterConnectController.controller()
		.StartNewTwitterSession();
		
		
		TwitterConnectController.controller().tweet(
				getContext(),
				params,
				new TwitterConnectController.OnDoneListener() {
					@Override
					public void onDone() {
						Log.d(TAG, toString() + ".shareTwitter - tweet Done");
					}
				});	
	}
	
	private void displayMessage(){
		// Returns quietly when there is no message list; when there is one, only its first entry
		// is considered.
		if ( TTRPopupMessageViewActivity.getMsg() == null ) return;
		
		if(TTRPopupMessageViewActivity.getMsg().size() > 0){
			NSDictionary d = TTRPopupMessageViewActivity.getMsg().get(0);
			String type;
			type = d.stringForKey("type");
			// Publishing happens only for a Facebook entry, compared case-insensitively, and only
			// when the controller reports UserLoggedInLast; otherwise nothing is shown.
			if ( "Facebook".equalsIgnoreCase( type ) ) {
				 FacebookConnectController facebookController =
					FacebookConnectController.controller();		
		        if (facebookController.connectState() ==
		            FacebookConnectController.
		            	FBConnectState.UserLoggedInLast) {		        	
		        	// getContext() must be a com.dratefen.android.Activity here, or the cast
		        	// throws.
		        	FacebookConnectController.controller().publishFeed(
		        			(Activity) getContext(), d, null);		        	
		            
		        }					
			}				
		}

    }	
	
	private void shareFacebook() {
		Log.d(TAG, this.toString() + ".shareFacebook");

		displayMessage();
	}
	
	private String getShareMessage() {
		// The score goes through the shared comma formatter before being put into a sentence that
		// also names the track and the app and ends with the #TTR4 tag.
		String trimmedScoreString = NSNumberFormatter.commaFormatter().stringFromNumber(score);
		return "I just scored " + trimmedScoreString + " points, " 
			+ "playing " + track.getTitle() +  " in " + TTRAppDelegate.sharedDelegate().longAppName() + "!\n#TTR4";
	}

	private String getShareTrack() {
		// Gives "Title by Artist" for the tweetTrack entry.
		return track.getTitle() + " by " + track.getArtist();
	}
}
