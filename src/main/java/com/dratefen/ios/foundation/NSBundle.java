/*
 * Resolves application resources from the asset tree. A single shared instance is created lazily;
 * its constructor parses the Info.plist asset as an XML property list into an NSDictionary, and
 * bundleIdentifier and bundleVersion read keys from it. The lookup methods list asset directories,
 * match entries by file name and extension, and turn each hit into a full path through
 * toFalseAssetPath. pathForResourceOfType searches the whole tree depth-first, down to a fixed
 * depth.
 */
package com.dratefen.ios.foundation;

import android.util.Log;

import com.dratefen.android.Application;
import com.tortelix.taptapcore.PathUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.NotImplementedException;

public class NSBundle {
	private static String TAG = "TTR";
	
	/**
	 * Set on the first mainBundle call and returned on every later call.
	 */
	private static NSBundle mainBundle = null;

	public static NSBundle mainBundle() {
		if (mainBundle == null) {
			mainBundle = new NSBundle();
		}
		return mainBundle;
	}
	
	private final NSDictionary infoDictionary;
	
	public NSBundle() {
		super();

		// If Info.plist cannot be opened or read, construction fails with IllegalStateException,
		// so mainBundle propagates that failure.
		try {
			final InputStream infoInputStream = Application.instance().getAssets().open("Info.plist");
			infoDictionary = (NSDictionary)NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(
				infoInputStream, 
				NSPropertyListSerialization.NSPropertyListReadOptions.Default, 
				NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, 
				null);
			infoInputStream.close();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to open Info.plist", e);
		}
	}
	
	public NSDictionary infoDictionary() {
		return infoDictionary;
	}
	
	public String bundleIdentifier() {
		// The stored value must be a String, or the cast throws ClassCastException.
		return (String)infoDictionary.get("CFBundleIdentifier");
	}
	
	public String bundleVersion() {
		return (String)infoDictionary.get("CFBundleVersion");
	}
	
	/**
	 * A null name or type matches any entry. The first matching entry in listing order wins. The
	 * result is null when nothing matches or the directory cannot be listed.
	 */
	public String pathForResourceOfTypeInDirectory(String name, String type, String directoryPath) {
		String path = null;
		try {
			final String[] items = Application.instance().getAssets().list(directoryPath);			
			for (String item : items) {
				if (name == null || name.equals(PathUtils.getFileNameWithoutExtension(item))) {					
					if (type == null || type.equals(PathUtils.getExtension(item))) {
						return toFalseAssetPath(directoryPath, item);
					}					
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "NSArray.pathsForResourcesOfTypeInDirectory: "+type+" "+directoryPath, e);
		}
		
		return path;
	}
	
	public NSArray<String> pathsForResourcesOfTypeInDirectory(String type, String directoryPath) {
		NSArray<String> paths = null;

		try {
			String[] items = Application.instance().getAssets().list(directoryPath);
			// Each listed entry name is replaced in place by its full path; if listing fails, the
			// result is an empty array, not null.
			paths = NSArray.arrayWithArray(items);
			for (int i =0 ; i < paths.count(); i++) {
				String path = paths.objectAtIndex(i);
				path = toFalseAssetPath(directoryPath, path);
				paths.setObjectAtIndex(path, i);
			}
			
			if (type != null) {
				throw new NotImplementedException();
			}			
		} catch (IOException e) {
			Log.e(TAG, "NSBundle.pathsForResourcesOfTypeInDirectory: "+type+" "+directoryPath, e);
			paths = NSArray.array();
		}		
		
		return paths;
	}
	
	public String pathForResourceOfType(String name, String type) {
		// The search starts at the asset root, given as the empty path, at depth 0.
		return pathForResourceOfTypeInDirectoryRecursive(name, type, "", 0);
	}
	
	/**
	 * Each entry is first tested as a match and then treated as a subdirectory and searched,
	 * before the next sibling is tried. The root is level 0, so directories up to nine levels
	 * below it are listed, and a call that reaches level 10 logs and returns null. A listing
	 * failure makes that branch return null without logging.
	 */
	private String pathForResourceOfTypeInDirectoryRecursive(String name, String type, String directoryPath, int counter) {
		String path = null;

		if (counter == 10) {
			Log.e(TAG, "NSBundle.pathForResourceOfTypeInDirectoryRecursive recursed too many times: name="+name+", extension="+type+", directory="+directoryPath+", level="+counter);
			return path;
		}
		
		try {
			final String[] items = Application.instance().getAssets().list(directoryPath);			
			for (String item : items) {
				if (name == null || name.equals(PathUtils.getFileNameWithoutExtension(item))) {					
					if (type == null || type.equals(PathUtils.getExtension(item))) {
						return toFalseAssetPath(directoryPath, item);
					}					
				}
				
				// At the root, null is passed in place of the empty directoryPath, so the combined
				// path is built from the item alone.
				String subdirectory = PathUtils.combine(directoryPath.length() > 0 ? directoryPath : null, item);
				path = pathForResourceOfTypeInDirectoryRecursive(name, type, subdirectory, counter + 1);
				if (path != null) {
					return path;
				}
			}
		} catch (IOException e) {
			// ignore
		}
		
		return path;
	}
	
	/**
	 * Returns the path of the resource inside the application's false assets directory.
	 */
	private String toFalseAssetPath(String directoryPath, String resourceName) {
		final String falseAssetPath = Application.instance().getAssetsFalseDir();
		return PathUtils.combine(falseAssetPath, directoryPath, resourceName);
		
	}
}
