/*
 * Drives one issue of the mapped project through creation, comment, assignment, transition and
 * worklog, and checks the mail each host event yields. The class setup starts a fresh host and
 * maps the project once with the text email format. Each step wraps a host action in
 * IssueEventMail.raised to get the IssueEvent it produced, then passes that event with the shared
 * mapping to IssueEventMail.notify to get the sent messages. Every later step reuses the issue
 * kept from the first one, so the steps must run in this order inside the one test method.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue events notify by mail: each event the host raises on an issue of the mapped project is
 * mailed to the Jira users of the notification scheme and to the issue's email participants, and
 * the notification is stored in the issue's history.
 */
public class IssueEventNotificationTest
{
	/**
	 * Set once before the test and shared by every notify call, so every event is mailed through
	 * the same listener-project mapping.
	 */
	private static JEMHLsnProjMapping gMapping;

	@BeforeClass
	public static void mapProject() throws Exception
	{
		// The host has to be running before the project can be mapped into it.
		StartedHost.fresh();
		gMapping = IssueEventMail.mapProject(IJEMHDataTypes.EmailFormatTypes.text);
	}

	@Test
	public void hostIssueEventsAreMailedToJiraAndNonJiraUsers() throws Exception
	{
		// A one-slot array, because the lambda below may only assign through an effectively final
		// variable; later steps read the created issue back from it.
		Issue[] issue = new Issue[1];
		IssueEvent created = IssueEventMail.raised(() -> {
			try
			{
				issue[0] = IssueEventMail.createIssue("Printer on fire", "customer@example.org");
			}
			catch (Exception e)
			{
				// Creating the issue may throw a checked exception, which the runnable cannot pass
				// on, so it is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		List<MimeMessage> mails = IssueEventMail.notify(created, gMapping);
		// Three messages: one for each of the two Jira users the scheme notifies, and one for the
		// non-Jira address given at creation.
		assertEquals(3, mails.size());
		MimeMessage toFred = IssueEventMail.to(mails, "fred@example.com");
		assertEquals("Created: (TEST-1) Printer on fire", toFred.getSubject());
		assertTrue(IssueEventMail.body(toFred).contains("Assignee: Fred User"));
		assertNotNull(IssueEventMail.to(mails, "admin@example.com"));
		MimeMessage toCustomer = IssueEventMail.to(mails, "customer@example.org");
		assertEquals("Created: (TEST-1) Printer on fire", toCustomer.getSubject());
		assertTrue(IssueEventMail.body(toCustomer).startsWith("admin created TEST-1"));

		// Created notifications are stored per issue; exactly one row exists after the first mail.
		JEMHNotificationHistoryEntity[] history = StartedHost.component(IJEMHActiveObjectService.class).getNotificationHistory(issue[0], true);
		assertEquals(1, history.length);
		// Jira addressees are stored as one comma-separated string of user names; comparing them
		// as sets makes their order irrelevant.
		assertEquals(Set.of("admin", "fred"), Set.of(history[0].getJiraAddresseeUsers().split(",")));
		assertEquals("customer@example.org", history[0].getNonJiraAddressees());

		IssueService issues = ComponentAccessor.getIssueService();
		// The final true asks the comment manager to dispatch the comment event, without which
		// raised would capture nothing.
		IssueEvent commented = IssueEventMail.raised(() -> ComponentAccessor.getCommentManager().create(issue[0], IssueEventMail.user("fred"),
				"Extinguisher on its way", true));
		toCustomer = IssueEventMail.to(IssueEventMail.notify(commented, gMapping), "customer@example.org");
		assertEquals("Commented: (TEST-1) Printer on fire", toCustomer.getSubject());
		assertTrue(IssueEventMail.body(toCustomer).contains("Extinguisher on its way"));

		// Assignment and transition go through IssueService's validate-then-act pairs, as a user's
		// request would.
		IssueEvent assigned = IssueEventMail.raised(() -> issues.assign(IssueEventMail.user("admin"),
				issues.validateAssign(IssueEventMail.user("admin"), issue[0].getId(), "admin")));
		assertEquals("Assigned: (TEST-1) Printer on fire", IssueEventMail.to(IssueEventMail.notify(assigned, gMapping), "admin@example.com").getSubject());

		// Transition id 5 with empty input parameters; the subject asserted next shows its event
		// is mailed as Resolved.
		IssueEvent resolved = IssueEventMail.raised(() -> issues.transition(IssueEventMail.user("admin"),
				issues.validateTransition(IssueEventMail.user("admin"), issue[0].getId(), 5, issues.newIssueInputParameters())));
		assertEquals("Resolved: (TEST-1) Printer on fire", IssueEventMail.to(IssueEventMail.notify(resolved, gMapping), "admin@example.com").getSubject());

		WorklogService worklogs = ComponentAccessor.getComponent(WorklogService.class);
		// Validation and creation of the worklog report into this context's error collection.
		JiraServiceContextImpl context = new JiraServiceContextImpl(IssueEventMail.user("admin"), new SimpleErrorCollection());
		// The last argument true makes the worklog service dispatch the event that raised
		// captures.
		IssueEvent worklogged = IssueEventMail.raised(() -> worklogs.createAndRetainRemainingEstimate(context, worklogs.validateCreate(context,
				WorklogInputParametersImpl.issue(issue[0]).timeSpent("1h").comment("Fire out").build()), true));
		toCustomer = IssueEventMail.to(IssueEventMail.notify(worklogged, gMapping), "customer@example.org");
		assertEquals("Work logged: (TEST-1) Printer on fire", toCustomer.getSubject());
		assertTrue(IssueEventMail.body(toCustomer).contains("Fire out"));
	}
}
