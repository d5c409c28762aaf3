/*
 * Downloads a list of URLs one at a time, each to its own destination path, and reports to a
 * delegate. Each entry is a dictionary holding a source URL, a destination, and an optional size
 * estimate and MD5 checksum. The head entry goes to a Downloader, which writes a uniquely named
 * file under the external cache's downloads folder and then calls back downloadDidComplete. That
 * callback retries or aborts on a failure or checksum mismatch; otherwise it moves the file into
 * place, converts track plists, unzips zip downloads and dispatches the next entry. The head entry
 * stays queued until it succeeds, and progress() combines finished bytes, the live download and
 * size estimates.
 */
package com.zaldetia.taptapcore.live;

import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSObject;
import com.dratefen.ios.foundation.NSString;
import com.quaredor.orbital.AndroidApplication;
import com.quaredor.orbital.java.streams.StreamUtil;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.taptapcore.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadQueue extends NSObject {
	/**
	 * This field and currentDownloadInfo are both set while a download is in flight. They are
	 * cleared together on success, retry, abort or cancel, and downloadQueueDidFinish ignores
	 * callbacks once the info is null.
	 */
	private Downloader currentDownload;
	private NSDictionary currentDownloadInfo;
	/**
	 * Pending entries in order. The head is the entry being downloaded, and it is removed only
	 * after it succeeds.
	 */
	private final ArrayList<NSDictionary> downloads;
	private DownloadQueueDelegate delegate;
	private NSDictionary userInfo;

    /**
     * The last progress value returned. progress() uses it to hide small backward steps.
     */
    private float lastProgressReported;
    /**
     * Bytes of downloads that have completed successfully. The in-flight download is added
     * separately in progress().
     */
    private int totalBytesLoaded;

    /**
     * Checked only when an entry is queued, not when its download completes.
     */
    private boolean shouldNotOverwriteDestination;
    /**
     * Counts consecutive failed attempts of the current head entry. It is reset to 0 on success
     * and on abort.
     */
    private int retryCount = 0;

	/**
	 * With 2, an entry gets up to three attempts: failures at retryCount 0 and 1 restart it, and
	 * the third failure aborts.
	 */
	private final static int kRetryTimes = 2;
	
	public interface DownloadQueueDelegate {
		public void downloadQueueDidFinish(final DownloadQueue queue);
		public void downloadQueueDidAbort(final DownloadQueue queue, final NSError error);
		public void downloadQueueDidDownloadURLToDestinationPath(final DownloadQueue queue,
				final String url, final String destinationPath);
		/**
		 * Called each time a failed or mismatched download is restarted, with the message
		 * "Retrying".
		 */
		public void retryDownload(String message);
	}
	
	public DownloadQueue() {
		super();
		
		downloads = new ArrayList<NSDictionary>();
	}
	
	public DownloadQueueDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(DownloadQueueDelegate delegate) {
		this.delegate = delegate;
	}

	public NSDictionary getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(NSDictionary userInfo) {
		this.userInfo = userInfo;
	}
	
	public int getTotalBytesLoaded() {
		return totalBytesLoaded;
	}

	/**
	 * Appends an entry keyed sourceURL and destinationPath. estimatedSize and checksum are stored
	 * only when non-null. Duplicate entries are not detected, so each one is downloaded.
	 */
	public void queueURLDestinationPathEstimatedSizeAndChecksum(final String urlString,
			final String destinationPath, final Number estimatedSize, final String checksum) {
		// Don't queue a download if it's been requested not to overwrite and the destination exists.
		if (shouldNotOverwriteDestination &&
				NSFileManager.defaultManager().fileExistsAtPath(destinationPath)) {
			return;
		}
		
		NSDictionary downloadInfo = new NSDictionary();
		
		downloadInfo.put("sourceURL", urlString);
		downloadInfo.put("destinationPath", destinationPath);
		if (estimatedSize != null) downloadInfo.put("estimatedSize", estimatedSize);
		if (checksum != null) downloadInfo.put("checksum", checksum);
		
		downloads.add(downloadInfo);
	}
	
	/**
	 * With an empty queue, the finish notice is scheduled at once, but only when a delegate is
	 * set. Otherwise the notice comes after the last downloadDidComplete.
	 */
	public void start() {
		if (!dispatchNextDownload()) {
			if (delegate != null) downloadQueueDidFinish();
		}
	}
	
	/**
	 * Invoked by name from the Selector built in downloadQueueDidFinish, so renaming it breaks
	 * that call.
	 */
	@SelectorTarget
	public void downloadQueueDidFinish_afterdelay() {
		if (delegate != null) delegate.downloadQueueDidFinish(this);
	}
	
	/**
	 * Delays the finish notice by 0.1, so the delegate is told after the current call returns
	 * rather than inside start() or downloadDidComplete.
	 */
	private void downloadQueueDidFinish() {
		performSelectorWithObjectAfterDelay(new Selector("downloadQueueDidFinish_afterdelay"), this, 0.1);
	}
	
	/**
	 * Returns loaded / (loaded + remaining). Remaining starts as the live download's expected
	 * minus loaded bytes. If that is 0 (as before any response, when both are 0), the live entry's
	 * estimate is used instead; the value is then clamped at 0 and every other queued entry's
	 * estimate is added. Example: 200000 bytes finished, the live download at 50000 of 150000, and
	 * one more entry with no size. Loaded is 250000 and remaining is 100000 + 100000, so p =
	 * 250000 / 450000 ≈ 0.56. With nothing remaining it returns 1.
	 */
	public float progress() {
		long totalLoaded   = totalBytesLoaded;
		long totalExpected = 0;
		
		totalLoaded += (currentDownload != null) ? currentDownload.getLoadedBytes() : 0;
		
		totalExpected = (currentDownload != null) ? 
				currentDownload.getExpectedBytes() - currentDownload.getLoadedBytes() : 0;
		
		if (totalExpected == 0 && currentDownloadInfo != null) {
			totalExpected = estimatedBytesForDownload(currentDownloadInfo);
		}
		
		if(totalExpected < 0) totalExpected = 0;
		
		for (NSDictionary di: downloads) {
			// This identity check skips the head entry, which was already counted above.
			if (di == currentDownloadInfo) continue;
			totalExpected += estimatedBytesForDownload(di);
		}
		
		float p;
		if (0 == totalExpected) {
			p = 1.0f;
		} else {
			p = (float)totalLoaded / (totalExpected + totalLoaded);
			
			// Don't let the reported progress go backwards by a small amount.
			if (p < lastProgressReported && p > (lastProgressReported - 0.15))
				p = lastProgressReported;
			
			// A drop smaller than 0.15 is held at the last value. For example, 0.60 then 0.50
			// reports 0.60, while 0.60 then 0.40 reports 0.40, and that becomes the new reference.
			lastProgressReported = p;
		}
		
		return p;
	}
	
	/**
	 * Cancelling the Downloader does not call back, and clearing currentDownloadInfo makes any
	 * later downloadDidComplete return early. No delegate method is called here.
	 */
	public void cancelAllDownloads() {
		downloads.clear();
		if (currentDownload != null) currentDownload.cancel();
		currentDownload = null;
		currentDownloadInfo = null;
	}
	
    /**
     * Starts the head entry again with a new temporary file, then passes the message to the
     * delegate, which must be set for this call.
     */
    public void retryDownload(String message) {
		dispatchNextDownload();
        delegate.retryDownload(message);
    }
	
	/**
	 * Reads the head without removing it, so a retry downloads the same entry again. Each attempt
	 * gets a fresh random .download file. Returns false only when the list is empty. Building the
	 * Downloader starts the request and throws IllegalStateException if the file cannot be opened.
	 */
	private boolean dispatchNextDownload() {
		boolean continuing = true;
		
		if(downloads.size() == 0) { continuing = false; }
		else {
			currentDownloadInfo = downloads.get(0);

            String uuid = UUID.randomUUID().toString();

            String path = PathUtils.combine(Application.instance().getExternalCacheDir("downloads"), uuid + ".download");

            File tempDownloadFile = new File(path);

            // The File is kept in the entry so that downloadDidComplete and the retry path can
            // find and delete the temporary file.
            currentDownloadInfo.put("downloadLocation", tempDownloadFile);
			currentDownload = Downloader.newDownloadURLToDelegateAndSelector(
					(String)currentDownloadInfo.get("sourceURL"),
					((File)currentDownloadInfo.get("downloadLocation")).getAbsolutePath(),
					this, 
					new Selector("downloadDidComplete"));
		}
		
		return continuing;
	}
	
	/**
	 * Falls back in this order: a Number estimatedSize, then a String estimatedSize parsed by
	 * NSString.intValue, then 4096000 for a sourceURL ending in .m4a, else 100000. An .m4a entry
	 * that has an estimatedSize uses the given size.
	 */
	private int estimatedBytesForDownload(NSDictionary downloadDict) {
		int result = 100000;
		
		Class numberClass = Number.class;
		Object sizeObj = downloadDict.objectForKey("estimatedSize");
		if(sizeObj != null && numberClass.isAssignableFrom(sizeObj.getClass()))
			result = ((Number)sizeObj).intValue();
		else if(sizeObj != null && String.class.isAssignableFrom(sizeObj.getClass()))
			result = NSString.intValue((String)sizeObj);
		else if (((String)downloadDict.get("sourceURL")).endsWith(".m4a"))
			result = 4096000;
		
		return result;
	}
	
	/**
	 * The Downloader calls this through the downloadDidComplete selector after its connection
	 * finishes or fails.
	 */
	@SelectorTarget
	public void downloadDidComplete() {
		// The info is null once cancelAllDownloads, a retry or an abort has cleared the current
		// entry, so a stale callback does nothing.
		if (currentDownloadInfo == null) {
			return;
		}
		
		File downloadedFile = (File) currentDownloadInfo.get("downloadLocation");
		
		// Perform checksum if necessary and possible.
		String downloadedFileChecksum = StreamUtil.MD5Hash(downloadedFile.getAbsolutePath());
		// The MD5 of the file is computed even when no checksum was sent. A mismatch is checked
		// before the failed flag, and both lead to the same retry path.
		String sentChecksum = (String)currentDownloadInfo.get("checksum");
		if (sentChecksum != null && !downloadedFileChecksum.equals(sentChecksum)) {
			Log.d("DownloadQueue", "Checksum does not match, retrying");
			Log.d("DownloadQueue", "Sent: " + sentChecksum);
			Log.d("DownloadQueue", "Calculated: " + downloadedFileChecksum);
			retryDownload(downloadedFile);
			return;
		}
		else if (currentDownload.failed()) {
			Log.d("DownloadQueue", "Download failed");

			retryDownload(downloadedFile);
			return;
		}

		// On success the head entry is dropped here, before any file work, so even a later
		// decompress abort leaves it out of the list.
		retryCount = 0;
		downloads.remove(0);

		String destinationPath = (String)currentDownloadInfo.get("destinationPath");

		// Any existing destination is removed before the move. The parent directory is the text
		// before the last '/', so destinationPath must contain a '/'; for example, /data/pack.zip
		// gives /data.
		NSFileManager.defaultManager().removeItemAtPath(destinationPath);
		String destinationDirectory = destinationPath.substring(0, destinationPath.lastIndexOf('/'));
		NSFileManager.defaultManager().createDirectoryAtPath(destinationDirectory);
		NSFileManager.defaultManager().moveItemAtPathToPath(
				(File)currentDownloadInfo.get("downloadLocation"), destinationPath);

		// For a .ttr2_track destination, this looks for taptrack.ttr2_track in the same directory,
		// whatever the downloaded file is named.
		if("ttr2_track".equals(PathUtils.getExtension(destinationPath))) {
			convertTrackPlist(destinationDirectory);
		}

		// Only decompress zip'ed files
		final String sourceURL = (String)currentDownloadInfo.get("sourceURL");

		// Compares the text after the URL's last '.', trimmed and ignoring case: .../a.ZIP
		// matches, but .../a.zip?x=1 does not.
		if (sourceURL != null && sourceURL.substring(sourceURL.lastIndexOf('.') + 1).trim().equalsIgnoreCase("zip")) {
			final String decompressedDownloadPath = destinationPath + ".decompressed";

			// Extracts into destinationPath.decompressed beside the archive. The archive is then
			// replaced by that folder under the same path.
			NSFileManager.defaultManager().createDirectoryAtPath(decompressedDownloadPath);

			// A failed extraction fails the download; what was extracted is removed.
			if (!decompress(destinationPath, decompressedDownloadPath)) {
				NSFileManager.defaultManager().removeItemAtPath(decompressedDownloadPath);
				currentDownloadInfo = null;
				currentDownload = null;
				// The head entry was already removed, and nothing dispatches the next entry after
				// this abort.
				abortDownloadWithError(NSError.errorWithDomainCodeAndUserInfo("TTRDecompressError", 0, null));
				return;
			}
			NSFileManager.defaultManager().removeItemAtPath(destinationPath);
			NSFileManager.defaultManager().moveItemAtPathToPath(decompressedDownloadPath, destinationPath);

			// Hoist the zip'ed folder in the event that it adds a folder with the same name to the hierarchy
			// when decompressed
			final String rootFolderName = destinationPath.substring(destinationPath.lastIndexOf('/') + 1);
			// Example: destinationPath /d/pack whose archive held pack/x first gives
			// /d/pack/pack/x. The lone folder moves to /d/pack.hoisted_folder, /d/pack is removed,
			// and the folder moves back, so the file ends at /d/pack/x. The name match ignores
			// case.
			final File[] contentsOfDecompressedPath =
					NSFileManager.defaultManager().contentsOfDirectoryAtPath(destinationPath);

			if (contentsOfDecompressedPath.length == 1 &&
					contentsOfDecompressedPath[0].getName().equalsIgnoreCase(rootFolderName)) {
				final String hoistedFolderPath = destinationPath +
						File.separator + contentsOfDecompressedPath[0].getName();

				if (NSFileManager.defaultManager().fileExistsAtPathAndIsDirectory(hoistedFolderPath)) {
					// Move the root folder to a temporary location for the hoisting operation.
					final String folderDownloadLocation = destinationPath + ".hoisted_folder";
					NSFileManager.defaultManager().moveItemAtPathToPath(hoistedFolderPath, folderDownloadLocation);

					NSFileManager.defaultManager().removeItemAtPath(destinationPath);
					NSFileManager.defaultManager().moveItemAtPathToPath(folderDownloadLocation, destinationPath);
				}
			}
		}

		// Only successful downloads reach this line, after their file is in place.
		totalBytesLoaded += currentDownload.getLoadedBytes();

		// The delegate is told before the current fields are cleared and before the next download
		// starts, so it must be set on this path.
		delegate.downloadQueueDidDownloadURLToDestinationPath(this,
				(String)currentDownloadInfo.get("sourceURL"), destinationPath);

		currentDownloadInfo = null;
		currentDownload = null;

		// Each completion dispatches the next entry, which keeps the chain going until the list is
		// empty.
		if (!dispatchNextDownload()) {
			downloadQueueDidFinish();
		}
	}

	/**
	 * Deletes the partial or mismatched file and clears the current entry. It then either restarts
	 * the head entry while retryCount < kRetryTimes, or aborts with a TTRChecksumError error for
	 * either cause.
	 */
	private void retryDownload(File downloadedFile) {
		downloadedFile.delete();

		currentDownloadInfo = null;
		currentDownload = null;

		if(retryCount < kRetryTimes) {
            retryDownload("Retrying");
			retryCount++;
		}
		else {
			abortDownloadWithError(NSError.errorWithDomainCodeAndUserInfo("TTRChecksumError", 0, null));
			retryCount = 0;
		}
	}

	/**
	 * Runs the native binary-to-XML plist conversion, writing taptrack.ttr2_track.xml next to the
	 * binary. Does nothing when the binary is absent.
	 */
	private void convertTrackPlist(final String parentDir) {
		// Convert the binary taptrack.ttr2_track file to xml
		final String binFilePath = PathUtils.combine(parentDir, "taptrack.ttr2_track");

		if (NSFileManager.defaultManager().fileExistsAtPath(binFilePath)) {
			final String xmlFilePath = PathUtils.combine(parentDir, "taptrack.ttr2_track.xml");

			AndroidApplication.getInstance().nativePListBinaryToXml(binFilePath, xmlFilePath);
		}
	}

	/**
	 * File entries create their parent folders as needed. Directory entries write nothing. Any
	 * exception stops extraction and gives false; files already written stay.
	 */
	private boolean decompress(String zipfile, String location) {
		try {
			ZipFile zf = new ZipFile(zipfile);
			Enumeration<? extends ZipEntry> enumZip = zf.entries();
			final File baseDir = new File(location).getCanonicalFile();

			while (enumZip.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) enumZip.nextElement();
				// A stream is opened for every entry, including directories and skipped entries,
				// and is closed at the end of the loop.
				BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze), 32 * 1024);

				int size;
				byte buffer[] = new byte[32 * 1024];

				File outputFile = new File(location + File.separator + ze.getName());

				// File entries whose canonical path falls outside location, such as ../x, are
				// skipped with a warning, and extraction continues.
				if (!ze.isDirectory() && !isInsideDirectory(baseDir, outputFile)) {
					Log.w("DownloadQueue", "Skipping zip entry outside of " + location + ": " + ze.getName());
				}
				else if (!ze.isDirectory()) {
					File parentFolder = outputFile.getParentFile();

					if (parentFolder != null) {
						parentFolder.mkdirs();
					}

					FileOutputStream fout = new FileOutputStream(outputFile);
					BufferedOutputStream bos = new BufferedOutputStream(fout, 32 * 1024);

					// Copies in 32 KB chunks until read returns -1.
					while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, size);
					}

					bos.flush();
					bos.close();
				}

				bis.close();
			}
			return true;
		}
		catch(Exception e) {
			Log.w("DownloadQueue", "Error decompressing: " + zipfile, e);
			return false;
		}
	}

	/**
	 * Compares canonical paths by prefix, with a trailing separator, so base /data/out accepts
	 * /data/out/a but not /data/outside/a. baseDir must already be canonical, as decompress makes
	 * it. An IOException here reaches decompress, which returns false.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

    /**
     * Only notifies the delegate. Queue state stays as the caller left it, and no next download is
     * dispatched.
     */
    private void abortDownloadWithError(NSError error) {
		delegate.downloadQueueDidAbort(this, error);
	}

	/**
	 * Affects only entries queued after the call.
	 */
	public void setShouldNotOverwriteDestination(
			boolean shouldNotOverwriteDestination) {
		this.shouldNotOverwriteDestination = shouldNotOverwriteDestination;
	}

	public boolean isShouldNotOverwriteDestination() {
		return shouldNotOverwriteDestination;
	}

}
