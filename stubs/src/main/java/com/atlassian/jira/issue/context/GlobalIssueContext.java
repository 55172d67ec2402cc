/* Host stand-in (stubs/): Jira's GlobalIssueContext, the context node that applies to all projects and issue types; only the members this plug-in calls. */
package com.atlassian.jira.issue.context;

public class GlobalIssueContext implements JiraContextNode
{
	private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

	private GlobalIssueContext()
	{
	}

	public static GlobalIssueContext getInstance()
	{
		return INSTANCE;
	}

	public boolean isInContext(IssueContext issueContext)
	{
		return true;
	}
}
