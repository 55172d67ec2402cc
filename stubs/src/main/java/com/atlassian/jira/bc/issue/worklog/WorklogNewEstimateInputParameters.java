/* Host stand-in (stubs/): Jira's WorklogNewEstimateInputParameters; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogNewEstimateInputParameters
{
}
