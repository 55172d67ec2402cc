/* Host stand-in (stubs/): Jira's WorklogResult; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.worklog.Worklog;

public interface WorklogResult
{
	Worklog getWorklog();
}
