/* Host stand-in (stubs/): Jira's ArchivedProjectManager; only the members this plug-in calls. */
package com.atlassian.jira.project.archiving;

public interface ArchivedProjectManager
{
}
