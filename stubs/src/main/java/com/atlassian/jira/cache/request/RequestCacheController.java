/* Host stand-in (stubs/): Jira's RequestCacheController; only the members this plug-in calls. */
package com.atlassian.jira.cache.request;

public class RequestCacheController
{
	private RequestCacheController()
	{
	}

	/** Drops what the host cached for the current request; the stand-in host caches nothing per request. */
	public static void clearAll()
	{
	}
}
