/*
 * Wraps one downloadable package as a dictionary of attributes keyed by the public string
 * constants, with typed getters and setters over that single shared map. downloadToPath turns the
 * stored command list into a DownloadQueue. It checks the target path, then clears or keeps the
 * old folders and writes an info.plist snapshot. It then queues each plain command into the item's
 * folder, and each dependency command into its own folder when that folder is absent or outdated.
 * isInsideFolder guards every path built from attribute data, and the overwrite flag must be set
 * before downloadToPath runs because both the folder wipe and the queue read it.
 */
package com.zaldetia.taptapcore.frontend.download;

import android.util.Log;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSPropertyListSerialization;
import com.dratefen.ios.foundation.NSString;
import com.zaldetia.taptapcore.live.DownloadQueue;
import com.tortelix.taptapcore.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

public class TTRDownloadableItem implements Serializable {
	private static final long serialVersionUID = -4979070157513893670L;
	
	public static final String kTTRDownloadableItemTypeKey = "kTTRDownloadableItemTypeKey";
	public static final String kTTRDownloadableItemTitleKey = "kTTRDownloadableItemTitleKey";
	public static final String kTTRDownloadableItemSubtitleKey = "kTTRDownloadableItemSubtitleKey";
	public static final String kTTRDownloadableItemIconURLStringKey = "kTTRDownloadableItemIconURLStringKey";
	public static final String kTTRDownloadableItemSourceURLKey = "kTTRDownloadableItemSourceURLKey";
	public static final String kTTRDownloadableItemDependencyKey = "kTTRDownloadableItemDependencyKey";
	public static final String kTTRDownloadableItemDependencyVersionKey = "kTTRDownloadableItemDependencyVersionKey";
	public static final String kTTRDownloadableItemVersionKey = "kTTRDownloadableItemVersionKey";
	public static final String kTTRDownloadableItemEstimatedSizeKey = "kTTRDownloadableItemEstimatedSizeKey";
	public static final String kTTRDownloadableItemCheckSumKey = "kTTRDownloadableItemCheckSumKey";
	public static final String kTTRDownloadableItemCommandsKey = "kTTRDownloadableItemCommandsKey";
	public static final String kTTRDownloadableItemPreferredFilenameKey = "kTTRDownloadableItemPreferredFilenameKey";
	public static final String kTTRDownloadableItemDownloadDateKey = "kTTRDownloadableItemDownloadDateKey";
	public static final String kTTRDownloadableItemExpirationDateKey = "kTTRDownloadableItemExpirationDateKey";
	public static final String kTTRDownloadableItemUniqueIdentifierKey = "kTTRDownloadableItemUniqueIdentifierKey";
			
	public static final String kTTRPrice = "kTTRPrice";
	public static final String kTTRiTunesLink = "kTTRiTunesLink";
	public static final String kTTRBandLink = "kTTRBandLink";
	public static final String kTTRAmazonAlbumASIN = "kTTRAmazonAlbumASIN";
	public static final String kTTRAmazonTrackASIN = "kTTRAmazonTrackASIN";
	
	/**
	 * Holds every attribute, including the command list; all accessors read and write this one
	 * map, and because it is final, callers of getAttributes keep seeing the item's current state.
	 */
	private final NSDictionary _attributes = new NSDictionary();
	
	/**
	 * Replaces all current entries with those of attributes and returns this, so creation and
	 * setup can be chained.
	 */
	public TTRDownloadableItem initWithAttributes(NSDictionary attributes) {
		_attributes.clear();
		_attributes.putAll(attributes);
		return this;
	}
	
	/**
	 * Returns the live map rather than a copy, so edits made through it change the item directly.
	 */
	public NSDictionary getAttributes() {
		return _attributes;
	}
	
	public String getDescription() {
		return String.format("<TTRDownloadableItem: attrs = %s>", _attributes.toString());
	}

	public String getTitle() {
		return (String)_attributes.get(kTTRDownloadableItemTitleKey);
	}

	public void setTitle(String title) {
		_attributes.put(kTTRDownloadableItemTitleKey, title);
	}

	public String getSubtitle() {
		return (String)_attributes.get(kTTRDownloadableItemSubtitleKey);
	}

	public void setSubtitle(String subtitle) {
		_attributes.put(kTTRDownloadableItemSubtitleKey, subtitle);
	}

	public String getUniqueIdentifier() {
		return (String)_attributes.get(kTTRDownloadableItemUniqueIdentifierKey);
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		_attributes.put(kTTRDownloadableItemUniqueIdentifierKey, uniqueIdentifier);
	}

	public String getType() {
		return (String)_attributes.get(kTTRDownloadableItemTypeKey);
	}

	public void setType(String type) {
		_attributes.put(kTTRDownloadableItemTypeKey, type);
	}
	
	/**
	 * Yields null when the entry is missing or is not an ArrayList; the element type is not
	 * checked, so a list of other objects passes through this cast unchanged.
	 */
	public ArrayList<NSDictionary> getDownloadCommands() {
		Object commands = _attributes.get(kTTRDownloadableItemCommandsKey);
		if (commands == null || !(commands instanceof ArrayList<?>))
			commands = null;
		return (ArrayList<NSDictionary>)commands;
	}
	
