/*
 * Keeps one shared manager that downloads HTML pages, fragments and a manifest into a temporary
 * cache folder, then copies them into a local files folder that the read methods use, with bundled
 * "BakedHTML" resources as the fallback. updateLocalFiles switches updateState to InProgress under
 * the object lock and runs startUpdate on a detached thread. On first run, startUpdate seeds the
 * temp folder from the bundle. It then fetches "manifest/all", compares its versions with a
 * ".local" manifest, downloads each newer entry, and copies the temp tree only when all of that
 * succeeds. Finally it sets Completed and posts DidFinishUpdateNotification on the main thread;
 * every download in one run shares a single 30-second deadline.
 */
package com.zaldetia.taptapcore.frontend.localfile;

import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSData;
import com.dratefen.ios.foundation.NSDate;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSStringEncoding;
import com.dratefen.ios.foundation.NSThread;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.dratefen.ios.uikit.UIScreen;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.TTRPreprocessor;
import com.tortelix.taptapcore.PathUtils;

public class TTLocalFileMgr extends NSObject {
    private static String TAG = "TTR";
    private static TTLocalFileMgr sSharedTTLocalFileMgr;
    public static final String DidFinishUpdateNotification = "TTLocalFileMgrDidFinishUpdateNotification";

    private static String sLocalFileFolderPath;
    private static String sTempLocalFileFolderPath;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static TTLocalFileMgr sharedLocalFileMgr() {
        if (sSharedTTLocalFileMgr == null)
            sSharedTTLocalFileMgr = new TTLocalFileMgr().init();
        return sSharedTTLocalFileMgr;
    }
	
	/**
	 * Starting in NotStarted is what lets the first updateLocalFiles call begin an update.
	 */
	private TTLocalFileMgr init() {
        this.updateState = TTFileMgrState.NotStarted;
        return this;
    }

    Object delegate;
    NSDictionary currentLocalManifest;

    /**
     * Written under synchronized(this) by updateLocalFiles and startUpdate, and read under the
     * same lock by updateIsInProgress.
     */
    TTFileMgrState updateState;
    private TTFileMgrState currentFileMgrState() {
        return this.updateState;
    }

    /**
     * Resolved once and cached in a static field; this "localFiles" folder is the one the read
     * methods use, and it only changes when copyTempFilesToLocalFilesDir runs.
     */
    private String localFileFolderPath() {
        if (sLocalFileFolderPath == null) {
        	sLocalFileFolderPath = Application.instance().getInternalCacheDir("localFiles");
        }
    	return sLocalFileFolderPath;
    }

    /**
     * Downloads and first-run bundle copies land in this "localFilesTemp" folder before they are
     * copied into the local folder.
     */
    private String tempLocalFileFolderPath() {
    	if (sTempLocalFileFolderPath == null) {
    		sTempLocalFileFolderPath = Application.instance().getInternalCacheDir("localFilesTemp");
    	}
        return sTempLocalFileFolderPath;
    }

    /**
     * Identifiers may hold subfolders, so "pages/home" resolves to localFiles/pages/home.
     */
    private String filePathForPageIdentifier(String identifier) {
        return PathUtils.combine(this.localFileFolderPath(), identifier);
    }

    private String tempFilePathForPageIdentifier(String identifier) {
        return PathUtils.combine(this.tempLocalFileFolderPath(), identifier);
    }

    /**
     * Removes a leading "pages/" so that "pages/home" maps to endpoint + "home/"; other
     * identifiers keep their prefix, so "manifest/all" maps to endpoint + "manifest/all/".
     */
    public NSURL baseURLForPageIdentifier(String identifier) {
    	String dirName = identifier;
    	if (dirName.startsWith("pages/"))
    		dirName = dirName.substring("pages/".length());
    	String urlString = TTRPreprocessor.getLocalHTMLEndpoint() + dirName + "/";
        
        return NSURL.URLWithString(urlString);
    }
    
    /**
     * Reads localFiles/fragments/<identifier> as UTF-8 and only falls back to BakedHTML/fragments
     * when the read reports an error; an empty file read without error is returned as it is.
     */
    public String fragmentForIdentifier(String identifier) {
        String fragmentsFilePath = this.filePathForPageIdentifier("fragments");
        
        String localFilePath = PathUtils.combine(fragmentsFilePath, identifier);
        
        Out<NSError> error = new Out<NSError>();
        String fragString = NSString.stringWithContentsOfFileEncodingAndError(localFilePath, NSStringEncoding.UTF8, error);
        
        if (error.hasValue()) {
            // Load from cache failed, try bundle resources
            Log.e(TAG, "Error loading Fragment file ("+identifier+"): " + error.getValue().toString() +". Trying baked in file...");
            String bakedInFilePath = NSBundle.mainBundle().pathForResourceOfTypeInDirectory(identifier, "", "BakedHTML/fragments");
            // The same error holder is reused for the bundle read.
            fragString = NSString.stringWithContentsOfFileEncodingAndError(bakedInFilePath, NSStringEncoding.UTF8, error);
        }
        
        return fragString;
    }

