/*
 * Downloads images from URLs into files under an external cache directory and hands decoded
 * Bitmaps to registered delegates. One shared instance keeps a list of per-URL requests, guarded
 * by its own monitor. loadImageURLReturnTo records or joins a request and submits the instance
 * itself to a thread pool. Each run picks the newest waiting request, downloads it outside the
 * lock, then decodes the file and notifies delegates under the lock. Cached entries are restored
 * from a plist when the instance is built and written back by dealloc, which a shutdown hook
 * calls; reachability notifications resize the pool.
 */
package com.tortelix.coresocial.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSNotification;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.taptapcore.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteImageCache implements Runnable {
	/**
	 * Created lazily by sharedCache and cleared by the shutdown hook after dealloc saves the
	 * cache.
	 */
	static RemoteImageCache manager = null;
	/**
	 * Lifecycle: a new request starts Waiting, run moves it to InProgress, and notifyDelegates
	 * sets Cached or Error; entries restored from disk start Cached.
	 */
	enum CacheState {
		Waiting,
		InProgress,
		Cached,
		Error,
	}

	static class ImageLoadRequest {
		String url;
		Date lastRequestDate;
		String cacheFileName;
		CacheState state;
		List<RemoteImageCacheDelegate> delegates;
		
		/**
		 * Each new request gets a random UUID file name in the cache root, so two requests never
		 * share a download file.
		 */
		public ImageLoadRequest(String imageURL, RemoteImageCacheDelegate delegate){
			url = imageURL;
			lastRequestDate = new Date();
			cacheFileName = PathUtils.combine(RemoteImageCache.sharedCache().cacheRootDirectory(), UUID.randomUUID().toString());
			
			state = CacheState.Waiting;
			delegates = new ArrayList<RemoteImageCacheDelegate>();
			delegates.add(delegate);
		}

		/**
		 * Rebuilds an entry read from the plist; it has no delegates until a caller asks for its
		 * URL again.
		 */
		public ImageLoadRequest(String url2, String cacheFileName2,
				Date lastRequestDate2) {
			url = url2;
			lastRequestDate = lastRequestDate2;
			cacheFileName = cacheFileName2;
			state = CacheState.Cached;

			delegates = new ArrayList<RemoteImageCache.RemoteImageCacheDelegate>();
		}
		
	}
	
	private final List<ImageLoadRequest> pendingLoadRequests = new ArrayList<ImageLoadRequest>();
	private final ThreadPoolExecutor executor;
	private String cacheRootDirectory;
	
	public static RemoteImageCache sharedCache() {
		if (manager == null) {
			manager = new RemoteImageCache();
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					if (manager != null) {
						manager.dealloc();
						manager = null;
					}
				}
			}));
		}
		return manager;
	}
	
	private RemoteImageCache() {
		// Starts with one thread and an unbounded queue; the constructor's call to
		// _reachabilityChanged then sets the real size.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		synchronized (this) {
			pendingLoadRequests.addAll(loadCache());
		}
		// A null notification makes the handler query reachability directly instead of reading a
		// notification payload.
		_reachabilityChanged(null);
		
		NSNotificationCenter.defaultCenter().addObserverSelectorNameAndObject(this, new Selector("_reachabilityChanged"), "DMOReachabilityChangedNotification", null);
	}
	
	void dealloc() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		saveCacheAtomically(true);
	}

	String cacheRootDirectory() {
		if (cacheRootDirectory == null) {
			// Make sure we have a place to store the files.
			NSFileManager fileManager = NSFileManager.defaultManager();
			cacheRootDirectory = Application.instance().getExternalCacheDir("remoteImage");
			if (!fileManager.fileExistsAtPathAndIsDirectory(cacheRootDirectory)) {
				NSFileManager.defaultManager().createDirectoryAtPath(cacheRootDirectory);
			}
		}
		return cacheRootDirectory;
	}
	
	private String cacheDictionaryPath() {
		return PathUtils.combine(cacheRootDirectory(), "cacheInfo.plist");
	}

	/**
	 * Returns an empty list when the plist file does not exist; each plist key is a URL mapped to
	 * its cacheFileName and lastRequestDate.
	 */
	private List<ImageLoadRequest> loadCache() {
		List<ImageLoadRequest> pendingLoadRequests = new ArrayList<ImageLoadRequest>();
		try {
			File cacheFile = new File(cacheDictionaryPath());
			FileInputStream is = new FileInputStream(cacheFile);
			NSDictionary cacheInfo = (NSDictionary) NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(is, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, null);
			if (cacheInfo != null) {
				for (Map.Entry<String, Object> entry : cacheInfo.entrySet()) {
					NSDictionary cacheInfoForURL = (NSDictionary) entry.getValue();
					String url = entry.getKey();
					String cacheFileName = (String) cacheInfoForURL.get("cacheFileName");
					Date lastRequestDate = (Date) cacheInfoForURL.get("lastRequestDate");
					pendingLoadRequests.add(new ImageLoadRequest(url, cacheFileName, lastRequestDate));
				}
			}
		} catch (FileNotFoundException e) {
		}
		return pendingLoadRequests;
	}
	
	/**
	 * Writes only Cached requests, in the same URL-keyed shape that loadCache reads back.
	 */
	private void saveCacheAtomically(boolean atomically) {
		synchronized (this) {
			if (pendingLoadRequests != null) {
				NSDictionary cacheInfo = new NSDictionary();
				for (ImageLoadRequest loadRequest : pendingLoadRequests) {
					if (loadRequest.state == CacheState.Cached) {
						NSDictionary cacheInfoForURL = new NSDictionary();
						cacheInfoForURL.put("cacheFileName", loadRequest.cacheFileName);
						cacheInfoForURL.put("lastRequestDate", loadRequest.lastRequestDate);
						
						cacheInfo.put(loadRequest.url, cacheInfoForURL);					
					}
				}
				
				cacheInfo.writeToFileAtomically(cacheDictionaryPath(), true);
			}
		}
	}

	/**
	 * Detaches the delegate from every request so it gets no later bitmap; the requests themselves
	 * stay in the list.
	 */
	public void cancelImageURLForView(RemoteImageCacheDelegate delegate) {
		synchronized (this) {
			for (ImageLoadRequest loadRequest : pendingLoadRequests) {
				loadRequest.delegates.remove(delegate);
			}
		}
	}
	
	/**
	 * The delegate is first removed from every request, so it waits on at most one URL at a time.
	 * A Cached URL is decoded and delivered at once on the caller's thread. An Error URL gets no
	 * delegate and no new request. A Waiting or InProgress URL adds the delegate to its list.
	 */
	public void loadImageURLReturnTo(String url, RemoteImageCacheDelegate delegate) {
		if (url == null || url.length() == 0) {
			return;
		}
		
		synchronized (this) {
			boolean loadStarted = false;
			for (ImageLoadRequest loadRequest : pendingLoadRequests) {
				loadRequest.delegates.remove(delegate);
				if (loadRequest.url.equals(url)) {
					loadStarted = true;
					if (loadRequest.state == CacheState.Cached) {
						notifyDelegates(loadRequest, delegate);
					} else if (loadRequest.state != CacheState.Error) {
						loadRequest.delegates.add(delegate);
					}
					
				} 
			}
			if (!loadStarted) {
				ImageLoadRequest loadRequest = new ImageLoadRequest(url, delegate);
				pendingLoadRequests.add(loadRequest);
			}

			// Submitted on every call; if no request is Waiting, run finds nothing and returns.
			executor.submit(this);
		}		
	}
	
	/**
	 * Decodes the file on every call. On success it marks the request Cached and refreshes
	 * lastRequestDate, which becomes the date saved to disk. A null bitmap (missing, partial or
	 * non-image file) sets Error and calls no delegate. Both callers hold the cache lock during
	 * the callbacks.
	 */
	private void notifyDelegates(ImageLoadRequest loadRequest,
			RemoteImageCacheDelegate... delegates) {
		Bitmap bmp = BitmapFactory.decodeFile(loadRequest.cacheFileName);
		if (bmp != null) {
			loadRequest.state = CacheState.Cached;
			loadRequest.lastRequestDate = new Date();
			
			for (RemoteImageCacheDelegate delegate : delegates) {
				delegate.remoteImageLoaded(bmp);
			}
		} else {
			Log.d("RemoteImageCache", loadRequest.url + " is in an error state.");
			loadRequest.state = CacheState.Error;
		}		
	}

	@Override
	public void run() {
		ImageLoadRequest loadRequest = null;
		synchronized (this) {
			// Pick the most recently requested waiting load.
			for (ImageLoadRequest currReq: pendingLoadRequests) {
				// The strict after() picks the newest request; e.g. A at t1 and B at t2 > t1, both
				// Waiting, gives B, and on equal dates the earlier list entry stays.
				if ((loadRequest == null || currReq.lastRequestDate.after(loadRequest.lastRequestDate)) && currReq.state == CacheState.Waiting) {
					loadRequest = currReq;
				}
			}
			if (loadRequest == null) {
				return;
			}
			// Set inside the lock so another pool thread cannot pick the same request.
			loadRequest.state = CacheState.InProgress;
		}				
		
		// Fetch the remote URL
    	Log.d("RemoteImageCache", loadRequest.url + " is being downloaded.");

		// Runs outside the lock so callers and other downloads proceed; a failed fetch leaves the
		// file absent or partial, and decoding then yields Error.
		try {
			OutputStream fos = new FileOutputStream(loadRequest.cacheFileName);
			HttpURLConnection conn = (HttpURLConnection) new URL(loadRequest.url).openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			
			// Copies in 32 KB chunks until read returns -1 at end of stream.
			byte[] buf = new byte[32768];
			InputStream is = conn.getInputStream();
			int n = is.read(buf);
			while (n > 0) {
				fos.write(buf, 0, n);
				n = is.read(buf);
			}					
			fos.flush();
			fos.close();			
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		// Notify delegates of the result.
		synchronized (this) {
			// Copied to an array before clearing, so delegates that joined during the download are
			// included.
			notifyDelegates(loadRequest, loadRequest.delegates.toArray(new RemoteImageCacheDelegate[0]));
			loadRequest.delegates.clear();			
		}
	}
	
	@SelectorTarget
    public void _reachabilityChanged(NSNotification notification)
    {
	    DMONetworkStatus status;
	    if (notification != null) {
		    status = (DMONetworkStatus) notification.userInfo().objectForKey("currentStatus");
	    } else {
	    	status = DMOReachability.sharedReachability().internetConnectionStatus();
		}
	    
	    int threadCount = threadCountForNetworkStatus(status);
	    // The core size may never exceed the maximum: a growing pool raises the maximum first.
	    if (threadCount > executor.getMaximumPoolSize()) {
	        executor.setMaximumPoolSize(threadCount);
	        executor.setCorePoolSize(threadCount);
	    } else {
	        // Shrinking, e.g. from 5 to 3, lowers the core size first so it never sits above the
	        // maximum.
	        executor.setCorePoolSize(threadCount);
	        executor.setMaximumPoolSize(threadCount);
	    }
    }

	/**
	 * Wifi gives 5 threads, carrier 3, and any other status 1.
	 */
	private int threadCountForNetworkStatus(DMONetworkStatus status) {
		int threadCount;
		switch (status) {
		case ViaWifi:
			threadCount = 5;
			break;
		case ViaCarrier:
			threadCount = 3;
			break;
		default:
			threadCount = 1;
		}
		return threadCount;
	}

	/**
	 * remoteImageLoaded may run on a pool thread or on the caller's thread, always while the cache
	 * lock is held.
	 */
	public interface RemoteImageCacheDelegate {

		void remoteImageLoaded(Bitmap bmp);
		
	}
}
