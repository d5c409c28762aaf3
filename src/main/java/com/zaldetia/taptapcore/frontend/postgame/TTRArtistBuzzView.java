/*
 * Builds the post-game card about the track's artist: it inflates its layout, shows the like
 * count, fills three social panels from the track, and wires a button that opens the band's
 * website. The social panels are filled once at construction and again whenever the
 * game-stats-updated notification arrives. That notification is only listened for while the view
 * is attached to a window. The online and offline sections are chosen once, from network
 * reachability at construction, and are not revisited.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.uikit.UIApplication;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

public class TTRArtistBuzzView extends RelativeLayout implements View.OnClickListener{

	private final TTRTrack track;

	public TTRArtistBuzzView(Context context, TTRTrack track) {
        super(context);
        
        this.track = track;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.artist_buzz_view, this, true);
        
        // Without a like count the label keeps its layout text; with 42 likes it reads "(42
        // Likes)".
        if (track.totalLikes() != null) {
        	setText(R.id.likes_text, "(" + track.totalLikes() + " Likes)");
        }
        updateSocialStats();
        
        findViewById(R.id.website_button).setOnClickListener(this);
        
        // Any status other than NotReachable counts as online, so exactly one of the two sections
        // is visible.
        boolean isOnline = DMOReachability.sharedReachability().internetConnectionStatus() != DMONetworkStatus.NotReachable;
        findViewById(R.id.online).setVisibility(isOnline ? VISIBLE : GONE);
        findViewById(R.id.offline).setVisibility(isOnline ? GONE : VISIBLE);
    }

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// intercept setPressed because we don't want to propagate it to child buttons 
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Subscribing here and removing the observer in onDetachedFromWindow keeps the
		// notification center from calling into a view that is off screen.
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("updateSocialStats"), "kTTRGameStatsHaveBeenUpdatedNotification", null);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	@SelectorTarget
	public void updateSocialStats()
	{
		// All three panels get the same track with different offsets, 0, 5 and 10; a panel missing
		// from the layout is skipped.
		TTRSocialView socialView1 = (TTRSocialView)findViewById(R.id.social1_view);
		if ( socialView1 != null )
		{
			socialView1.updateViewWithArray(track, 0);
		}
		
		TTRSocialView socialView2 = (TTRSocialView)findViewById(R.id.social2_view);
		if ( socialView2 != null )
		{
			socialView2.updateViewWithArray(track, 5);
		}
		
		TTRSocialView socialView3 = (TTRSocialView)findViewById(R.id.social3_view);
		if ( socialView3 != null )
		{
			socialView3.updateViewWithArray(track, 10);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.website_button) {
			UIApplication.sharedApplication().openURL(NSURL.URLWithString(track.getBandWebsiteLink()));
		}
	}
	
	private void setText(int id, String text) {
		final TextView textView = (TextView)findViewById(id);
		if (textView != null) {
			textView.setText(text);
		}
	}
	
}
