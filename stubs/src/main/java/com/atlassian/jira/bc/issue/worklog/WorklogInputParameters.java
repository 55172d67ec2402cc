/* Host stand-in (stubs/): Jira's WorklogInputParameters; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogInputParameters
{
}
