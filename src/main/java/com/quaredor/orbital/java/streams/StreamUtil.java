/*
 * Copies one stream into another in 32 KB chunks, and computes a file's MD5 digest as lowercase
 * hex via HexUtility, logging and returning an empty string if that fails.
 */
package com.quaredor.orbital.java.streams;

import android.util.Log;

import com.quaredor.orbital.java.strings.HexUtility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StreamUtil
{
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024 * 32];
		int length = 0;
		// A read returning 0 also ends the loop; neither stream is closed or flushed here, which
		// stays with the caller.
		while ((length = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, length);
		}
	}
	
	public static String MD5Hash(String filename) {
		byte[] data = new byte[1024 * 32];
		try
		{
			FileInputStream stream = new FileInputStream(filename);
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				int numRead = 0;
				while ((numRead = stream.read(data)) != -1)
				{
					digest.update(data, 0, numRead);
				}
				return HexUtility.toHexString(digest.digest());
			}
			finally
			{
				// Closing in finally covers both success and read failures; an IOException from
				// close also reaches the catch below.
				stream.close();
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("TTR", "Could not calculate MD5 hash for " + filename);
			return "";
		}
		catch (IOException e)
		{
			Log.e("TTR", "Could not calculate MD5 hash for " + filename);
			return "";
		}
	}
}
