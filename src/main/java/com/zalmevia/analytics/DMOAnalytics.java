package com.zalmevia.analytics;

import android.util.Log;

import com.zalmevia.network.DMOBackendConnection;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;

/**
 * Shared analytics facade. An init method must run first. Events go through the persistent
 * connection, and lifecycle notifications can post events automatically.
 */
public class DMOAnalytics extends NSObject {
  
  public interface DMOAnalyticsDelegate {
    public boolean analyticsCanUseNetwork();
  }

  // Versions from 1.1 on use the newer endpoint.
  public static final Double tapalyticsVersionNumber = 1.1;

  private boolean debugLogging;
  private boolean useNotificationsForStandardEvents;
  private DMOAnalyticsDelegate delegate;
  private boolean restrictedTracking;

  private static boolean canUseNetworkInitialized = false;
  private boolean canUseNetwork;

  private DMOBackendConnection backend;
  private DMOPersistentAnalyticsConnection connection;
  private static DMOAnalytics sSharedDMOAnalyticsManager = null;
  
  private static String TAG = "TTR";

  private static final boolean DMO_RESTRICTED_TRACKING_INITIAL_STATE = true;

  public static final String kAnalyticsEvent_ApplicationBackground = "app_background";
  public static final String kAnalyticsEvent_ApplicationForeground = "app_foreground";
  public static final String kAnalyticsEvent_ApplicationStart = "app_start";
  public static final String kAnalyticsEvent_ApplicationQuit = "app_end";
  public static final String kAnalyticsEvent_ApplicationError = "app_error";
  public static final String kAnalyticsEvent_GameplayStart = "game_start";
  public static final String kAnalyticsEvent_GameplayStop = "game_stop";

  /**
   * Makes the logging methods display event details to the console.
   */
  public boolean getDebugLogging() {
    return debugLogging;
  }

  public void setDebugLogging(boolean v) {
    debugLogging = v;
  }

  /**
   * The delegate that takes care of supplying properties that can change over
   * time and/or need to be read just in time, like if you have network access
   * for sending events or not.
   */
  public DMOAnalyticsDelegate getDelegate() {
    return delegate;
  }

  public void setDelegate(DMOAnalyticsDelegate v) {
    delegate = v;
  }

  /**
   * This allows the Analytics connection class to know that it is OK to send
   * any queued up results.</p> If delegate is available this property is not
   * used.
   */
  public boolean getCanUseNetwork() {
    // When a delegate is set, its answer wins and the stored flag is ignored. The stored flag is
    // still what gets passed to connection.setCanPost.
    return delegate != null ? delegate.analyticsCanUseNetwork() : canUseNetwork;
  }

  public void setCanUseNetwork(boolean canUse) {
    // canUseNetworkInitialized is static, so only the first call across all instances takes this
    // branch. The connection must already exist when this runs.
    if (!canUseNetworkInitialized) {
      canUseNetwork = canUse;
      connection.setCanPost(canUseNetwork);
      canUseNetworkInitialized = true;
    }
    
    // The connection is updated only when the value changes, so repeating the same value does
    // nothing.
    if (canUseNetwork != canUse) {
      if (canUse) {
        canUseNetwork = true;
        connection.setCanPost(true);
      }
      else {
        canUseNetwork = false;        
        connection.setCanPost(false);        
      }
    }

  }

  /**
   * Use this property to have the analytics class register for and react to
   * common system-level events, like entering the background or foreground or
   * when the app starts or quits.
   */
  public boolean getUseNotificationsForStandardEvents() {
    return useNotificationsForStandardEvents;
  }

  public void setUseNotificationsForStandardEvents(boolean bEnabled) {
    // Acts only on a change, so enabling twice does not add the observers twice.
    if (bEnabled != useNotificationsForStandardEvents) {
      useNotificationsForStandardEvents = bEnabled;
      if (!bEnabled) {
        deregisterForNotifications();
      } else {
        registerForNotifications();
      }
    }
  }

  /** When on, events are only logged to the console and not posted. */
  public boolean getRestrictedTracking() {
    return restrictedTracking;
  }
  
