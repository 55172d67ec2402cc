package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.jira.component.ComponentAccessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;
import standin.mail.MailFolderPoller;

/**
 * Unlicensed, the message handler itself refuses a mail that a profile and its project mapping
 * would place: it returns false (the mail stays in the mailbox) and creates nothing.
 */
public class UnlicensedInboundMailTest
{
	@BeforeClass
	public static void profileWithDefaultMapping() throws Exception
	{
		StartedHost.fresh();
		ConfigFixture.createProfileMappedToTest("Support");
	}

	/** A clean host for the classes after this one. */
	@AfterClass
	public static void cleanHost() throws Exception
	{
		StartedHost.fresh();
	}

	@Test
	public void handlerReturnsFalseAndCreatesNothing() throws Exception
	{
		Host host = StartedHost.get();
		assertFalse(host.getMailPoller().getHandler().handleMessage(InboundMail.parse("From: fred@example.com\r\n"
				+ "To: jira@example.com\r\nSubject: Printer broken\r\nMessage-ID: <unlicensed-1@example.com>\r\n\r\n"
				+ "The printer is broken.\r\n"), MailFolderPoller.context()));
		assertEquals(0, ComponentAccessor.getIssueManager().getIssueCountForProject(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId()));
		assertEquals(0, IssueEventMail.outbox().size());
	}
}
