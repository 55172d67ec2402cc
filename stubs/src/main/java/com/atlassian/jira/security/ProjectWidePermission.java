/* Host stand-in (stubs/): Jira's ProjectWidePermission; only the members this plug-in calls. */
package com.atlassian.jira.security;

public interface ProjectWidePermission
{
}
