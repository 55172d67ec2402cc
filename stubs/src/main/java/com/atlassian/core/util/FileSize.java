/* Host stand-in (stubs/): the Atlassian platform's FileSize; only the members this plug-in calls. */
package com.atlassian.core.util;

import java.text.DecimalFormat;

public class FileSize
{
	private static final long KB = 1024;
	private static final long MB = KB * 1024;

	private FileSize()
	{
	}

	/** A size for people to read: bytes under 1 kB, then kB, then MB with one decimal (e.g. "1.5 MB"). */
	public static String format(long size)
	{
		if (size < KB)
		{
			return size + " bytes";
		}
		if (size < MB)
		{
			return new DecimalFormat("0").format((double) size / KB) + " kB";
		}
		return new DecimalFormat("0.0").format((double) size / MB) + " MB";
	}
}
