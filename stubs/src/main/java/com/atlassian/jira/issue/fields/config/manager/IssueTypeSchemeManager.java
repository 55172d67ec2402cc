/* Host stand-in (stubs/): Jira's IssueTypeSchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.config.manager;

import java.util.Collection;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public interface IssueTypeSchemeManager
{
	void addOptionToDefault(String issueTypeId);

	IssueType getDefaultIssueType(Project project);

	Collection<IssueType> getIssueTypesForProject(Project project);

	Collection<IssueType> getSubTaskIssueTypesForProject(Project project);
}
