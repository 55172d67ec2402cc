/* Host stand-in (stubs/): Jira's WatcherManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.watchers;

public class WatcherManager
{
}
