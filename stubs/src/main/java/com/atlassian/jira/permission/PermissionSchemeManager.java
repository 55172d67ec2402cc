/* Host stand-in (stubs/): Jira's PermissionSchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionSchemeManager
{
}
