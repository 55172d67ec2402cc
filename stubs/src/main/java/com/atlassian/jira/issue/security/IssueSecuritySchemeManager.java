/* Host stand-in (stubs/): Jira's IssueSecuritySchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

import java.util.List;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

public interface IssueSecuritySchemeManager
{
	java.util.List<com.atlassian.jira.scheme.Scheme> getSchemeObjects();

	com.atlassian.jira.scheme.Scheme getSchemeObject(Long id);

	com.atlassian.jira.scheme.Scheme getSchemeFor(com.atlassian.jira.project.Project project);

	java.util.List<com.atlassian.jira.project.Project> getProjects(com.atlassian.jira.scheme.Scheme scheme);

	java.util.List<IssueSecurityLevelPermission> getPermissionsBySecurityLevel(Long securityLevelId);
}
