/*
 * Handles two kinds of broadcast: an incoming push carrying a payload, and the end of a
 * registration. A push is dropped unless the stored notifications preference is on. Its payload is
 * then split into a message and a URL, which go either to an in-app dialog, whose View button
 * passes the URL to TTRAppDelegate's handleCommandURL, or to a status-bar notification that opens
 * TTRLoadingActivity with the URL as its data. A registration result stores or clears the device
 * token in NSUserDefaults, the store all branches share, and then tells the shared application if
 * one exists.
 */
package com.urbanairship.push;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.dratefen.ios.uikit.UIApplication;
import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.loading.TTRLoadingActivity;
import com.tortelix.ttr.TTRGameActivity;
import com.urbanairship.airmail.Relier;
import com.urbanairship.util.Util;

public class IntentReceiver extends BroadcastReceiver {
    private static final String TAG = "TTR";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received intent: " + intent.toString());
        
        String action = intent.getAction();

        if (action.equals(Relier.ACCEPT_PUSH())) {
            Log.i(TAG, "Received notification. Message: " + intent.getStringExtra("message") 
                + ". Payload: " + intent.getStringExtra("payload"));
            
            
            if (!NSUserDefaults.standardUserDefaults().boolForKey("prefs_notifications_enabled")) {
                Log.w(TAG, "Notification was dropped because user preferences have notifications disabled.");
                return;
            }
            
            String payload = intent.getStringExtra("payload");
            String[] parts = payload == null ? new String[0] : payload.split("\\|\\|");
            if (parts.length != 2) {
                Log.w(TAG, "Could not parse payload.");
                return;
            }
            String message = parts[0];
            // This is final so the anonymous click listener below can capture it.
            final String url = parts[1];
            
            // The dialog is shown only when an activity is in the foreground and it is not the
            // game screen; every other case, including active gameplay, falls through to a system
            // notification.
            if (Activity.isActive() && !(Activity.current() instanceof TTRGameActivity)) {
                new AlertDialog.Builder(Activity.current())
                    .setTitle(R.string.app_name)
                    .setMessage(message)   
                    .setCancelable(true)
                    .setPositiveButton("View", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TTRAppDelegate.sharedDelegate().handleCommandURL(null, NSURL.URLWithString(url));
                        }
                    })
                    .setNegativeButton("Close", null)
                    .create()
                    .show();
            } else {
                Notification notification = new Notification(R.drawable.icon_15x, message, System.currentTimeMillis());

                Intent notify = new Intent(Application.instance(), TTRLoadingActivity.class);
                notify.setData(Uri.parse(url));
                // PendingIntent matching compares the data URI, so pushes with different URLs get
                // separate pending intents.
                PendingIntent pendingNotify = PendingIntent.getActivity(Application.instance(), 0, notify, 0);
                notification.setLatestEventInfo(Application.instance(), NSBundle.mainBundle().infoDictionary().stringForKey("kTTRLongAppName"), message,
                    pendingNotify);

                // Plain assignment replaces any existing flags, and auto-cancel dismisses the
                // notification once it is tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                // Defaults start cleared, so sound and vibration come only from the two
                // preferences below.
                notification.defaults = 0;
                if (NSUserDefaults.standardUserDefaults().boolForKey("prefs_notifications_sound")) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                if (NSUserDefaults.standardUserDefaults().boolForKey("prefs_notifications_vibrate")) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
        
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A random id keeps each push as its own notification; a repeated id would replace
                // the earlier one.
                nm.notify(Util.rand.nextInt(), notification);
            }
        } else if (action.equals(Relier.END_REGISTER())) {
            String apid = intent.getStringExtra("apid");
            // A missing "valid" extra counts as false, which removes the stored token.
            boolean valid = intent.getBooleanExtra("valid", false);
            Log.i(TAG, "Registered. APID:" + apid + ". Valid: " + valid);
            
            if (valid) {
                NSUserDefaults.standardUserDefaults().setStringForKey(apid, "prefs_device_token");
            } else {
                NSUserDefaults.standardUserDefaults().removeObjectForKey("prefs_device_token");
            }
            
            // The unsafe accessor is checked first, so the settings-change callback is made only
            // when an application instance exists.
            if (UIApplication.unsafeSharedApplication() != null) {
                UIApplication.sharedApplication().onNotificationSettingChange();
            }
        }
    }
}
