/* Host stand-in (stubs/): Jira's PermissionManager; only the members this plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager
{

	boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

	boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user);

	boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user, boolean issueCreation);

	ProjectWidePermission hasProjectWidePermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);
}
