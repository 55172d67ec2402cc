/* Host stand-in (stubs/): Jira's JiraThreadLocalUtil; only the members this plug-in calls. */
package com.atlassian.jira.util.thread;

public interface JiraThreadLocalUtil
{
	/**
	 * Called back when postCall finds thread-local state that was left over.
	 */
	interface WarningCallback
	{
	}

	void preCall();

	void postCall(org.apache.log4j.Logger log, WarningCallback warningCallback);
}
