/* Host stand-in (stubs/): Jira's StatusManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

public interface StatusManager
{
}
