/*
 * Home screen built on the local-file view activity. When created, it passes any launch URL to the
 * app delegate together with the inherited HTML view, initializes the ad library, and prepares a
 * pregame interstitial if the hour since the last one has passed. When started, it checks the
 * screen size against the supported frames once per install and may warn with a dialog. It then
 * shows the prepared interstitial and records the time. The timestamp is static, so the hour limit
 * holds across every instance of this screen within one process.
 */
package com.zaldetia.taptapcore.frontend.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.android.marketplace.Marketplace;
import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.dratefen.ios.uikit.UIScreen;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.commonviews.TTLocalFileViewActivity;

public class TTRHomeViewActivity extends TTLocalFileViewActivity
{
	private static final String TAG = "TTR";
	private final static String PREFS_RESOLUTION_CHECK = "prefs_resolution_check";
	/**
	 * Milliseconds of the last pregame ad shown. It is 0 when the process starts, so the first
	 * home screen always qualifies.
	 */
	static private long m_lastPregameTime = 0;
	private BurstlyInterstitial m_interstitial = null;
	
	// resolutions the game layout is designed for (either orientation)
	private static final Rect[] supportedFrames = 
	{
		new Rect(0, 0, 800, 480),
		new Rect(0, 0, 854, 480),
		new Rect(0, 0, 960, 540)
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if ( getIntent().getData() != null )
        {
        	// Only a launch that carried a URL reaches the delegate; a plain launch skips this.
        	TTRAppDelegate.sharedDelegate().handleCommandURL(localHTMLView, NSURL.URLWithString( getIntent().getData().toString() ));
        }

        // Any exception from ad setup is swallowed, so a failed init never stops the home screen
        // from opening.
        try { Burstly.init(this, "YOUR_BURSTLY_APP_ID"); } catch(Exception e) { }
        
        // pregame interstitial at most once per hour
        long now = System.currentTimeMillis();
        // 3600000 ms is one hour. This check only decides whether to build the ad; the timestamp
        // itself is updated in onStart.
        if ( now > m_lastPregameTime + 3600000 )
        {
        	String PregameZoneID = TTRAppDelegate.sharedDelegate().zoneIdForGroup("PregameInt");
        	// A null zone from the delegate's group lookup falls back to the fixed zone ID.
        	if ( PregameZoneID == null )
        	{
        		PregameZoneID = "YOUR_PREGAME_ZONE_ID";
        	}
            m_interstitial = new BurstlyInterstitial(this, PregameZoneID, "PregameInt", true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if ( !NSUserDefaults.standardUserDefaults().boolForKey( PREFS_RESOLUTION_CHECK ) )
        {
            Log.i(TAG, "Performing first-time run resolution check.");
            // The flag is stored before the check runs, so the check and any dialog happen only
            // once, whatever the result.
            NSUserDefaults.standardUserDefaults().setBooleanForKey(true, PREFS_RESOLUTION_CHECK);
            boolean isSupported = false;
            Rect frame = UIScreen.mainScreen().applicationFrame();
            Log.i(TAG, "Device reports a resolution of " + frame.toShortString());
            for ( int i = 0; i < supportedFrames.length; ++i )
            {
                // Both orientations are accepted. For example, a 480x800 frame matches 800x480
                // through the swapped comparison.
                if ( ( supportedFrames[i].width() == frame.width() && supportedFrames[i].height() == frame.height() )
                        || ( supportedFrames[i].width() == frame.height() && supportedFrames[i].height() == frame.width() ) )
                {
                    isSupported = true;
                }
            }
            Log.i(TAG, "This resolution was determined to be " + ( ( isSupported ) ? "supported" : "not supported") + ".");
            if ( !isSupported )
            {
            	// Present dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity.current());
                // The dialog cannot be cancelled, so the user must press a button. OK has no
                // listener and just closes it.
                AlertDialog alert = dialogBuilder.setTitle("We're Sorry")
                     .setMessage("Your game experience may be impaired as this screen resolution is not optimal for our game.")
                     .setCancelable(false)
                     .setPositiveButton("OK\n ", null)
                     .setNegativeButton("Minimum Requirements", new DialogInterface.OnClickListener()
                     {
                    	 public void onClick(DialogInterface dialog, int which)
                    	 {
                    		 // Opens the marketplace details page for this app's own package.
                    		 Marketplace.showApplicationDetails(TTRHomeViewActivity.this, Application.instance().getPackageName());
                    	 }
                     }).create();
                alert.show();
            }
        }
        
        long now = System.currentTimeMillis();
        // The time is checked again because onStart runs on every restart, and another instance
        // may have shown an ad since this one was built. For example, an ad shown at t blocks
        // reshowing until t+3600000.
        if ( ( m_interstitial != null ) && ( now > m_lastPregameTime + 3600000 ) )
        {
        	m_lastPregameTime = now;
        	m_interstitial.showAd();
        }
    }
}
