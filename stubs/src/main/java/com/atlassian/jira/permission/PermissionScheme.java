/* Host stand-in (stubs/): Jira's PermissionScheme; only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionScheme
{
}