	public void setDownloadCommands(ArrayList<?> commandArray) {
		_attributes.put(kTTRDownloadableItemCommandsKey, commandArray);
	}

	public void setDownloadIconURL(URI iconURL) {
		_attributes.put(kTTRDownloadableItemIconURLStringKey, iconURL.toString());
	}
	
	public URI getDownloadIconURL() {
		URI iconurl;
		try {
			iconurl = new URI((String) _attributes.get(kTTRDownloadableItemIconURLStringKey));
		}
		
		catch (URISyntaxException e) {
			Log.w("TTRDownloadableItem", "Icon URL is invalid", e);
			iconurl = null;
		}
		
		return iconurl;
	}

	public void setSourceURLs(ArrayList<?> sourceURLs) {
		// Stores the list under the same commands key that setDownloadCommands uses, so whichever
		// of the two is called last decides what getDownloadCommands returns.
		_attributes.put(kTTRDownloadableItemCommandsKey, sourceURLs);
	}
	
	public String recommendedPathForStorageFolder(String storageFolder) {
		
		// Joins by plain concatenation with no separator added, so "songs/" and "abc" give
		// "songs/abc" while "songs" and "abc" give "songsabc".
		return storageFolder + getUniqueIdentifier();
	}
	
	public void setVersion(int version) {
		_attributes.put(kTTRDownloadableItemVersionKey, version);
	}
	
	/**
	 * Accepts the version either as a String, parsed with NSString.intValue, or as an Integer; a
	 * missing entry or any other type gives -1.
	 */
	public int getVersion() {
		Object value = _attributes.get(kTTRDownloadableItemVersionKey);
		if (value instanceof String)
			return NSString.intValue((String)value);
		else if (value instanceof Integer)
			return (Integer)value;
		return -1;
	}

