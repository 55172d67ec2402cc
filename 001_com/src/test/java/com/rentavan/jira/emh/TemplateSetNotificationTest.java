package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetMappingBean;
import com.rentavan.jira.emh.api.integration.ITEventListenerManager;
import com.rentavan.jira.emh.rest.ui.templateset.TemplateSetResource;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.TemplateSetVersionHistoryService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Template sets and themes: the default template sets and the service desk theme ship as
 * resources and render, and a template set created, edited, previewed and restored from its
 * history renders its current text in the next notification.
 */
public class TemplateSetNotificationTest
{
	/**
	 * Replaced by each mapCommented call; comment passes it to the mail renderer, so it must be
	 * the reloaded entity.
	 */
	private static JEMHLsnProjMapping gMapping;
	private static Issue gIssue;

	@BeforeClass
	public static void mapProject() throws Exception
	{
		StartedHost.fresh();
		gMapping = IssueEventMail.mapProject(IJEMHDataTypes.EmailFormatTypes.text);
		gIssue = IssueEventMail.createIssue("Lift stuck", "visitor@example.org");
		ConfigFixture.signIn("admin");
	}

	/** Maps the issue commented event of project TEST to the template set (Jira and non-Jira users). */
	private static void mapCommented(int templateSetId) throws Exception
	{
		ITEventListenerManager listener = StartedHost.component(ITEventListenerManager.class);
		NotificationProjectMappingBean bean = listener.getEventListenerEntry(gIssue.getProjectObject());
		// Old entries for the event are dropped first so exactly one template set stays mapped to
		// it for each recipient kind.
		bean.getJiraTemplates().removeIf(t -> t.getEventId() == 6);
		bean.getNonJiraTemplates().removeIf(t -> t.getEventId() == 6);
		bean.addJiraTemplates(new TemplateSetMappingBean(6, templateSetId));
		bean.addNonJiraTemplates(new TemplateSetMappingBean(6, templateSetId));
		bean.setNonJiraUserCF(IssueEventMail.PARTICIPANTS);
		bean.setNonJiraEmailFormat(IJEMHDataTypes.EmailFormatTypes.text);
		listener.updateProjectMapping(bean);
		// Read back by the bean's id so gMapping holds what updateProjectMapping saved.
		gMapping = StartedHost.component(IJEMHActiveObjectService.class).getListenerProjectMapping(bean.getId());
	}

	private static List<MimeMessage> comment(String body) throws Exception
	{
		// The boolean asks the comment manager to dispatch the comment event; raised captures that
		// event and notify turns it into one mail per recipient.
		return IssueEventMail.notify(IssueEventMail.raised(() -> ComponentAccessor.getCommentManager().create(gIssue, IssueEventMail.user("admin"),
				body, true)), gMapping);
	}

	@Test
	public void serviceDeskThemeRendersFromItsResources() throws Exception
	{
		mapCommented(-2);
		List<MimeMessage> mails = comment("Engineer called");
		// Fred, a Jira user, gets the styled HTML version; the visitor gets plain text, as the
		// mapping's non-Jira format is text.
		String toFred = IssueEventMail.body(IssueEventMail.to(mails, "fred@example.com"));
		assertTrue(toFred, toFred.contains("has a new comment."));
		// the theme's stylesheet is inlined
		assertTrue(toFred, toFred.contains("<div class=\"jemh-request\" style=\"padding: 10px; border: 1px solid #dfe1e6;\">"));
		String toVisitor = IssueEventMail.body(IssueEventMail.to(mails, "visitor@example.org"));
		assertTrue(toVisitor, toVisitor.contains("Your request TEST-1 \"Lift stuck\" has a new comment.\n\nEngineer called"));
		// The link is built from the host's base URL, which depends on the port the host bound.
		assertTrue(toVisitor, toVisitor.contains("View it at " + StartedHost.get().getBaseUrl() + "/browse/TEST-1"));
	}

