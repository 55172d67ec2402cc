/* Host stand-in (stubs/): Jira's ApplicationRoleManager; only the members this plug-in calls. */
package com.atlassian.jira.application;

public interface ApplicationRoleManager
{
}
