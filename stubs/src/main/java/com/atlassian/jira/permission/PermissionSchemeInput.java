/* Host stand-in (stubs/): Jira's PermissionSchemeInput; only the members this plug-in calls. */
package com.atlassian.jira.permission;

public interface PermissionSchemeInput
{
}
