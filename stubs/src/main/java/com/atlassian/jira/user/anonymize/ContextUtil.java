/* Host stand-in (stubs/): Jira's ContextUtil, helpers for a task Context; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.task.context.Context;

public class ContextUtil
{
	/** Completes the given number of units of work on the context. */
	public static void updateProgress(Context context, int units)
	{
		for (int i = 0; i < units; i++)
		{
			context.start(null).close();
		}
	}
}
