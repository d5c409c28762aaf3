/*
 * Joins and splits path strings with the platform's File.separator.
 */
package com.tortelix.taptapcore;

import java.io.File;

public class PathUtils {
	/**
	 * Skips nulls and adds a separator only when neither side has one at the junction. With '/',
	 * combine("a", null, "b/", "c") gives "a/b/c" and "a/" with "/b" gives "a//b". Returns null
	 * when every argument is null or there are none.
	 */
	public static String combine(String... paths) {
		String finalPath = null;
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] == null) {
				continue;
			}
			if (finalPath == null) {
				finalPath = paths[i];
				continue;
			}
			
			if (!finalPath.endsWith(File.separator) && !paths[i].startsWith(File.separator)) {
				finalPath += File.separator;
			}
			finalPath += paths[i];
		}
		return finalPath;
	}

	/**
	 * Null when the path has no parent part.
	 */
	public static String getDirectoryName(String path) {
		return new File(path).getParent();
	}

	public static String getFileNameWithoutExtension(String path) {
		String fileName = getFileName(path);
		
		// Don't strip the file name if there is no extension. 
		int lastDotIndex = fileName.lastIndexOf('.');
		if (lastDotIndex != -1) {
			fileName = fileName.substring(0, lastDotIndex);
		}
		return fileName;
	}

	/**
	 * Text after the last separator, or the whole string when there is none.
	 */
	public static String getFileName(String path) {
		int indexOfLastSlash = path.lastIndexOf(File.separator);
		if (indexOfLastSlash != -1) {
			path = path.substring(indexOfLastSlash + 1);
		}
		return path;
	}

	/**
	 * E.g. "x.tar.gz" gives "gz" and "dir.v2/file" gives "".
	 */
	public static String getExtension(String path) {
		// Only the file name can have the extension, not a directory above it.
		path = getFileName(path);
		int lastDotIndex = path.lastIndexOf('.');
		if (lastDotIndex != -1) {
			path = path.substring(lastDotIndex + 1);
		} else {
			path = "";
		}
		return path;
	}
}
