/* Host stand-in (stubs/): Jira's Worklog; only the members this plug-in calls, and the time spent the tests read. */
package com.atlassian.jira.issue.worklog;

public interface Worklog
{
	String getComment();

	Long getTimeSpent();
}
