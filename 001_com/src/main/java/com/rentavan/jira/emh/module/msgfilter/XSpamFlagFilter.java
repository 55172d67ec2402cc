/*
 * Decides whether an inbound message may be handled, based on its X-Spam-Flag header and the
 * configured spam handling. `filter` scans every X-Spam-Flag value for "YES", ignoring case. On a
 * match it picks allow, drop or forward from the runtime config, falling back to forward when none
 * is set. For drop and forward it records a reason that `getReason` returns afterwards.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class XSpamFlagFilter extends AbstractJEMHMessageFilter {
	private static final Logger LOG = Logger.getLogger(XSpamFlagFilter.class);

	private static final String YES = "YES";
	private static final String X_SPAM_FLAG = "X-Spam-Flag";

	/**
	 * Set only by the drop and forward branches of `filter` and kept across calls, so `getReason`
	 * reports the text from the most recent such outcome.
	 */
	private String fReason = null;

	@Override
	public String getName() {
		return "X-Spam-Flag filter";
	}

	@Override
	public String getReason() {
		return fReason;
	}

	@Override
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome filter(Message message, IJEMHRuntimeConfig configuration,
			MessageHandlerErrorCollector messageHandlerErrorCollector,
			Issue originalIssue, IJEMHInboundReport inboundReport) throws FilterFailureException {
		
		// The default outcome covers several cases: no X-Spam-Flag header, no "YES" value,
		// handling set to allow, or a header read that fails.
		IJEMHFPAuditEventEntiyDef.ProcessingOutcome status = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE;
		IJEMHDataTypes.SpamHandling handling = configuration.getXspamFlagHandling();

		if (handling == null) {
			handling = IJEMHDataTypes.SpamHandling.forward;
		}

		try {
				// A message can carry the header several times. For example, values ["no", "Yes"]
				// still count as a spam hit.
				String[] values = message.getHeader(X_SPAM_FLAG);
				if (values != null) {
					boolean matched = false;
					// There is no break, so every value gets its own log line, even after a match.
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null && values[i].equalsIgnoreCase(YES)) {
							LOG.info("Message marked as spam via header: " + X_SPAM_FLAG + ": " + YES);
							matched = true;
						} else {
							LOG.info("Message NOT marked as spam via header: " + X_SPAM_FLAG + ": " + values[i] + ", expected " + YES);
						}
					}
					
					if (matched) {
						if (handling == IJEMHDataTypes.SpamHandling.allow) {
							status = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE;
							LOG.info("Message is marked as spam but "+X_SPAM_FLAG+" filter set to allow.");
						} else if (handling == IJEMHDataTypes.SpamHandling.drop) {
							status = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROPPED;
							fReason = "Message was marked as a spam hit, configured to drop silently";
						} else if (handling == IJEMHDataTypes.SpamHandling.forward) {
							status = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED;
							fReason = "Message was marked as a spam hit, configured to forward";
						}
					}
				}
		} catch (MessagingException me) {
			LOG.error(me.getLocalizedMessage());
		}
		return status;
	}

	@Override
	public String getKey() {
		return "jemh-x-spam-flag";
	}

	public String getDescription() {
		return "Filter to weed out X-Spam-Flag mails";
	}

	@Override
	public boolean isLateRunning() {
		return true;
	}
}
