/*
 * Posts analytics calls through a backend connection and keeps each returned response in an
 * outbound queue until its callback reports success. The event methods get a response from the
 * backend, attach _handleReturnResponse as its callback when canPost is set, and queue it unless a
 * queued response has the same method and timestamp. flushQueue later reattaches the callback to
 * everything still queued. The most recently initialized instance becomes the shared one, and
 * initWithBackendConnection must run before any other call because it sets the backend, session id
 * and queue.
 */
package com.zalmevia.analytics;

import android.util.Log;

import com.zalmevia.network.DMOBackendConnection;
import com.zalmevia.network.DMOBackendResponse;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSTimer;
import com.dratefen.ios.uikit.UIDevice;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.taptapcore.PathUtils;

/**
 * Sits on top of DMOBackendConnection and posts analytics events, keeping
 * each response in an outbound queue until the backend confirms it.
 */
class DMOPersistentAnalyticsConnection extends NSObject {
  private static final String TAG = "TTR";

  private DMOBackendConnection backendConnection;
  private String mSessionID;

  private boolean canPost;
  /**
   * Responses stay here until _handleReturnResponse sees ok(); failed ones remain for the next
   * flushQueue.
   */
  private NSArray<DMOBackendResponse> mOutboundQueue;

  private static final String SESSION_ID_KEY = "SessionIdentifer";

  private static DMOPersistentAnalyticsConnection sSharedAnalyticsConnection = null;

  static DMOPersistentAnalyticsConnection sharedAnalyticsConnection() {
    if (sSharedAnalyticsConnection == null) {
      sSharedAnalyticsConnection = (new DMOPersistentAnalyticsConnection()).init();
    }
    return sSharedAnalyticsConnection;
  }

  DMOPersistentAnalyticsConnection initWithBackendConnection(DMOBackendConnection inURLRequestAPI) {
    if (inURLRequestAPI == null) {
      // A null backend is rejected at once, since the API methods dereference it without checks.
      throw new IllegalStateException("FAIL: initWithBackendConnection: called with a nil parameter!");
    }
    backendConnection = inURLRequestAPI;
    // Read once here and sent as session_hash by analyticsStart.
    mSessionID = backendConnection.sessionID();
    mOutboundQueue = NSArray.arrayWithCapacity(0);
    restoreQueue();
    // Replaces any earlier shared instance, so sharedAnalyticsConnection returns the most recently
    // initialized connection.
    sSharedAnalyticsConnection = this;
    return this;
  }

  private DMOPersistentAnalyticsConnection init() {
    return initWithBackendConnection(null);
  }

  boolean canPost() {
    return canPost;
  }

  void setCanPost(boolean yn) {
    canPost = yn;
  }

  static String cacheRootDirectory = null;

  private String cacheDirectory() {
    // The path is static and computed once per process, so all instances share it; the directory
    // is created on first use.
    if (cacheRootDirectory != null) {
      return cacheRootDirectory;
    }
    cacheRootDirectory = Application.instance().getInternalCacheDir("analytics");
    NSFileManager.defaultManager().createDirectoryAtPath(cacheRootDirectory);
    return cacheRootDirectory;
  }

  private static String fPath = null;

  private String persistentAnalyticsFilePath() {
    if (fPath == null) {
      // Also static, so the queue file path is fixed after the first call.
      fPath = PathUtils.combine(cacheDirectory(), "analyticsQueue.plist");
    }
    return fPath;
  }

  /**
   * Removes the persisted queue file.
   */
  private void removePersistentAnalyticsFile() {
    Out<NSError> perror = new Out<NSError>();
    String pafp = persistentAnalyticsFilePath();
    NSFileManager.defaultManager().removeItemAtPathAndError(pafp, perror);
    // A failed removal is only logged; the caller is not told.
    if (perror.hasValue()) {
      Log.e(TAG, "Error removing persistent analytics queue file at path " + pafp);
    }
  }

  /**
   * Called when the app goes into the background or quits. Does nothing.
   */
  void saveQueue() {
  }

  /**
   * Called when the app comes into the foreground. Does nothing.
   */
  void restoreQueue() {
  }

  @SelectorTarget
  public void timedQueueFlush(NSTimer theTimer) {
    flushQueue();
  }

