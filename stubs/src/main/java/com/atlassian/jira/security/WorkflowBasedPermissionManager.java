/* Host stand-in (stubs/): Jira's WorkflowBasedPermissionManager; only the members this plug-in calls. */
package com.atlassian.jira.security;

public interface WorkflowBasedPermissionManager
{
}
