/*
 * Builds links to an app's store listing: one method opens it in the Market app through an intent,
 * and the other returns the equivalent web URL as text.
 */
package com.android.marketplace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class Marketplace {
    
    /* Starts an activity on Android Market to view the details for the application specified by packageName. */
    public static boolean showApplicationDetails(Context context, String packageName) {
        
        boolean success = false;
        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            // The new-task flag lets the activity be started from a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            success = true;
        }
        catch (Exception e)
        {
            Log.e("TTR", "Error launching Marketplace to view packageName=" + packageName, e);
        }
        return success;
    }
    
    public static String getMarketplaceUrl(String packageName) {
        // packageName is appended unencoded, so null yields a URL ending in id=null.
        return "https://market.android.com/details?id=" + packageName;
    }
}
