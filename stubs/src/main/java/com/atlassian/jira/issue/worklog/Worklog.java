/* Host stand-in (stubs/): Jira's Worklog; only the members this plug-in calls. */
package com.atlassian.jira.issue.worklog;

public interface Worklog
{
	String getComment();
}
