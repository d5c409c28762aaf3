/*
 * Runs a promotion check-in flow against the Foursquare API from a lazily created singleton, with
 * all network work on one background HandlerThread. authorize either opens the OAuth page in a
 * browser or, if a token is already held, asks for recent checkins. setToken pulls the token from
 * the redirect URL, copies the last known location, and starts the same request. Each request is
 * posted to the worker thread, runs a GET or POST with a fresh client, and hands the body to
 * parseResponse. That method chains the next step: a recent checkin at the promo venue reports a
 * match; otherwise a nearby search follows, then a checkin at the first matching venue. Callers
 * must call init and setPromoVenue before authorize, since the fields they set are read later on
 * the worker thread.
 */
package com.zaldetia.taptapcore.frontend.live;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.tortelix.ttr.GeoLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FourSquareManager
{

	public static final String kClientID = "YOUR_FOURSQUARE_CLIENT_ID";
	/**
	 * Sent as redirect_uri in authorize.
	 */
	public static final String kRedirectURL = "ttr4cmd://4squareoauth";
	
	/**
	 * Created on the first getInstance call.
	 */
	private static FourSquareManager instance = null;
	
	String m_clientID = "";
	String m_redirectURL = "";
	String m_accessToken = "";
	String m_CheckVenueID = "";
	
	String m_data = "";
	String m_promoVenueName = "";
	
	/**
	 * Copied from GeoLocation only in setToken and reset to 0 by init. authorize pulls a fresh
	 * location but does not copy it here.
	 */
	float longitude = 0.0f;
	float latitude = 0.0f;
	
	HttpParams params = null;
	HttpClient promoClient = null;

	
	HandlerThread webConnThread = null;
	Handler webConnHand = null;
	
	protected FourSquareManager()
	{
		// One looper thread, so posted requests run one at a time in the order they were posted.
		webConnThread = new HandlerThread("Web_Conn_4Square");
		webConnThread.start();
		
		webConnHand = new Handler(webConnThread.getLooper());
	}
	
	public static FourSquareManager getInstance() 
	{
		if( instance == null )
		{
			instance = new FourSquareManager();
		}
		return instance;
	}
	
	/**
	 * Clearing the token makes the next authorize go through the browser again. m_CheckVenueID is
	 * not reset.
	 */
	public void init( String clientID, String redirectURL)
	{
		m_clientID = clientID;
		m_redirectURL = redirectURL;
		
		m_promoVenueName = "";
		m_data = "";
		m_accessToken = "";
		longitude = 0.0f;
		latitude = 0.0f;
		
	}
	
	public void setPromoVenue( String venue )
	{
		m_promoVenueName = venue;
	}

	private void webConnectionSetup()
	{
		SchemeRegistry  schemeReg = new SchemeRegistry();
		
		schemeReg.register( new Scheme("http", SSLSocketFactory.getSocketFactory(), 80) );
		schemeReg.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443) );
		
		// Connections time out after 10 s and reads after 15 s.
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		
		SingleClientConnManager singleManager = new SingleClientConnManager( params, schemeReg );
		// A new client is built for every request, and its connection manager is shut down after
		// the response is parsed.
		promoClient = new DefaultHttpClient(singleManager, params);
	}
	
	public void setToken( NSURL url )
	{
		
		// For example, the fragment "access_token=abc&expires_in=0" yields "abc". The first key
		// named access_token, in any letter case, wins.
		String [] components = url.fragment().split("&");
		
		for( String s : components  )
		{
			// A key without a value gives an empty value.
			String[] parts = s.split("=", 2); 
			if( parts[0].equalsIgnoreCase("access_token") )
			{
				m_accessToken = parts[1];
				break;
			}
		}
		
		// Only a non-empty token starts the checkin lookup; otherwise nothing happens.
		if( m_accessToken != null && m_accessToken.length() > 0 )
		{
			latitude = GeoLocation.getLastLatitude();
			longitude = GeoLocation.getLastLongitude();		
			
			getRecentCheckins();
		}
		
		
	}
	
	public void authorize()
	{
		
		// pull geo data
		GeoLocation.pullLastLocation(Activity.current());
		
		if( m_accessToken == null || m_accessToken.length() == 0 )
		{
			String urlString = String.format("https://foursquare.com/oauth2/authenticate?client_id=%s&response_type=token&redirect_uri=%s", 
										m_clientID, m_redirectURL );
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			// The browser handles login here. The flow resumes only when setToken receives the
			// redirect, and the checkin screen is closed meanwhile.
			Activity.current().startActivityForResult(intent, 0);
			
			TTRPromoCheckinActivity.finishCheckin();

		}
		else
		{
			getRecentCheckins();
		}
		
		
	}
	
	public void getRecentCheckins()
	{
		webConnHand.post( new Runnable()
	    {
			public void run() 
			{
				// checkins from the last seven days
				int afterTimestamp = (int) (Calendar.getInstance().getTimeInMillis()/1000 - 7*86400);

				
				// Arguments come in value, key order, and the trailing null ends the list. For
				// example, now = 1,000,000,000 s gives afterTimestamp 999,395,200.
				NSDictionary parameters = NSDictionary.dictionaryWithObjectsAndKeys( afterTimestamp+"", "afterTimestamp", m_accessToken, "oauth_token",  null );
				NSArray <String> pairs = new NSArray<String>();
				
				
				filloutParamArray(parameters, pairs);
				runHTTPGet("https://api.foursquare.com/v2/users/self/checkins?", pairs);
					
			}
	    });
	}
	
	/**
	 * Only the values are URL-encoded, not the keys. Each value must be a String because of the
	 * cast, and pair order follows allKeys.
	 */
	protected void filloutParamArray( NSDictionary dict, NSArray<String> paramPairs )
	{
		for( String key : dict.allKeys() )
		{
			String value = (String)dict.objectForKey(key);
			
			String escapedValue = NSString.encodedURLParameterString(value);
			
			paramPairs.addObject( String.format("%s=%s", key, escapedValue) );
		}
		
	}
	
	protected void runHTTPPost( String baseURL, NSArray<String> params )
	{
		
		webConnectionSetup();
		
		String urlString = "";
		urlString += baseURL;
		
		// Each base URL ends in "?", so the result looks like
		// "...checkins?afterTimestamp=...&oauth_token=...". The POST also carries its parameters
		// in the URL and sends no body.
		urlString += params.componentsJoinedByString("&");
		
    	HttpPost postReq = new HttpPost( urlString );
    	
    	HttpResponse response = null;
    	try 
    	{
			response = promoClient.execute(postReq);
		} 
    	catch (ClientProtocolException e1) 
    	{
			e1.printStackTrace();
		} 
    	catch (IOException e1) 
    	{
			e1.printStackTrace();
		}
    	
    	// A null response means execute threw. The exception is only printed, so the flow stops
    	// here with no callback to the checkin screen.
    	if( response == null )
    	{
    		return;
    	}
    	
    	int status = response.getStatusLine().getStatusCode();
    	// Any status outside 200–299 ends the request silently.
    	if( status < 200 || status > 299)
    	{
    		return;
    	}
    	
    	byte[] buffer = new byte[4096];
    	zeroBuffer(buffer);
    	
    	String jResponse = "";
    	
    	try 
    	{
    		InputStream iStream = response.getEntity().getContent();
    		
    		int nCount = 0;
    		// read returns -1 at end of stream. Each chunk is decoded and appended until then.
    		while( (nCount = iStream.read(buffer)) > 0 )
    		{
    			String json = new String(buffer, 0, nCount);
    			jResponse += json;
    			
    			zeroBuffer(buffer);
    			
    		}
    		
    		parseResponse( jResponse );
    		
    		promoClient.getConnectionManager().shutdown();
    	}
    	catch (IllegalStateException e) 
    	{
    		e.printStackTrace();
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    	
		
	}
	
	/**
	 * The same as runHTTPPost except that it sends a GET.
	 */
	protected void runHTTPGet( String baseURL, NSArray<String> params )
	{
		
		webConnectionSetup();
		
		String urlString = "";
		urlString += baseURL;
		
		urlString += params.componentsJoinedByString("&");
		
    	HttpGet getReq = new HttpGet( urlString );
    	
    	HttpResponse response = null;
    	try 
    	{
			response = promoClient.execute(getReq);
		} 
    	catch (ClientProtocolException e1) 
    	{
			e1.printStackTrace();
		} 
    	catch (IOException e1) 
    	{
			e1.printStackTrace();
		}
    	
    	if( response == null )
    	{
    		return;
    	}
    	
    	int status = response.getStatusLine().getStatusCode();
    	if( status < 200 || status > 299)
    	{
    		return;
    	}
    	
    	byte[] buffer = new byte[4096];
    	zeroBuffer(buffer);
    	
    	String jResponse = "";
    	
    	try 
    	{
    		InputStream iStream = response.getEntity().getContent();
    		
    		int nCount = 0;
    		while( (nCount = iStream.read(buffer)) > 0 )
    		{
    			String json = new String(buffer, 0, nCount);
    			jResponse += json;
    			
    			zeroBuffer(buffer);
    			
    		}
    		
    		parseResponse( jResponse );
    		
    		promoClient.getConnectionManager().shutdown();
    	}
    	catch (IllegalStateException e) 
    	{
    		e.printStackTrace();
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    	
		
	}	
	
	private void zeroBuffer(byte[] buffer)
	{
    	for( int i = 0 ; i < buffer.length ; i++ )
    	{
    		buffer[i] = 0;
    	}		
	}	
	
	public void getNearbyVenues()
	{
		webConnHand.post( new Runnable()
	    {
			public void run() 
			{
				// "%f" gives six decimals with a point in any locale, e.g. "37.774900,-122.419400".
				String ll = String.format(Locale.US, "%f,%f",latitude,longitude);
				
				// The fixed "v" value is sent unchanged with every venue search.
				NSDictionary parameters = NSDictionary.dictionaryWithObjectsAndKeys( ll, "ll", m_accessToken, "oauth_token", "20120701", "v", null );
				NSArray <String> pairs = new NSArray<String>();
				
				
				filloutParamArray(parameters, pairs);
				runHTTPGet("https://api.foursquare.com/v2/venues/search?", pairs);
					
			}
	    });
	}
	
	public void checkinAtVenue( String venueID )
	{
		// A null or empty ID is ignored, so no checkin is posted.
		if( venueID == null || venueID.length() <= 0 )
			return;
		
		// Stored in a field because the posted task reads it only when it runs on the worker
		// thread.
		m_CheckVenueID = venueID;
		
		webConnHand.post( new Runnable()
	    {
			public void run() 
			{
				String ll = String.format(Locale.US, "%f,%f",latitude,longitude);
				
				NSDictionary parameters = NSDictionary.dictionaryWithObjectsAndKeys( ll, "ll", m_accessToken, "oauth_token", 
																						m_CheckVenueID, "venueId", null );
				NSArray <String> pairs = new NSArray<String>();
				
				
				filloutParamArray(parameters, pairs);
				// The response to this POST holds a "checkin" object, which parseResponse treats
				// as the end of the flow.
				runHTTPPost("https://api.foursquare.com/v2/checkins/add?", pairs);
					
			}
	    });
	}
	
	
	/**
	 * Dispatches on the shape of the response. A "checkins" object is searched for the promo
	 * venue, falling back to a nearby search. A "venues" array leads to a checkin at the first
	 * match, and that checkin's response, a "checkin" object, ends the exchange.
	 */
	protected void parseResponse( String json )
	{
		// Empty bodies, invalid JSON and a missing "response" object all return without notifying
		// the checkin screen.
		if( json == null || json.length() <= 0 )
		{
			// nothing to parse
			return;
		}
		
		JSONObject jRoot = null;
		try 
		{
			jRoot = new JSONObject(json);
		} 
		catch (JSONException e) 
		{
			jRoot = null;
			e.printStackTrace();
		} 
		
		if( jRoot == null )
		{
			// no json
			return;
		}
		
		JSONObject jResponse = jRoot.optJSONObject("response");
		JSONObject jCheckins = null;
		JSONArray jVenues = null;
		
		if( jResponse == null )
		{
			// response not found
			return;
		}
		
		if( (jCheckins =  jResponse.optJSONObject("checkins")) != null )
		{
			// checkins
			
			int count = jCheckins.optInt("count", 0);
			
			// A count of 0 or a missing count goes straight to the nearby search.
			if( count > 0 )
			{
				boolean bFound = false;
				
				JSONArray jItems = jCheckins.optJSONArray("items"); 
				
				// If items is absent while count is positive, neither a match nor a nearby search
				// follows.
				if( jItems != null )
				{
					for( int i =0; i < jItems.length(); i++ )
					{
						JSONObject jVenue = jItems.optJSONObject(i).optJSONObject("venue");
						
						if( jVenue != null )
						{
							String name = jVenue.optString("name", "");
							
							if( name != null && name.length() > 0 )
							{
								name = name.toLowerCase();
								// For example, with the promo name "Joe's Cafe", the venue
								// "joe'scafe downtown" fails the full-name test but matches the
								// space-stripped "joe'scafe". An empty promo name matches every
								// venue.
								String trimmed = m_promoVenueName.trim();
								trimmed = trimmed.replace(" ", "");
								
								
								if( name.contains( m_promoVenueName.toLowerCase() )  )
								{
									bFound = true;
								}
								else if( name.contains( trimmed.toLowerCase() ))
								{
									bFound = true;
								} // check both the full and the space-stripped promo venue name
								
								if( bFound )
								{
									// found it
									
									break;
								}
								
								
							}
						}
					}
					
					if( bFound )
					{
						TTRPromoCheckinActivity.venueMatched();
					}
					else 
					{
						// look for the venue nearby
						getNearbyVenues();
					}
				}
			}
			else 
			{
				// look for the venue nearby
				getNearbyVenues();
			}
		}
		else if( jResponse.optJSONObject("checkin") != null )
		{
			// the check-in made at the matched venue: already reported as matched
		}
		else if( ( jVenues = jResponse.optJSONArray("venues") ) != null ) 
		{
			// venue search
			
			boolean bFound = false;
			
			// Venues are checked in the order returned, and the first match wins.
			for( int i =0; i < jVenues.length(); i++ )
			{
				JSONObject jItem = jVenues.optJSONObject(i);
				
				if( jItem != null )
				{
					String name = jItem.optString("name", "");
					
					if( name != null && name.length() > 0 )
					{
						name = name.toLowerCase();
						String trimmed = m_promoVenueName.trim();
						trimmed = trimmed.replace(" ", "");

						if( name.contains( m_promoVenueName.toLowerCase() )  )
						{
							bFound = true;
						}
						else if( name.contains( trimmed.toLowerCase() ))
						{
							bFound = true;
						} // check both the full and the space-stripped promo venue name
						
						if( bFound )
						{
							// checkin with this venue ID
							String venueID = jItem.optString("id", "");
							// This posts to the same worker thread, so the checkin runs only after
							// this parse returns.
							checkinAtVenue( venueID );
							break;
						}
						
					}
				}
			}				
			
			if( bFound ) 
			{
				// The match is reported as soon as a name matches, before the checkin POST has
				// run, and even when the venue had no ID.
				TTRPromoCheckinActivity.venueMatched();
			}
			else 
			{
				// Also reached when the search returned an empty array.
				TTRPromoCheckinActivity.noVenueMatched();
			}
						
		}
		else 
		{
			// neither checkins nor venues in the response
			
			TTRPromoCheckinActivity.noVenueMatched();
		}
		
	}
	
	
	
}
