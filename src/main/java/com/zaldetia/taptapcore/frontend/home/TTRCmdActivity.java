package com.zaldetia.taptapcore.frontend.home;

import android.content.Intent;
import android.os.Bundle;

import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSURL;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.zaldetia.taptapcore.frontend.live.TTRPromoManager;
import com.zaldetia.taptapcore.frontend.loading.TTRLoadingActivity;
import com.tortelix.ttr.GeoLocation;

/**
 * Entry point for command URLs. It either hands the URL to the app delegate and closes at once, or
 * stays open while the promo manager handles a track command.
 */
public class TTRCmdActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Not started yet in this process: the loading screen starts the program, and home then
		// handles the URL.
		if (Application.instance().application() == null)
		{
			startActivity(new Intent(this, TTRLoadingActivity.class).setData(getIntent().getData()));
			finish();
			return;
		}
	
		GeoLocation.pullLastLocation(this);
		
		TTRLiveConnection.setAppVersion(this);
		
		// Requires the launching intent to carry a data URI.
		NSURL theURL = NSURL.URLWithString(getIntent().getData().toString());
		String theQuery = theURL.resourceSpecifier();
		theQuery = theQuery.replace("//download/", "");
		
		boolean bHalt = TTRPromoManager.getInstance().testAndHandleTrackCmd(theQuery, getIntent().getData().toString(), null);
		
		// Parked here so that killCmdActivity can finish it later.
		if( bHalt ) 
		{
			// don't let the game load just yet
			TTRPromoManager.getInstance().setCMDAct(this);
		}
		else 
		{
			// if we didn't track it, go ahead and start up the game
			TTRAppDelegate.sharedDelegate().handleCommandURL( null, theURL );
			finish();
		}
		
		
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
	}
	
	/**
	 * Clearing the reference makes a second call do nothing.
	 */
	public static void killCmdActivity()
	{
		Activity zeAct = TTRPromoManager.getInstance().getCMDAct();
		
		if( zeAct != null )
		{
			zeAct.finish();
			TTRPromoManager.getInstance().setCMDAct(null);
		}
		
	}

}
