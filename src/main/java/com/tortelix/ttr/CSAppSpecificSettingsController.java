package com.tortelix.ttr;

import com.zalmevia.network.DMOBackendConnection;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSDictionary;
import com.zaldetia.taptapcore.TTRPreprocessor;

import java.util.Random;

public class CSAppSpecificSettingsController {
    
    private static final Random rand = new Random();

    /**
     * Core social endpoint
     */
    public static String coreSocialEndpoint() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/applications/ttr/v3.0/index.php";
    }

    /**
     * Default endpoint for application specific commands
     */
    public static String appEndpoint() {
        
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapplications/ttr/v3.0/index.php";
    }
    
    public static String chatURL() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapplications/coresocial/v1/chat/?jQuery=1&d=%@&sig=%@&api_key=%@";
    }

    public static String onlineChatURL() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapplications/coresocial/v1/chat/?jQuery=1&d=%@&api_key=%@#/room/%@";
    }

    public static String userProfileChallengeURL() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapplications/coresocial/v1/profile/?jQuery=1&track_id=%@&d=%@&api_key=%@#/popup/%@";
    }
   
    public static String userProfileURL() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapplications/coresocial/v1/profile/?jQuery=1&d=%@&api_key=%@#/popup/%@";
    }
    
    /**
     * Core social service URL
     */
    public static String coreSocialURL() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapservices/v1/tapcoresocial/index.php";
    }

    /**
     * Ad manager URL
     */
    public static String adManagerURL() {
        return "https://"  + TTRPreprocessor.getLegacyHost() + "/tapservices/v1/tapadengine/index.php";
    }
    
    /**
     * API key
     */
    public static String apiKey() {
        return "YOUR_API_KEY";
    }

    /**
     * API secret
     */
    public static String apiSecret() {
        return "YOUR_API_SECRET";
    }

    /**
     * Live endpoint, development or production depending on the dev flag
     */
    public static String liveEndpoint() {
        return DMOBackendConnection.getDevFlag() ? "https://live.dev.example/index.php" 
                : "https://live.example/index.php";
    }

    /**
     * API key for the live endpoint
     */
    public static String liveApiKey() {
        return "YOUR_LIVE_API_KEY";
    }
    
    /**
     * API secret for the live endpoint
     */
    public static String liveApiSecret() {
        return "YOUR_LIVE_API_SECRET";
    }

    /**
     * Make a featured button dictionary with top, mid, and bottom titles
     */
    private static NSDictionary FEATURE_TRIPLET(String x, String y, String z) {
        return NSDictionary.dictionaryWithObjectsAndKeys(NSDictionary.dictionaryWithObjectsAndKeys(x, "title_top", y, "title_middle", z, "title_bottom"), "featuredButton");
    }
    
    /**
     * Return a random featured button dictionary out of a predefined list of options
     */
    public static NSDictionary randomOfflineFeaturedInformation() {
        switch(rand.nextInt(Integer.MAX_VALUE) % 1) {
            case 0:
                return FEATURE_TRIPLET("", NSBundle.mainBundle().infoDictionary().stringForKey("kTTRLongAppName"), "");
        }
        return null;
    }
    
    /**
     * Store signature
     */
    public static String storeSignature() {
        return "YOUR_STORE_SIGNATURE";
    }
}
