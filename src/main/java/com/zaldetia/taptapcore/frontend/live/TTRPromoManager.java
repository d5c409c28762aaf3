/*
 * Manages a promotion feature for tracks: a background thread periodically fetches a promo
 * configuration as JSON, parses it into per-track promo entries, promo codes and three screen
 * background images, and caches everything in the app's files directory.
 * startPromoManagerPingThread must run first, because it fills in the file names, endpoint and
 * connection that every load, save and ping uses. The thread restores cached auth lists,
 * background metadata and the last response, then loops, calling pingServer whenever the
 * server-supplied rate has elapsed. UI code then asks testAndHandleTrackCmd, testAndGetOverlay and
 * getBG whether a track carries a promo, which screen to open and which background to draw.
 * Per-track unlocks are kept in three auth lists that are written to disk on each new entry.
 */
package com.zaldetia.taptapcore.frontend.live;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSURL;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.CSAppSpecificSettingsController;
import com.tortelix.ttr.GeoLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTRPromoManager {

	/**
	 * How often the ping loop wakes up to check whether a server request is due; m_pingRate
	 * decides whether one is actually sent.
	 */
	private static final long PING_CHECK_RATE = 10000; // 10 seconds
	private static TTRPromoManager selfInstance = null;
	/**
	 * Both start at 0, so the first pingServer call always sends a request; m_pingRate is in
	 * milliseconds (server seconds times 1000) and m_lastPing is wall-clock milliseconds.
	 */
	private long m_lastPing = 0;
	private long m_pingRate = 0;
	Bitmap m_promoOverlay = null;
	Bitmap m_bgCheckin = null;
	Bitmap m_bgDownload = null;
	Bitmap m_bgCode = null;
	String m_szCheckin = "";
	String m_szDownload = "";
	String m_szCode = "";
	/**
	 * Version of the cached screen images; -1 means none has been loaded from the bg file yet.
	 */
	int m_nBGVersion = -1;
	
	/**
	 * m_bThreadAlive is true from start until the loop exits, and blocks a second thread;
	 * m_bThreadLife is the loop condition that stopPromoManagerPingThread clears.
	 */
	boolean m_bThreadAlive = false;
	boolean m_bThreadLife = false;
	//TrackID,Type,PromoText/Code
	Vector<TrackData> m_TrackData = null;
	Vector<String> m_PromoCodes = null;
	TTRPromoConnection m_promoConnection = null;
	Activity m_cmdInstance = null;
	/**
	 * Empty until startPromoManagerPingThread reads them from resources; each file path is
	 * absolutePath followed directly by one of these names, with no separator added.
	 */
	String absolutePath = "";
	String downloadbgfile = "";
	String checkinbgfile = "";
	String codebgfile = "";
	String authfile = "";
	String bgfile = "";
	String savefile = "";
	
	/**
	 * Chosen between the dev and live resource strings by the backend dev flag when the thread is
	 * started.
	 */
	String end_point_domain = "";
	String end_point_path = "";
	
	/**
	 * Holds the last ping time, ping rate and raw JSON text, written to savefile by saveData and
	 * restored by loadData.
	 */
	PromoSaveData m_tSaveData = null;
	
	/**
	 * One campaign entry from the trackList array; promoType is one of the constants below, or -1
	 * when the JSON omits it.
	 */
	class TrackData
	{
		String trackId = "";
		int promoType = -1;
		String promoText = "";
		String checkinMatch = "";
		String promoURL = "";
	}

	
	/**
	 * Track IDs whose promo has been satisfied, one list per requirement type; compared
	 * case-insensitively and persisted together by saveTrackAuth.
	 */
	Vector<String> m_appAuthTrackIDs;
	Vector<String> m_codeAuthTrackIDs;
	Vector<String> m_fourSquareAuthTrackIDs;

	/**
	 * Mutable record of what is persisted between runs, so a cached response can be parsed again
	 * when the server cannot be reached.
	 */
	public class PromoSaveData{
		public long lastPing = 0;
		public long pingRate = 0;
		public String data = "";
	}
	
	/**
	 * Promo requirement kinds carried in each track's promoType; they select the background in
	 * getBG and the screen in testAndHandleTrackCmd.
	 */
	public static final int NO_REQUIREMENT = 0;
	public static final int CODE_REDEEM = 1;
	public static final int CHECK_IN = 2;
	public static final int HAS_APP = 3;
	
	/**
	 * Creates the empty collections and configures FourSquareManager with a client ID and redirect
	 * URI; only getInstance calls it.
	 */
	protected TTRPromoManager()
	{
		m_TrackData = new Vector<TrackData>();
		m_PromoCodes = new Vector<String>();
		m_appAuthTrackIDs = new Vector<String>();
		m_tSaveData = new PromoSaveData();
		m_codeAuthTrackIDs = new Vector<String>();
		m_fourSquareAuthTrackIDs = new Vector<String>();
		FourSquareManager.getInstance().init("YOUR_FOURSQUARE_CLIENT_ID", "ttr4cmd://4squareoauth");
	}
	
	/**
	 * Lazily creates the single shared instance on first call; there is no locking around the null
	 * check.
	 */
	public static TTRPromoManager getInstance()
	{
		if( selfInstance == null )
		{
			selfInstance = new TTRPromoManager();
		}
		
		return selfInstance;
	}
	
	public void setCMDAct( Activity cmd )
	{
		m_cmdInstance = cmd;
	}
	
	public Activity getCMDAct()
	{
		return m_cmdInstance;
	}
	
	/**
	 * Decodes the image from disk on every call rather than keeping it in memory; returns null for
	 * NO_REQUIREMENT, unknown types, or when the file is missing or undecodable.
	 */
	public Bitmap getBG( int nType )
	{
		Bitmap ret = null;
		switch( nType )
		{
		case CODE_REDEEM:
			ret = loadBMP( absolutePath + codebgfile );
			break;
		case CHECK_IN:
			ret = loadBMP( absolutePath + checkinbgfile );
			break;
		case HAS_APP:
			ret = loadBMP( absolutePath + downloadbgfile );			
			break;
		}
		return ret;
	}
	
	public void startPromoManagerPingThread()
	{
		// Does nothing while a previous thread is still alive, including the window after stop is
		// requested but before that thread's loop ends.
		if( m_bThreadAlive == false )
		{

			// Overlay bitmap
			if( m_promoOverlay == null )
			{
				// The overlay comes from app resources, not the server, and is decoded once and
				// kept for the life of the singleton.
				m_promoOverlay = BitmapFactory.decodeResource( Activity.current().getResources(), R.drawable.ttr4_promo_overlay );
			}

			
			// If getFilesDir returns null, no paths or endpoint are set and no thread starts; the
			// call only logs.
			File pdir = Activity.current().getFilesDir();
			if( pdir != null )
			{
				absolutePath = pdir.getAbsolutePath();
				downloadbgfile = Activity.current().getString(R.string.promo_downloadbgfile);
				checkinbgfile = Activity.current().getString(R.string.promo_checkinbgfile);
				codebgfile = Activity.current().getString(R.string.promo_codebgfile);
				authfile = Activity.current().getString(R.string.promo_authfile);
				bgfile = Activity.current().getString(R.string.promo_bgfile);
				savefile = Activity.current().getString(R.string.promo_savefile);
				
				// The dev flag is read each time the thread starts, but the connection below is
				// created only once, with whichever endpoint was chosen on that first start.
				if( DMOBackendConnection.getDevFlag() )
				{
					end_point_domain = Activity.current().getString(R.string.promo_dev_end_point_domain);
					end_point_path = Activity.current().getString(R.string.promo_dev_end_point_path);
				}
				else
				{
					end_point_domain = Activity.current().getString(R.string.promo_end_point_domain);
					end_point_path = Activity.current().getString(R.string.promo_end_point_path);
				}
				
				// Create the promo endpoint connection
				if( m_promoConnection == null )
				{
					// Built once with the endpoint URL and the live API key and secret, then
					// reused by every dmoHitEndPointServer call.
					m_promoConnection  = new TTRPromoConnection();

					m_promoConnection.initWithURLKeyAndSecret( NSURL.URLWithString( end_point_domain + end_point_path ), 
																CSAppSpecificSettingsController.liveApiKey(), 
																CSAppSpecificSettingsController.liveApiSecret());

				}

				// Start the ping thread
				m_bThreadAlive = true;
				// Both flags are set before the thread starts, so an immediate stop call is
				// already seen by the loop.
				m_bThreadLife = true;
				new Thread()
				{
					public void run() {
						// Restores cached state before the first ping: auth lists, then background
						// metadata, then the saved response; loadData parses the response, and
						// since the stored image paths are already loaded, unchanged images are
						// not downloaded again.
						if( GeoLocation.isInNorthAmerica() )
						{
							loadTrackAuth(); 
							loadDataBGs();
							loadData(); 
						}
		
						// Outside North America nothing is loaded or requested, yet the loop keeps
						// sleeping so a later change in location is picked up.
						while( m_bThreadLife )
						{
							if( GeoLocation.isInNorthAmerica() )
							{
								pingServer();
							}
							SystemClock.sleep( PING_CHECK_RATE );
						}
						// Reached only after m_bThreadLife is cleared and the current sleep ends,
						// which is when a new start becomes possible.
						m_bThreadAlive = false;
					}
				}.start();
			}
			else
			{
				Log.d( "From startPromoManagerPingThread()", "getFilesDir() returned null" );
			}
		}
	}
	
	/**
	 * Takes effect only when the loop next tests the flag, up to PING_CHECK_RATE later.
	 */
	public void stopPromoManagerPingThread()
	{
		// stops AFTER the next check
		m_bThreadLife = false;
	}
	
	public Bitmap getPromoOverlay()
	{
		return m_promoOverlay;
	}
	
	/**
	 * Returns an empty string when the index is past the end; nIndex must not be negative, since a
	 * negative value passes the size test and reaches get.
	 */
	public String getPromoCode( int nIndex )
	{
		return m_PromoCodes.size() > nIndex ? m_PromoCodes.get( nIndex ) : new String( "" );
	}
	
	/**
	 * Linear, case-insensitive search; returns the first match or null, and trackID must not be
	 * null.
	 */
	private TrackData getDataForTrack( String trackID )
	{
		TrackData ret = null;
		for( int i = 0 ; i < m_TrackData.size() ; i++ )
		{
			if( m_TrackData.get(i) != null &&
				trackID.equalsIgnoreCase( m_TrackData.get(i).trackId ) )
			{
				ret = m_TrackData.get( i );
				break;
			}
		}
		return ret;
	}
	
	/**
	 * True when no entry matches id ignoring case, so each save method adds an ID and rewrites the
	 * auth file only once; an empty vector gives true.
	 */
	protected boolean uniqueInVector( String id, Vector<String> checkVec )
	{
		boolean ret = true;
		for( String szID : checkVec )
		{
			if( szID.equalsIgnoreCase( id ) )
			{
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Marks a track's code requirement as met; the whole auth file is rewritten on each new ID.
	 */
	public void saveCodeTrackAuth(String trackID)
	{
		if( uniqueInVector( trackID, m_codeAuthTrackIDs ) )
		{
			m_codeAuthTrackIDs.add( trackID );
			saveTrackAuth();
		}
	}
	
	public void saveFourSquareTrackAuth(String trackID)
	{
		if( uniqueInVector( trackID, m_fourSquareAuthTrackIDs ) )
		{
			m_fourSquareAuthTrackIDs.add( trackID );
			saveTrackAuth();	
		}

	}
	
	public void saveAppTrackAuth(String trackID)
	{
		if( uniqueInVector( trackID, m_appAuthTrackIDs ) )
		{
			m_appAuthTrackIDs.add( trackID );
			saveTrackAuth();
		}
	}
	
	/**
	 * Writes the three lists in a fixed order (code, FourSquare, app) that loadTrackAuth must read
	 * back in the same order; failures are only printed.
	 */
	protected void saveTrackAuth()
	{
		try 
		{
			FileOutputStream fOut = new FileOutputStream( absolutePath + authfile );
			ObjectOutputStream objOut = new ObjectOutputStream( fOut );
			objOut.writeObject(m_codeAuthTrackIDs);
			objOut.writeObject(m_fourSquareAuthTrackIDs);
			objOut.writeObject(m_appAuthTrackIDs);
			objOut.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On any failure, for example on first run with no file, the lists keep their current
	 * contents; fields already assigned before the failure stay replaced.
	 */
	@SuppressWarnings("unchecked")
	protected void loadTrackAuth()
	{
		try 
		{
			FileInputStream fIn = new FileInputStream( absolutePath + authfile );
			ObjectInputStream objIn = new ObjectInputStream( fIn );
			m_codeAuthTrackIDs = (Vector<String>) objIn.readObject();
			m_fourSquareAuthTrackIDs = (Vector<String>) objIn.readObject();
			m_appAuthTrackIDs = (Vector<String>) objIn.readObject();
			objIn.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the shared overlay for any track that has a promo entry, whether or not it is
	 * already unlocked; null for other tracks or before the overlay is decoded.
	 */
	public Bitmap testAndGetOverlay( TTRTrack track )
	{
		Bitmap ret = null;
		TrackData data = getDataForTrack( track.getUniqueID() );
		if( data != null )
		{
			ret = getPromoOverlay();
		}
		return ret;
	}
	
	protected boolean hasFourSquareAuth( String id )
	{
		boolean ret = false;
		for( String szID : m_fourSquareAuthTrackIDs )
		{
			if( szID.equalsIgnoreCase( id ) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	protected boolean hasCodeAuth( String id )
	{
		boolean ret = false;
		for( String szID : m_codeAuthTrackIDs )
		{
			if( szID.equalsIgnoreCase( id ) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	protected boolean hasAppAuth( String id )
	{
		boolean ret = false;
		for( String szID : m_appAuthTrackIDs )
		{
			if( szID.equalsIgnoreCase( id ) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Case-insensitive match against the codes from the latest parsed response; false when no
	 * codes are loaded.
	 */
	public boolean testPromoCode( String test )
	{
		boolean ret = false;
		for( int i = 0 ; i < m_PromoCodes.size() ; i++ )
		{
			if( m_PromoCodes.get(i).equalsIgnoreCase(test))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns true only when it launched a promo screen, which happens when the track has a promo
	 * entry of type CODE_REDEEM, CHECK_IN or HAS_APP that is not yet unlocked; unknown tracks,
	 * other types and unlocked tracks give false.
	 */
	public boolean testAndHandleTrackCmd( String trackID, String url, TTRWebView view )
	{
		boolean ret = false;
		TrackData data = getDataForTrack(trackID);
		Intent intent;
		if( data != null )
		{
			switch( data.promoType )
			{
			case CODE_REDEEM:
				if( hasCodeAuth(trackID) == false )
				{
					ret = true;
					intent = new Intent( Activity.current(), TTRPromoRedeemActivity.class);
		            intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.URL", url);
		            intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.ID", trackID );
		            // The web view and parent are handed over through static setters before
		            // startActivity, so the new screen can reach them once it starts.
		            TTRPromoRedeemActivity.setWebView( view );
		            TTRPromoRedeemActivity.setParentAct( Activity.current() );
		            RootViewController.startActivity( intent );					
				}
				break;
			case CHECK_IN:
				if( hasFourSquareAuth( trackID ) == false )
				{
					ret = true;
					intent = new Intent( Activity.current(), TTRPromoCheckinActivity.class);
		            intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.URL", url);
		            intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.ID", trackID );
		            TTRPromoCheckinActivity.setWebView( view );
		            TTRPromoCheckinActivity.setParentAct( Activity.current() );
		            RootViewController.startActivity( intent );					
				}
				break;
			case HAS_APP:
				if( hasAppAuth( trackID ) == false )
				{
					ret = true;
					intent = new Intent( Activity.current(), TTRPromoAppActivity.class);
					intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.URL", url);
					intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.ID", trackID );
					// Only the app-download screen gets the store link, which is the same android
					// link for every track and may be null if the response had no appStore object.
					intent.putExtra("com.zaldetia.taptapcore.frontend.commonviews.extra.DLLink", data.promoURL );
					TTRPromoAppActivity.setWebView( view );
					TTRPromoAppActivity.setParentAct( Activity.current() );
					RootViewController.startActivity( intent );					
				}
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for a track without a promo entry, or an empty string when the entry has no
	 * checkinMatch.
	 */
	public String getCheckinMatch(String trackID)
	{
		TrackData data = getDataForTrack(trackID);
		String ret = null;
		if( data != null )
		{
			ret = data.checkinMatch;
		}
		return ret;
	}
	
	/**
	 * checkinMatch is the only format argument; for example format "Check in at %s" with
	 * checkinMatch "Cafe" gives "Check in at Cafe". Returns null for unknown tracks.
	 */
	public String formatCheckinError( String trackID, String format )
	{
		TrackData data = getDataForTrack(trackID);
		String ret = null;
		if( data != null )
		{
			ret = String.format( format, data.checkinMatch );
		}
		return ret;
	}
	
	//For BMP saving and loading
	private void saveBMP( Bitmap toSave, String fileName )
	{
		// A null bitmap writes nothing, so an image file already on disk is kept when its bitmap
		// was not downloaded again this time.
		if( toSave != null )
		{
			try 
			{
				FileOutputStream outStream = new FileOutputStream( fileName );
				// Stored as JPEG at full quality regardless of the source format.
				toSave.compress( Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.close();
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be decoded; the caller sees no exception.
	 */
	private Bitmap loadBMP( String filename )
	{
		Bitmap ret = null;
		try
		{
			FileInputStream in = new FileInputStream( filename );
			ret = BitmapFactory.decodeStream( in );
			in.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Writes the version and the three image paths in the order loadDataBGs reads them, then saves
	 * whichever bitmaps are currently in memory.
	 */
	protected void saveDataBGs()
	{
		try 
		{
			FileOutputStream fOut = new FileOutputStream( absolutePath + bgfile );
			ObjectOutputStream objOut = new ObjectOutputStream( fOut );
			objOut.writeInt( m_nBGVersion );
			objOut.writeObject( m_szCheckin );
			objOut.writeObject( m_szCode );
			objOut.writeObject( m_szDownload );
			objOut.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		saveBMP( m_bgCheckin, absolutePath + checkinbgfile );
		saveBMP( m_bgDownload, absolutePath + downloadbgfile );
		saveBMP( m_bgCode, absolutePath + codebgfile );
	}
	
	/**
	 * Restores only the version and path strings; the bitmaps stay on disk and getBG reads them on
	 * demand. On failure the previous values remain.
	 */
	protected void loadDataBGs()
	{
		try 
		{
			FileInputStream fIn = new FileInputStream( absolutePath + bgfile );
			ObjectInputStream objIn = new ObjectInputStream( fIn );
			try {
				m_nBGVersion = objIn.readInt();
				m_szCheckin = (String)objIn.readObject();
				m_szCode = (String)objIn.readObject();
				m_szDownload = (String)objIn.readObject();
			} catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
			objIn.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Field order (lastPing, pingRate, data) must match loadData exactly.
	 */
	protected void saveData()
	{
		try 
		{
			FileOutputStream fOut = new FileOutputStream( absolutePath + savefile );
			ObjectOutputStream objOut = new ObjectOutputStream( fOut );
			objOut.writeLong( m_tSaveData.lastPing );
			objOut.writeLong( m_tSaveData.pingRate );
			objOut.writeObject( m_tSaveData.data );
			objOut.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces m_tSaveData before reading, so a read that fails partway leaves it holding defaults
	 * and fields read so far; a missing file keeps the old object.
	 */
	protected void loadData()
	{
		try 
		{
			FileInputStream fIn = new FileInputStream( absolutePath + savefile );
			ObjectInputStream objIn = new ObjectInputStream( fIn );
			m_tSaveData = new PromoSaveData();
			m_tSaveData.lastPing = objIn.readLong();
			m_tSaveData.pingRate = objIn.readLong();
			m_tSaveData.data = (String)objIn.readObject();
			objIn.close();
			// Restores the ping timing from disk, so after a restart the next request waits until
			// pingRate has passed since the saved lastPing.
			m_lastPing = m_tSaveData.lastPing;
			m_pingRate = m_tSaveData.pingRate;
			// Parses the cached response to rebuild track entries and codes; any exception,
			// including a runtime one from parsing, is caught below.
			parseJSON( m_tSaveData.data );
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Downloads an image with a 10 s connect and 15 s read timeout; returns null on a non-2xx
	 * status, an IOException or data BitmapFactory cannot decode.
	 */
	private Bitmap buildPromoBitmap( String url )
	{
		Bitmap ret = null;

		try 
		{
			HttpGet overlayGet = new HttpGet( url );
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			HttpClient promoClient = new DefaultHttpClient( params );
			HttpResponse response = promoClient.execute(overlayGet);
			int status = response.getStatusLine().getStatusCode();
			// Any status from 200 to 299 counts as success, for example 204 would still be
			// decoded.
			if( status >= 200 && status <= 299)
			{
				// Bitmap it
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity( response.getEntity() );
				// The buffered entity holds the whole body in memory before decoding.
				InputStream is = bufHttpEntity.getContent();
				ret = BitmapFactory.decodeStream( is );
				is.close();
		    	promoClient.getConnectionManager().shutdown();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Null or empty input is ignored and keeps the current data; otherwise track entries and codes
	 * are cleared first, and whatever was added before a JSONException stays.
	 */
	protected void parseJSON( String jsonString )
	{
        if( jsonString != null && jsonString.length() > 0 )
        {
        	// Clearing happens before the status check, so a response whose status code is not 1
        	// leaves no tracks and no codes.
        	m_TrackData.clear();
        	m_PromoCodes.clear();
        	try
        	{
        		JSONObject jRoot = new JSONObject( jsonString );
            	JSONObject jContent = jRoot.getJSONObject("content");
            	JSONObject jStatus = jRoot.getJSONObject("status");
            	int nStatus = jStatus.getInt("code");
            	// Both content and status objects are required; a missing one throws and ends
            	// parsing.
            	if( nStatus == 1 ) // Ping Rate * 1000(ms) if "code" is 1
            	{
            		// pingRate is in seconds; for example 300 becomes 300000 ms, so requests go
            		// out about every five minutes, checked on the 10 s loop.
            		m_pingRate = jContent.getLong("pingRate") * 1000;
            		m_tSaveData.pingRate = jContent.getLong("pingRate") * 1000;
            		// get codeList
                	JSONArray jCodes = jContent.optJSONArray("codeList");
                	// codeList is optional; without it the code list stays empty.
                	if( jCodes != null )
                	{
	                	for( int i = 0 ; i < jCodes.length() ; i++ )
	                	{
	                		// add to codes
	                		m_PromoCodes.add( jCodes.getString( i ) );
	                	}
                	}
                	
                	// store app store DL link
                	String appStore = null;
                	JSONObject jAppStore = jContent.optJSONObject("appStore");
                	if( jAppStore != null )
                	{
                		// optString yields an empty string when the android key is absent.
                		appStore = jAppStore.optString("android");
                	}

                	// get screen assets
                	JSONObject jBMPs = jContent.optJSONObject("screenAsset");
                	if( jBMPs != null )
                	{
                		JSONObject jScreen = jBMPs.optJSONObject("1");
                		
                		String prefix = jBMPs.optString("cdnPrefix");
                		int tempVersion = jBMPs.optInt("version", -1 );
                		// A missing version or one differing from the cached version clears all
                		// three stored paths, so each screen whose "1x" path is non-empty compares
                		// unequal below and is downloaded again.
                		if( tempVersion == -1 || tempVersion != m_nBGVersion )
                		{
                			m_szCode = "";
                			m_szCheckin = "";
                			m_szDownload = "";
                		}
                		
                		if( prefix != null )
                		{
	                		if( jScreen!= null )
	                		{
	                			String pathTemp = jScreen.optString("1x");//  < Code
	                			// Screen "1" is the code-redeem background; it is downloaded only
	                			// when its path differs, ignoring case, from the stored one. For
	                			// example stored "a.jpg" and new "A.JPG" skip the download.
	                			if( pathTemp.equalsIgnoreCase(m_szCode) == false )
	                			{
	                				m_szCode = jScreen.optString("1x");
	                				m_bgCode = buildPromoBitmap( prefix + m_szCode );
	                			}
	                		}
	                		
	                		jScreen = jBMPs.optJSONObject("2");
	                		if( jScreen!= null )
	                		{
	                			String pathTemp = jScreen.optString("1x");//  < Checkin
	                			if( pathTemp.equalsIgnoreCase(m_szCheckin) == false )
	                			{
		                			m_szCheckin = jScreen.optString("1x");
		                			m_bgCheckin  = buildPromoBitmap( prefix + m_szCheckin );
	                			}
	                		}
	                		
	                		jScreen = jBMPs.optJSONObject("3");
	                		if( jScreen!= null )
	                		{
	                			String pathTemp = jScreen.optString("1x");//  < Download
	                			if( pathTemp.equalsIgnoreCase(m_szDownload) == false )
	                			{
		                			m_szDownload = jScreen.optString("1x");
		                			m_bgDownload = buildPromoBitmap( prefix + m_szDownload );
	                			}
	                		}
	                		
	                		// Saves the new paths and any freshly downloaded bitmaps, then
	                		// recycles them; getBG reads from disk, so keeping them in memory is
	                		// not needed.
	                		saveDataBGs();
	                		if( m_bgCheckin != null ){
	                			m_bgCheckin.recycle();
	                			m_bgCheckin = null;
	                		}
	                		if( m_bgDownload != null ){
	                			m_bgDownload.recycle();
	                			m_bgDownload = null;
	                		}
	                		if( m_bgCode != null ){
	                			m_bgCode.recycle();
	                			m_bgCode = null;
	                		}
                		}
                	}
                	
                	// Get campaign
                	JSONObject jCampaign = jContent.getJSONObject("campaign");
                	// get trackList
                	JSONArray jTracks = jCampaign.getJSONArray("trackList");
                	// Each entry's fields fall back to "" or -1 when missing; a missing campaign
                	// or trackList throws and leaves tracks empty.
                	for( int i = 0 ; i < jTracks.length() ; i++ )
                	{
                		JSONObject jTrackItem = jTracks.getJSONObject(i);
                		TrackData track = new TrackData();
                		track.trackId = jTrackItem.optString("trackId","");
                		track.promoType = jTrackItem.optInt("promoType", -1);
                		track.checkinMatch = jTrackItem.optString("checkinMatch","");
                		// Every track gets the same store link taken from appStore above.
                		track.promoURL = appStore;
                		m_TrackData.add( track );
                	}
                	
            	}
        	}
        	catch( JSONException  e )
        	{
        		e.printStackTrace();
        	}
        }
	}
	
    
	/**
	 * Stores the raw response text in m_tSaveData.data for parseJSON and saveData; true when the
	 * response and its JSON text are non-null, even if the text is empty.
	 */
	protected boolean dmoHitEndPointServer()
    {
        boolean ret = false;
        DMOBackendResponse resp = m_promoConnection.callPromoEndpoint();
        if( resp != null  )
        {
            m_tSaveData.data = resp.jsonResponse();
            ret = m_tSaveData.data != null;
        }
        return ret;
    }
    
	/**
	 * Sends a plain GET to the endpoint with 10 s connect and 15 s read timeouts and reports
	 * whether a 2xx reply had a non-empty body; the body itself is not kept.
	 */
	protected boolean hitEndPointServer()
	{
		boolean ret = false;
        HttpGet promoGet = new HttpGet( end_point_domain + end_point_path );
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        HttpClient promoClient = new DefaultHttpClient( params );
        try
        {
            HttpResponse response = promoClient.execute(promoGet);
            int status = response.getStatusLine().getStatusCode();
            if( status >= 200 && status <= 299 )
            {
                // The buffer is sized from the Content-Length header and filled by a single read
                // call.
                byte[] buffer = new byte[(int)response.getEntity().getContentLength()];
                InputStream is = response.getEntity().getContent();
                is.read(buffer);
                is.close();
                String jsonResp = new String( buffer );
                if( jsonResp != null && jsonResp.length() > 0 )
                {
	                ret = true;
                }
            }
        }
        catch (ClientProtocolException e)
        {
                e.printStackTrace();
        }
        catch (IOException e)
        {
                e.printStackTrace();
        }

        return ret;
	}
	
	/**
	 * Called every 10 s by the ping thread; sends a request only when at least m_pingRate ms have
	 * passed since m_lastPing.
	 */
	protected void pingServer() 
	{
		long currentTime = System.currentTimeMillis();
		if( (currentTime - m_lastPing) >= m_pingRate )
		{
			// Set NOW as last pinged time
			m_lastPing = System.currentTimeMillis();
			// The time is recorded before the request, so a slow or failed call is not retried
			// until the next interval.
			m_tSaveData.lastPing = m_lastPing;
			
			// Try serverget
			if( dmoHitEndPointServer() )
			{
				// Parse it
				parseJSON( m_tSaveData.data );
				// Cache it/save it
				saveData();
			}
			else
			{
				// See if we have any previous active data
				loadTrackAuth(); 
				// When the request fails, cached state is reloaded from disk; loadData also
				// overwrites m_lastPing and m_pingRate with the saved values when the save file
				// can be read.
				loadDataBGs();
				loadData(); 
			}
		}
		
		
	}
}
