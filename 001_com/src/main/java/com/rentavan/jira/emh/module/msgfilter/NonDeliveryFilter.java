/*
 * Detects delivery failure reports and drops them, checking the message itself first and then each
 * sub-message that MailAttHelper extracts, stopping at the first bounce. isBounnce reads the
 * metadata field that filter sets at the start of each call, so filter has to set it before
 * calling isBounnce; isBounnce also records the reason later returned by getReason. When a bounce
 * is found the body is logged at debug level, and a failure to read headers, sub-parts or body
 * forwards the message instead of dropping it.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.MailAttHelper;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Filter that finds Non-Delivery messages and returns DROPPED
 * since we don't want to create non-delivery issues.
 */
public class NonDeliveryFilter extends AbstractJEMHMessageFilter {

	private static final Logger LOG = Logger.getLogger(NonDeliveryFilter.class);
	public static final String JEMH_NON_DELIVERY_KEY = "jemh-nondelivery";
	public static final String NAME = "Non-delivery filter";

	private String                              fReason                      = null;
	/**
	 * Metadata of the message being filtered, refreshed on every filter call; isBounnce puts its
	 * subject into the reason text.
	 */
	private IJEMHMessageMetaData fMetaData;

	public NonDeliveryFilter() {
	}

	@Override
	public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector,
			Issue relatedIssueIfAny, IJEMHInboundReport fReport) throws FilterFailureException {
		// Has to be set before isBounnce runs, because isBounnce dereferences it when it finds a
		// delivery-status report.
		fMetaData = config.getMessageMetaData();
		ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;

		try {
			// top level
			boolean isBounce = isBounnce(message);

			// Sub level
			if (!isBounce) {
				List<Message> messages = MailAttHelper.getMessageSubParts(message);
				for (Message aMessage : messages) {
					if (isBounnce(aMessage)) {
						isBounce = true;
						break;
					}
				}
			}

			if (isBounce) {
				outcome = ProcessingOutcome.DROPPED;

				// dump the email from this class for debugging
				EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config);
				// The body is read only to log it; if reading it throws, the outcome changes from
				// DROPPED to FORWARDED in the handlers below.
				String content = mu.getBody(message, relatedIssueIfAny);
				if (content != null) {
					LOG.debug("\n----------------- Non-Delivery Message dropped -----------------:\n" + content + "\n-----------------");
				}
			}
		} catch (MessagingException e) {
			// A read failure forwards the message rather than dropping it, and fReason is left
			// unchanged.
			outcome = ProcessingOutcome.FORWARDED;
			LOG.error("MessagingException during filter: " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			outcome = ProcessingOutcome.FORWARDED;
			LOG.error("IOException during filter: " + e.getLocalizedMessage(), e);
		}
		return outcome;
	}

	/*
	 * Determine whether the message is a non-deliverable message - we
	 * determine this by looking at:
	 * 1.	mail header "Content-Type" == "multipart/report", with DSN
	 *      "report-type=delivery-status"
	 * 2.   For a blank Content-Type, a null return path: http://en.wikipedia.org/wiki/Bounce_message
	 * 
	 * @return	true if the message is a non-deliverable email
	 */
	boolean isBounnce(Message message) throws MessagingException {
		boolean bounce = false;

		// Only the first Content-Type value is examined; when the header is absent altogether
		// neither test below runs and the message is not treated as a bounce.
		String[] hdrs = message.getHeader("Content-Type");
		if (hdrs != null && hdrs.length > 0) {
			String hdr = hdrs[0];
			if (TextUtils.stringSet(hdr)) {
				// Lowercasing makes both substring checks case-insensitive: for example,
				// Multipart/Report; Report-Type=Delivery-Status counts as a bounce, while
				// multipart/report; report-type=disposition-notification does not.
				String lc = hdr.toLowerCase();
				if (lc.indexOf("multipart/report") != -1) {
					if (lc.indexOf("report-type=delivery-status") != -1) {
						fReason = "Message is a multipart/report of report-type: delivery-status"
								+ (fMetaData.getSubject() != null ? ", subject: " + fMetaData.getSubject() : "");
						bounce = true;
					}
				}
			} else {
				// Null return path
				hdrs = message.getHeader("Return-Path");
				if (hdrs != null && hdrs.length > 0) {
					// Any one Return-Path value exactly equal to <>, with no surrounding spaces,
					// is enough to mark a bounce.
					for (int i = 0; i < hdrs.length; i++) {
						if (hdrs[i] != null) {
							// bounce messages have no return path themselves
							if (hdrs[i].equals("<>")) {
								fReason = "Message has a null return path - see http://en.wikipedia.org/wiki/Bounce_message#Causes_of_a_bounce_message";
								bounce = true;
								break;
							}
						}
					}
				}
			}
		}

		return bounce;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getReason() {
		return fReason;
	}

	@Override
	public String getKey() {
		return JEMH_NON_DELIVERY_KEY;
	}

	public String getDescription() {
		return "Intercepts non-delivery messages from mailservers";
	}

}
