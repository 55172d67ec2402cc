/* Host stand-in (stubs/): Jira's HistoryMetadataManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.changehistory.metadata;

public interface HistoryMetadataManager
{
}