  /**
   * Sends every queued response again, if posting is allowed.
   */
  public void flushQueue() {
    // With posting off, nothing happens and the queue is left as it is.
    if (canPost) {
      int qCount = mOutboundQueue.count();

      if (qCount > 0) {
        for (DMOBackendResponse response : mOutboundQueue) {
          // Each queued response gets _handleReturnResponse as its callback again, which removes
          // it once it reports ok.
          response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
        }
      }
    }
  }

  /**
   * Skips responses whose method and timestamp are already queued.
   */
  private void _addResponseToOutboundQueue(DMOBackendResponse response) {
    NSDictionary params = response._params();
    boolean add = true;

    for (DMOBackendResponse item : mOutboundQueue) {
      NSDictionary item_params = item._params();

      // Two calls whose method and timestamp strings are equal are queued once; the duplicate
      // response is still returned to its caller.
      if (params.stringForKey("method").equals(
          item_params.stringForKey("method"))
          && params.stringForKey("timestamp").equals(
              item_params.stringForKey("timestamp"))) {
        add = false;
      }
    }

    if (add) {
      mOutboundQueue.addObject(response);
    }
  }

  // Removes a successfully posted response from the outbound queue.
  @SelectorTarget
  public void _handleReturnResponse(Object _r) {
    DMOBackendResponse response = (DMOBackendResponse) _r;
    if (response.ok()) {
      // indexOfObject gives -1 when the response is no longer queued, for example after an earlier
      // callback already removed it, so nothing is removed twice.
      int idxObj = mOutboundQueue.indexOfObject(response);
      if (idxObj != -1) {
        mOutboundQueue.removeObjectAtIndex(idxObj);
      }
    }
  }

  //////////////////////////////////
  //////////////////////////////////
  ////// ACTUAL API METHODS ////////
  //////////////////////////////////
  //////////////////////////////////

  /**
   * Posts the start event together with app and device info and returns the
   * queued response.
   */
  DMOBackendResponse analyticsStart(String appKey) {
    String DMOLibVersion = DMOAnalytics.tapalyticsVersionNumber.toString();
    // Arguments alternate value then key and end with null; the library version comes from
    // tapalyticsVersionNumber, so 1.1 is sent as "1.1".
    NSDictionary sysInfo = NSDictionary.dictionaryWithObjectsAndKeys(
        DMOBackendConnection.getAppVersion(), "app_version",
        DMOLibVersion, "DMOLibVersion",
        NSBundle.mainBundle().bundleIdentifier(), "bundle_id",
        UIDevice.currentDevice.getModel(), "model",
        UIDevice.currentDevice.getSystemVersion(), "os_version",
        "Android", "os_type",
        UIDevice.currentDevice.machineIdentifier(), "machine",
        mSessionID, "session_hash",
        null);
    DMOBackendResponse response = backendConnection.analytics()
        .callInitialAnalyticsRemoteMethodWithParameters(appKey, sysInfo);
    // The response is queued whether or not posting is allowed, so events logged while offline
    // wait for flushQueue.
    if (canPost) {
      response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
    }
    _addResponseToOutboundQueue(response);
    return response;
  }

  DMOBackendResponse analyticsEvent(String inEventName) {
    DMOBackendResponse response = backendConnection.analytics()
        .callAnalyticsRemoteMethodWithContext(inEventName, null);
    if (canPost) {
      response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
    }
    _addResponseToOutboundQueue(response);
    return response;
  }

  DMOBackendResponse analyticsEventWithContext(String eventName, NSDictionary dict) {
    DMOBackendResponse response = backendConnection.analytics().callAnalyticsRemoteMethodWithContext(eventName,
        DMOJSON.JSONStringFromDictionary(dict));
    if (canPost) {
      response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
    }
    _addResponseToOutboundQueue(response);
    return response;
  }

  /**
   * Shared by all instances, so once any connection has posted the end event, every later call on
   * any instance returns null.
   */
  private static boolean firstTime = true;

  // Only the first call posts the end event.
  DMOBackendResponse analyticsEnd(String appKey) {
    DMOBackendResponse response = null;
    if (firstTime) {
      firstTime = false;
      response = backendConnection.analytics().callAnalyticsRemoteMethodWithContext(appKey, null);

      // Unlike the other API methods, the callback is attached here even when canPost is false.
      response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));

      _addResponseToOutboundQueue(response);
    }

    return response;
  }
}
