package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;

import java.util.List;

import org.junit.Test;

import standin.plugin.HostModuleDescriptor;

/**
 * Notification history: a notification sent about an issue shows in the issue's notification
 * history tab, the panel module created and its actions rendered as Jira shows an issue's tabs.
 */
public class NotificationHistoryTabPanelTest
{
	@Test
	public void sentNotificationShowsInTheIssueTab() throws Exception
	{
		StartedHost.fresh();
		IssueEventMail.mapProject(IJEMHDataTypes.EmailFormatTypes.html);
		Issue[] issue = new Issue[1];
		IssueEventMail.notify(IssueEventMail.raised(() -> {
			try
			{
				issue[0] = IssueEventMail.createIssue("Door jammed", "tenant@example.org");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}), StartedHost.component(com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService.class).getListenerProjectMappingByProjectKey("TEST"));

		AbstractIssueTabPanel2 panel = null;
		for (HostModuleDescriptor descriptor : ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(HostModuleDescriptor.class))
		{
			if (descriptor.getKey().equals("jemh-notification-history"))
			{
				panel = (AbstractIssueTabPanel2) descriptor.getModule();
			}
		}
		// the panel shows only where the licence check passes (showPanel): begin behind it, at the actions Jira then lists
		List<IssueAction> actions = panel.getActions(() -> issue[0]).actions();
		assertEquals(1, actions.size());
		String html = actions.get(0).getHtml();
		assertTrue(html, html.contains("<td>Issue Created</td>"));
		assertTrue(html, html.contains("<td>Created: (TEST-1) Door jammed</td>"));
		assertTrue(html, html.contains("Fred User"));
		assertTrue(html, html.contains("<td>tenant@example.org</td>"));
	}
}
