package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Purpose of this filter is to filter auto responses from Exchange servers.
 * This looks for the headers: X-Auto-Response-Suppress and
 * X-MS-Exchange-Inbox-Rules-Loop and once both are encountered, the message is dropped
 */

public class ExchangeAutoResponseFilter extends AbstractJEMHMessageFilter {

	public static final String KEY 	= "jemh-exchange-autoresponse";
	private static final String AUTO_SUPPRESS_HEADER = "X-Auto-Response-Suppress";
	private static final String INBOX_RULES_LOOP = "X-MS-Exchange-Inbox-Rules-Loop";

	/**
	 * Returns the key which uniquely identifies this module.
	 */
	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public String getName() {
		return "Exchange Auto Response filter";
	}

	public String getDescription() {
		return "Filters emails which contain both the X-Auto-Response-Suppress and X-MS-Exchange-Inbox-Rules-Loop headers";
	}

	@Override
	public String getReason() {
		// The reason text is fixed and does not depend on whether the last message was dropped.
		return "Message contained headers: "+AUTO_SUPPRESS_HEADER+" and "+INBOX_RULES_LOOP;
	}

	@Override
	public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config,
			MessageHandlerErrorCollector errorCollector, Issue relatedIssueIfAny,
			IJEMHInboundReport report) throws FilterFailureException {
		ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;

		// A null message passes through as CAN_HANDLE.
		if (message != null) {
			try {
				// Look for the headers, if both are found then
				// drop the message
				String[] suppressHeaderVals = message.getHeader(AUTO_SUPPRESS_HEADER);
				String[] inboxLoopVals = message.getHeader(INBOX_RULES_LOOP);
				// Only the presence of both headers matters. Their values are not inspected.
				if (suppressHeaderVals != null
						&& suppressHeaderVals.length > 0
						&& inboxLoopVals != null
						&& inboxLoopVals.length > 0) {
					outcome = ProcessingOutcome.DROPPED;
				}

			} catch (MessagingException e) {
				// A header read failure aborts filtering with FilterFailureException instead of
				// choosing an outcome.
				throw new FilterFailureException(e);
			}
		}
		return outcome;
	}
}
