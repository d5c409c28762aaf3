/*
 * Signs and sends requests to a remote API, and tracks the session and the signed-in user across
 * calls. A connection is set up with initWithURLKeyAndSecret, which stores the URL, key and secret
 * and records the device tokens and a fresh session ID; it can then be registered once as the
 * shared instance. Each standard call copies its parameters, adds the common fields, signs the
 * sorted key-value pairs with HMAC-SHA1 keyed by the app secret, and hands the signed dictionary
 * to DMOBackendResponse. CoreSocial reuses that path against a second URL, while Analytics builds
 * its own tracking fields and a signature that covers only the pairs.
 */
package com.zalmevia.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalmevia.analytics.DMOUtilities;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSStringEncoding;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.uikit.UIDevice;
import com.quaredor.orbital.util.Selector;
import com.tortelix.ttr.CSAppSpecificSettingsController;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DMOBackendConnection extends NSObject
{
	private static String TAG = "TTR";
	
	private static boolean USE_DEV = false;
	
	/**
	 * Static so it can be filled from an Android Context before any connection exists; it stays
	 * null until setAppVersion succeeds, and it is sent as app_version on each standard call.
	 */
	private static String appVersion = null;
		
	/**
	 * Base URL for standard calls; the signature uses either its path or its full string, and
	 * CoreSocial swaps it for the length of one call.
	 */
	private NSURL apiURL;
    private String appKey;
    private String appSecret;
    private String authenticatedUsername;
    private String authenticatedID;
    private String authenticatedEmailAddress;
    private String authenticatedAvatar;
    /**
     * Optional; it is sent as client_id only when it is non-empty.
     */
    private String clientIdentifier;
    /**
     * Random UUID string made in initWithURLKeyAndSecret and sent as session_hash with analytics
     * calls.
     */
    private String sessionID;
    /**
     * Filled from the device in initWithURLKeyAndSecret; tokenInfo is sent as token_info on every
     * call, while mToken goes only on analytics calls.
     */
    private String tokenInfo;
    private String mToken;
    
    // Entry point for all CoreSocial calls
    private final CoreSocial coreSocial = new CoreSocial();
    
    public CoreSocial coreSocial() {
    	return coreSocial;
    }

    
    // Entry point for all Analytics calls
    private final Analytics analytics = new Analytics(); 
    
    public Analytics analytics() {
    	return analytics;
    }

    
    public static void setDevFlag(boolean bDev) {
		USE_DEV = bDev;
		
	}

	public static boolean getDevFlag() {
		return USE_DEV;
	}

	
    public String appKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }    
    
    public String appSecret() {
        return appSecret;
    }
    
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
    
    /**
     * Reads the versionName of the app's own package into the static appVersion; if the lookup
     * fails, the stack trace is printed and any earlier value is kept.
     */
    public static void setAppVersion(Context con) {
    	
    	try {
			PackageManager manager = con.getPackageManager(); 
			
	    	PackageInfo info = manager.getPackageInfo(
	    			con.getPackageName(), 0); 
	    	
	    	appVersion = info.versionName;
	    	
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
    	
    }
    
    public static String getAppVersion() {
        return appVersion;
    }
  
    public String authenticatedUsername() {
        return authenticatedUsername;
    }
    
    public void setAuthenticatedUsername(String authenticatedUsername) {
        this.authenticatedUsername = authenticatedUsername;
    }
    
    public String authenticatedEmailAddress() {
        return authenticatedEmailAddress;
    }
    
    public void setAuthenticatedEmailAddress(String authenticatedEmailAddress) {
        this.authenticatedEmailAddress = authenticatedEmailAddress;
    }
    
    public String authenticatedID() {
        return authenticatedID;
    }
    
    public void setAuthenticatedID(String authenticatedID) {
        this.authenticatedID = authenticatedID;
    }
      
    public String clientIdentifier() {
        return clientIdentifier;
    }
    
    public void setClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }
    
    public String sessionID() {
        return sessionID;
    }
   
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
    
    /**
     * Process-wide instance, written once through setSharedBackendConnection.
     */
    private static DMOBackendConnection gSharedBackend;
    
    /**
     * Throws rather than creating a connection, so setSharedBackendConnection must run before any
     * caller asks for the shared instance.
     */
    public static DMOBackendConnection sharedBackendConnection() {
    	
        if (gSharedBackend == null) {
            throw new IllegalStateException("DMOBackendConnection not initialized.");
        }
        return gSharedBackend;
    }
    
    /**
     * A second registration throws, so the first connection stored here can't be replaced.
     */
    public static void setSharedBackendConnection(DMOBackendConnection sharedBackend) {
    	if (gSharedBackend != null) {
    		throw new IllegalStateException("DMOBackendConnection already initialized.");
    	}
    	
        gSharedBackend = sharedBackend;
    }
    
    /**
     * Resets the signed-in username and ID but not the email or avatar, reads the two device
     * tokens, and returns this so the call can be chained after construction. Each call makes a
     * new sessionID.
     */
    public DMOBackendConnection initWithURLKeyAndSecret(NSURL url, String key, String secret) {
        // Initialize our class variables
    	apiURL = url;
    	appKey = key;
    	appSecret = secret;

        authenticatedUsername = null;
        authenticatedID = null;
        
        tokenInfo = UIDevice.currentDevice.getUidInfo();
        mToken = UIDevice.currentDevice.getMacInfo();

        // Create a unique ID for this run of the app
        UUID uuid = UUID.randomUUID();
        if (uuid != null) {
            sessionID = uuid.toString();
        }
            
        return this;
    }
    
    /**
     * Builds the request signature from the given postDomain instead of the connection's URL. Keys
     * are sorted so that client and server form the same string, and pairs with null or NSData
     * values are left out. For example, {b="x y", a="1"} with "POST" and "/api" gives "POST&" +
     * encoded "/api" + "&" + encoded "a=1&b=x+y", where 1 and x+y have first been
     * parameter-encoded.
     */
    protected String _signatureFromArgumentsAndHttpMethodWithoutDomain(NSDictionary arguments, String postDomain, String httpMethod) {
        // Create array to store equals language of each argument
        NSArray<String> queryPairs = NSArray.arrayWithCapacity(arguments.count());
        
        // Sort the keys alphabetically so that arguments are submitted in a known order
        NSArray<String> queryKeys = arguments.allKeys().sortedArrayUsingSelector(new Selector("compareTo"));
        
        // Add each argument to the qeurypairs as an 'equals statement'
        for (String queryKey : queryKeys) {
        	
            Object queryValue = arguments.valueForKey(queryKey);

            // sanity check to make sure the arguments conform to a key-value relationship
            if (queryValue == null)
                continue;
            
            // sanity check 2
            if (queryValue instanceof NSData) 
                continue;
            
      	    // Spaces become "+" before parameter encoding, in the form style.
      	    queryValue = NSString.stringByReplacingOccurrencesOfStringWithString(queryValue.toString(), " ", "+");
          
         	queryPairs.addObject(queryKey + "=" + NSString.encodedURLParameterString(queryValue.toString()));
        }

        // Create the HTTP query string
   	    String rawQueryStringsHash = NSString.stringWithFormat("%@&%@&%@", httpMethod, NSString.encodedURLString(postDomain), NSString.encodedURLString(queryPairs.componentsJoinedByString("&")));
 
    	// Sign the query string with HMAC-SHA1 and convert to Base 64 string
        String keyStr = NSString.stringWithFormat("%@&", appSecret);
        // The key is the secret followed by "&", so secret "abc" gives key "abc&"; the suffix also
        // keeps the key bytes from ever being empty.
        NSData secretKeyData = NSString.dataUsingEncoding(keyStr,NSStringEncoding.UTF8);
        NSData clearTextData = NSString.dataUsingEncoding(rawQueryStringsHash,NSStringEncoding.UTF8);
    	
    	byte[] result = CCHmac(secretKeyData, clearTextData);
    	NSData resultData = NSData.dataWithBytesNoCopy(result);
    	// HMAC-SHA1 yields 20 bytes, so the Base64 text is 28 characters before the final URL
    	// encoding.
    	String base64EncodedResult = resultData.base64Encoding();
		
    	// Convert to HTTP string and return unique signature
        return NSString.encodedURLParameterString(base64EncodedResult);
    }
    
    /**
     * Picks the signing base. When the arguments contain an app_version key, only the URL's path
     * is used, through the helper above. Otherwise the whole URL string is used, with the same
     * sorting, skipping and encoding written out inline. Both branches use the same key and output
     * format.
     */
    private String _signatureFromArgumentsAndHttpMethod(NSDictionary arguments, String httpMethod) {
    	
    	String signature;
    	
    	if (arguments.containsKey("app_version"))  {
    		
	    	// Only the path enters the signature in this branch, so two hosts with the same path
	    	// produce the same signature for the same arguments.
	    	String postDomain = apiURL.path();
	    	
	    	signature = _signatureFromArgumentsAndHttpMethodWithoutDomain(arguments, postDomain, httpMethod);
	    	
    	} else {
    		
        // Create array to store equals language of each argument   	
        NSArray<String> queryPairs = NSArray.arrayWithCapacity(arguments.count());
        
        // Sort the keys alphabetically so that arguments are submitted in a known order
        NSArray<String> queryKeys = arguments.allKeys().sortedArrayUsingSelector(new Selector("compareTo"));
        
        // Add each argument to the qeurypairs as an 'equals statement'
        for (String queryKey : queryKeys) {
        	
            Object queryValue = arguments.valueForKey(queryKey);

            // sanity check to make sure the arguments conform to a key-value relationship
            if (queryValue == null)
                continue;
            
            // sanity check 2
            if (queryValue instanceof NSData) 
                continue;
            
      	    queryValue = NSString.stringByReplacingOccurrencesOfStringWithString(queryValue.toString(), " ", "+");
          
         	queryPairs.addObject(queryKey + "=" + NSString.encodedURLParameterString(queryValue.toString()));
        }

        // Create the HTTP query string
   	    String rawQueryStringsHash = NSString.stringWithFormat("%@&%@&%@", httpMethod, NSString.encodedURLString(apiURL.toString()), NSString.encodedURLString(queryPairs.componentsJoinedByString("&")));
 
    	// Sign the query string with HMAC-SHA1 and convert to Base 64 string
        String keyStr = NSString.stringWithFormat("%@&", appSecret);
        NSData secretKeyData = NSString.dataUsingEncoding(keyStr,NSStringEncoding.UTF8);
        NSData clearTextData = NSString.dataUsingEncoding(rawQueryStringsHash,NSStringEncoding.UTF8);
    	
    	byte[] result = CCHmac(secretKeyData, clearTextData);
    	NSData resultData = NSData.dataWithBytesNoCopy(result);
    	String base64EncodedResult = resultData.base64Encoding();

    	// Convert to HTTP string and return unique signature
        signature = NSString.encodedURLParameterString(base64EncodedResult);
    	
    	}
    	
    	return signature;
    }
   
	/**
	 * Computes the raw HMAC-SHA1 of data under key after copying both NSData values into byte
	 * arrays. The checked JCE exceptions are rethrown as IllegalStateException, so callers handle
	 * no checked exception.
	 */
	private static byte[] CCHmac(NSData key, NSData data) {       
		
		byte[] keyBytes = new byte[key.length()];
		
		key.getBytesLength(keyBytes, keyBytes.length);
		
		// SecretKeySpec rejects an empty byte array; the "&" suffix that each signing method in
		// this class appends to the secret prevents that.
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			
			byte[] dataBytes = new byte[data.length()];
			data.getBytesLength(dataBytes, dataBytes.length);
			

			return mac.doFinal(dataBytes);		
			
		} catch (InvalidKeyException e) {
			
			throw new IllegalStateException("Invalid key", e);
			
		} catch (NoSuchAlgorithmException e) {
			
			throw new IllegalStateException("Unsupported encryption algorithm",e);
		}
	}
 
    /**
     * Copies the caller's parameters, then sets method, format, api_key, token_info, app_version
     * and timestamp, so any caller value under those keys is replaced. The signed dictionary goes
     * to DMOBackendResponse together with this connection.
     */
    public DMOBackendResponse _callRemoteMethodWithParameters(final String method, final NSDictionary parameters) {
        
        NSDictionary requestParams = NSDictionary.dictionaryWithDictionary(parameters);

        requestParams.setObjectForKey(method, "method");
            
        requestParams.setObjectForKey("plist", "format");

        requestParams.setObjectForKey(appKey, "api_key");

        requestParams.setObjectForKey(tokenInfo, "token_info");
        
        requestParams.setObjectForKey(appVersion, "app_version");

        // Whole seconds since the epoch, so two calls within the same second send the same value.
        requestParams.setObjectForKey(getUnixTimestamp(), "timestamp");
        
        // only set the clientIdentifier if it exists
        if (clientIdentifier != null && clientIdentifier.length() > 0) {
            requestParams.setObjectForKey(clientIdentifier, "client_id");
        }

        // Must come after every other field is set, because a field added later would be sent but
        // not signed; api_sig itself is added only afterwards, so it is never part of its own
        // signed string.
        String requestSignature = _signatureFromArgumentsAndHttpMethod(requestParams, "POST");

        requestParams.setObjectForKey(requestSignature, "api_sig");

        return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(this, requestParams);
    }
 
    /**
     * Copies the four authenticated fields from a response into this connection. A missing or
     * empty value leaves the stored value as it was, so a response without these fields does not
     * clear the signed-in user.
     */
    void _processStandardResponseFields(NSDictionary responseDictionary) {
        String authenticated = responseDictionary.stringForKey("authenticated");
        
        if (authenticated != null && authenticated.length() > 0) {
            this.authenticatedUsername = authenticated;
        }

        String authenticated_id = responseDictionary.stringForKey("authenticated_id");
        
        if (authenticated_id != null && authenticated_id.length() > 0) {
            this.authenticatedID = authenticated_id;
        }

        String authenticated_email = responseDictionary.stringForKey("authenticated_email");
          
        if (authenticated_email != null && authenticated_email.length() > 0) {
            this.authenticatedEmailAddress = authenticated_email;
        }

        String authenticated_avatar = responseDictionary.stringForKey("authenticated_avatar");

        if (authenticated_avatar != null && authenticated_avatar.length() > 0) {
            this.authenticatedAvatar = authenticated_avatar;
        }
    }
    
    /**
     * Returns null instead of a URL when no non-empty avatar has been recorded.
     */
    public NSURL authenticatedAvatarURL() {
        
    	return (authenticatedAvatar != null && authenticatedAvatar.length() > 0) ? NSURL.URLWithString(authenticatedAvatar) : null;
    }
    
    public NSURL URL() {
        return apiURL;
    }
    
    private void setURL(NSURL apiURL) {
        this.apiURL = apiURL;
    }
    
    /**
     * Signed in means a non-empty username, as set by _processStandardResponseFields or
     * setAuthenticatedUsername.
     */
    public boolean authenticated() {
        return authenticatedUsername != null && authenticatedUsername.length() > 0;
    }
    
    private DMOBackendResponse loginUsernameAndPassword(String theUsername, String thePassword) {
 
    	// Values and keys alternate, value first, and the trailing null marks the end of the list.
    	NSDictionary requestParams = NSDictionary.dictionaryWithObjectsAndKeys(theUsername, "username", thePassword, "password", null);

        return _callRemoteMethodWithParameters("tortelix.auth.login", requestParams);
    }
    
    /**
     * Clears only the local username and ID, before the request is sent, so authenticated()
     * returns false at once whatever the reply.
     */
    private DMOBackendResponse logout() {
        authenticatedUsername = null;
        authenticatedID = null;

        return _callRemoteMethodWithParameters("tortelix.auth.logout", null);
    }
    
    private DMOBackendResponse createUsernamePasswordEmailAndAvatar(
        String theUsername, String thePassword, String theEmail, String theAvatar) {

    	// An empty string stands in for a missing avatar, so the avatar entry is always present in
    	// the request.
    	if (theAvatar == null) {
			theAvatar = "";
		}

    	NSDictionary requestParams = NSDictionary.dictionaryWithObjectsAndKeys(theUsername, "username", thePassword, "password", theEmail, "email", theAvatar, "avatar", null);

        return _callRemoteMethodWithParameters("tortelix.auth.create", requestParams);
    }
  
    private DMOBackendResponse getCommentsForAppEntityIdAndType(String theApp, String theEntityId, int theType) {
        // Asks for the first page (page 0) with 20 comments per page; theType is passed as a
        // number.
        NSDictionary requestParams = NSDictionary.dictionaryWithObjectsAndKeys(theApp, "app", theType, "type", theEntityId, "entity_id", 0, "page", 20, "per_page", null);

        return _callRemoteMethodWithParameters("tortelix_comments_get", requestParams);
    }

    private DMOBackendResponse addCommentToEntityIdForAppAndType(String theComment, String theEntityId, String theApp, int theType) {
    	NSDictionary requestParams = NSDictionary.dictionaryWithObjectsAndKeys(theComment, "comment", theApp, "app", theEntityId, "entity_id", theType, "type", null);
    	
        return _callRemoteMethodWithParameters("tortelix_comments_add", requestParams);
    }
    
  
    /**
     * Divides the milliseconds by 1000 and truncates, so 12345678 ms gives "12345".
     */
    protected static String getUnixTimestamp() {
        return Long.toString(new Date().getTime() / 1000);
    }
    

    /**
     * Calls that go to the core social URL from the app-specific settings instead of apiURL; they
     * use the same parameters, signing and response path as standard calls.
     */
    public class CoreSocial {
    	
        /**
         * Swaps apiURL to the core social URL for one call and then restores it, because
         * _callRemoteMethodWithParameters reads apiURL while signing.
         */
        private DMOBackendResponse _callCoreSocialRemoteMethodWithParameters(String methodName, NSDictionary parameters) {
        	
            // Save old API URL
            NSURL csURL = NSURL.URLWithString(CSAppSpecificSettingsController.coreSocialURL());
            NSURL appURL = apiURL;
            
            // Switch to CSAuthentication API URL
            apiURL = csURL;
            
            DMOBackendResponse response = _callRemoteMethodWithParameters(methodName, parameters);
            
            // Restore API URL
            apiURL = appURL;
            
            return response;
        }
        
        public DMOBackendResponse getProfileAndNetworks()
        {
            // Sends "2.0" as the version parameter.
            NSDictionary params = NSDictionary.dictionaryWithObjectsAndKeys("2.0", "version", null);
          
            return _callCoreSocialRemoteMethodWithParameters("get_profile_and_networks_list", params);
        }

        public DMOBackendResponse reportAuthenticUserStatus(boolean authentic) {
            // The boolean is sent as the text "yes" or "no".
            NSDictionary params = NSDictionary.dictionaryWithObjectsAndKeys(authentic ? "yes" : "no", "authentic_status", null);
            
            return _callCoreSocialRemoteMethodWithParameters("authentic_user", params);
        }
    }
    
    // Groups the analytics calls in an inner class, reached through analytics()
    public class Analytics {

        /**
         * Builds a new dictionary on each call with the session ID, timestamp, UTC time,
         * connection status and api_key, so callers can add fields without affecting later calls.
         * onlineflag is the status ordinal as text, so the third enum constant gives "2".
         */
        private NSDictionary coreTrackingInfo()
        {
            String connectionType = Integer.toString(DMOReachability.sharedReachability().internetConnectionStatus().ordinal());
            
            NSDictionary p = NSDictionary.dictionaryWithObjectsAndKeys(
                    sessionID, "session_hash",
                    getUnixTimestamp(), "timestamp",
                    DMOUtilities.UTCTimeString(), "UTCTime",
                    connectionType, "onlineflag",
                    appKey, "api_key", 
                    null);
            
            return p;
        }

        /**
         * Uses the same sorted, form-encoded pairs as the standard signature, but the base string
         * is only the encoded joined pairs, with no HTTP method or URL. Values are left out only
         * when they are NSData.
         */
        private String _analyticsSignatureFromArgumentsAndHttpMethod(NSDictionary arguments, String httpMethod) {
            // Create array to store equals language of each argument
            NSArray<String> queryPairs = NSArray.arrayWithCapacity(arguments.count());
            
            // Sort the keys alphabetically so that arguments are submitted in a known order
            NSArray<String> queryKeys = arguments.allKeys().sortedArrayUsingSelector(new Selector("compareTo"));
                    
            // Add each argument to the qeurypairs as an 'equals statement'
            for (String queryKey : queryKeys) {
            	
                Object queryValue = arguments.valueForKey(queryKey);
                if (queryValue instanceof NSData) 
                    continue;
                
				queryValue = NSString.stringByReplacingOccurrencesOfStringWithString(queryValue.toString(), " ", "+");

                queryPairs.addObject(queryKey + "=" + NSString.encodedURLParameterString(queryValue.toString()));
            }

            // Create the HTTP query string
       	    String rawQueryStringsHash = NSString.stringWithFormat("%@", NSString.encodedURLString(queryPairs.componentsJoinedByString("&")));

        	// Sign the query string with HMAC-SHA1 and convert to Base 64 string
            String keyStr = NSString.stringWithFormat("%@&", appSecret);
            NSData secretKeyData = NSString.dataUsingEncoding(keyStr,NSStringEncoding.UTF8);
            NSData clearTextData = NSString.dataUsingEncoding(rawQueryStringsHash,NSStringEncoding.UTF8);
        	
        	byte[] result = CCHmac(secretKeyData, clearTextData);
        	NSData resultData = NSData.dataWithBytesNoCopy(result);
        	String base64EncodedResult = resultData.base64Encoding();
    		
        	// Convert to HTTP string and return unique signature
            return NSString.encodedURLParameterString(base64EncodedResult);
        }

        /**
         * Starts from fresh tracking fields and adds the method, both device tokens and, when it
         * is non-null, the data. The signature is taken last, so it covers everything except
         * api_sig.
         */
        public DMOBackendResponse callAnalyticsRemoteMethodWithContext(String context, String data) {
            NSDictionary p = coreTrackingInfo();  
            
            p.setObjectForKey(context, "method");
            p.setObjectForKey(tokenInfo, "token_info");
            p.setObjectForKey(mToken, "m_token");            

            if (data != null) {
            	p.setObjectForKey(data, "data");
            }

            String requestSignature = _analyticsSignatureFromArgumentsAndHttpMethod(p, "POST");
            p.setObjectForKey(requestSignature, "api_sig");

            return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(DMOBackendConnection.this, p);
        }

        /**
         * Copies the caller's parameters, adds the tracking fields, then sets the tokens and the
         * method, so these later values replace any caller value under the same key. client_id is
         * added only when it is non-empty, and api_sig is added after signing.
         */
        public DMOBackendResponse callInitialAnalyticsRemoteMethodWithParameters(String context, NSDictionary parameters) {

        	NSDictionary p = new NSDictionary(parameters);
            p.addEntriesFromDictionary(coreTrackingInfo());
            
            p.setObjectForKey(tokenInfo, "token_info");
            p.setObjectForKey(mToken, "m_token");
          
            p.setObjectForKey(context, "method");
            
            // only set the clientIdentifier if it exists
    
            if (clientIdentifier != null && clientIdentifier.length() > 0) {
                p.setObjectForKey(clientIdentifier, "client_id");
            }

            String requestSignature = _analyticsSignatureFromArgumentsAndHttpMethod(p, "POST");
            p.setObjectForKey(requestSignature, "api_sig");

            return new DMOBackendResponse().initWithConnectionAndPOSTDictionary(DMOBackendConnection.this, p);
        }
    }
}
