package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Finds the issues a mail belongs to through the message ids that Jira stores in its
 * 'notificationinstance' table, for the mail it sends and the mail it takes in. Unlike the host's
 * own lookup, every id named in In-Reply-To and References is tried, not only one, and ids are
 * matched with and without their angle brackets.
 */
public class JEMHMailThreadManager {

	private static final Logger LOG = Logger.getLogger(JEMHMailThreadManager.class);

	static final String NOTIFICATION_INSTANCE_ENTITY = "NotificationInstance";
	static final String MESSAGE_ID_FIELD = "messageid";
	static final String SOURCE_FIELD = "source";

	private static final Pattern BRACKETED_ID = Pattern.compile("<([^<>\\s]+)>");

	private final OfBizDelegator fOfBizDelegator;
	private final IssueManager fIssueManager;

	public JEMHMailThreadManager(OfBizDelegator ofBizDelegator, IssueManager issueManager) {
		fOfBizDelegator = ofBizDelegator;
		fIssueManager = issueManager;
	}

	/**
	 * @return the issues that the ids in the message's In-Reply-To and References headers are
	 *         stored against: those of In-Reply-To first, then those of References from the most
	 *         recent back; each issue once. Empty when none match.
	 */
	public List<Issue> getAssociatedIssueObjects(Message message) throws MessagingException {
		Set<String> ids = new LinkedHashSet<String>();
		ids.addAll(getIds(message.getHeader("In-Reply-To")));
		List<String> references = getIds(message.getHeader("References"));
		Collections.reverse(references);
		ids.addAll(references);

		Set<Issue> issues = new LinkedHashSet<Issue>();
		for (String anId : ids) {
			issues.addAll(findIssues(anId));
		}
		LOG.debug("Message ids " + ids + " are associated with " + issues.size() + " issue(s)");
		return new ArrayList<Issue>(issues);
	}

	/**
	 * @return the issue a previously seen mail of this message id is stored against, or null
	 */
	public Issue findIssueFromMessageId(String messageId) {
		Issue ret = null;
		if (messageId != null && messageId.trim().length() > 0) {
			String id = messageId.trim();
			Matcher m = BRACKETED_ID.matcher(id);
			if (m.find()) {
				id = m.group(1);
			}
			List<Issue> found = findIssues(id);
			if (!found.isEmpty()) {
				ret = found.get(0);
			}
		}
		return ret;
	}

	/**
	 * The ids in the header values: each bracketed token, or a bare value as a whole.
	 */
	private List<String> getIds(String[] headerValues) {
		List<String> ret = new ArrayList<String>();
		if (headerValues != null) {
			for (String aValue : headerValues) {
				if (aValue == null || aValue.trim().isEmpty()) {
					continue;
				}
				Matcher m = BRACKETED_ID.matcher(aValue);
				boolean any = false;
				while (m.find()) {
					ret.add(m.group(1));
					any = true;
				}
				if (!any && aValue.trim().indexOf(' ') == -1) {
					ret.add(aValue.trim());
				}
			}
		}
		return ret;
	}

	/**
	 * @param id a message id without angle brackets
	 */
	private List<Issue> findIssues(String id) {
		Set<Issue> ret = new LinkedHashSet<Issue>();
		for (String aForm : new String[] { "<" + id + ">", id }) {
			List<GenericValue> rows = fOfBizDelegator.findByAnd(NOTIFICATION_INSTANCE_ENTITY, Collections.singletonMap(MESSAGE_ID_FIELD, aForm));
			if (rows == null) {
				continue;
			}
			for (GenericValue aRow : rows) {
				Long issueId = aRow.getLong(SOURCE_FIELD);
				if (issueId != null) {
					Issue issue = fIssueManager.getIssueObject(issueId);
					if (issue != null) {
						ret.add(issue);
					}
				}
			}
		}
		return new ArrayList<Issue>(ret);
	}
}
