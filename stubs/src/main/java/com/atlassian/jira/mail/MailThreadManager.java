/* Host stand-in (stubs/): Jira's MailThreadManager; only the members this plug-in calls. */
package com.atlassian.jira.mail;

import javax.mail.Message;
import com.atlassian.jira.issue.Issue;

public interface MailThreadManager
{

	public enum MailAction
	{
		ISSUE_CREATED_FROM_EMAIL, ISSUE_COMMENTED_FROM_EMAIL
	}

	Issue getAssociatedIssueObject(Message message);

	/**
	 * Sets the threading headers (Message-ID, In-Reply-To, References) of a notification about the issue.
	 */
	void threadNotificationEmail(com.atlassian.mail.Email email, Issue issue);

	void storeIncomingMessageId(String messageId, String senderAddress, Issue issue, MailAction action);

	/**
	 * @return how many stored message references of the issue were removed
	 */
	int removeAssociatedEntries(Long issueId);
}
