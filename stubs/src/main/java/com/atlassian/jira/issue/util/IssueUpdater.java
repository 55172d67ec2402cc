/* Host stand-in (stubs/): Jira's IssueUpdater; only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public interface IssueUpdater
{
}
