/* Host stand-in (stubs/): Jira's PermissionHolder, who a permission is granted to (a type and its parameter); only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionHolder
{
	PermissionHolderType getType();
}
