/* Host stand-in (stubs/): Jira's IssueContextImpl; only the members this plug-in calls. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/** A project and issue type pair; null parts stand for "any". */
public class IssueContextImpl implements IssueContext
{
	private final Long projectId;
	private final String issueTypeId;

	public IssueContextImpl(Long projectId, String issueTypeId)
	{
		this.projectId = projectId;
		this.issueTypeId = issueTypeId;
	}

	public IssueContextImpl(Project project, IssueType issueType)
	{
		this(project != null ? project.getId() : null, issueType != null ? issueType.getId() : null);
	}

	public Long getProjectId()
	{
		return projectId;
	}

	public String getIssueTypeId()
	{
		return issueTypeId;
	}

	public Project getProjectObject()
	{
		return projectId != null ? ComponentAccessor.getProjectManager().getProjectObj(projectId) : null;
	}

	public IssueType getIssueType()
	{
		return issueTypeId != null ? ComponentAccessor.getConstantsManager().getIssueType(issueTypeId) : null;
	}
}