    /**
     * "home" is read from localFiles/pages/home; an error, null or empty content all fall back to
     * BakedHTML/pages/home.
     */
    public String HTMLForPageIdentifier(String identifier) {
        String newIdentifier = PathUtils.combine("pages", identifier);
    	String localFilePath = this.filePathForPageIdentifier(newIdentifier);
        
        Out<NSError> error = new Out<NSError>();
        String htmlString = NSString.stringWithContentsOfFileEncodingAndError(localFilePath, NSStringEncoding.UTF8, error);
        
        if (error.hasValue() || (htmlString == null || htmlString.length() == 0)) {
            // Load from cache failed, try bundle resources
            Log.e(TAG, "Error loading HTML file ("+identifier+"): " + String.valueOf(error.getValue()) +". Trying baked in file...");
            String bakedInFilePath = NSBundle.mainBundle().pathForResourceOfTypeInDirectory(identifier, "", "BakedHTML/pages");
            htmlString = NSString.stringWithContentsOfFileEncodingAndError(bakedInFilePath, NSStringEncoding.UTF8, error);
        }
        
        return htmlString;
    }

    /**
     * Manifests map a group key (such as "pages") to entries whose value is either a plain version
     * or a dictionary with "version" and an optional "url". Each entry with a newer server version
     * is downloaded into the temp folder and recorded in localFiles. The result is false if any
     * download fails, but the remaining entries are still tried.
     */
    private boolean compareManifestToManifestSavingToAndTimeoutDate(NSDictionary localFiles, 
                                                                   NSDictionary serverFiles, 
                                                                   String manifestFilePath, NSDate timeoutDate) {
        boolean success = true;
        // Sorting case-insensitively gives the groups a fixed processing order, which also fixes
        // the order in which they use up the shared deadline.
        NSArray<String> keys = serverFiles.allKeys().sortedArrayUsingSelector(new Selector("compareToIgnoreCase"));
        
        for (String groupKey : keys) {
            NSDictionary identifierDict = serverFiles.dictionaryForKey(groupKey);
            if (identifierDict == null)
                continue;
            // Works on a copy, so the setObjectForKey calls below leave serverFiles unchanged.
            identifierDict = identifierDict.copy();
            if (identifierDict.count() > 0) {
                for (String key : identifierDict.allKeys()) {
                    Object versionAndUrlO = identifierDict.objectForKey(key);
                    if (versionAndUrlO instanceof NSDictionary) {
                        NSDictionary versionAndUrl = (NSDictionary)versionAndUrlO;
                        double version = coerceDouble(versionAndUrl.objectForKey("version"));
                        // A missing local version coerces from null to 0.0, so a server version of
                        // 1.5 with no local record triggers a download.
                        double localVersion = coerceDouble(localFiles.dictionaryForKeySafe(groupKey).dictionaryForKeySafe(key).objectForKey("version"));

                        // Strictly greater: 2.0 against a local 2.0 is skipped, while 2.1 against
                        // 2.0 is downloaded.
                        if (version > localVersion) {
                            String identifier = PathUtils.combine(groupKey, key);

                            NSURL url = null;
                            // A missing or empty "url" leaves url null, so the update method
                            // builds the address from the identifier.
                            String urlString = versionAndUrl.stringForKey("url");
                            if (urlString != null && urlString.length() > 0)
                                url = NSURL.URLWithString(urlString);
                            
                            if (this.updateLocalFileIdentifierURLAndTimeoutDate(identifier, url, timeoutDate)) {
                                identifierDict.setObjectForKey(versionAndUrl, key);
                                
                                if (!localFiles.containsKey(groupKey))
                                    localFiles.setObjectForKey(NSDictionary.dictionary(), groupKey);
                                localFiles.dictionaryForKey(groupKey).setObjectForKey(versionAndUrl, key);
                                // The manifest is rewritten after every successful download, so
                                // versions already fetched stay recorded even if a later entry
                                // fails.
                                localFiles.writeToFileAtomically(manifestFilePath, true);
                            } else {
                                Log.e(TAG, "FAIL [self updateLocalFileIdentifier:URL:timeoutDate:] URL:" + (url != null ? url.absoluteString() : identifier)); 
                                // A single failure makes the whole comparison false, and
                                // startUpdate then skips copying the temp files.
                                success = false;
                            }
                        }
                    } else {
                        // A plain value is treated as the version itself, and the URL always comes
                        // from the identifier.
                        double globalVersion = coerceDouble(versionAndUrlO);
                        double localVersion = 0.0;
                        // While the local manifest is empty, every entry compares against 0.0.
                        if (localFiles.count() > 0) {
                            localVersion = coerceDouble(localFiles.dictionaryForKeySafe(groupKey).objectForKey(key));
                        }

                        String identifier = PathUtils.combine(groupKey, key);
                        
                        if (globalVersion > localVersion) {
                            if (this.updateLocalFileIdentifierURLAndTimeoutDate(identifier, null, timeoutDate)) {
                                identifierDict.setObjectForKey(versionAndUrlO, key);
                                
                                if (!localFiles.containsKey(groupKey))
                                    localFiles.setObjectForKey(NSDictionary.dictionary(), groupKey);
                                localFiles.dictionaryForKey(groupKey).setObjectForKey(versionAndUrlO, key);
                                localFiles.writeToFileAtomically(manifestFilePath, true);
                            } else {
                                Log.e(TAG, "FAIL updating the "+key+" page."); 
                                success = false;
                            }

                        }
                    }
                }
            }
        }
        return success;
    }
    
