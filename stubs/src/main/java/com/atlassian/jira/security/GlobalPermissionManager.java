/* Host stand-in (stubs/): Jira's GlobalPermissionManager; only the members this plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface GlobalPermissionManager
{

	boolean hasPermission(int permissionId, ApplicationUser user);

	boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);
}
