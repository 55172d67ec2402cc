/* Host stand-in (stubs/): Jira's Project; only the members this plug-in calls. */
package com.atlassian.jira.project;

import java.util.Collection;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

public interface Project
{
	Long getId();

	String getKey();

	String getName();

	String getEmail();

	String getLeadUserName();

	ApplicationUser getProjectLead();

	Long getAssigneeType();

	ProjectTypeKey getProjectTypeKey();

	Collection<IssueType> getIssueTypes();

	Collection<ProjectComponent> getProjectComponents();

	Collection<ProjectComponent> getComponents();

	Collection<Version> getVersions();

	boolean isArchived();

	GenericValue getGenericValue();
}
