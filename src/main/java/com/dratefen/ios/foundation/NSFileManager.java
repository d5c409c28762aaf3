package com.dratefen.ios.foundation;

import com.dratefen.android.Application;
import com.quaredor.orbital.iphone.foundation.Out;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files and folders by absolute path. It keeps no state, so the shared instance serves every
 * thread. The methods that take an error Out set it only on failure.
 */
public class NSFileManager {
	private static final NSFileManager defaultManager = new NSFileManager();

	public static NSFileManager defaultManager() {
		return defaultManager;
	}

	public boolean fileExistsAtPath(String path) {
		return new File(path).exists();
	}

	public boolean fileExistsAtPathAndIsDirectory(String path) {
		return new File(path).isDirectory();
	}

	/**
	 * Creates the missing folders on the way; true when the folder exists afterwards.
	 */
	public boolean createDirectoryAtPath(String path) {
		File dir = new File(path);
		return dir.mkdirs() || dir.isDirectory();
	}

	public boolean removeItemAtPath(String path) {
		return remove(new File(path));
	}

	public boolean removeItemAtPathAndError(String path, Out<NSError> error) {
		boolean removed = remove(new File(path));
		if (!removed && error != null)
			error.setValue(NSError.errorWithException(new IOException("Unable to remove " + path)));
		return removed;
	}

	/**
	 * Removes a file, or a folder with all it holds. False when nothing was there.
	 */
	private boolean remove(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				remove(child);
		}
		return file.delete();
	}

	public boolean moveItemAtPathToPath(String srcPath, String dstPath) {
		return moveItemAtPathToPath(new File(srcPath), dstPath);
	}

	/**
	 * Renames a file or folder, replacing what stands at the destination. Across file systems,
	 * where a rename fails, it copies and then removes the source.
	 */
	public boolean moveItemAtPathToPath(File src, String dstPath) {
		if (!src.exists())
			return false;
		File dst = new File(dstPath);
		remove(dst);
		if (src.renameTo(dst))
			return true;
		try {
			copy(src.getPath(), dst);
		} catch (IOException e) {
			return false;
		}
		return remove(src);
	}

	/**
	 * The source may be a path under the application's false assets folder, and is then read
	 * from the app's assets.
	 */
	public boolean copyItemAtPathToPathAndError(String srcPath, String dstPath, Out<NSError> error) {
		try {
			copy(srcPath, new File(dstPath));
			return true;
		} catch (IOException e) {
			if (error != null)
				error.setValue(NSError.errorWithException(e));
			return false;
		}
	}

	private void copy(String srcPath, File dst) throws IOException {
		String[] children = new File(srcPath).list();
		if (children != null) {
			dst.mkdirs();
			for (String child : children)
				copy(new File(srcPath, child).getPath(), new File(dst, child));
			return;
		}
		InputStream in = Application.instance().openFile(srcPath);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[32768];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer))
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The entries' names; empty, with the error set, when the folder cannot be listed.
	 */
	public NSArray<String> contentsOfDirectoryAtPathAndError(String path, Out<NSError> error) {
		String[] names = new File(path).list();
		if (names == null) {
			if (error != null)
				error.setValue(NSError.errorWithException(new IOException("Unable to list " + path)));
			return NSArray.array();
		}
		return NSArray.arrayWithArray(names);
	}

	/**
	 * Empty, not null, when the folder cannot be listed.
	 */
	public File[] contentsOfDirectoryAtPath(String path) {
		File[] files = new File(path).listFiles();
		return files == null ? new File[0] : files;
	}
}
