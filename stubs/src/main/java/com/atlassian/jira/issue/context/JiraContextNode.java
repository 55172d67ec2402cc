/* Host stand-in (stubs/): Jira's JiraContextNode; only the members this plug-in calls. */
package com.atlassian.jira.issue.context;

public interface JiraContextNode
{
	boolean isInContext(IssueContext issueContext);
}
