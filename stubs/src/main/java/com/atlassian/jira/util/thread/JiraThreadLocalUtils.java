/* Host stand-in (stubs/): Jira's JiraThreadLocalUtils; only the members this plug-in calls. */
package com.atlassian.jira.util.thread;

public class JiraThreadLocalUtils
{
	private JiraThreadLocalUtils()
	{
	}

	/** Prepares the calling thread for work against the host; the stand-in host keeps no per-thread state. */
	public static void preCall()
	{
	}

	/** Cleans up after work against the host begun with preCall(); the stand-in host keeps no per-thread state. */
	public static void postCall()
	{
	}
}
