/*
 * Streams one URL into one file and tells its owner when the transfer ends. The initializer opens
 * the output file, builds an NSURLConnection with this object as its delegate, and starts it. The
 * connection reports the expected size through connectionDidReceiveResponse and each chunk through
 * connectionDidReceiveData, then calls connectionDidFinishLoading or connectionDidFailWithError
 * when it ends. Both end callbacks close the stream and set the flags before invoking the selector
 * on the delegate, so the delegate reads finished() and failed() already updated.
 */
package com.zaldetia.taptapcore.live;

import android.util.Log;

import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.dratefen.ios.foundation.NSURLResponse;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.tortelix.taptapcore.PathUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Downloader {
	private OutputStream out;
	private NSURLConnection conn;
	private String file;
	private boolean finished;
	private boolean failed;
	private long loadedBytes;
	private long expectedBytes;
	private Object delegate;
	private Selector selector;
	

	public static Downloader newDownloadURLToDelegateAndSelector(
			String url, String file, Object delegate,
			Selector selector) {
		return new Downloader().initWithDownloadURLSavingToFileDelegateAndSelector(
				url, file, delegate, selector);
	}
	
	/**
	 * Resets all state, creates the file's directory and opens the file for writing. A failure
	 * there is rethrown as IllegalStateException, and no connection is made. The connection is
	 * built with startImmediately false and is started only after out is open.
	 */
	public Downloader initWithDownloadURLSavingToFileDelegateAndSelector(
			String url, String file, Object delegate,
			Selector selector) {
		this.file = file;
		this.delegate = delegate;
		this.selector = selector;
		this.finished = false;
		this.failed = false;
		this.loadedBytes = 0;
		this.expectedBytes = 0;
		try {
			NSFileManager.defaultManager().createDirectoryAtPath(PathUtils.getDirectoryName(file));
			this.out = new FileOutputStream(file);
		} catch (IOException e) {
			Log.e("Downloader", "Cannot open download file for write: " + file, e);
			throw new IllegalStateException("Cannot open download file for write: " + file, e);
		}
		NSURLRequest req = NSURLRequest.requestWithURL(
				NSURL.URLWithString(url));
		conn = new NSURLConnection().initWithRequestDelegateAndStartImmediately(req, this, false);			
		// With a null connection no callback can arrive, so the delegate is never invoked.
		if (null != conn) conn.start();
		return this;
	}
	
	public long getLoadedBytes() {
		return loadedBytes;
	}
	
	public long getExpectedBytes() {
		return expectedBytes;
	}
	
	/**
	 * Returns the fraction of expected bytes received; for example, 512 of 2048 gives 0.25. It is
	 * 0 until a response with a non-zero length arrives.
	 */
	public float getProgress() {
		return (expectedBytes == 0) ? 0 : ((float)loadedBytes / expectedBytes);
	}
	
	public boolean finished() {
		return finished;
	}

	public boolean failed() {
		return failed;
	}
	
	/**
	 * Stops the connection; the delegate is not called.
	 */
	public void cancel() {
		if (null != conn) conn.cancel();
	}

	@SelectorTarget
	public void connectionDidFailWithError(NSURLConnection connection, NSError ex) {
		Log.d("Downloader", "Downloader connection failed with error " + ex.toString());

		try {
			out.close();
		} catch (IOException e) {
			Log.w("Downloader", "Unable to close output stream", e);
		}
		// The flags are set before the selector runs, so the delegate's failed() check sees true.
		failed = true;
		finished = true;
		if (null != selector)
			selector.invokeIfRespondsToSelector(delegate);
	}

	@SelectorTarget
	public void connectionDidReceiveData(NSURLConnection connection,
			byte[] newData) {
		try {
			// A write error is logged, and that chunk is not counted in loadedBytes.
			out.write(newData, 0, newData.length);
			loadedBytes += newData.length;
		} catch (IOException e) {
			Log.e("Downloader", "Unable to write data to file", e);
		}
	}

	@SelectorTarget
	public void connectionDidReceiveResponse(NSURLConnection connection,
			NSURLResponse response) {
		// getProgress and DownloadQueue.progress both use this value; DownloadQueue.progress
		// clamps a negative remainder to 0.
		expectedBytes = response.expectedContentLength();
	}

	@SelectorTarget
	public void connectionDidFinishLoading(NSURLConnection connection) {
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.w("Downloader", "Unable to flush and close output stream", e);
		}
		// failed stays false on this path, and DownloadQueue treats that as success unless the
		// checksum differs.
		finished = true;
		if (null != selector)
			selector.invokeIfRespondsToSelector(delegate);
	}
	
}
