/*
 * Reports a download's state as a progress fraction plus finished and failed flags read from its
 * fields.
 */
package com.tortelix.taptapcore;

import java.lang.reflect.Method;
import java.net.URI;

public class TTRDownloader
{
    private int expectedBytes;
    private int loadedBytes;
    private boolean finished;
    private boolean failed;
	public static Object newDownloadURLToWithDelegateAndSelector(URI url, String filename, Object del, Method sel)
	{
		return null;
	}

	public TTRDownloader initWithDownloadURLSavingToFileDelegateAndSelector(URI url, String filename, Object del, Method sel)
	{
        return this;
	}

	/**
	 * An expected size of 0 returns 0 instead of dividing 0 by 0; otherwise 250 of 1000 bytes
	 * gives 0.25.
	 */
	public float getProgress()
	{
        if (expectedBytes == 0)
            return 0.0f;

        return (float)loadedBytes / (float)expectedBytes;
	}

	public boolean finished()
	{
		return finished;
	}

	public boolean failed()
	{
		return failed;
	}
}