    /**
     * Number values use doubleValue, Strings are parsed by NSString.doubleValue, and null gives
     * 0.0; any other type throws IllegalStateException.
     */
    private double coerceDouble(Object o) {
        double value = 0.0;
        if (o instanceof Number) {
            value = ((Number)o).doubleValue();
        } else if (o instanceof String) {
        	value = NSString.doubleValue((String)o);
        } else if (o != null) {
            throw new IllegalStateException("Expected a number of some kind, but got a " + o.getClass().toString());
        }
        return value;
    }

    /**
     * Reads under the same lock that guards the state changes.
     */
    public boolean updateIsInProgress() {
        synchronized(this) {
        	return (this.updateState == TTFileMgrState.InProgress);
        }
    }

    /**
     * A call made while InProgress (or Skipped) does nothing. Because the check, the switch to
     * InProgress and the thread start all happen inside one lock, two callers cannot start two
     * update threads.
     */
    public void updateLocalFiles() {
        synchronized (this) {
            if (this.updateState == TTFileMgrState.NotStarted || this.updateState == TTFileMgrState.Completed) {
                this.updateState = TTFileMgrState.InProgress;
                NSThread.detachNewThreadSelectorToTargetWithObject(new Selector("startUpdate"), this, null);
            }
        }
    }
    
    /**
     * Walks two levels, each temp subfolder such as "pages" and then each entry inside it, and
     * replaces the matching item under the local folder. Every error is only logged, so one failed
     * file does not stop the others.
     */
    private void copyTempFilesToLocalFilesDir() {

        Out<NSError> error = new Out<NSError>();
        NSArray<String> tempDirs = NSFileManager.defaultManager().contentsOfDirectoryAtPathAndError(this.tempLocalFileFolderPath(), error);
        if (error.hasValue()) {
            Log.e(TAG, "Error getting tempDirs: " + error.getValue().toString());
        }

        // Copy Files
        for (String aDir : tempDirs) {
            Out<NSError> dirError = new Out<NSError>();
            NSArray<String> tempDirContents = NSFileManager.defaultManager().contentsOfDirectoryAtPathAndError(PathUtils.combine(this.tempLocalFileFolderPath(), aDir), dirError);
            if (dirError.hasValue()) {
                Log.e(TAG, "Error getting tempDirContents: " + dirError.getValue().toString());
            }

            for(String aFile: tempDirContents) {
                String tempFilePath = PathUtils.combine(this.tempLocalFileFolderPath(), aDir, aFile);
                String localFilePath = PathUtils.combine(this.localFileFolderPath(), aDir, aFile);
                String localFilePathDir = PathUtils.combine(this.localFileFolderPath(), aDir);

                // The existing local item is removed first so that the copy lands on a free path.
                if (NSFileManager.defaultManager().fileExistsAtPath(localFilePath)) {
                    Out<NSError> removeError = new Out<NSError>();
                    NSFileManager.defaultManager().removeItemAtPathAndError(localFilePath, removeError);
                    if (removeError.hasValue()) {
                        Log.e(TAG, "Error removing local version: " + removeError.getValue().toString());
                    }
                }

                // Makes sure localFiles/<aDir> exists before copying into it.
                NSFileManager.defaultManager().createDirectoryAtPath(localFilePathDir);

                // Copy temp file to local dir
                Out<NSError> copyError = new Out<NSError>();
                NSFileManager.defaultManager().copyItemAtPathToPathAndError(tempFilePath, localFilePath, copyError);
                if (copyError.hasValue()) {
                    Log.e(TAG, "Error copying temp file to local dir: " + copyError.getValue().toString());
                }
            }
        }
    }

