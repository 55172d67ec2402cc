/*
 * Catches mails whose subject carries a directive set token and hands the token to the injected
 * directive set processor. The mail is then dropped whether or not processing succeeded, so it
 * goes no further. Mails without a token, and mails whose subject can't be read or whose
 * processing throws, pass through as CAN_HANDLE, with any failure kept as the reason.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.service.DirectiveSetException;
import com.rentavan.jira.emh.service.DirectiveSetResult;
import com.rentavan.jira.emh.service.IJEMHDirectiveSetProcessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Filter that intercepts Directive Set replies and processes them.
 */
public class DirectiveSetReplyFilter extends AbstractJEMHMessageFilter {

	private static final Logger LOG = Logger.getLogger(DirectiveSetReplyFilter.class);
	private final IJEMHDirectiveSetProcessor fJemhDirectiveSetProcessor;
	private String fReason;

	public DirectiveSetReplyFilter(IJEMHDirectiveSetProcessor jemhDirectiveSetProcessor) {
		fJemhDirectiveSetProcessor = jemhDirectiveSetProcessor;
	}

	@Override
	public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector, Issue relatedIssueIfAny, IJEMHInboundReport fReport) {
		ProcessingOutcome ret = ProcessingOutcome.CAN_HANDLE;

		try {
			String subject = message.getSubject();
			// Matches the literal JEMH_TOKEN= followed by at least 60 lowercase hex characters, so
			// uppercase hex does not match; a null subject is matched as the empty string and so
			// never matches.
			Pattern pattern = Pattern.compile("JEMH_TOKEN=([a-f0-9]{60,})");
			Matcher matcher = pattern.matcher(subject != null ? subject : "");

			if (matcher.find()) {
				// group() is the whole match including the JEMH_TOKEN= prefix, so the token is cut
				// out after the first equals sign, while the full match goes into the success
				// reason.
				final String m = matcher.group();
				final String token = StringUtils.substringAfter(m, "=");

				LOG.info("Directive Set token found in subject");
				final DirectiveSetResult result = fJemhDirectiveSetProcessor.invoke(token);
				if (IJEMHDirectiveSetProcessor.StatusType.SUCCESS.equals(result.getStatus())) {
					LOG.debug(result.getMessage());
					fReason = "Email found and processed mail with DirectSet token: " + m;
				} else {
					LOG.debug(result.getMessage());
					fReason = "Processing DirectiveSet failed: " + result.getMessage();
				}
				// Set after both branches, so a failed processing result is dropped just like a
				// successful one.
				ret = ProcessingOutcome.DROPPED;
			}
		} catch (MessagingException | DirectiveSetException e) {
			fReason = "Unexpected Exception: " + e.getMessage();
			LOG.error(e.getMessage());
		}

		return ret;
	}

	@Override
	public String getName() {
		return "Directive Set Reply filter";
	}

	@Override
	public String getReason() {
		return fReason;
	}

	@Override
	public String getKey() {
		return "jemh-directive-set-reply";
	}

	public String getDescription() {
		return "Intercepts Directive Set Reply and process";
	}

	@Override
	public boolean isLateRunning() {
		return false;
	}

}
