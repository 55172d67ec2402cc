/* Host stand-in (stubs/): Jira's IssueContext; only the members this plug-in calls. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public interface IssueContext
{
	/** The context of all projects and issue types. */
	IssueContext GLOBAL = new IssueContextImpl((Long) null, (String) null);

	Project getProjectObject();

	Long getProjectId();

	IssueType getIssueType();

	String getIssueTypeId();
}
