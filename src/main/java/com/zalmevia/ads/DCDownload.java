/*
 * Downloads one URL into a per-directory cache folder and reports to a delegate through selector
 * calls. initWithURLStringDirectoryDelegateAndIsTemporary either reports a file already cached at
 * the derived path at once or starts a connection. The connection callbacks buffer the body and
 * report progress, and on completion they write it to filePath() and report downloadDidFinish. The
 * URL string, directory and isTemporary flag must be set before filePath() is called, because the
 * path is derived from them on each call.
 */
package com.zalmevia.ads;

import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSMutableData;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.dratefen.ios.uikit.UIApplication;
import com.quaredor.orbital.java.strings.StringUtil;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.taptapcore.PathUtils;

public class DCDownload extends NSObject {
    
    private static final String TAG = "TTR";
    
    NSURLConnection connection;
    NSMutableData receivedData;
    
    /**
     * Holds the fraction of the expected length received so far, updated on each data chunk.
     */
    float progress;
    float expectedContentLength;
    
    String URLString;
    String directory;
    
    boolean error;
    boolean didStartLoading;
    boolean isStillDownloading;
    boolean isTemporary;
    
    Object delegate;
    
    /**
     * When the target file already exists, the delegate is notified before this returns. Otherwise
     * an empty URL is only logged and no callback follows.
     */
    public DCDownload initWithURLStringDirectoryDelegateAndIsTemporary(String theURLString, String theDirectory, Object theDelegate, boolean shouldBeTemporary) {
        
        URLString = theURLString;
        directory = theDirectory;
        isTemporary = shouldBeTemporary;
        
        delegate = theDelegate;
        
        NSFileManager fileManager = NSFileManager.defaultManager();
        if (fileManager.fileExistsAtPath(filePath())) {
            returnFilePathToDelegate();
        } else {
            if (StringUtil.isNullOrEmpty(URLString)) {
                Log.d(TAG, "error initiating download: " + theURLString);
            } else {
                startDownloadingURL(NSURL.URLWithString(URLString));
            }
        }
        return this;
    }
    
    private void returnFilePathToDelegate() {
        if (delegate != null) {
            NSObject.performSelectorWithObject(delegate, new Selector("downloadDidFinish"), this);
        }
    }
    
    /**
     * Returns an empty string for a null or empty URL. Otherwise it creates the cache subdirectory
     * if needed and names the file after the percent-encoded URL, so the same URL maps to the same
     * cached file. Non-temporary downloads throw.
     */
    public String filePath() {
        String filepath = "";
        if (!StringUtil.isNullOrEmpty(URLString)) {
            NSFileManager fileManager = NSFileManager.defaultManager();
            
            String saveDirectory;
            if (isTemporary) {
                saveDirectory = Application.instance().getExternalCacheDir(directory);
            } else {
                throw new UnsupportedOperationException("DCDownload does not support permanent downloads.");
            }
            
            if (!fileManager.fileExistsAtPathAndIsDirectory(saveDirectory)) {
                fileManager.createDirectoryAtPath(saveDirectory);
            }
            filepath = PathUtils.combine(saveDirectory, urlencode(URLString));
        }
        return filepath;
    }
    
    private void showError(String errorString) {
        Log.e(TAG, errorString);
        error = true;
    }
    
    private void startDownloadingURL(NSURL url) {
        
        this.error = false;
        
        if (url == null) {
            showError("Error: url was not set.");
        } else if (!didStartLoading) {
            
            // didStartLoading makes a second start on the same object a no-op.
            didStartLoading = true;
            isStillDownloading = true;
            
            UIApplication.sharedApplication().setNetworkActivityIndicatorVisible(true);
            
            // Uses cached data when present and loads otherwise, with a twenty-second timeout. A
            // null connection is reported through showError and never reaches the delegate.
            NSURLRequest theRequest = NSURLRequest.requestWithURLCachePolicyAndTimeoutInterval(url, NSURLRequest.CachePolicy.NSURLRequestReturnCacheDataElseLoad, 20.0f);
            this.connection = NSURLConnection.connectionWithRequestDelegate(theRequest, this);
            
            if (connection != null) {
                receivedData = new NSMutableData();
            } else {
                showError("Error: The download could not be started.");
            }
        }
    }
    
    public void cancel() {
        if (connection != null) {
            connection.cancel();
        }
    }
    
    @SelectorTarget
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        this.expectedContentLength = response.expectedContentLength();
        receivedData.setLength(0);
    }
    
    @SelectorTarget
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data) {
        receivedData.appendDataByReference(data);
        // Float division, so 500 of 2000 expected bytes gives 0.25; an expected length of 0 yields
        // Infinity or NaN instead of throwing.
        setProgress(receivedData.length() / expectedContentLength);
    }
    
    @SelectorTarget
    public void connectionDidFailWithError(NSURLConnection aconnection, NSError error) {
        
        UIApplication.sharedApplication().setNetworkActivityIndicatorVisible(false);

        connection = null;
        receivedData = null;
        showError("Connection failed! Error - " + error.toString());
        
        // Failure is also reported through downloadDidFinish, with error set to true.
        returnFilePathToDelegate();
    }
    
    @SelectorTarget
    public void connectionDidFinishLoading(NSURLConnection aconnection) {
        
        UIApplication.sharedApplication().setNetworkActivityIndicatorVisible(false);

        if (receivedData != null) {
            isStillDownloading = false;
            // Writes atomically to the derived cache path before notifying, so the delegate finds
            // the complete file.
            receivedData.writeToFileAtomically(filePath(), true);
            returnFilePathToDelegate();
        } else {
            showError("error downloading data from url");
        }
        
        connection = null;
        receivedData = null;
    }
    
    private void setProgress(float theProgress) {
        progress = theProgress;
        if (delegate != null) {
            NSObject.performSelectorWithObject(delegate, new Selector("downloadDidUpdateProgress"), this);
        }
    }
    
    private static String urlencode(String url) {
        
        // Build escape map
        NSArray<String> escapeChars = NSArray.arrayWithObjects(new String[]{";", "/", "?", ":", "@", "&", "=", "+", "$", ",", "[", "]", "#", "!", "'", "(", ")", "*", " ", null});
        NSArray<String> replaceChars = NSArray.arrayWithObjects(new String[]{"%3B", "%2F", "%3F", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%5B", "%5D", "%23", "%21", "%27", "%28", "%29", "%2A", "%20", null});
        
        int len = escapeChars.count();
        String temp = url;
        for (int i = 0; i < len; i++) {
            temp = temp.replace(escapeChars.objectAtIndex(i), replaceChars.objectAtIndex(i));
        }
        
        return temp;
    }
}
