/* Host stand-in (stubs/): Jira's WorklogNewEstimateResult; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogNewEstimateResult extends WorklogResult
{
}
