/* Host stand-in (stubs/): Jira's JiraIssueEvent; only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface JiraIssueEvent
{
}
