/* Host stand-in (stubs/): Jira's IssueRenderContext; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext
{
	private final Issue issue;

	public IssueRenderContext(Issue issue)
	{
		this.issue = issue;
	}

	public Issue getIssue()
	{
		return issue;
	}
}
