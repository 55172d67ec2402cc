/* Host stand-in (stubs/): Jira's AbstractIssueTabPanel2, the base of an issue tab panel: whether it shows and the actions it lists; only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

public abstract class AbstractIssueTabPanel2
{
	public abstract ShowPanelReply showPanel(ShowPanelRequest request);

	public abstract GetActionsReply getActions(GetActionsRequest request);
}