  public void setRestrictedTracking(boolean inRestricted) {
    restrictedTracking = inRestricted;
  }

  /**
   * Throws IllegalStateException until one of the init methods has stored an instance.
   */
  public static DMOAnalytics sharedAnalyticsManager() {
    if (sSharedDMOAnalyticsManager == null) {
      throw new IllegalStateException("DMOAnalytics not initialized.");
    }
    return sSharedDMOAnalyticsManager;
  }

  public static DMOAnalytics unsafeSharedAnalyticsManager() {
    /**
     * Returns the shared instance. If it hasn't been set yet via an init call,
     * it will return null as opposed to throwing an exception.
     */
    return sSharedDMOAnalyticsManager;
  }
  
  /**
   * A null version or one below 1.1 selects the first host. 1.1 and above selects the second. A
   * NaN version fails every comparison and yields null.
   */
  private static NSURL endpoint() {
    if (DMOAnalytics.tapalyticsVersionNumber == null) {
      return NSURL.URLWithString("http://alog.analytics-host.example:8088");      
    }
    if (DMOAnalytics.tapalyticsVersionNumber < 1.1) {
      return NSURL.URLWithString("http://alog.analytics-host.example:8088");
    }
    if (DMOAnalytics.tapalyticsVersionNumber >= 1.1) {
      return NSURL.URLWithString("http://blog.analytics-host.example:8088");
    }
    return null;
  }

  /**
   * Initializes the shared instance against the default, hard wired endpoint.
   */
  public DMOAnalytics initWithAppKeyAndSecret(String inKey, String inSecret) {
    return initWithURLAppKeyAndSecret(endpoint(), inKey, inSecret);
  }

  public DMOAnalytics initWithAppKeySecretAndUseNotifications(String inKey, String inSecret, boolean inUseNotificationsForGameCenterStatus){
    return initWithURLAppKeySecretAndUseNotifications(endpoint(), inKey, inSecret, inUseNotificationsForGameCenterStatus);
  }

  @Deprecated
  private DMOAnalytics initWithURLAppKeyAndSecret(NSURL inURL, String inKey, String inSecret) {
    // Only the first instance to get here becomes shared. Later calls return that instance and
    // leave this object uninitialized.
    if (sSharedDMOAnalyticsManager == null) {

      // Runs on a fresh object whose flag is false, so this registers the four lifecycle
      // observers.
      setUseNotificationsForStandardEvents(true);
            
      restrictedTracking = DMO_RESTRICTED_TRACKING_INITIAL_STATE;
      debugLogging = false;
      backend = (new DMOBackendConnection()).initWithURLKeyAndSecret(inURL, inKey, inSecret);
      // The connection is built from the backend, so the backend has to be created first.
      connection = (new DMOPersistentAnalyticsConnection()).initWithBackendConnection(this.backend);
      if (backend == null) {
        Log.e(TAG, "ERROR: No backend connection.");
      }
      if (connection == null) {
        Log.e(TAG, "ERROR: No analytics connection.");        
      } else {
        // setCanUseNetwork writes through to the connection, so it may only run once the
        // connection exists.
        setCanUseNetwork(true);
      }
      sSharedDMOAnalyticsManager = this;
    }
    return sSharedDMOAnalyticsManager;
  }

  @Deprecated
  private DMOAnalytics initWithURLAppKeySecretAndUseNotifications(NSURL inURL, String inKey, String inSecret, boolean inUseNotificationsForGameCenterStatus) {
    // Unlike the other init, this always replaces the shared instance.
    setUseNotificationsForStandardEvents(inUseNotificationsForGameCenterStatus);
    restrictedTracking = DMO_RESTRICTED_TRACKING_INITIAL_STATE;
    debugLogging = false;
    backend = (new DMOBackendConnection()).initWithURLKeyAndSecret(inURL, inKey, inSecret);
    connection = (new DMOPersistentAnalyticsConnection()).initWithBackendConnection(backend);
    if (backend == null) {
      Log.e(TAG, "ERROR: No backend connection.");
    }
    if (connection == null) {
      Log.e(TAG, "ERROR: No analytics connection.");        
    } else {
      setCanUseNetwork(true);
    }
    sSharedDMOAnalyticsManager = this;
    return sSharedDMOAnalyticsManager;
  }

