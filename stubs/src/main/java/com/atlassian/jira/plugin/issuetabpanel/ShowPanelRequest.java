/* Host stand-in (stubs/): Jira's ShowPanelRequest, the issue and user an issue tab panel is asked about; only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface ShowPanelRequest
{
	Issue issue();

	ApplicationUser remoteUser();
}
