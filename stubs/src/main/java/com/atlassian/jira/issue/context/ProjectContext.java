/* Host stand-in (stubs/): Jira's ProjectContext; only the members this plug-in calls. */
package com.atlassian.jira.issue.context;

public class ProjectContext implements JiraContextNode
{
	private final Long projectId;

	/** A null project id stands for the global context. */
	public ProjectContext(Long projectId)
	{
		this.projectId = projectId;
	}

	public boolean isInContext(IssueContext issueContext)
	{
		return projectId == null || projectId.equals(issueContext.getProjectId());
	}
}
