package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;

import java.io.IOException;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Checks incoming messages to make sure they are not too big, and that issues
 * beyond a certain comment count don't have more comments added. Generally
 * this is a denial of service attack preventative and anti-email-loop measure.
 */

public class CommentCountOrSizeFilter extends AbstractJEMHMessageFilter {
	private static final Logger LOG = Logger.getLogger(CommentCountOrSizeFilter.class);
	/**
	 * Holds the reason from the last check that tripped. A call where nothing trips leaves the
	 * earlier text in place.
	 */
	private String                              fReason                      = null;

	@Override
	public String getName() {
		return "Comment size or number limit filter";
	}

	@Override
	public String getReason() {
		return fReason;
	}

	@Override
	public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector, Issue issue, IJEMHInboundReport report) throws FilterFailureException {
		// CAN_HANDLE stays unless a size or count limit is exceeded or the body cannot be read.
		ProcessingOutcome result = ProcessingOutcome.CAN_HANDLE;

		// get values into local variables
		String limitExceededAction = config.getIssueCommentLimitExceededAction();
		int commentSizeMaximum = config.getDefaultIssueCommentSizeLimitKb();
		int jiraCharacterLimit = -1;
		ApplicationProperties ap = ComponentAccessor.getApplicationProperties();
		jiraCharacterLimit = Integer.parseInt(ap.getDefaultBackedString(APKeys.JIRA_TEXT_FIELD_CHARACTER_LIMIT));

		try {
			EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config);
			String rawComment = mu.getBody(message, issue);
			boolean limitsExceededByJemh = false;
			boolean limitsExceededByJira = false;

			// test for size limits exceeded by JEMH or JIRA
			if (rawComment != null) {
				// A limit of 0 turns that check off. Each limit is compared with the body length
				// in characters, so a null body trips neither.
				limitsExceededByJemh = (commentSizeMaximum != 0 && rawComment.length() > commentSizeMaximum);
				limitsExceededByJira = (jiraCharacterLimit != 0 && rawComment.length() > jiraCharacterLimit);
			}

			// When both limits are exceeded, the reason names only the JEMH limit.
			if (limitsExceededByJemh || limitsExceededByJira) {
				// One or the other has been exceeded
				fReason = "Comment size (" + rawComment.length() + " characters) exceeds " + (limitsExceededByJemh ? "JEMH limit: " + commentSizeMaximum : "JIRA limit: " + jiraCharacterLimit);

				// We should either forward, reject or truncate
				if (limitExceededAction.equals("forward")) {
					// Forward
					result = ProcessingOutcome.FORWARDED;
				} else if (limitExceededAction.equals("reject")) {
					// Reject
					result = ProcessingOutcome.REJECTED;
				} else if (limitExceededAction.equals("truncate")) {
					// Truncate - the CAN_HANDLE result lets processing continue
					result = ProcessingOutcome.CAN_HANDLE;
				} else {
					// log error for unknown enumeration value
					LOG.error("Unknown value for limitExceededAction: " + limitExceededAction);
					// An unrecognised action forwards the message rather than letting the
					// oversized message through.
					result = ProcessingOutcome.FORWARDED;
				}
			}
		} catch (MessagingException e) {
			// Forward on, we couldn't test the content size
			result = ProcessingOutcome.FORWARDED;
			fReason = "CommentQtyOrSizeFilter: MessagingException, failed to get email body: " + e.getLocalizedMessage();
			LOG.error(fReason, e);
		} catch (IOException e) {
			// Forward on, we couldn't test the content size
			result = ProcessingOutcome.FORWARDED;
			fReason = "CommentQtyOrSizeFilter: IOException, failed to get email body: " + e.getLocalizedMessage();
			LOG.error(fReason, e);
		}

		// Next check for the number of comments existing on the issue (if we haven't already failed the previous check)
		if (issue != null && result.equals(ProcessingOutcome.CAN_HANDLE)) {
			CommentManager cmgr = ComponentAccessor.getCommentManager();
			List<Comment> comments = null;

			// The issue may not be written to the DB yet, only fetch comments of created issues
			if (issue.isCreated()) {
				// For an issue that is not created yet, comments stays null, which skips the count
				// check below.
				comments = cmgr.getComments(issue);
			}

			int commentCountMaximum =  config.getDefaultIssueCommentLimit();
			// Zero or a negative limit means no count limit, and the else branch only logs this.
			if (commentCountMaximum > 0) {
				// The count must be strictly greater than the limit. An issue holding exactly the
				// limit still accepts the message.
				if (comments != null && comments.size() > commentCountMaximum) {
					// We exceeded the number of comments on the issue as it exists currently

					// We should either forward or reject
					fReason = "There are " + comments.size() + " comments already against the issue [" + issue.getKey() + "] which exceeds the configured default: " + commentCountMaximum;
					// Only forward and reject change the result here. For "truncate" or any other
					// action the reason is set but the result stays CAN_HANDLE.
					if (limitExceededAction.equals("forward")) {
						// Forward
						result = ProcessingOutcome.FORWARDED;
					} else if (limitExceededAction.equals("reject")) {
						// Reject
						result = ProcessingOutcome.REJECTED;
					}
				}
			} else {
				// Unlimited comments on issue
				LOG.info("Issue comment limit is set to 0, unlimited number of comments allowed");
			}
		}
		return result;
	}

	@Override
	public String getKey() {
		return "jemh-comment-count-or-size";
	}

	public String getDescription() {
		return "Checks incoming messages for specific limits, regarding size, and comment count on an issue.  This is a denial of service attack preventative and anti-email-loop measure.";
	}
}
