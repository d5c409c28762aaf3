/*
 * Acts as the application delegate that loads the local player's profile, first from the on-device
 * cache and then from the network, and holds back registered callbacks until that load finishes.
 * init fills CSPerson from cached preferences. applicationDidFinishLaunchingWithOptions registers
 * the shared instance and requests the profile. The response is merged into CSPerson, written back
 * to the cache and announced through a load-status notification, and then releases queued
 * callbacks. Callers register through coreSocialReadyTargetActionAndShowLoadingViewIfNeeded, which
 * queues an invocation until ready and can show a progress dialog tied to the current activity.
 */
package com.zaldetia.coresocial.utilities;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zalmevia.analytics.DMOAnalytics;
import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSInvocation;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.dratefen.ios.uikit.UIApplication;
import com.dratefen.ios.uikit.UIApplicationDelegate;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.ttr.CSAppSpecificSettingsController;

import java.util.Map;

public class Tapplication extends NSObject implements UIApplicationDelegate
{
    /**
     * The wait dialog and the activity it was shown on; both helpers compare progressActivity with
     * the current activity before touching the dialog.
     */
    private ProgressDialog progress;
    private Activity progressActivity;
    /**
     * Invocations queued before the profile response arrives, which coreSocialIsReady runs and
     * clears. It is created in init, so init must run before any callback is registered.
     */
    private NSArray<NSInvocation> readyAndWaiting;
    /**
     * Set only by coreSocialIsReady and never cleared; once it is true, new registrations run at
     * once.
     */
    private boolean ready;
    private boolean receivedProfileResponse;
    
    public boolean receivedProfileResponse() { return receivedProfileResponse; }

    protected DMOBackendConnection connection;
    
    /**
     * Assigned in applicationDidFinishLaunchingWithOptions; until then sharedTapplication returns
     * null, so the static helpers must not be called earlier.
     */
    private static Tapplication sSharedTapplication = null;
    
    public static Tapplication sharedTapplication()
    {
        return sSharedTapplication;
    }
    
    /**
     * Null until init finds cached data (FromCache) or the profile response sets Complete.
     */
    private CSProfileLoadStatus profileLoadStatus;
    
    /**
     * Sets FromCache directly, so no change notification is posted for it. A non-null but empty
     * cache dictionary still gives FromCache and leaves CSPerson unchanged.
     */
    @SelectorTarget
    public Tapplication init()
    {
        readyAndWaiting = new NSArray<NSInvocation>();
        
        NSDictionary profileDict = NSUserDefaults.profileCacheUserDefaults().dictionaryRepresentation();
        
        if (null != profileDict)
        {
            profileLoadStatus = CSProfileLoadStatus.FromCache;
            
            CSPerson.setLocalPersonFromDictionary(profileDict);
        }
        
        return this;
    }
    
    protected String API_KEY()
    {
        return CSAppSpecificSettingsController.apiKey();
    }
    
    protected String API_SECRET()
    {
        return CSAppSpecificSettingsController.apiSecret();
    }
    
    /**
     * Posts DidChangeNotification with this object as sender and the new status under
     * CSProfileLoadStatus.Key in userInfo.
     */
    private void setProfileLoadStatus(CSProfileLoadStatus loadStatus)
    {
        profileLoadStatus = loadStatus;
        
        NSNotificationCenter.defaultCenter().
        postNotificationNameObjectAndUserInfo(CSProfileLoadStatus.DidChangeNotification,
                                              this,
                                              NSDictionary.dictionaryWithObjectForKey(profileLoadStatus, CSProfileLoadStatus.Key));
    }
    
    /**
     * Clears the stored preferences and rewrites them from the current dictionaryRepresentation,
     * so a key the representation no longer contains is removed. Each value goes through the
     * setter for its runtime type; dictionaryRepresentation produces only Strings, so they all
     * take the setObjectForKey branch.
     */
    public void saveProfileCache()
    {
        if (null != CSPerson.localPerson())
        {
            NSUserDefaults prefs = NSUserDefaults.profileCacheUserDefaults();
            prefs.reset();
            
            for (Map.Entry<String, Object> preference : CSPerson.localPerson().dictionaryRepresentation().entrySet())
            {
                Object val = preference.getValue();
                if (null != val)
                {
                    if (val instanceof String)
                    {
                        prefs.setObjectForKey((String)val, preference.getKey());
                    }
                    else if (val instanceof Boolean)
                    {
                        prefs.setBooleanForKey((Boolean)val, preference.getKey());
                    }
                    else if (val instanceof Float)
                    {
                        prefs.setFloatForKey((Float)val, preference.getKey());
                    }
                    else if (val instanceof Integer)
                    {
                        prefs.setIntegerForKey((Integer)val, preference.getKey());
                    }
                    else if (val instanceof Long)
                    {
                        prefs.setLongForKey((Long)val, preference.getKey());
                    }
                    else
                    {
                        prefs.setObjectForKey(val.toString(), preference.getKey());
                    }
                }
            }
        }
    }
    
