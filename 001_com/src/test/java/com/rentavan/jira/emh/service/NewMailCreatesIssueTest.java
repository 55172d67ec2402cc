package com.rentavan.jira.emh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;


import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new mail, run through the engine behind the licence checks, creates an issue in the
 * project the profile's project mapping selects (summary from the subject, description from the
 * body, HTML as wiki markup), reported by its sender or by the default reporter.
 */
public class NewMailCreatesIssueTest
{
	private static ProfileRun gRun;

	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
		gRun = new ProfileRun("create").unprivilegedSendersCreate();
		gRun.config().setHtmlBoldTagHandling("on");
		gRun.defaultMapping().setReporter("admin");
		gRun.defaultMapping().save();
		gRun.save();
	}

	private static ProcessingOutcome run(String from, String subject, String headersAndBody) throws Exception
	{
		MimeMessage message = gRun.begin("From: " + from + "\r\nTo: jira@example.com\r\nSubject: " + subject + "\r\n" + headersAndBody);
		return gRun.run(message);
	}

	private static Issue created(ProfileRun run) throws Exception
	{
		return ComponentAccessor.getIssueManager().getIssueObject(run.fAuditEvent.getRelatedIssueId());
	}

	@Test
	public void newMailCreatesAnIssueInTheMappedProject() throws Exception
	{
		assertEquals(ProcessingOutcome.CAN_HANDLE, run("Fred User <fred@example.com>", "Printer broken",
				"Message-ID: <new-1@example.com>\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>The printer is <b>broken</b>.</p>\r\n"));
		Issue issue = created(gRun);
		assertEquals("TEST", issue.getProjectObject().getKey());
		assertEquals("Task", issue.getIssueType().getName());
		assertEquals("Printer broken", issue.getSummary());
		assertEquals("The printer is *broken*.", issue.getDescription().trim());
		assertEquals("fred", issue.getReporter().getName());
	}

	@Test
	public void theDefaultReporterOverridesTheSenderAndCannotCreateForANonUser() throws Exception
	{
		// where the profile's default reporter overrides the one derived from the mail, it reports
		gRun.config().setReporterOverridesDerived(true);
		gRun.save();
		assertEquals(ProcessingOutcome.CAN_HANDLE, run("fred@example.com", "Desk lamp", "\r\nThe lamp flickers.\r\n"));
		assertEquals("admin", created(gRun).getReporter().getName());
		gRun.config().setReporterOverridesDerived(false);
		gRun.save();
		// a sender with no user: the default reporter would create it, but the host's Jira licence
		// check refuses every user, so the creator stays anonymous, whom the project refuses
		int before = (int) ComponentAccessor.getIssueManager().getIssueCountForProject(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId());
		assertEquals(ProcessingOutcome.FORWARDED, run("Some One <someone@elsewhere.example>", "Door stuck", "\r\nThe door is stuck.\r\n"));
		assertTrue(gRun.said(), gRun.said().contains("Mapped/Default Reporter [admin] doesnt have Application access"));
		assertEquals(before, (int) ComponentAccessor.getIssueManager().getIssueCountForProject(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId()));
	}

	@Test
	public void aReplyToThatIsNoAddressLeavesTheSenderToTheFromHeader() throws Exception
	{
		assertEquals(ProcessingOutcome.CAN_HANDLE, run("Fred User <fred@example.com>", "Toner low", "Reply-To: helpdesk\r\n\r\nThe toner is low.\r\n"));
		assertEquals("fred", created(gRun).getReporter().getName());
	}

	/** An empty entry in the profile's forward subject prefixes is skipped; the others are stripped. */
	@Test(timeout = 60000)
	public void anEmptyForwardPrefixBetweenCommasIsSkipped() throws Exception
	{
		ProfileRun run = new ProfileRun("forward")
		{
			@Override
			public String getForwardSubjectPrefixes()
			{
				return "fwd:,,fw:";
			}
		}.unprivilegedSendersCreate();
		run.save();
		assertEquals(ProcessingOutcome.CAN_HANDLE, run.run(run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: Fwd: FW: Scanner jammed\r\n\r\nThe scanner is jammed.\r\n")));
		assertEquals("Scanner jammed", created(run).getSummary());
	}

	@Test
	public void linesAfterATableKeepTheirNewlines() throws Exception
	{
		// the profile's own HTML settings: its converter, tables as plain text, a newline after each div
		ProfileRun run = new ProfileRun("table")
		{
			@Override
			public String getHtmlExtractMethod()
			{
				return config().getHtmlExtractMethod();
			}

			@Override
			public IJEMHDataTypes.HtmlNewlineOption getHtmlDivTagHandling()
			{
				return IJEMHDataTypes.HtmlNewlineOption.valueOf(config().getHtmlDivTagHandling());
			}
		}.unprivilegedSendersCreate();
		run.save();
		assertEquals(ProcessingOutcome.CAN_HANDLE, run.run(run.begin("From: Fred User <fred@example.com>\r\nTo: jira@example.com\r\n"
				+ "Subject: Order status\r\nMessage-ID: <new-table@example.com>\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n"
				+ "<table><tr><td>Order 42</td></tr></table><div>First line</div><div>Second line</div>\r\n")));
		String description = created(run).getDescription();
		assertTrue(description, description.contains("First line\nSecond line"));
	}
}