	@Test
	public void templateSetCreatedEditedPreviewedAndRestoredRendersInTheNextNotification() throws Exception
	{
		IJEMHTemplateManager templates = StartedHost.component(IJEMHTemplateManager.class);
		JEMHTemplateSetEntity set = templates.createTemplateSetEntity(null, TemplateSetBean.TemplateSetType.issueevent, IssueEventMail.user("admin"), 6);
		// The new set starts from the default text for event 6, so its first mail has the default
		// subject.
		assertTrue(set.getText(), set.getText().startsWith("$!remoteUser.name commented on $issue.key"));
		mapCommented(set.getID());
		assertEquals("Commented: (TEST-1) Lift stuck", IssueEventMail.to(comment("First"), "visitor@example.org").getSubject());

		// edited as the template screen saves it
		set.setSubject("Update on $issue.key");
		set.setText("New text for $actionUser.displayName: $!comment.body");
		set.save();
		// Recorded as a new history version after the save, so the history's version 1 keeps the
		// default text to restore later.
		StartedHost.component(TemplateSetVersionHistoryService.class).createVersion(set);
		// Puts the edited set into the cache so the next notification renders the saved text.
		StartedHost.component(IJEMHCacheManager.class).putTemplateSet(set);
		// previewed without an issue (previewing on an issue asks for the licence too)
		String preview = (String) StartedHost.get().createModule(TemplateSetResource.class).generatePreview("", null, -1, "velocity", "text",
				set.getText(), null, "admin", "admin").getEntity();
		// With no comment, the quiet reference $!comment.body renders nothing, and the expected
		// result has no trailing space.
		assertEquals("New text for Administrator:", preview);
		MimeMessage toVisitor = IssueEventMail.to(comment("Second"), "visitor@example.org");
		assertEquals("Update on TEST-1", toVisitor.getSubject());
		assertEquals("New text for Administrator: Second", IssueEventMail.body(toVisitor));

		// restored from the history's first version
		HttpResponse<String> history = StartedHost.get("/rest/jemh/1.0/templateset/history/" + set.getID(), "admin");
		assertEquals(200, history.statusCode());
		// Finds the entry whose version is 1 and takes its id; "[^}]*" keeps the match inside one
		// JSON object, so {"id":12,"version":1} gives 12.
		Matcher first = Pattern.compile("\"id\":(\\d+)[^}]*\"version\":1[,}]").matcher(history.body());
		assertTrue(history.body(), first.find());
		// The restore is a POST with no body and carries the token header the host's REST layer
		// asks of a POST without a form token.
		assertEquals(200, StartedHost.send(StartedHost.request("/rest/jemh/1.0/templateset/history/" + set.getID() + "/" + first.group(1) + "/restore",
				"admin").header("X-Atlassian-Token", "no-check").POST(HttpRequest.BodyPublishers.noBody())).statusCode());
		toVisitor = IssueEventMail.to(comment("Third"), "visitor@example.org");
		// Version 1 is the default, so subject and text are back to what the first comment got.
		assertEquals("Commented: (TEST-1) Lift stuck", toVisitor.getSubject());
		assertTrue(IssueEventMail.body(toVisitor).startsWith("admin commented on TEST-1\n\nThird"));
	}

	@Test
	public void deletingAProjectsSortOrderKeepsItsTemplateSetLinks() throws Exception
	{
		IJEMHTemplateManager templates = StartedHost.component(IJEMHTemplateManager.class);
		JEMHTemplateSetEntity set = templates.createTemplateSetEntity(null, TemplateSetBean.TemplateSetType.adhoc, IssueEventMail.user("admin"), 0);
		templates.createProjectLinkForTemplate(set, "TEST");
		// A sort order for project TEST holding only this set's id.
		templates.createTemplateSortOrderConfig("TEST", new int[] {set.getID()}, TemplateSetBean.TemplateSetType.adhoc.name());
		templates.deleteTemplateSetSortOrderConfigsForProject("TEST");
		assertNull(templates.getTemplateSetSortOrderConfigForProject("TEST", TemplateSetBean.TemplateSetType.adhoc));
		// The project link made above is still there after the sort orders are gone.
		assertEquals(1, StartedHost.component(IJEMHActiveObjectService.class).getTemplateSetProjectLinksByTypeAndProjectKey(
				TemplateSetBean.TemplateSetType.adhoc, "TEST").length);
	}

	@Test
	public void aTextMailFromATemplateSetLinksToTheBaseUrl() throws Exception
	{
		JEMHTemplateSetEntity set = StartedHost.component(IJEMHTemplateManager.class).createTemplateSetEntity(null,
				TemplateSetBean.TemplateSetType.issueevent, IssueEventMail.user("admin"), 6);
		set.setText("See $baseurl/browse/$issue.key");
		set.save();
		// Cached as in the edit test, so the mail renders the new text.
		StartedHost.component(IJEMHCacheManager.class).putTemplateSet(set);
		mapCommented(set.getID());
		// Jira users who set no mail format get the host's default, here text
		ComponentAccessor.getApplicationProperties().setString("user.notifications.mimetype", "text");
		try
		{
			MimeMessage toFred = IssueEventMail.to(comment("Fixed"), "fred@example.com");
			assertEquals("See " + StartedHost.get().getBaseUrl() + "/browse/TEST-1", IssueEventMail.body(toFred));
		}
		finally
		{
			// Cleared in finally so later tests get the host's own default format again.
			ComponentAccessor.getApplicationProperties().setString("user.notifications.mimetype", null);
		}
	}
}
