/* Host stand-in (stubs/): Jira's SubTaskManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

public interface SubTaskManager
{
}
