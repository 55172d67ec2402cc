/* Host stand-in (stubs/): Jira's WorkflowBasedPermissionManager; only the members this plug-in calls. */
package com.atlassian.jira.security;

public interface WorkflowBasedPermissionManager
{
	boolean hasPermission(com.atlassian.jira.security.plugin.ProjectPermissionKey permissionKey, com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser user);
}
