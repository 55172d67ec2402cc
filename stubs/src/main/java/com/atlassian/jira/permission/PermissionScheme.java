/* Host stand-in (stubs/): Jira's PermissionScheme, a named set of permission grants; only the members this plug-in calls. */
package com.atlassian.jira.permission;

import java.util.Collection;

public interface PermissionScheme
{
	Long getId();

	String getName();

	String getDescription();

	Collection<PermissionGrant> getPermissions();
}
