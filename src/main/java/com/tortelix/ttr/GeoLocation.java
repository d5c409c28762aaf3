package com.tortelix.ttr;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoLocation
{
	private static String m_szCountryCode = "";
	private static Context m_Context = null;
	private static Location m_lastLoc = null;
	private static LocationManager m_lMgr = null;
	
	private static LocationListener m_locationListener = null;

	public static float getLastLongitude()
	{
		float ret = 0.0f;
		if(m_lastLoc != null)
			ret = (float) m_lastLoc.getLongitude();
		
		return ret;
	}
	
	public static float getLastLatitude()
	{
		float ret = 0.0f;
		if(m_lastLoc != null)
			ret = (float) m_lastLoc.getLatitude();
		
		return ret;
	}
	
	public static void pullLastLocation(Context con)
	{
		if(con != null)
		{
			m_Context = con;
			m_lMgr = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
			m_lastLoc = m_lMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(m_lastLoc == null)
			{
				m_lastLoc = m_lMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if(m_lastLoc == null)
			{
				m_lastLoc = m_lMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if(m_lastLoc == null)
			{
				// Okay, if we care this much we'll just use a fine provider to update.
				Criteria crit = new Criteria();
				crit.setAccuracy(Criteria.ACCURACY_FINE);
				String fineProvider = m_lMgr.getBestProvider(crit, false);
				if(fineProvider != null)
				{
					m_lastLoc = m_lMgr.getLastKnownLocation(fineProvider);
				}
			}
			if(m_lastLoc == null)
			{
				//if we don't have a location to work with, figure it out along another thread
				new Thread(){
					@Override
					public void run()
					{
						Looper.prepare();
						Criteria crit = new Criteria();
						crit.setAccuracy(Criteria.ACCURACY_FINE);
						String provider = m_lMgr.getBestProvider(crit, false);
						//we don't have a location, set up a listener
						m_locationListener = new LocationListener(){
							public void onLocationChanged(Location location)
							{
								//record last location
								m_lastLoc = location;
								
								//setup a new thread to deal with this
								new Thread(){
									@Override
									public void run()
									{
										//now try to reverse geocode for the country
										Geocoder geoCode = new Geocoder(m_Context);
										try
										{
											List<Address> addresses = geoCode.getFromLocation(m_lastLoc.getLatitude(), m_lastLoc.getLongitude(), 10);
											if(addresses != null && addresses.size() != 0)
											{
												m_szCountryCode = addresses.get(0).getCountryCode();
											}
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
										
										//stop listening for location changes now that we have one
										m_lMgr.removeUpdates(m_locationListener);
									}
								}.start();
								//one location is enough, so this thread's looper can end
								Looper.myLooper().quit();
							}
							public void onProviderDisabled(String provider){}
							public void onProviderEnabled(String provider){}
							public void onStatusChanged(String provider, int status, Bundle extras){}
						};
						if(provider != null)
						{
							m_lMgr.requestLocationUpdates(provider, 1, 0.0f, m_locationListener);
							//the updates arrive through this thread's looper
							Looper.loop();
						}
					}
				}.start();
			}
			else
			{
				//setup a thread to deal with this
				new Thread(){
					@Override
					public void run()
					{
						//now try to reverse geocode for the country
						Geocoder geoCode = new Geocoder(m_Context);
						try
						{
							List<Address> addresses = geoCode.getFromLocation(m_lastLoc.getLatitude(), m_lastLoc.getLongitude(), 10);
							if(addresses != null && addresses.size() != 0)
							{
								m_szCountryCode = addresses.get(0).getCountryCode();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}
	
	public static String getCountry()
	{
		return m_szCountryCode;
	}
	
	public static String localeString()
	{
		return Locale.getDefault().toString();
	}
	
	public static boolean isInNorthAmerica()
	{
		if(m_szCountryCode == null || m_szCountryCode.length() <= 0)
			m_szCountryCode = Locale.getDefault().getCountry();
		return m_szCountryCode.equalsIgnoreCase("US");
	}
}
