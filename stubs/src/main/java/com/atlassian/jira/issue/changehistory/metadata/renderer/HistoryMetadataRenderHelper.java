/* Host stand-in (stubs/): Jira's HistoryMetadataRenderHelper; only the members this plug-in calls. */
package com.atlassian.jira.issue.changehistory.metadata.renderer;

public class HistoryMetadataRenderHelper
{
	private final com.atlassian.jira.config.properties.ApplicationProperties fApplicationProperties;

	public HistoryMetadataRenderHelper(com.atlassian.jira.config.properties.ApplicationProperties applicationProperties, com.atlassian.jira.util.I18nHelper i18nHelper)
	{
		fApplicationProperties = applicationProperties;
	}
}
