/* Host stand-in (stubs/): Jira's IssueEventBundleFactory; only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface IssueEventBundleFactory
{
	IssueEventBundle wrapInBundle(IssueEvent issueEvent);
}
