/* Host stand-in (stubs/): Jira's PermissionSchemeService; only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionSchemeService
{
}
