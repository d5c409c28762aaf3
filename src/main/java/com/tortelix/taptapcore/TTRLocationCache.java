/*
 * Keeps one shared cache of the device's latest location and stores each fix's coordinates in user
 * defaults, so a position is still available when no live fix exists. sharedCache creates the
 * instance and starts updates. From then on the listener records each new Location, saves its
 * coordinates and passes it to the delegate registered through setTargetAndSelector. Reads go from
 * the live fix, to the provider's last known location, to the stored coordinates.
 */
package com.tortelix.taptapcore;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.util.Selector;

public class TTRLocationCache {
	
	Object delegate;
	Selector selector;
	Location currentLocation = null;
	final LocationManager lm;

	private static final String TAG = "TTR";
	private static TTRLocationCache shared;
	/**
	 * Passed as the minimum time in milliseconds between updates; the minimum distance is 0, so
	 * only time limits how often updates arrive.
	 */
	private static final long kCSDefaultRecentTimeInterval = 60000; // 1 minute
	
	protected TTRLocationCache() {
		lm = (LocationManager)Application.instance().getSystemService(Context.LOCATION_SERVICE);
	}
	
	// singleton
	public static TTRLocationCache sharedCache()
	{
		// The first call builds the instance and registers for updates; later calls return that
		// same instance.
		if(null == shared) {
			shared = new TTRLocationCache();
			shared.startListening();
		}
		return shared;
	}
	
	private String getBestProvider()
	{
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setAltitudeRequired(true);
		crit.setBearingRequired(true);
		crit.setCostAllowed(false);
		crit.setPowerRequirement(Criteria.NO_REQUIREMENT);
		crit.setSpeedRequired(true);
		
		// Passing true limits the choice to providers that are currently enabled.
		String best = lm.getBestProvider(crit, true);
		// With none enabled, the best one of all: its updates start once it is enabled.
		if (best == null)
			best = lm.getBestProvider(crit, false);
		Log.d(TAG, this.toString()+".getBestProvider - "+ best);
		return best;
	}
	
	void startListening()
	{
		try
		{
			// Callbacks run on the main looper's thread. If registration throws, the error is
			// logged and there are no live updates, but getLocation still tries the last known
			// location.
			lm.requestLocationUpdates(getBestProvider(), kCSDefaultRecentTimeInterval, 0, listener, Looper.getMainLooper());
		}
		catch (Throwable e)
		{
			Log.e("TTRLocatingCache", "startListening failed", e);
		}
	}
	
	private final LocationListener listener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, this.toString()+".onProviderDisabled");
			// Clearing the fix makes reads fall back to the last known location. The listener is
			// then removed and registered again with whichever provider is now best.
			currentLocation = null;
			if(null != lm) {
				lm.removeUpdates(listener);
			}
			startListening();
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, this.toString()+".onLocationChanged");
			currentLocation = location;
			
			// These strings are read back by getLatitude and getLongitude when no Location is
			// available.
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			defaults.setObjectForKey(Double.toString(location.getLongitude()), "last_longitude");
			defaults.setObjectForKey(Double.toString(location.getLatitude()), "last_latitude");
			
			if(null != selector && null != delegate)
				selector.invoke(delegate, location);
		}
	};
	
	public Location getLocation()
	{
		Location res;
		try
		{
			res = currentLocation;
			// The last known location from the best provider may also be null.
			if(null == res)
				res = lm.getLastKnownLocation(getBestProvider());
		} catch (Throwable e) {
			Log.e("TTRLocatingCache", "getLocation failed", e);
			res = currentLocation;
		}
		return res;
	}
	
	public boolean hasAnyIdeaWhereWeAre()
	{
		// A zero in either coordinate counts as unknown, so latitude 0.0 with longitude 12.5
		// returns false.
		return (0.0 != this.getLatitude() && 0.0 != this.getLongitude());
	}
	
	public void setTargetAndSelector(Object t, Selector s)
	{
		this.delegate = t;
		this.selector = s;
		// Delivers a known position at once, so a new delegate need not wait for the next update.
		if(hasAnyIdeaWhereWeAre() && null != delegate && null != selector) {
			selector.invoke(delegate, this.getLocation());
		}
	}
	
	public double getLatitude()
	{
		Location loc = this.getLocation();
		double res;
		if(null != loc) {
			Log.d(TAG, this.toString()+".getLatitude - "+ loc.getLatitude());
			res = loc.getLatitude();
		} else {
			// Falls back to the string that onLocationChanged stored.
			String lat = NSUserDefaults.standardUserDefaults().stringForKey("last_latitude");
			Log.d(TAG, this.toString()+".getLatitude - "+ NSString.doubleValue(lat));
			res = NSString.doubleValue(lat);
		}
		return res;
	}
	
	public double getLongitude()
	{
		Location loc = this.getLocation();
		double res;
		if(null != loc) {
			Log.d(TAG, this.toString()+".getLongitude - "+loc.getLongitude());
			res = loc.getLongitude();
		} else {
			String longi = NSUserDefaults.standardUserDefaults().stringForKey("last_longitude");
			Log.d(TAG, this.toString()+".getLongitude - "+ NSString.doubleValue(longi));
			res = NSString.doubleValue(longi);
		}
		return res;
	}
	
}
