/* Host stand-in (stubs/): Jira's PermissionGrant, one permission granted to one holder in a permission scheme; only the members this plug-in calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public interface PermissionGrant
{
	ProjectPermissionKey getPermission();

	PermissionHolder getHolder();
}
