/* Host stand-in (stubs/): Jira's PriorityManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

public interface PriorityManager
{
}
