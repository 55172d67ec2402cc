/*
 * Checks, on the started host, how a mail handler profile treats replies to issues it created. One
 * shared "reply" profile is configured once; `create` opens issues through it and returns them,
 * and their Message-IDs are what later replies point at. Each test builds a raw mail with
 * `gRun.begin`, finds its issue with `gRun.locate`, then runs it with `gRun.runWith` against that
 * match and reads the results back through Jira's managers. The thread-match test changes settings
 * on the shared profile, and those changes stay for whichever tests run after it.
 */
package com.rentavan.jira.emh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.IssueEventMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A reply finds its issue (In-Reply-To of the mail that created it, or the key in its
 * subject) and, run through the field processor the runner elects for directives, comments it
 * without its quoted lines (under the comment header the profile asks for), adds its attachment and applies its directives; a reply to an issue the
 * profile no longer threads to is answered with the thread-match-reject mail.
 */
public class ReplyUpdatesIssueTest
{
	/**
	 * Shared by every test in the class and configured once in `setUp`. The thread-match test
	 * later saves more settings onto it.
	 */
	private static ProfileRun gRun;

	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
		// The first test's assertions rest on the settings below. Quote stripping removes the "On
		// Monday Fred wrote:" block. Attachments let log.txt be stored. "Relates" is the link type
		// asserted. The header condition produces the "_Sent by mail from ..._" comment header.
		gRun = new ProfileRun("reply").unprivilegedSendersCreate();
		gRun.config().setStripQuotes(true);
		gRun.config().setIssueAttachmentsEnabled(true);
		gRun.config().setIssueLinkType("Relates");
		gRun.config().setCommentHeaderCondition("jiraAndNonJira");
		// The settings only count once saved, so this must come before any `run` or `runWith`.
		gRun.save();
	}

	/**
	 * Sends a minimal plain-text mail with the given subject and Message-ID and requires
	 * CAN_HANDLE. It then loads the created issue through the related issue id of
	 * `gRun.fAuditEvent`. That audit event belongs to the latest run, so it must be read before
	 * the next `run`.
	 */
	private static Issue create(String subject, String messageId) throws Exception
	{
		// The Message-ID set here is what a reply's In-Reply-To header must repeat to be threaded
		// to this issue.
		MimeMessage mail = gRun.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: " + subject + "\r\n"
				+ "Message-ID: " + messageId + "\r\n\r\nFirst words.\r\n");
		assertEquals(ProcessingOutcome.CAN_HANDLE, gRun.run(mail));
		return ComponentAccessor.getIssueManager().getIssueObject(gRun.fAuditEvent.getRelatedIssueId());
	}

	@Test
	public void aReplyCommentsItsIssueAddsItsAttachmentAndAppliesItsDirectives() throws Exception
	{
		// Two issues are needed: the second is only the target of the @linkto directive.
		Issue issue = create("Printer broken", "<orig-1@example.com>");
		Issue other = create("Toner low", "<orig-2@example.com>");
		// A multipart reply. Its text part carries five directive lines, one line of new text, an
		// attribution line and a quoted line. Its second part is the attachment log.txt. The
		// expected comment keeps only "The paper tray was jammed.", so the directives and the
		// quoted block must both be removed from it.
		MimeMessage reply = gRun.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: RE: Printer broken\r\n"
				+ "Message-ID: <reply-1@example.com>\r\nIn-Reply-To: <orig-1@example.com>\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
				+ "@priority=High\r\n@labels=red\r\n@assignee=fred\r\n@linkto=" + other.getKey() + "\r\n@workflow=Start Progress\r\n"
				+ "The paper tray was jammed.\r\n\r\nOn Monday Fred wrote:\r\n> The printer is broken.\r\n"
				+ "--b1\r\nContent-Type: text/plain; name=\"log.txt\"\r\nContent-Disposition: attachment; filename=\"log.txt\"\r\n\r\n"
				+ "jam at tray 2\r\n--b1--\r\n");
		assertEquals(issue.getKey(), gRun.locate(reply).getFinalMatch().getKey());
		// `locate` is called again to supply the target, because `runWith` takes the issue
		// explicitly alongside the field processor key.
		gRun.runWith("atprefix", reply, gRun.locate(reply).getFinalMatch());
		// the run ends as it began, with nobody signed in
		assertNull(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		// a worklog directive, the issue found by the key in the subject: the mail's text goes with the worklog
		MimeMessage worklog = gRun.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: RE: [" + issue.getKey()
				+ "] Printer broken\r\nMessage-ID: <reply-2@example.com>\r\n\r\n@wl.timeSpent=1h\r\nCleaned the rollers.\r\n");
		// This mail has no In-Reply-To, so it reaches the issue only through the bracketed key in
		// its subject.
		gRun.runWith("atprefix", worklog, gRun.locate(worklog).getFinalMatch());

		Issue after = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		List<Comment> comments = ComponentAccessor.getCommentManager().getComments(after);
		// Exactly one comment, because the worklog mail's text went into the worklog, not into a
		// second comment.
		assertEquals(1, comments.size());
		// Trimmed before comparison, because the stored body may carry trailing line breaks from
		// the mail.
		assertEquals("_Sent by mail from fred@example.com:_\n\nThe paper tray was jammed.", comments.get(0).getBody().trim());
		List<Attachment> attachments = ComponentAccessor.getAttachmentManager().getAttachments(after);
		assertEquals("log.txt", attachments.get(0).getFilename());
		assertEquals("High", after.getPriority().getName());
		assertEquals("[red]", after.getLabels().toString());
		assertEquals("fred", after.getAssignee().getName());
		assertEquals("In Progress", after.getStatus().getName());
		IssueLink link = ComponentAccessor.getIssueLinkManager().getOutwardLinks(after.getId()).get(0);
		assertEquals(other.getId(), link.getDestinationId());
		assertEquals("Relates", link.getIssueLinkType().getName());
		// Reads the first worklog of the issue, using a service context built with no user.
		Worklog logged = ComponentAccessor.getComponent(WorklogService.class).getByIssueVisibleToUser(new JiraServiceContextImpl(null, null), after).get(0);
		// The directive's 1h is stored in seconds: 60 × 60 = 3600.
		assertEquals(Long.valueOf(3600), logged.getTimeSpent());
		assertEquals("Cleaned the rollers.", logged.getComment().trim());
	}

	@Test
	public void aReplyToAResolvedIssueGetsTheThreadMatchRejectMail() throws Exception
	{
		Issue issue = create("Scanner offline", "<orig-3@example.com>");
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		IssueService issues = ComponentAccessor.getIssueService();
		// Moves the issue through transition 5 as admin, requiring the transition to validate,
		// before the profile starts limiting thread matches.
		assertTrue(issues.transition(admin, issues.validateTransition(admin, issue.getId(), 5, issues.newIssueInputParameters())).isValid());
		// These three settings are saved together: once saved, the reply below matches no issue
		// and a reject notice is allowed to go out.
		gRun.config().setThreadMatchLimit("open");
		gRun.config().setThreadMatchRejectEnforced(true);
		gRun.config().setNotifyThreadMatchReject(true);
		gRun.save();
		MimeMessage reply = gRun.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: RE: [" + issue.getKey()
				+ "] Scanner offline\r\nMessage-ID: <reply-3@example.com>\r\n\r\nStill offline.\r\n");
		// The match keeps two results: the issue first found from the subject key, and the final
		// one left after the profile's limit was applied.
		EMHMailAndUserUtils.RelatedIssueMatch match = gRun.locate(reply);
		// the profile rejects the thread match: no issue to comment, the one it named is kept for the answer
		assertNull(match.getFinalMatch());
		assertEquals(issue.getKey(), match.getInitialMatch().getKey());
		// The reject mail is built directly, quoting the rejected reply and naming the initially
		// matched issue.
		StartedHost.component(IJEMHMessageManager.class).createThreadMatchRejectMessage(gRun, gRun.fReport, reply, gRun.fAuditEvent,
				match.getInitialMatch());

		List<String> sent = IssueEventMail.outbox();
		assertEquals(1, sent.size());
		String mail = sent.get(0);
		assertTrue(mail, mail.contains("To: fred@example.com"));
		// The reject subject is "Not added to <key>: " followed by the reply's own subject.
		assertTrue(mail, mail.contains("Subject: Not added to " + issue.getKey() + ": RE: [" + issue.getKey() + "] Scanner offline"));
		assertTrue(mail, mail.contains("Still offline."));
		// The rejected reply must leave the issue without any comment.
		assertEquals(0, ComponentAccessor.getCommentManager().getComments(issue).size());
	}

	@Test
	public void aReplyKeepsEachAddresseeOnceInTheUsersField() throws Exception
	{
		CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
		// A multi-user picker custom field in the global context, so the profile's mapped project
		// can hold a value in it.
		CustomField involved = fields.createCustomField("Involved", null,
				fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker"), null,
				List.of(GlobalIssueContext.getInstance()), List.of());
		// the profile sends the Jira users among the addressees to the users field
		ProfileRun run = new ProfileRun("addressees")
		{
			@Override
			public String[] getCCHandling()
			{
				// "toCustomField" sends the Jira users found among the addressees to the custom
				// field named below.
				return new String[] { "toCustomField" };
			}

			@Override
			public String getCCHandlingJiraUsersCFId()
			{
				// `involved` is captured from the enclosing method, so each run of this test
				// points the profile at the field it just created.
				return involved.getId();
			}
		}.unprivilegedSendersCreate();
		run.save();
		MimeMessage mail = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nCc: admin@example.com\r\nSubject: Projector dim\r\n"
				+ "Message-ID: <cc-1@example.com>\r\n\r\nFirst words.\r\n");
		assertEquals(ProcessingOutcome.CAN_HANDLE, run.run(mail));
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(run.fAuditEvent.getRelatedIssueId());
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		// Only the Cc'd admin is in the field; the sender fred is not.
		assertEquals(List.of(admin), issue.getCustomFieldValue(involved));
		MimeMessage reply = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nCc: admin@example.com\r\nSubject: RE: Projector dim\r\n"
				+ "Message-ID: <cc-2@example.com>\r\nIn-Reply-To: <cc-1@example.com>\r\n\r\nStill dim.\r\n");
		run.runWith("atprefix", reply, run.locate(reply).getFinalMatch());

		// The reply Cc's admin again, yet the field still holds admin once, so a repeated
		// addressee is not appended twice.
		assertEquals(List.of(admin), ComponentAccessor.getIssueManager().getIssueObject(issue.getId()).getCustomFieldValue(involved));
	}
}
