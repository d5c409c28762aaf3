/*
 * Reports whether the device is online, via Wi-Fi or a mobile network, through one process-wide
 * instance. The first sharedReachability call gets the system connectivity service, registers a
 * receiver for connectivity changes and records the starting status. Until one probe succeeds,
 * each status check on a connected network also fetches a small image from the backend, and the
 * network counts as unreachable unless the reply is a GIF. On each connectivity broadcast, the
 * receiver recomputes the status, posts a change notification with the previous and current
 * values, then stores the current one as previous.
 */
package com.zalmevia.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSURL;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DMOReachability extends NSObject {

	/**
	 * Created on first use by sharedReachability and reused afterwards.
	 */
	private static DMOReachability _sharedReachability;


	public static final String ChangedNotification = "DMOReachabilityChangedNotification";
    public static final String CurrentStatusKey = "currentStatus";
    public static final String PreviousStatusKey = "previousStatus";

    private DMONetworkStatus previousNetworkStatus;
    private ConnectivityManager connectivityManager;
    /**
     * Set once a probe returns a GIF; after that, status comes from the system network state
     * alone.
     */
    private boolean mHasCheckedReach = false;

    public static DMOReachability sharedReachability()
	{
		if (_sharedReachability == null) {
			_sharedReachability = (new DMOReachability()).init();
		}

		return _sharedReachability;
	}

	private DMOReachability init(){
		// Requires the application instance to exist, since its context provides both the
		// connectivity service and the receiver registration.
		Context mContext = Application.instance();
        connectivityManager = (ConnectivityManager)mContext.getSystemService( Context.CONNECTIVITY_SERVICE );

        ConnectivityBroadcastReceiver receiver =  new ConnectivityBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(receiver, filter);

        // Computing the starting status may run the probe, so this init can block for the probe's
        // timeouts.
        previousNetworkStatus = internetConnectionStatus();
		return this;
    }

    public DMONetworkStatus internetConnectionStatusForURL(NSURL url)
	{
		// The URL is ignored; every URL gets the same device-wide status.
		return internetConnectionStatus();
	}

	public DMONetworkStatus internetConnectionStatus()
	{
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        DMONetworkStatus ret = DMONetworkStatus.NotReachable;
		// Wi-Fi wins when both networks are connected.
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			ret = DMONetworkStatus.ViaWifi;
		} else if (mobileNetwork != null && mobileNetwork.isConnected()) {
			ret = DMONetworkStatus.ViaCarrier;
		}else {
			ret = DMONetworkStatus.NotReachable;
		}
		
		//if there is a connection lets make sure managed internet is reachable
		if(ret != DMONetworkStatus.NotReachable && !mHasCheckedReach)
		{
			String url = "http://reach-check.example/network/1.gif";
	        HttpGet overlayGet = new HttpGet(url);

	        HttpParams httpParameters = new BasicHttpParams();

			// The probe runs on the calling thread with a 5-second connect limit and an 8-second
			// read limit, so a status check can block that long.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 8000);

			HttpClient promoClient = new DefaultHttpClient(httpParameters);

	        try {
	            HttpResponse response = promoClient.execute(overlayGet);
	            HttpEntity entity = response.getEntity();
	            String responseType = entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue();
	            // A reply not typed image/gif, such as an HTML page, marks the network
	            // unreachable, and so does a missing entity or content type.
	            if("image/gif".equalsIgnoreCase(responseType))
	            {
	                mHasCheckedReach = true;
	            }else{
	            	ret = DMONetworkStatus.NotReachable;
	            }

	        } catch (ClientProtocolException e) {
			    // Protocol and I/O failures, timeouts included, also count as unreachable and
			    // leave the probe flag unset, so the next check probes again.
			    ret = DMONetworkStatus.NotReachable;
				e.printStackTrace();
			} catch (IOException e) {
			    ret = DMONetworkStatus.NotReachable;
				e.printStackTrace();
			}

		}
		return ret;
	}


    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Goes through the singleton, which already exists because its init registered this
        	// receiver.
        	DMOReachability reachability = DMOReachability.sharedReachability();
            DMONetworkStatus currentStatus = reachability.internetConnectionStatus();

            final NSDictionary userInfo = NSDictionary.dictionaryWithObjectsAndKeys(
                    reachability.previousNetworkStatus, DMOReachability.PreviousStatusKey,
                    currentStatus, DMOReachability.CurrentStatusKey,
                    null);

            NSNotificationCenter.defaultCenter().postNotificationNameObjectAndUserInfo(DMOReachability.ChangedNotification, reachability, userInfo);
            
            // Stored after posting, so listeners see the old value under PreviousStatusKey; for
            // example, losing Wi-Fi with mobile still up, once the probe has passed, posts ViaWifi
            // then ViaCarrier.
            reachability.previousNetworkStatus = currentStatus;

        }
    }

}