    // No UI, no Main Thread
    @SelectorTarget
    public void startUpdate() {
        // Only logs this case; the update still goes ahead.
        if (NSThread.isMainThread())
            Log.e(TAG, "TTLOCALFILEMGR NOT EXPECTED TO BE ON MAIN THREAD");

            // On first run, the bundled fragments, manifest and pages go into the temp folder, not
            // the local one. They only reach the local folder through copyTempFilesToLocalFilesDir
            // after a successful manifest run. The flag is set even when some copies failed, so
            // this step is never retried.
            if (!NSUserDefaults.standardUserDefaults().boolForKey("copiedBakedFiles")) {
                Log.d(TAG, "First Run: Copying baked files");
                NSArray<String> folderNames = NSArray.arrayWithObjects("fragments", "manifest", "pages", null);

                for (String folderName : folderNames) {
                    String localFilePath = PathUtils.combine(this.tempLocalFileFolderPath(), folderName);
                    NSFileManager.defaultManager().createDirectoryAtPath(localFilePath);

                    NSArray<String> allBakedInFiles = NSBundle.mainBundle().pathsForResourcesOfTypeInDirectory(null, "BakedHTML/"+folderName);
                    for(String file: allBakedInFiles) {
                        Out<NSError> error = new Out<NSError>();
                        NSFileManager.defaultManager().copyItemAtPathToPathAndError(file, PathUtils.combine(localFilePath, PathUtils.getFileName(file)), error);
                        if (error.hasValue()) {
                            Log.e(TAG, "Error copying baked files to local dirs: " + error.getValue().toString());
                        }
                    }
                }
                NSUserDefaults.standardUserDefaults().setBooleanForKey(true, "copiedBakedFiles");
            }

        // Establish a time out date of 30 seconds from now
        NSDate timeoutDate = NSDate.date().dateByAddingTimeInterval(30);

        boolean success = false;
        // The manifest and every entry download count against the same 30 seconds; once it passes,
        // fetches return no data and the run fails. With no URL, the manifest comes from endpoint
        // + "manifest/all/?width=W&height=H" and is saved to temp/manifest/all.
        success = this.updateLocalFileIdentifierURLAndTimeoutDate("manifest/all",null, timeoutDate);
        if (success) {
        	String manifestFilePath = this.tempFilePathForPageIdentifier("manifest/all");
        	Out<NSError> error = new Out<NSError>();
            String manifestString = NSString.stringWithContentsOfFileEncodingAndError(manifestFilePath, NSStringEncoding.UTF8, error);
            if (error.hasValue()) {
                Log.e(TAG, "Error reading manifest string:" + error.getValue().toString());
            }
            NSDictionary manifestDict = manifestString == null ? null : NSString.JSONValue(manifestString);
            NSDictionary localManifestDict = null;

            // The local manifest sits beside the downloaded one as temp/manifest/all.local, so the
            // later copy also moves it into the local folder.
            String localManifestPath = manifestFilePath+".local";
            if (NSFileManager.defaultManager().fileExistsAtPath(manifestFilePath+".local"))
            	localManifestDict = NSDictionary.dictionaryWithContentsOfFile(localManifestPath);
            // A missing or unreadable local manifest becomes empty, which makes every server entry
            // count as newer.
            if (localManifestDict == null)
            	localManifestDict = NSDictionary.dictionary();

            // An unreadable manifest updates nothing.
            success = manifestDict != null && this.compareManifestToManifestSavingToAndTimeoutDate(localManifestDict, manifestDict, localManifestPath, timeoutDate);
            
            if (success) {
                Log.d(TAG, "Manifest success, copying temp files to local files");
                // This step is reached only when the manifest was fetched and parsed and every
                // needed entry was downloaded.
                this.copyTempFilesToLocalFilesDir();
            }

        }

        // Force reload of home.html
        this.performSelectorOnMainThreadWithObjectAndWaitUntilDone(new Selector("renderViewWithIdentifier"), "home", true);

        // Completed is set whether or not the update succeeded, so a later updateLocalFiles call
        // can start a new attempt.
        synchronized(this) {
        	this.updateState = TTFileMgrState.Completed;
        }
        NSNotification notif = NSNotification.notificationWithNameAndObject(TTLocalFileMgr.DidFinishUpdateNotification, this);
        // Posting through the main thread and waiting means observers run on the main thread, and
        // they finish before this worker thread ends.
        NSNotificationCenter.defaultCenter().performSelectorOnMainThreadWithObjectAndWaitUntilDone(new Selector("postNotification"), notif, true);
    }

