/* Host stand-in (stubs/): the Atlassian platform's IOUtils; only the members this plug-in calls. */
package com.atlassian.modzdetector;

public class IOUtils
{
	/**
	 * All the bytes left in the stream.
	 */
	public static byte[] toByteArray(java.io.InputStream input) throws java.io.IOException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = input.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
