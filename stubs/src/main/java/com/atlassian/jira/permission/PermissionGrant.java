/* Host stand-in (stubs/): Jira's PermissionGrant; only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionGrant
{
}