    @SelectorTarget
    public void renderViewWithIdentifier(String identifier) {
    }

    /**
     * Downloads one identifier into the temp folder. It returns false for an empty identifier, a
     * path that leaves the temp folder, no data (including a passed deadline) or a failed write.
     */
    private boolean updateLocalFileIdentifierURLAndTimeoutDate(String identifier, NSURL url, NSDate timeoutDate) {
        if (NSThread.isMainThread())
            Log.e(TAG, "TTLOCALFILEMGR NOT EXPECTED TO BE ON MAIN THREAD");

        boolean success = false;
        
        if (identifier.length() > 0) {
            String localFilePath = this.tempFilePathForPageIdentifier(identifier);
            // Canonical checking rejects identifiers such as "pages/../../x" that would otherwise
            // write outside the temp folder.
            if (!isPathInsideFolder(this.tempLocalFileFolderPath(), localFilePath)) {
                Log.e(TAG, "Local file path outside of local files folder: " + identifier);
                return false;
            }
        	Rect rect = UIScreen.mainScreen().applicationFrame();
            int width = rect.width();
            int height = rect.height();

            // Need to add the width and height for non base URLs.
            if(url == null) {
                // An identifier containing "http:" is used as the full address; otherwise, for
                // example, "pages/home" on a 320x480 frame becomes endpoint +
                // "home/?width=320&height=480". URLs taken from the manifest get no size
                // parameters.
                if(identifier.indexOf("http:") != -1) {
                    url = NSURL.URLWithString(identifier);
                } else {
                    url = this.baseURLForPageIdentifier(identifier);
                }
                url = NSURL.URLWithString(url.absoluteString() + "?width=" + width + "&height=" + height);
            }

            NSData data = this.dataFromURLAndTimeoutDate(url, timeoutDate);
            // An empty body counts the same as no body.
            if (data == null || data.length() == 0) {
                //Note that this is also triggered when the timeout is reached 
                Log.w(TAG, "No data from URL: "+url.absoluteString()); 
            } else {

                // Need to ensure subdir structure... fragments, pages, manifest, etc.
            	NSFileManager.defaultManager().createDirectoryAtPath(this.tempLocalFileFolderPath());
            	// For "pages/home" this is "pages", so temp/pages is created before the write.
            	String localDirPath = PathUtils.getDirectoryName(identifier);
                NSFileManager.defaultManager().createDirectoryAtPath(this.tempFilePathForPageIdentifier(localDirPath));

                // An atomic write means a reader never sees a half-written file at this path.
                success = data.writeToFileAtomically(localFilePath, true);
                if (!success)
                    Log.e(TAG, "Error writing local file");
            }
        }

        return success;
    }
    
    /**
     * Returns null without sending anything once the deadline has passed. The deadline is only
     * checked before the request, and the synchronous request itself blocks this thread until it
     * returns.
     */
    private NSData dataFromURLAndTimeoutDate(NSURL url, NSDate timeoutDate) {
        NSData data;
        if (timeoutDate.timeIntervalSinceNow() < 0.0) {
            return null; 
        }

        NSURLRequest request = (new NSURLRequest()).initWithURL(url);

        Out<NSURLResponse> response = new Out<NSURLResponse>();
        Out<NSError> error = new Out<NSError>();
        data = NSURLConnection.sendSynchronousRequestReturningResponseAndError(request, response, error);

        // Any reported error, or a response that fails isFromTortelix, discards the body.
        if ((error.hasValue() && error.getValue() != null) || !this.isFromTortelix(response.getValue())) {
            data = null;
        }

        return data;
    }
    

    private boolean isFromTortelix(NSURLResponse response) {
        return true;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
     * the separator stops "/c/localFilesTemp2" from matching the folder "/c/localFilesTemp", and
     * it makes the folder itself count as outside. A failure to resolve either path returns false.
     */
    private static boolean isPathInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