	// Writes info.plist and queues the download commands; dependencies are
	// queued only when missing or older than the requested version.
	public DownloadQueue downloadToPath(String path) {
		
		// The path is rejected unless it stays inside both the internal and the external files
		// folder once resolved; for example "../other" escapes both and yields an empty queue,
		// with nothing deleted, created or written.
		if (!isInsideFolder(Application.instance().getInternalFilesDir(), PathUtils.combine(Application.instance().getInternalFilesDir(), path))
				|| !isInsideFolder(Application.instance().getExternalFilesDir(), PathUtils.combine(Application.instance().getExternalFilesDir(), path))) {
			Log.w("TTRDownloadableItem", String.format("download path outside of files folder: %s", path));
			return new DownloadQueue();
		}
		
		// When overwriting is allowed, both existing folders are removed first so no files from an
		// earlier download remain; otherwise existing contents are kept and only missing folders
		// are created.
		if (!shouldNotOverwriteWhenDownloading) {
			NSFileManager.defaultManager().removeItemAtPath(PathUtils.combine(Application.instance().getInternalFilesDir(), path));
			NSFileManager.defaultManager().removeItemAtPath(PathUtils.combine(Application.instance().getExternalFilesDir(), path));			
		}
		NSFileManager.defaultManager().createDirectoryAtPath(PathUtils.combine(Application.instance().getInternalFilesDir(), path));
		NSFileManager.defaultManager().createDirectoryAtPath(PathUtils.combine(Application.instance().getExternalFilesDir(), path));

		DownloadQueue queue = new DownloadQueue();
		// Passes the same flag on, so the queued files follow the same overwrite rule as the
		// folders.
		queue.setShouldNotOverwriteDestination(shouldNotOverwriteWhenDownloading);
		// catch the downloaded timestamp
		NSDictionary copy = new NSDictionary();
		// The snapshot is a separate dictionary, so the download date lands in info.plist without
		// being added to _attributes.
		copy.putAll(_attributes);
		copy.put(kTTRDownloadableItemDownloadDateKey, new Date());
		String plistPath = PathUtils.combine(Application.instance().getInternalFilesDir(), path, "info.plist");
		// A failed write is only logged; the commands are still queued.
		if (!copy.writeToFileAtomically(plistPath, true))
			Log.w("TTRDownloadableItem", String.format("failed to write info.plist to: %s", plistPath));
		
		
		// download all the commands:
		ArrayList<NSDictionary> commands = getDownloadCommands();
		// Commands without a dependency key download into this item's folder; commands with one
		// install into a folder given relative to the external files root.
		for (NSDictionary item: commands) {
			if (item.get(kTTRDownloadableItemDependencyKey) == null) {
				String url = (String)item.get(kTTRDownloadableItemSourceURLKey);
				String filename = (String)item.get(kTTRDownloadableItemPreferredFilenameKey);
				// -1 marks an unknown size when the command carries none.
				int estimatedSize = -1;
				Integer estimatedSizeObject = (Integer)item.get(kTTRDownloadableItemEstimatedSizeKey);
				if (estimatedSizeObject != null)
					estimatedSize = estimatedSizeObject.intValue();
				String checksum = (String)item.get(kTTRDownloadableItemCheckSumKey);
				String downloadPath = PathUtils.combine(Application.instance().getExternalFilesDir(), path, filename);
				// Rejects filenames that climb out of the item folder, such as "../x", and skips
				// only that command while the loop goes on.
				if (!isInsideFolder(PathUtils.combine(Application.instance().getExternalFilesDir(), path), downloadPath)) {
					Log.w("TTRDownloadableItem", String.format("bad filename in download command: %s", item.toString()));
					continue;
				}
				boolean validurl = false;
				
				try {
					// The URI is built only to check its syntax; an unparseable URL is logged and
					// that command is skipped.
					new URI(url);
					validurl = true;
				}
				
				catch (URISyntaxException e) {}
				
				if (validurl) {
					queue.queueURLDestinationPathEstimatedSizeAndChecksum(url, downloadPath, estimatedSize, checksum);
				}
				else {
					Log.w("TTRDownloadableItem", String.format("bad URL in download command: %s", item.toString()));
				}
			}
				
			else {
				String url = (String)item.get(kTTRDownloadableItemSourceURLKey);
				String dependencyPath = (String)item.get(kTTRDownloadableItemDependencyKey);
				String dependencyVersionStr = (String)item.get(kTTRDownloadableItemVersionKey);
				int estimatedSize = -1;
				Integer estimatedSizeObject = (Integer)item.get(kTTRDownloadableItemEstimatedSizeKey);
				if (estimatedSizeObject != null)
					estimatedSize = estimatedSizeObject.intValue();
				// The dependency path is resolved against the external files root rather than the
				// item folder, so several items can point at one dependency folder.
				String destinationPath = PathUtils.combine(Application.instance().getExternalFilesDir(), dependencyPath);
				if (!isInsideFolder(Application.instance().getExternalFilesDir(), destinationPath)) {
					Log.w("TTRDownloadableItem", String.format("bad dependency path in download command: %s", item.toString()));
					continue;
				}
				String checksum = (String)item.get(kTTRDownloadableItemCheckSumKey);
				boolean validurl = false;
				
				try {
					new URI(url);
					validurl = true;
				}
				
				catch (URISyntaxException e) {}
				
				if (validurl) {
					// A missing dependency folder is queued outright; an existing one is only
					// replaced when its plist reports an older version.
					if (!NSFileManager.defaultManager().fileExistsAtPathAndIsDirectory(destinationPath)) {
						queue.queueURLDestinationPathEstimatedSizeAndChecksum(url, destinationPath, estimatedSize, checksum);
					}
					
					else {
						File infoFile = new File(destinationPath + File.separator + "Info.plist");
						FileInputStream infoStream;
						NSDictionary infoFileDictionary;
						try {
							infoStream = new FileInputStream(infoFile);
						}
						catch (FileNotFoundException e) {
							Log.w("TTRDownloadableItem", "downloadToPath", e);
							infoStream = null;
						}
				
						// If the plist cannot be opened or parsed, nothing is queued and the
						// existing folder is kept as it is.
						if (infoStream != null &&
								(infoFileDictionary = (NSDictionary)NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(
										infoStream,
										NSPropertyListSerialization.NSPropertyListReadOptions.Default,
										NSPropertyListSerialization.NSPropertyListXMLFormat_v1_0,
										null
									)
								) != null
							)
						{
							int intVersion = infoFileDictionary.intForKey(kTTRDownloadableItemVersionKey);
							int neededVersion = NSString.intValue(dependencyVersionStr);
							// Example: installed version 3 with requested "4" wipes the folder and
							// queues the download again; requested "3" or lower leaves it
							// untouched.
							if (neededVersion > intVersion) {
								// wipe out the old
								NSFileManager.defaultManager().removeItemAtPath(destinationPath);
								queue.queueURLDestinationPathEstimatedSizeAndChecksum(url, destinationPath, estimatedSize, checksum);
							}
						}
					}
				}
				else
					Log.w("TTRDownloadableItem", String.format("bad URL in download command: %s", item.toString()));
			}
		}
		
		return queue;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The base gets a trailing separator, so "/data/files2" is not taken as inside "/data/files",
	 * while a path equal to the base counts as inside. baseFolder goes through String.valueOf, so
	 * any object whose string form is a path works. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(Object baseFolder, String candidatePath) {
		try {
			String base = new File(String.valueOf(baseFolder)).getCanonicalPath();
			String target = new File(candidatePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Defaults to false, so downloads replace existing folders unless a caller sets it first.
	 */
	private boolean shouldNotOverwriteWhenDownloading;
	public void setShouldNotOverwriteWhenDownloading(boolean value) {
		shouldNotOverwriteWhenDownloading = value;
	}
	
	public boolean isShouldNotOverwriteWhenDownloading() {
		return shouldNotOverwriteWhenDownloading;
	}
}
