package com.tortelix.taptapcore;

import android.util.Log;

import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSURLConnection;
import com.dratefen.ios.foundation.NSURLRequest;
import com.quaredor.orbital.util.SelectorTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an NSURLConnection response straight into a file, then tells its delegate the download
 * finished or failed.
 */
public class TTRSimpleDownloader
{
	public interface TTRSimpleDownloaderDelegate
	{
		public void downloaderFinished(TTRSimpleDownloader downloader);
		public void downloaderFailedWithError(TTRSimpleDownloader downloader, NSError error);
	}
	
	// A helper factory method that begins downloading the given request, and
	// will return the downloader object.  This is easier to use than creating
	// an instance, initializing it, and calling beginWithRequest.
	public static TTRSimpleDownloader startDownloaderWithRequestFileNameAndDelegate(
			NSURLRequest request, String fileName,
			TTRSimpleDownloaderDelegate delegate) {
		TTRSimpleDownloader downloader = new TTRSimpleDownloader(delegate, fileName);
		downloader.beginWithRequest(request);
		return downloader;
	}
	
	private FileOutputStream out;

	// The first failure to open, write or close the file; the download then ends as failed.
	private NSError fileError;
	
	private final String fileName;
	public String getFileName() { return fileName; }
	
	private final TTRSimpleDownloaderDelegate delegate;
	
	// Create a new downloader with the given delegate and filename.
	// This method is private as the factory method above should be used in
	// place.
	private TTRSimpleDownloader(TTRSimpleDownloaderDelegate delegate, String fileName) {
		this.fileName = fileName;
		this.delegate = delegate;
	}
	
	public void beginWithRequest(NSURLRequest request) {
		// Start the connection which will begin to receive data.
		@SuppressWarnings("unused")
		NSURLConnection connection = NSURLConnection.connectionWithRequestDelegate(request, this);
	}
	
	@SelectorTarget
	// When this is called, open the file pointed to by fileName and write the data to it.
	// If there is an error opening the file or writing the data, the error is logged and kept.
	public void connectionDidReceiveData(NSURLConnection connection, byte[] data) {
		try
		{
			// Open for writing if it isn't open.
			if (this.out == null) {
				// Derive the parent directories if necessary.
				File outFile = new File(this.fileName);
				File parentFile = outFile.getParentFile();
				if (parentFile != null)
					parentFile.mkdirs();
				
				// Open the file output stream.
				this.out = new FileOutputStream(this.fileName);
			}
			// Write to the output file stream.
			this.out.write(data);
		}
		catch (IOException e) {
			Log.e("TTRSimpleDownloader", "Opening and writing to the output file failed.", e);
			if (this.fileError == null)
				this.fileError = NSError.errorWithException(e);
		}
	}
	
	@SelectorTarget
	// Called when the download is finished.  This closes the FileOutputStream at this
	// point and indicates to its delegate that the download has finished.
	public void connectionDidFinishLoading(NSURLConnection connection) {
		try
		{
			// Flush and close the FileOutputStream handle to the downloaded file.
			if (this.out != null) {
				this.out.flush();
				this.out.close();
			}
		}
		catch (IOException e)
		{
			Log.e("TTRSimpleDownloader", "Flushing and closing the output file failed.", e);
			if (this.fileError == null)
				this.fileError = NSError.errorWithException(e);
		}
		
		// A failure to open, write or close the file fails the download.
		if (this.fileError != null)
			this.delegate.downloaderFailedWithError(this, this.fileError);
		else
			this.delegate.downloaderFinished(this);
	}
	
	@SelectorTarget
	// When this is called, an error has occurred.  Forward that error to the
	// delegate.
	public void connectionDidFailWithError(NSURLConnection connection, NSError error) {
		// Only the delegate is notified; the stream and any partly written file are left as they
		// are.
		this.delegate.downloaderFailedWithError(this, error);
	}
}
