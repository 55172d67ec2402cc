/* Host stand-in (stubs/): Jira's HistoryMetadataRenderHelper; only the members this plug-in calls. */
package com.atlassian.jira.issue.changehistory.metadata.renderer;

public class HistoryMetadataRenderHelper
{
}
