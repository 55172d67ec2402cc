package com.rentavan.jira.emh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.IssueEventMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The error paths: a mail that the profile cannot place is forwarded to the profile's
 * forward address, as the profile group runner forwards a rejected mail where no hint goes out;
 * a mail missing a required field (the summary) is forwarded and its sender gets the error-hint
 * mail; a run that fails is reported to the forward address; a handler whose profile is gone
 * leaves the mail in the mailbox and says why.
 */
public class UnplacedMailTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
	}

	@Before
	public void emptyOutbox() throws Exception
	{
		IssueEventMail.emptyOutbox();
	}

	/** The mails in the outbox, by recipient. */
	private static Map<String, String> outboxByRecipient() throws Exception
	{
		Map<String, String> ret = new TreeMap<>();
		for (String mail : IssueEventMail.outbox())
		{
			ret.put(mail.replaceFirst("(?s).*?\nTo: ([^\r\n]*).*", "$1"), mail);
		}
		return ret;
	}

	@Test
	public void aMailNoMappingPlacesIsForwarded() throws Exception
	{
		ProfileRun run = new ProfileRun("forward");
		JEMHProjectMappingEntity mapping = run.defaultMapping();
		mapping.setDefault(false);
		mapping.save();
		run.config().setForwardEmail("helpdesk-lead@example.com");
		run.config().setHintogramEnabled(false);
		run.save();
		MimeMessage mail = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: Lost mail\r\n"
				+ "Message-ID: <fwd-1@example.com>\r\n\r\nWhere does this go?\r\n");
		assertEquals(ProcessingOutcome.REJECTED, run.run(mail));
		StartedHost.component(IJEMHMessageManager.class).sendForwardEmail(run, mail, run.fAuditEvent, run.mailUtils(), run.fReport);

		Map<String, String> sent = outboxByRecipient();
		assertEquals("[helpdesk-lead@example.com]", sent.keySet().toString());
		String forward = sent.get("helpdesk-lead@example.com");
		assertTrue(forward, forward.contains("Subject: Forwarded, not processed: Lost mail"));
		assertTrue(forward, forward.contains("A mail from fred@example.com reached the mail handler"));
		// the original mail goes with it
		assertTrue(forward, forward.contains("Where does this go?"));
	}

	@Test
	public void aMailMissingItsSummaryIsForwardedAndItsSenderGetsTheErrorHint() throws Exception
	{
		ProfileRun run = new ProfileRun("hint").unprivilegedSendersCreate();
		run.config().setSummary(null);
		run.config().setHintogramEnabled(true);
		run.config().setNotifyOfCreationFailure(true);
		run.config().setForwardEmail("helpdesk-lead@example.com");
		run.save();
		MimeMessage mail = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nMessage-ID: <hint-1@example.com>\r\n\r\nNo subject here.\r\n");
		assertEquals(ProcessingOutcome.FORWARDED, run.run(mail));
		StartedHost.component(IJEMHMessageManager.class).sendForwardEmail(run, mail, run.fAuditEvent, run.mailUtils(), run.fReport);

		Map<String, String> sent = outboxByRecipient();
		assertEquals("[fred@example.com, helpdesk-lead@example.com]", sent.keySet().toString());
		String hint = sent.get("fred@example.com").replace("=\r\n", "").replace("=\n", "");
		assertTrue(hint, hint.contains("Subject: Your mail could not be processed"));
		assertTrue(hint, hint.contains("You must specify a summary of the issue."));
		assertTrue(hint, hint.contains("No subject here."));
	}

	@Test
	public void aFailedRunIsReportedToTheForwardAddress() throws Exception
	{
		ProfileRun run = new ProfileRun("failure");
		run.config().setForwardEmail("helpdesk-lead@example.com");
		run.save();
		MimeMessage mail = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: Broken run\r\n"
				+ "Message-ID: <failure-1@example.com>\r\n\r\nHello.\r\n");
		// as the handler's process calls it, once its licence check has passed, for an exception of the run
		Method handleException = EnterpriseMessageHandlerImpl.class.getDeclaredMethod("handleException", Message.class,
				IJEMHRuntimeConfig.class, JEMHAuditEventEntity.class, Exception.class, IJEMHInboundReport.class, boolean.class);
		handleException.setAccessible(true);
		handleException.invoke(StartedHost.get().createModule(EnterpriseMessageHandlerImpl.class), mail, run, run.fAuditEvent,
				new IllegalStateException("Run failed"), run.fReport, true);

		assertEquals("[helpdesk-lead@example.com]", outboxByRecipient().keySet().toString());
	}

	@Test
	public void aHandlerWhoseProfileIsGoneLeavesTheMailAndSaysWhy() throws Exception
	{
		ProfileProcessingResult result = InboundMail.run(InboundMail.parse("From: fred@example.com\r\nTo: jira@example.com\r\n"
				+ "Subject: Anyone?\r\nMessage-ID: <gone-1@example.com>\r\n\r\nHello.\r\n"), Map.of("profileId", "999"));
		assertEquals(ProcessingOutcome.FORWARDED, result.getOutcome());
		assertFalse(result.isDoDelete());
		assertEquals("The configured profileId (999) doesnt exist, perhaps it was deleted.", result.getAuditEvent().getException());
		assertTrue(IssueEventMail.outbox().isEmpty());
	}
}
