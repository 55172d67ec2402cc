/* Host stand-in (stubs/): Jira's PermissionHolderType, the kind of a permission holder (user, group, role, ...); only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionHolderType
{
	String getKey();
}