    /**
     * The result arrives later in getProfileResponse, which is found by name, so that method must
     * keep its name and its single DMOBackendResponse parameter.
     */
    public void updateUserProfileFromNetwork()
    {
        DMOBackendConnection.sharedBackendConnection().coreSocial()
        .getProfileAndNetworks()
        .returnTargetAndAction(this, new Selector("getProfileResponse"));
    }
    
    /**
     * Registers the shared instance before requesting the profile, because the response handler
     * and the static helpers reach it through sharedTapplication. launchOptions must not be null;
     * when it carries a URL, the return value is that of applicationHandleOpenURL.
     */
    @Override
    public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, NSDictionary launchOptions)
    {
        sSharedTapplication = this;
        
        initializeDMOAnalytics();
        updateUserProfileFromNetwork();
        
        boolean retVal = true;
        NSURL url = (NSURL)launchOptions.objectForKey("UIApplicationLaunchOptionsURLKey");
        if (null != url)
        {
            retVal = applicationHandleOpenURL(application, url);
        }
        
        return retVal;
    }
    
    private void initializeDMOAnalytics()
    {
        DMOAnalytics analyticsSystem = new DMOAnalytics();
        analyticsSystem.initWithAppKeyAndSecret("YOUR_DMO_APP_KEY", "YOUR_DMO_APP_SECRET");
    }
    
    private boolean applicationIsHappy()
    {
        return false;
    }
    
    @Override
    public boolean applicationHandleOpenURL(UIApplication application, NSURL url)
    {
        return false;
    }
    
    public static void displayNetworkWaitMessage(String inMessage)
    {
        sharedTapplication().displayNetworkWaitMessageInternal(inMessage);
    }
    
    /**
     * For "Loading" this shows or updates a dialog reading "Loading...". If the current activity
     * has changed, the old reference is dropped without dismissing it, and a new dialog is shown
     * on the current activity.
     */
    private void displayNetworkWaitMessageInternal(String inMessage)
    {
        // A dialog shown on another activity can't be reused
        if (!com.dratefen.android.Activity.current().equals(progressActivity))
        {
            progress = null;
        }
        
        if (null == progress)
        {
            progressActivity = com.dratefen.android.Activity.current();
            progress = ProgressDialog.show(progressActivity, "", String.format("%s...", inMessage), false);
        }
        else
        {
            progress.setMessage(String.format("%s...", inMessage));
        }
    }
    
    public static void dismissNetworkWaitMessage()
    {
        sharedTapplication().dismissNetworkWaitMessageInternal();
    }
    
    /**
     * Dismisses the dialog only if it belongs to the current activity; otherwise it just clears
     * the stored reference. With no dialog stored it does nothing.
     */
    private void dismissNetworkWaitMessageInternal()
    {
        if (!com.dratefen.android.Activity.current().equals(progressActivity))
        {
            progress = null;
        }
        
        if (null != progress)
        {
            progress.dismiss();
            progress = null;
            progressActivity = null;
        }
    }
    
    /**
     * Marks the app ready and runs each queued invocation. The queue is copied and emptied first,
     * so an invocation that registers another callback triggers a nested call instead of changing
     * the list being iterated.
     */
    @SelectorTarget
    public void coreSocialIsReady()
    {
        ready = true;
        NSArray<NSInvocation> toInvoke = readyAndWaiting.copy();
        readyAndWaiting.removeAllObjects();

        for (NSInvocation invoker : toInvoke)
        {
            // Indices 0 and 1 are the target and selector; pass this as the first real argument
            if (invoker.methodSignature().numberOfArguments() > 2)
            {
                // A one-parameter action reports 3 arguments and receives this Tapplication; a
                // no-parameter action reports 2 and is invoked as is.
                invoker.setArgumentAtIndex(this, 2);
            }
            
            invoker.invokeIfRespondsToSelector();
        }
        
        // Sent on every call, including the nested calls made for late registrations;
        // applicationIsHappy returns false, so true is sent, and the response is ignored.
        DMOBackendResponse piracyResponse = DMOBackendConnection.sharedBackendConnection().coreSocial()
                                            .reportAuthenticUserStatus(applicationIsHappy() ? false : true);
        
        piracyResponse.ignoreReturn();
        
        dismissNetworkWaitMessage();
    }
    
    public static void coreSocialReadyTargetActionAndShowLoadingViewIfNeeded(Object target, Selector action, boolean showLoading)
    {
        Tapplication.sharedTapplication().coreSocialReadyTargetActionAndShowLoadingViewIfNeededInternal(target, action, showLoading);
    }

    /**
     * Builds an invocation of action on target and queues it. When already ready, it flushes the
     * queue at once through coreSocialIsReady. Otherwise, if showLoading is set, it shows a
     * "Loading..." dialog that coreSocialIsReady later dismisses.
     */
    protected void coreSocialReadyTargetActionAndShowLoadingViewIfNeededInternal(Object target, Selector action, boolean showLoading)
    {
        NSInvocation invoker = NSInvocation.invocationWithMethodSignature(NSObject.methodSignatureForSelector(target, action));
        invoker.setSelector(action);
        invoker.setTarget(target);
        readyAndWaiting.addObject(invoker);
        
        if (ready)
        {
            coreSocialIsReady();
        }
        else if (showLoading)
        {
            displayNetworkWaitMessage("Loading");
        }
    }
    
    /**
     * Runs after every profile request, whether it succeeded or failed. On success it layers three
     * sources into one dictionary, later ones overriding earlier ones. First comes the current
     * person's representation, which keeps values the response lacks, since
     * setValuesFromDictionary resets missing keys. Then come the profile entries, then the summary
     * values renamed to CSPerson's camelCase keys, e.g. total_coins becomes totalCoins. In every
     * case it then marks loading Complete, releases queued callbacks and passes the profile
     * username, or null, to tapplicationDidFinishAuthentication.
     */
    @SelectorTarget
    public void getProfileResponse(DMOBackendResponse response)
    {
        receivedProfileResponse = true;
        String username = null;
        
        if (response.ok())
        {
            NSDictionary profileDict = (NSDictionary)response.content();
            
            final NSDictionary userAsDict = new NSDictionary();
            
            final NSDictionary currentUserDict = CSPerson.localPerson().dictionaryRepresentation();
            if (null != currentUserDict)
            {
                userAsDict.addEntriesFromDictionary(currentUserDict);
            }
            
            final NSDictionary networkDict = profileDict.dictionaryForKey("profile");
            if (null != networkDict)
            {
                userAsDict.addEntriesFromDictionary(networkDict);
            }
            
            final NSDictionary summaryDict = profileDict.dictionaryForKey("summary");
            if (null != summaryDict)
            {
                Object obj;
                
                obj = summaryDict.objectForKey("level");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "level");
                }
                
                obj = summaryDict.objectForKey("next_level");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "nextLevel");
                }
                
                obj = summaryDict.objectForKey("percentage");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "percentage");
                }
                
                obj = summaryDict.objectForKey("points");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "points");
                }
                
                obj = summaryDict.objectForKey("total_coins");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "totalCoins");
                }
                
                obj = summaryDict.objectForKey("credits");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "credits");
                }
                
                obj = summaryDict.objectForKey("progress");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "progress");
                }
                
                obj = summaryDict.objectForKey("next_text1");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "nextText1");
                }
                
                obj = summaryDict.objectForKey("next_text2");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "nextText2");
                }
                
                obj = summaryDict.objectForKey("points_needed_for_current_level");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "pointsNeededForCurrentLevel");
                }
                
                obj = summaryDict.objectForKey("points_needed_for_next_level");
                if (null != obj)
                {
                    userAsDict.setObjectForKey(obj, "pointsNeededForNextLevel");
                }
            }
            
            CSPerson.setLocalPersonFromDictionary(userAsDict);
            
            // Writes the merged person to the cache that init reads on the next launch.
            saveProfileCache();
            
            if (null != networkDict)
            {
                username = networkDict.stringForKey("username");
            }
        }

        setProfileLoadStatus(CSProfileLoadStatus.Complete);
        
        coreSocialIsReady();
        
        tapplicationDidFinishAuthentication(username);
    }
    
    /**
     * Called with the profile username, or null, after the queued callbacks have run; empty here,
     * and a subclass may override it.
     */
    protected void tapplicationDidFinishAuthentication(String username)
    {
        
    }
    
    protected void displayErrorForResponse(DMOBackendResponse response)
    {
    }

    @Override
    public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, NSError error)
    {
        
    }
    
    @Override
    public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken)
    {
        
    }
    
    @Override
    public void applicationDidReceiveRemoteNotification(UIApplication application, NSDictionary userInfo)
    {
        
    }
}
