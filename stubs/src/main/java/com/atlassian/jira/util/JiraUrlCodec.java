/* Host stand-in (stubs/): Jira's JiraUrlCodec; only the members this plug-in calls. */
package com.atlassian.jira.util;

public class JiraUrlCodec
{
	private JiraUrlCodec()
	{
	}

	/**
	 * The value URL-encoded as UTF-8.
	 */
	public static String encode(String value)
	{
		try
		{
			return java.net.URLEncoder.encode(value, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
