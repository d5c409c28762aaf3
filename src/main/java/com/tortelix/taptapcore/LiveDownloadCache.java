/*
 * Keeps a size-limited set of downloaded tracks in a cache folder, pairing the track database's
 * tracks there with a plist of per-track entries keyed by unique ID (uid, lasthit, hitcount, size,
 * downloadfinished). On first sharedCache use, init reconciles the two and drops tracks that lack
 * a finished entry. makeItemAvailable adds an entry and starts a DownloadQueue with this object as
 * delegate. downloadQueueDidFinish trims the cache, marks the entry finished, saves the plist and
 * reloads the track list. In memory an entry also holds its DownloadQueue under "downloadqueue",
 * which saveCacheInfo leaves out of the file.
 */
package com.tortelix.taptapcore;

import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.taptapcore.frontend.download.TTRDownloadableItem;
import com.zaldetia.taptapcore.live.DownloadQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LiveDownloadCache
	implements DownloadQueue.DownloadQueueDelegate
{
	private static LiveDownloadCache ldc = null;
	private static final String LIVE_DOWNLOAD_CACHE_FOLDER = "cache/liveCache";
	/**
	 * 104,857,600 bytes, compared with the sum of every entry's "size".
	 */
	private static int MAX_CACHE_SIZE = 100 * 1024 * 1024; //100 MB
	
	/**
	 * Tracks the database reports under the cache folder, reloaded after each finished download.
	 */
	private ArrayList<TTRTrack> tracks;
	private NSDictionary cacheInfo;
	
	public static LiveDownloadCache sharedCache() {
		if (ldc == null) {
			ldc = new LiveDownloadCache().init();
		}
		return ldc;
	}
	
	/**
	 * A track with no plist entry, or whose entry has downloadfinished false, is dropped from the
	 * list and deleted from the database. Only entries of surviving tracks are copied into the
	 * fresh cacheInfo, so entries without a track disappear at the next save.
	 */
	private LiveDownloadCache init() {
		tracks = TTRLocalTrackDatabase.sharedDatabase().tracksInDirectory(LIVE_DOWNLOAD_CACHE_FOLDER);
		Log.d("LiveDownloadCache", tracks.size() + " tracks found in previous cache " + LIVE_DOWNLOAD_CACHE_FOLDER);
		Log.d("LiveDownloadCache", "Cached: " + tracks);
		
		cacheInfo = new NSDictionary();
		NSDictionary prevCacheInfo = this.loadCacheInfo();
		ArrayList<TTRTrack> deadTracks = new ArrayList<TTRTrack>();
		
		//loop and check for any incomplete or busted downloads
		//mark these for removal
		Iterator<TTRTrack> iterator = tracks.iterator();
		while(iterator.hasNext()){
			TTRTrack track = iterator.next();
			NSDictionary cacheEntry = (NSDictionary)prevCacheInfo.get(track.getUniqueID());
			if (cacheEntry == null) {
				deadTracks.add(track);
				Log.d("LiveDownloadCache", "Track is dead, no cache entry: " + track);
			} else {
				Log.d("LiveDownloadCache", "Found: " + cacheEntry);
				boolean downloadFinished = (Boolean)cacheEntry.get("downloadfinished");
				if (downloadFinished == false){
					deadTracks.add(track);
					Log.d("LiveDownloadCache", "Track is dead, incomplete download: " + track);
				} else {
					this.cacheInfo.put(track.getUniqueID(), cacheEntry);
				}
			}
		}

		//remove the dead from the valid tracks
		tracks.removeAll(deadTracks);
		
		//eliminate the dead
		iterator = deadTracks.iterator();
		// Deletion runs after the scan, outside the iteration over tracks.
		while (iterator.hasNext()) {
			TTRTrack deadTrack = iterator.next();
			TTRLocalTrackDatabase.sharedDatabase().removeTrack(deadTrack);
		}
		
		return this;
	}
	
	private String getCacheInfoFileName(){
		return PathUtils.combine(Application.instance().getInternalFilesDir(), LIVE_DOWNLOAD_CACHE_FOLDER, "cacheInfo.plist");
	}
	
	/**
	 * A missing file is logged and, like a null parse result, becomes an empty dictionary.
	 */
	private NSDictionary loadCacheInfo() {
		NSDictionary cacheInfo = null;
		try {
			File cacheFile = new File(getCacheInfoFileName());
			FileInputStream is = new FileInputStream(cacheFile);
			cacheInfo = (NSDictionary)NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(is, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0, null);
		} catch (FileNotFoundException e){
			Log.w("LiveDownloadCache", "Unable to open cache info file: " +getCacheInfoFileName(), e);
		}
		return cacheInfo == null ? new NSDictionary() : cacheInfo;
	}
	
	private void saveCacheInfo() {
		NSDictionary writtenCacheInfo = new NSDictionary(cacheInfo);
		for (String key : writtenCacheInfo.keySet()) {
			// A copy of each entry, so the live entry keeps its DownloadQueue, which is not
			// written to the plist.
			NSDictionary dic = new NSDictionary((NSDictionary)writtenCacheInfo.get(key));
			dic.remove("downloadqueue");
			writtenCacheInfo.put(key, dic);
		}
		
		writtenCacheInfo.writeToFileAtomically(getCacheInfoFileName(), true);
	}
	
	/**
	 * Sums every entry's size and picks the entry with the lowest hitcount among those with size
	 * at least 1 and no hit in the last 1800 seconds. While over the limit it deletes that track
	 * and recurses. E.g. 60 MB (hits 3), 50 MB (hits 1, old) and 10 MB (just hit) total 120 MB, so
	 * the 50 MB entry goes, leaving 70 MB.
	 */
	private void performCacheSizeMaintenance() {
		long totalSize = 0;
		NSDictionary bestDeletionCandidate = null;
		// A large start value so the first eligible entry always becomes the candidate; ties keep
		// the earlier one.
		int bestDeletionHitcount = 10000000;
		
		for (Object cacheEntryObject : cacheInfo.values()) {
			NSDictionary cacheEntry = (NSDictionary)cacheEntryObject;
			long fileSize = (Integer)cacheEntry.get("size");
			totalSize += fileSize;
			// Entries of size 0, as new downloads start, add nothing and are never chosen.
			if (fileSize < 1L) {
				continue;
			}
			Date lastHit = (Date)cacheEntry.get("lasthit");
			if (lastHit != null){
				// Absolute value because the interval for a past date is negative.
				long timeSinceLastHit = Math.abs(timeIntervalSinceNow(lastHit));
				if (timeSinceLastHit < 1800L) { //recently hit entries are not considered for deletion
					continue;
				}
			}
			
			int hitCount = (Integer)cacheEntry.get("hitcount");
			if (hitCount < bestDeletionHitcount){
				bestDeletionCandidate = cacheEntry;
				bestDeletionHitcount = hitCount;
			}
		}
		
		Log.d("LiveDownloadCache", "performCacheSizeMaintenance found a cache of " + totalSize + " bytes");
		if (totalSize > MAX_CACHE_SIZE && bestDeletionCandidate != null){
			Log.d("LiveDownloadCache", "Deleting " + bestDeletionCandidate.get("uid") + " to free up cache space");
			// May be null if the track list has no track with this uid.
			TTRTrack track = this.getTrack((String)bestDeletionCandidate.get("uid"));
			TTRLocalTrackDatabase.sharedDatabase().removeTrack(track);
			
			this.cacheInfo.remove(bestDeletionCandidate.get("uid"));
			
			totalSize -= ((Integer)bestDeletionCandidate.get("size")).intValue();
			
			if (totalSize > MAX_CACHE_SIZE) {
				// The recursive call rescans cacheInfo, so the subtraction only decides whether
				// another pass is needed.
				this.performCacheSizeMaintenance();
			}
		}
	}
	
	/**
	 * returns a null track if not found
	 * ***/
	public TTRTrack getTrack(String uid) {
		// Scans only this cache's track list, not the whole database.
		Iterator<TTRTrack> iterator = tracks.iterator();
		while (iterator.hasNext()){
			TTRTrack track = iterator.next();
			if (track.getUniqueID().equals(uid)){
				return track;
			}
		}
		return null;
	}
	
	/**
	 * A hit two hours ago gives -7200.
	 */
	private long timeIntervalSinceNow(Date lastHit) {
		// In seconds, as the 1800 that maintenance compares it with.
		return (lastHit.getTime() - new Date().getTime()) / 1000;
	}
	
	/**
	 * Returns null when the item is already local or already has an entry, so only the first call
	 * for a uid starts a download.
	 */
	public DownloadQueue makeItemAvailable(TTRDownloadableItem item){
		DownloadQueue dq = null;
		if (localTrackForItem(item) == null){
			String uid = item.getUniqueIdentifier();
			
			NSDictionary dic = (NSDictionary)cacheInfo.get(uid);
			
			if (dic == null) {
				item.getAttributes().put("kTTRTrackIsOnlyAvailableInOnlineKey", true);
				
				//create cache entry
				dic = new NSDictionary();
				dic.put("uid", uid);
				dic.put("lasthit", new Date());
				dic.put("hitcount", 1);
				dic.put("size", 0);
				dic.put("downloadfinished", false);
				this.cacheInfo.put(uid, dic); 
				Log.d("LiveDownloadCache", "Track added to cache info: "+dic);
				
				//download it
				dq = item.downloadToPath(PathUtils.combine(LiveDownloadCache.LIVE_DOWNLOAD_CACHE_FOLDER, uid + ".track"));
				// The user info is the entry itself, which is how downloadQueueDidFinish finds the
				// uid.
				dq.setUserInfo(dic);
				dq.setDelegate(this);
				dq.start();
				
				// Kept only in memory so nevermindAboutItem can cancel the download.
				dic.put("downloadqueue", dq);
			}
		}
		return dq;
	}
	
	/** 
	 * tries the local track database, then the cached tracks, returns null if not found
	 * **/
	public TTRTrack localTrackForItem(TTRDownloadableItem item) {
		TTRTrack localTrack = TTRLocalTrackDatabase.sharedDatabase().trackForUniqueID(item.getUniqueIdentifier());
		if (localTrack != null){
			return localTrack;
		}
		//fallback
		Iterator<TTRTrack> iterator = this.tracks.iterator();
		while (iterator.hasNext()) {
			TTRTrack t = iterator.next();
			if (t.getUniqueID().equals(item.getUniqueIdentifier())) {
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Does nothing if the item has no entry; the plist is not rewritten here.
	 */
	public void nevermindAboutItem(TTRDownloadableItem item) {
		NSDictionary cacheEntry = (NSDictionary)cacheInfo.get(item.getUniqueIdentifier());
		if (cacheEntry != null){
			DownloadQueue dq = (DownloadQueue) cacheEntry.get("downloadqueue");
			if (dq != null){
				dq.cancelAllDownloads();
			}
			
			TTRTrack localTrack = localTrackForItem(item);
			if (localTrack != null) {
				TTRLocalTrackDatabase.sharedDatabase().removeTrack(localTrack);
				this.tracks.remove(localTrack);
			}
			//remove from the cache info
			cacheInfo.remove(item.getUniqueIdentifier());
		}
	}
	
	//item download delegate methods
	@Override
	public void retryDownload(String infoObj) {
		//nothing to do
	}
	
	@SelectorTarget
	@Override
	public void downloadQueueDidFinish(DownloadQueue dq) {
		// Maintenance runs before this entry gets its size, so it still counts as 0 bytes and
		// cannot be evicted in this pass.
		if (dq.getUserInfo() != null){
			String uid = (String)dq.getUserInfo().get("uid");
			if (uid != null){
				NSDictionary cacheEntry = (NSDictionary)cacheInfo.get(uid);
				if (cacheEntry == null){
					Log.e("LiveDownloadCache", "Download was not primed in the cache info");
					return;
				}
				
				//make sure cache is not getting too big
				this.performCacheSizeMaintenance();
				
				cacheEntry.put("downloadfinished", true);
				cacheEntry.put("size", dq.getTotalBytesLoaded());
				this.saveCacheInfo();
				// Reloaded so the newly finished track is in the list that getTrack and
				// localTrackForItem search.
				this.tracks = TTRLocalTrackDatabase.sharedDatabase().tracksInDirectory(LiveDownloadCache.LIVE_DOWNLOAD_CACHE_FOLDER);
				for (TTRTrack track : this.tracks) {
					Log.d("LiveDownloadCache", "Contains " + track.getTitle());
				}
			}
		}
	}
	
	@Override
	public void downloadQueueDidDownloadURLToDestinationPath(
			DownloadQueue downloadQueue, String URLString, String destinationPath) {
		Log.d("LiveDownloadCache", "Live cache: finished " + URLString + " to " + destinationPath);		
	}

	@Override
	public void downloadQueueDidAbort(DownloadQueue downloadQueue, NSError error) {
		Log.d("LiveDownloadCache", "Live cache: queue failed");
	}
	
	/**
	 * Deletes every listed track from the database and empties both collections without rewriting
	 * the plist.
	 */
	public void deleteAllCachedFiles(){
		for (TTRTrack track : tracks) {
			TTRLocalTrackDatabase.sharedDatabase().removeTrack(track);
		}
		tracks.clear();
		cacheInfo.clear();
	}
}
