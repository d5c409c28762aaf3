package com.quaredor.orbital;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class AudioFileUtil
{
	/**
	 * Copies the input file to the output file, XOR-ing it with the context
	 * when one is given. Returns the output file still open.
	 */
	static RandomAccessFile copyAndDecrypt(File inFile, File outFile, byte[] context) throws IOException
	{
		RandomAccessFile in = null, out = null;
		try
		{
			in = new RandomAccessFile(inFile, "r");
			out = new RandomAccessFile(outFile, "rwd");
			int nread = 0;
			byte[] buffer = new byte[65536];
			boolean firstDecrypt = true;
			while ((nread = in.read(buffer)) != -1)
			{
				if (context != null)
				{
					for (int i = 0; i < nread; ++i)
						buffer[i] ^= context[i % context.length];
					if (firstDecrypt)
					{
						firstDecrypt = false;
					}
				}
				out.write(buffer, 0, nread);
			}
		} catch (IOException e)
		{
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException closeError)
				{
					// do nothing if fails to close
				}
			}
			throw e;
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					// do nothing if fails to close
				}
			}
		}
		
		return out;
	}
}
