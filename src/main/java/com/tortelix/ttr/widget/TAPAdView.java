package com.tortelix.ttr.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.burstly.lib.BurstlySdk;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.util.LoggerExt;
import com.dratefen.android.PreferenceActivity;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.tortelix.taptaprevenge4.R;

public class TAPAdView extends BurstlyView {
	private static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	
	/**
	 * Returns null when the activity's layout has no R.id.ad_view, and then every helper below
	 * does nothing.
	 */
	public static BurstlyView getBanner(Activity activity) {
		// To get the burstly view, it has to be defined in the view xml
		BurstlyView burstlyView = (BurstlyView) activity.findViewById(R.id.ad_view);
		if(burstlyView != null)
			Log.d("TTR", "BurstlyView found");
		return burstlyView;
	}

	/**
	 * Only these two activity types have a group; for any other context, or a null group, this
	 * returns null.
	 */
	protected static TTRAppDelegate.ZoneAndRefreshTime getBurstlyZoneIdAndRefreshTime(Context context) {
		String group=null;
		if (context instanceof PreferenceActivity) {
			group=((PreferenceActivity)context).group();
		} else if (context instanceof com.dratefen.android.Activity) {
			group=((com.dratefen.android.Activity)context).group();
		}
		return (group!=null)?TTRAppDelegate.sharedDelegate().getZoneIdAndRefreshTime(group):null;
	}

	/***
	 * Only initAds after all the views is ready
	 * Initialize the Burstly view it should be called when the Activity is created
	 * @param activity the calling Activity e.g. Use 'this' keyword
	 */
	public static void initAds(Activity activity) {
		BurstlyView burstlyView = getBanner(activity);
		if (burstlyView!=null) {
			LoggerExt.setLogLevel(Log.DEBUG);
			// The SDK is initialised even when no zone is found, but no ad is requested in that
			// case.
			BurstlySdk.init(activity);
			TTRAppDelegate.ZoneAndRefreshTime zrt=getBurstlyZoneIdAndRefreshTime(activity);
			if (zrt!=null) {
				Log.d("TTR", "Burstly Zone Id: "+zrt.zoneId+"   Refresh Time: "+zrt.refreshTime);
				burstlyView.setPublisherId(PUBLISHER_ID);
				burstlyView.setZoneId(zrt.zoneId);
				burstlyView.setDefaultSessionLife(zrt.refreshTime);
				// Uses the activity class name as the view id, so each activity class gets its own
				// id.
				burstlyView.setBurstlyViewId(activity.getClass().getCanonicalName());
				burstlyView.sendRequestForAd();
			}
		}
	}

	/***
	 * This function should get the Burstly view from the current activity and
	 * call the corresponding Burstly view functions
	 * It should be called from the activity.onDestroy()
	 *
	 */
	public static void onDestroy(Activity activity) {
		BurstlyView burstlyView = getBanner(activity);
		if (burstlyView!=null) {
			Log.d("TTR", "Burstly Banner onDestroy");
			burstlyView.destroy();
			// Shuts the SDK down along with the banner, matching the init in initAds.
			BurstlySdk.shutdown(activity);
		}
	}

	/***
	 * This function should get the Burstly view from the current activity and
	 * call the corresponding Burstly view functions
	 * It should be called from the activity.onPause()
	 *
	 */
	public static void onPause(Activity activity) {
		BurstlyView burstlyView = getBanner(activity);
		if (burstlyView!=null) {
			Log.d("TTR", "Burstly Banner onPause");
			burstlyView.onHideActivity();
		}
	}

	/***
	 * This function should get the Burstly view from the current activity and
	 * call the corresponding Burstly view functions
	 * It should be called from the activity.onResume()
	 *
	 */
	public static void onResume(Activity activity) {
		BurstlyView burstlyView = getBanner(activity);
		if (burstlyView!=null) {
			Log.d("TTR", "Burstly Banner onResume");
			burstlyView.onShowActivity();
		}
	}

	public TAPAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.ad_container_2x);
	}
}
