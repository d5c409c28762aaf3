/*
 * Collects request arguments for a promo-info call, signs them and posts them through the
 * inherited backend connection, returning the response.
 */
package com.zaldetia.taptapcore.frontend.live;

import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.uikit.UIDevice;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.GeoLocation;

public class TTRPromoConnection extends DMOBackendConnection
{
	public TTRPromoConnection() 
	{
		super();
	}
	
	public DMOBackendResponse callPromoEndpoint()
	{
		NSDictionary args = NSDictionary.dictionary();
		
		// Every argument is set before signing, because the signature call reads the dictionary as
		// it stands.
		args.setObjectForKey("get_promo_info", "method");
		args.setObjectForKey("plist", "format");
        args.setObjectForKey(appKey(), "api_key");
        args.setObjectForKey(UIDevice.currentDevice.getUidInfo(), "token_info");
        args.setObjectForKey(getAppVersion(), "app_version");
        args.setObjectForKey(GeoLocation.localeString(), "locale");
        args.setObjectForKey(getUnixTimestamp(), "timestamp");
        
		// The endpoint path comes from the app's string resources and goes into signing alongside
		// the arguments.
		String apiPath = Activity.current().getString(R.string.promo_end_point_path);

		String signature_str = this._signatureFromArgumentsAndHttpMethodWithoutDomain(args,	apiPath, "POST");
		// Added only after signing, so "api_sig" is not part of its own signed input.
		args.setObjectForKey(signature_str, "api_sig");
		
		return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(this, args);
	}
}
