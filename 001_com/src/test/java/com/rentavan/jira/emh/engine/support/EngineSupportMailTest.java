/*
 * Runs plain mails through a ProfileRun on a fresh host whose profile lets unprivileged senders
 * create issues. One test sets a body cleanup on the profile and another on its default mapping
 * and checks that both lines go while a dollar sign in the kept text survives. The other creates
 * an issue, moves it by a workflow action, then sends a reply whose workflow directive names two
 * transitions and expects the status the second one reaches. Both tests share gRun and its saved
 * profile, so a setting saved by one stays for the other.
 */
package com.rentavan.jira.emh.engine.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.ProfileRun;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCleanupRegexpEntity;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's support code on plain mail: the body cleanup expressions a profile and its project
 * mapping set, and a reply's workflow directive naming several transitions.
 */
public class EngineSupportMailTest
{
	/**
	 * The profile run shared by both tests, built once in setUp.
	 */
	private static ProfileRun gRun;

	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
		// The override makes the run read body cleanups from the profile the cache manager builds
		// from the saved profile, so a change counts only after gRun.save().
		gRun = new ProfileRun("support")
		{
			/** The profile's body cleanup expressions, as the plug-in's cache builds them from the saved profile. */
			@Override
			public String getBodyCleanupRegexps()
			{
				try
				{
					return StartedHost.component(IJEMHCacheManager.class).getProfile(fProfile.getID()).getConfiguration().getBodyCleanupRegexps();
				}
				catch (Exception e)
				{
					// The cache lookup throws checked exceptions that the overridden method cannot
					// declare, so they are wrapped.
					throw new IllegalStateException(e);
				}
			}
		}.unprivilegedSendersCreate();
		gRun.save();
	}

	private static Issue create(String subject, String messageId, String body) throws Exception
	{
		// The mail is raw header text with CRLF line ends; the blank line ends the headers before
		// the body.
		MimeMessage mail = gRun.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: " + subject + "\r\n"
				+ "Message-ID: " + messageId + "\r\n\r\n" + body);
		// The audit event of a handled mail holds the created issue's id, which gives back the
		// issue.
		assertEquals(ProcessingOutcome.CAN_HANDLE, gRun.run(mail));
		return ComponentAccessor.getIssueManager().getIssueObject(gRun.fAuditEvent.getRelatedIssueId());
	}

	@Test
	public void bodyCleanupsKeepTheDollarSignsOfTheText() throws Exception
	{
		gRun.config().setBodyCleanupRegexps("Sent from my phone");
		// The profile holds its cleanup as a string, the mapping's is an entity row of type body
		// linked to the default mapping.
		JEMHProjectCleanupRegexpEntity cleanup = ConfigFixture.aos().createProjectMappingCleanupRegexp("Kind regards", IJEMHDataTypes.CleanupType.body);
		cleanup.setProjectMapping(gRun.defaultMapping());
		cleanup.save();
		// Saved after both cleanups are set, so the cache sees the two of them.
		gRun.save();

		Issue issue = create("Invoice query", "<fee-1@example.com>", "The fee is $50.\r\nKind regards\r\nSent from my phone\r\n");
		// trim() ignores only surrounding whitespace; "$50" must come through the replacement
		// unchanged, where a regular expression replacement could read "$5" as a group reference.
		assertEquals("The fee is $50.", issue.getDescription().trim());
	}

	@Test
	public void aWorkflowDirectiveRunsEachNamedTransitionFromTheStatusTheLastOneReached() throws Exception
	{
		Issue issue = create("Monitor dead", "<wf-1@example.com>", "No picture.\r\n");
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		IssueService issues = ComponentAccessor.getIssueService();
		// Admin moves the new issue by workflow action 5 first, so the reply starts from the
		// status that action reached.
		assertTrue(issues.transition(admin, issues.validateTransition(admin, issue.getId(), 5, issues.newIssueInputParameters())).isValid());
		// Reopen Issue goes from any status, Start Progress only from Open, where the first one leads
		MimeMessage reply = gRun.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: RE: [" + issue.getKey()
				+ "] Monitor dead\r\nMessage-ID: <wf-2@example.com>\r\n\r\n@workflow=Reopen Issue, Start Progress\r\nIt died again.\r\n");
		// The reply is run by the "atprefix" handler key, together with the final match that
		// locating the reply found.
		gRun.runWith("atprefix", reply, gRun.locate(reply).getFinalMatch());

		// "In Progress" is reached only if Start Progress ran from the status Reopen Issue left,
		// each transition starting where the one before stopped.
		assertEquals("In Progress", ComponentAccessor.getIssueManager().getIssueObject(issue.getId()).getStatus().getName());
	}
}
