/* Host stand-in (stubs/): Jira's GetActionsReply, the actions an issue tab panel lists; only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GetActionsReply
{
	private final List<IssueAction> actions;

	private GetActionsReply(List<IssueAction> actions)
	{
		this.actions = actions;
	}

	public static GetActionsReply create(IssueAction... actions)
	{
		return new GetActionsReply(Collections.unmodifiableList(Arrays.asList(actions)));
	}

	public List<IssueAction> actions()
	{
		return actions;
	}
}
