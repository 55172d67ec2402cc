/* Host stand-in (stubs/): Jira's DelegatingJiraIssueEvent; only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface DelegatingJiraIssueEvent extends JiraIssueEvent
{
	IssueEvent asIssueEvent();
}