  private void logToConsole(String inLogString) {
    if (debugLogging) {
      Log.d(TAG, "DMOAnalytics Event: " + inLogString);
    }
  }


  public void logAnalyticsEvent(String theEvent) {
    logToConsole(theEvent);
    // restrictedTracking starts on, so events stay console-only until it is turned off.
    if (restrictedTracking==false) {
      connection.analyticsEvent(theEvent);
    }
  }
  
  public void logAnalyticsEventWithContext(String scope, NSDictionary context) {
    // Produces output such as "scope: level_up\ndetails: {...}". The restricted warning line comes
    // first when tracking is restricted.
    if (debugLogging) {
      String restrictedWarning = "";
      if (restrictedTracking==true) {
        restrictedWarning = "NOTE: \"restrictedTracking\" is set to ON, so this won't actually get posted!\n";
      }
      logToConsole(NSString.stringWithFormat("%@scope: %@\ndetails: %@", restrictedWarning, scope, context));
    }
    if (restrictedTracking==false) {
      // A null scope is posted as "nil_scope".
      connection.analyticsEventWithContext(scope==null?"nil_scope":scope, context);
    }
  }

  /**
   * Sends everything in the outbound queue right away.
   */
  public void flushAnalyticsQueue() {
    connection.flushQueue();
  }

  /**
   * Default implementations of lifecycle events. The app_start, app_end,
   * app_background, app_foreground events are posted when these
   * notifications fire. This only happens if
   * "useNotificationsForStandardEvents" is set to true.
   */
    
  private void logAnalyticsEventAppStart() {
    // Lifecycle events go straight to the connection, so restrictedTracking does not stop them.
    logToConsole(kAnalyticsEvent_ApplicationStart);
    connection.analyticsStart(kAnalyticsEvent_ApplicationStart);
  }

  private void logAnalyticsEventAppBackground() {
    logToConsole(kAnalyticsEvent_ApplicationBackground);
    connection.analyticsEvent(kAnalyticsEvent_ApplicationBackground);
    // The event is queued before the save, so it is part of what saveQueue sees.
    connection.saveQueue();
  }

  private void logAnalyticsEventAppForeground() {
    logToConsole(kAnalyticsEvent_ApplicationForeground);
    connection.analyticsEvent(kAnalyticsEvent_ApplicationForeground);
    // The foreground event is queued before the restore.
    connection.restoreQueue();
  }
  
  private void logAnalyticsEventAppQuit() {
    logToConsole(kAnalyticsEvent_ApplicationQuit);
    // analyticsEnd posts only on its first call per process. Later quits return null and send
    // nothing.
    connection.analyticsEnd(kAnalyticsEvent_ApplicationQuit);
    connection.saveQueue();
  }

  void registerForNotifications() {
    // Each selector name must match a @SelectorTarget method below. Renaming either side stops
    // delivery.
    NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
        new Selector("appStartNotification"),
        "UIApplicationDidFinishLaunchingNotification", null);
    NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
        new Selector("appQuitNotification"),
        "UIApplicationWillTerminateNotification", null);
    NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
        new Selector("appBackgroundNotification"),
        "UIApplicationDidEnterBackgroundNotification", null);
    NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this,
        new Selector("appForegroundNotification"),
        "UIApplicationWillEnterForegroundNotification", null);
  }

  void deregisterForNotifications() {
    // Removes every registration of this object, not just the four added above.
    NSNotificationCenter.defaultCenter().removeObserver(this);
  }

  @SelectorTarget
  public void appStartNotification(NSNotification note) {
    logAnalyticsEventAppStart();
  }

  @SelectorTarget
  public void appQuitNotification(NSNotification note) {
    logAnalyticsEventAppQuit();
  }

  @SelectorTarget
  public void appBackgroundNotification(NSNotification note) {
    logAnalyticsEventAppBackground();
  }

  @SelectorTarget
  public void appForegroundNotification(NSNotification note) {
    logAnalyticsEventAppForeground();
  }
  
}
