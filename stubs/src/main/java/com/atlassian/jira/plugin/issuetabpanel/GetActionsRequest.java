/* Host stand-in (stubs/): Jira's GetActionsRequest, the issue whose tab panel actions are asked for; only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;

public interface GetActionsRequest
{
	Issue issue();
}
