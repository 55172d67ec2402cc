/*
 * Each test makes a ProfileRun for its own profile and turns a raw message into a MimeMessage
 * through it. It then runs one field processor by key on that message and reads back the issue
 * that the run's audit event points at. The CSV tests also let unprivileged senders create issues
 * and save the profile before the mail is begun. The summary checks use run.said() as their
 * failure message, so a failing test shows what the run reported.
 */
package com.rentavan.jira.emh.module.fieldproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.service.ProfileRun;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bundled field processors that read directives from a new mail's body or subject (at-prefixed
 * lines, CSV rows, the subject), run by the engine on a profile mapped to TEST: the issue they
 * create keeps the mail's summary and text.
 */
public class DirectiveFieldProcessorTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		StartedHost.fresh();
	}

	/**
	 * Headers end at the blank CRLF line. Each test passes its own id, so every mail has a
	 * distinct Message-ID.
	 */
	private static MimeMessage mail(ProfileRun run, String id, String subject, String body) throws Exception
	{
		return run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: " + subject + "\r\nMessage-ID: <" + id
				+ "@example.com>\r\n\r\n" + body);
	}

	/**
	 * Only meaningful after runWith, which is when the audit event gets the id of the issue it
	 * created.
	 */
	private static Issue created(ProfileRun run)
	{
		return ComponentAccessor.getIssueManager().getIssueObject(run.fAuditEvent.getRelatedIssueId());
	}

	@Test
	public void twoDirectivesOnTheFirstLineKeepTheTextBelowThem() throws Exception
	{
		ProfileRun run = new ProfileRun("at-prefixed");
		// Both directives are on the first line. The summary comes from the directive, not from
		// the subject, and both lines below the directives must stay in the description.
		MimeMessage message = mail(run, "at-1", "Printer jammed", "@priority=Low @summary=Paper jam\r\nPaper is stuck in tray 2.\r\nIt beeps.\r\n");
		run.runWith("atprefix", message, null);
		Issue issue = created(run);
		assertEquals(run.said(), "Paper jam", issue.getSummary());
		assertEquals("Low", issue.getPriority().getName());
		assertTrue(issue.getDescription(), issue.getDescription().contains("Paper is stuck in tray 2."));
		assertTrue(issue.getDescription(), issue.getDescription().contains("It beeps."));
	}

	@Test
	public void aVeryLongFirstLineStaysInTheText() throws Exception
	{
		ProfileRun run = new ProfileRun("at-prefixed");
		// The sentence is 51 characters long, so 200 copies make a single line of 10,200
		// characters with no line break. The check trims the trailing space because the line ends
		// in CRLF.
		String paragraph = "The printer in room 2 jams on every page we print. ".repeat(200);
		MimeMessage message = mail(run, "at-2", "Printer jammed", paragraph + "\r\nIt beeps.\r\n");
		run.runWith("atprefix", message, null);
		assertTrue(run.said(), created(run).getDescription().contains(paragraph.trim()));
	}

	@Test
	public void aCsvSummaryWithACommaCreatesItsIssue() throws Exception
	{
		// Unprivileged senders are allowed to create issues, and the profile is saved before the
		// mail is begun so the run uses that setting.
		ProfileRun run = new ProfileRun("csv").unprivilegedSendersCreate();
		run.save();
		// The quoted summary holds a comma. The row has four columns only if the quoted field is
		// read whole, so the summary keeps the comma.
		MimeMessage message = mail(run, "csv-1", "Issues", "project,issueType,summary,priority\r\nTEST,Task,\"Printer broken, floor 2\",Low\r\n");
		run.runWith("csv", message, null);
		Issue issue = created(run);
		assertEquals(run.said(), "Printer broken, floor 2", issue.getSummary());
		assertEquals("Low", issue.getPriority().getName());
	}

	@Test
	public void aCsvHeaderInCapitalsCreatesItsIssue() throws Exception
	{
		ProfileRun run = new ProfileRun("csv").unprivilegedSendersCreate();
		run.save();
		// The header names are capitalised here, while the other CSV test uses lower case; both
		// must map to the same fields.
		MimeMessage message = mail(run, "csv-2", "Issues", "Project,IssueType,Summary,Priority\r\nTEST,Task,Toner empty,Low\r\n");
		run.runWith("csv", message, null);
		assertEquals(run.said(), "Toner empty", created(run).getSummary());
	}

	@Test
	public void aSubjectWithoutDirectivesBecomesTheSummary() throws Exception
	{
		// The mail has no directives at all, so the summary can only come from the subject.
		ProfileRun run = new ProfileRun("subject");
		MimeMessage message = mail(run, "subject-1", "Printer on fire", "The printer is on fire.\r\n");
		run.runWith("subject", message, null);
		Issue issue = created(run);
		assertEquals(run.said(), "Printer on fire", issue.getSummary());
	}
}
