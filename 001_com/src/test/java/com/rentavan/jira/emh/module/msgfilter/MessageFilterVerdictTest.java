/*
 * Start creates a profile mapped to TEST and sets actions on its default mapping's email settings:
 * a precedence value-to-action list, a spam flag action, a fingerprint action and a header to drop
 * on. The profile is then saved into one shared runtime config. verdict finds a registered filter
 * by key, parses a mail with the given extra headers and returns the filter's outcome. Each test
 * sets a matching header against one that doesn't match, or against a near miss.
 */
package com.rentavan.jira.emh.module.msgfilter;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.JiraApplicationContext;
import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each bundled message filter, as the plug-in registers it,
 * judges a mail it is made for with the runtime configuration the plug-in builds for a profile whose
 * default project mapping says what to do (as the project mapping screen sets it).
 */
public class MessageFilterVerdictTest
{
	/**
	 * Built once in start and used by every verdict, so all tests see the same actions.
	 */
	private static IJEMHRuntimeConfig gConfig;

	@BeforeClass
	public static void start() throws Exception
	{
		StartedHost.fresh();
		JEMHProfileEntity profile = ConfigFixture.createProfileMappedToTest("filters");
		JEMHProjectEmailConfEntity email = ConfigFixture.defaultMapping(profile).getEmailConfig();
		// Comma-separated pairs of precedence value and action. The tests expect bulk to be
		// dropped, junk to be forwarded and list to be dropped with the group exited.
		email.setPrecedenceActions("bulk=drop,junk=forward,list=dropAndExit");
		email.setXspamFlagAction("drop");
		email.setFingerprintAction("forward");
		// Only a header name is given, with no value.
		email.setDropActionCustomHeaders("X-Build-Bot");
		email.save();
		// Saved after the email settings, so the runtime config carries these actions.
		gConfig = ConfigFixture.save(profile);
	}

	private static ProcessingOutcome verdict(String filterKey, String headers) throws Exception
	{
		for (IJEMHMessageFilterProvider filter : StartedHost.component(JEMHModuleFactory.class).getMessageFilterProviders())
		{
			if (filter.getKey().equals(filterKey))
			{
				// Each extra header must end in CRLF; the following CRLF closes the header block
				// before the body. Null is passed for two arguments.
				return filter.filter(InboundMail.parse("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: a mail\r\n" + headers
						+ "\r\nThe body.\r\n"), gConfig, null, null, new InboundMailProcessingReport());
			}
		}
		throw new AssertionError("no filter " + filterKey);
	}

	@Test
	public void anExchangeAutoReplyIsDropped() throws Exception
	{
		String autoReply = "X-Auto-Response-Suppress: All\r\nX-MS-Exchange-Inbox-Rules-Loop: jira@example.com\r\n";
		// Both headers together are dropped, while the suppress header alone is let through.
		assertEquals(ProcessingOutcome.DROPPED, verdict("jemh-exchange-autoresponse", autoReply));
		assertEquals(ProcessingOutcome.CAN_HANDLE, verdict("jemh-exchange-autoresponse", "X-Auto-Response-Suppress: All\r\n"));
	}

	@Test
	public void aBulkMailIsDroppedOrForwardedAsTheProfileSays() throws Exception
	{
		assertEquals(ProcessingOutcome.DROPPED, verdict("jemh-precedence", "Precedence: bulk\r\n"));
		assertEquals(ProcessingOutcome.FORWARDED, verdict("jemh-precedence", "Precedence: junk\r\n"));
		// an auto-reply takes the bulk action whatever its precedence
		assertEquals(ProcessingOutcome.DROPPED, verdict("jemh-precedence", "Precedence: junk\r\nAuto-Submitted: auto-replied\r\n"));
		// The list action gives its own outcome, which is distinct from a plain drop.
		assertEquals(ProcessingOutcome.DROP_AND_EXIT_GROUP, verdict("jemh-precedence", "Precedence: list\r\n"));
		// A precedence value that isn't in the list is let through.
		assertEquals(ProcessingOutcome.CAN_HANDLE, verdict("jemh-precedence", "Precedence: first-class\r\n"));
		// The auto-reply header without any precedence header is let through, unlike with junk
		// precedence.
		assertEquals(ProcessingOutcome.CAN_HANDLE, verdict("jemh-precedence", "Auto-Submitted: auto-replied\r\n"));
	}

	@Test
	public void spamLoopsAndBouncesTakeTheirVerdict() throws Exception
	{
		assertEquals(ProcessingOutcome.DROPPED, verdict("jemh-x-spam-flag", "X-Spam-Flag: YES\r\n"));
		assertEquals(ProcessingOutcome.CAN_HANDLE, verdict("jemh-x-spam-flag", "X-Spam-Flag: NO\r\n"));
		// The host's own fingerprint: a mail that carries it is forwarded as fingerprintAction
		// says, and any other value is let through.
		String ours = StartedHost.component(JiraApplicationContext.class).getFingerPrint();
		assertEquals(ProcessingOutcome.FORWARDED, verdict("jemh-x-jira-fingerprint", "X-JIRA-FingerPrint: " + ours + "\r\n"));
		assertEquals(ProcessingOutcome.CAN_HANDLE, verdict("jemh-x-jira-fingerprint", "X-JIRA-FingerPrint: another-server\r\n"));
		// a bounce: blank content type and a null return path
		assertEquals(ProcessingOutcome.DROPPED, verdict("jemh-nondelivery", "Return-Path: <>\r\nContent-Type: \r\n"));
		// The same blank content type with a real return path is handled, so the empty return path
		// is what decides a bounce.
		assertEquals(ProcessingOutcome.CAN_HANDLE, verdict("jemh-nondelivery", "Return-Path: <fred@example.com>\r\nContent-Type: \r\n"));
	}

	@Test
	public void aMailWithAHeaderTheDropListNamesIsDropped() throws Exception
	{
		// an entry naming the header alone drops the mail whatever the header's value
		assertEquals(ProcessingOutcome.DROPPED, verdict("jemh-custom-message-filter", "X-Build-Bot: nightly\r\n"));
	}
}
