/* Host stand-in (stubs/): Jira's IssueEventBundle; only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface IssueEventBundle
{
	java.util.Collection<JiraIssueEvent> getEvents();
}
