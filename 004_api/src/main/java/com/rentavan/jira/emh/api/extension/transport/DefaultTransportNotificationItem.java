/*
 * Holds the values of one outbound transport message, fixed at construction and read back through
 * the ITransportNotificationItem getters. The two shorter constructors lead into the full one. The
 * entity constructor converts the stored type name to the enum and the comma-joined recipient
 * string to an array, then calls the subject-less constructor, which supplies a null subject and a
 * notification scheme id of 0.
 */
package com.rentavan.jira.emh.api.extension.transport;

import com.rentavan.jira.emh.api.ao.IJEMHTransportItemEntityDef;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;

/**
 * Default implementation of a transport notification item to be sent.
 * 
 */
public class DefaultTransportNotificationItem implements ITransportNotificationItem {

	private String fSubject = null;
	private String fContent = null;
	private TransportContentType fType = null;
	private String fTransportKey = null;
	private int fTransportConfigId = 0;
	private String[] fUsersToNotify = null;
	private boolean fSendImmediately = false;

	/**
	 * Unlike the fields above, these have no initialiser. Every constructor path sets them, and
	 * the scheme id is set to 0 when none is given.
	 */
	private long fIssueEventId;
	private String fIssueKey;
	private long fNotificationSchemeId;
	private long fProjectId;

	public DefaultTransportNotificationItem(final IJEMHTransportItemEntityDef entityDef) {
		// TransportContentType.valueOf needs the stored type to match an enum name exactly, html
		// or text. Any other string throws IllegalArgumentException, and null throws
		// NullPointerException. Recipient keys are split on commas with no trimming, so "a, b"
		// gives "a" and " b".
		this(entityDef
			.getContent(), 
				TransportContentType.valueOf(entityDef
				.getType()), entityDef
				.getTransportKey(), entityDef
				.getTransportConfigId(), entityDef
				.getIssueEventId(), entityDef
				.getIssueKey(), entityDef
				.getProjectId(), entityDef
				.getRecipientUserKeys() != null ? entityDef
					.getRecipientUserKeys()
					.split(",") : null, entityDef
				.isSendImmediately());
	}

	public DefaultTransportNotificationItem(final String content,
			final TransportContentType type, final String transportKey, final int transportConfigId, final long issueEventId,
			final String issueKey, final long projectId, final String[] recipientUserKeys,
			final boolean sendImmediately) {
		// Items built this way carry no subject and a notification scheme id of 0, so getSubject
		// returns null.
		this(null, content, type, transportKey, transportConfigId, 0l, issueEventId, issueKey, projectId, recipientUserKeys, sendImmediately);
	}

	public DefaultTransportNotificationItem(final String subject,
			final String content, final TransportContentType type, final String transportKey, final int transportConfigId, final long notificationSchemeId, final long issueEventId,
			final String issueKey, final long projectId, final String[] recipientUserKeys,
			final boolean sendImmediately) {
		// Subjects over 255 characters are cut to their first 255. A 300-character subject keeps
		// characters 0 to 254, and one of exactly 255 is kept whole.
		String titleTruncated = subject;
		if (subject != null && subject.length() > 255) {
			titleTruncated = subject.substring(0, 255);
		}
		this.fSubject = titleTruncated;
		this.fContent = content;
		this.fType = type;
		this.fTransportKey = transportKey;
		this.fTransportConfigId = transportConfigId;
		this.fNotificationSchemeId = notificationSchemeId;
		this.fIssueEventId = issueEventId;
		this.fIssueKey = issueKey;
		this.fProjectId = projectId;
		// The recipient array is copied, so later changes to the caller's array do not reach this
		// item. A null array leaves the field null rather than empty.
		if (recipientUserKeys != null) {
			fUsersToNotify = new String[recipientUserKeys.length];
			System.arraycopy(recipientUserKeys, 0, fUsersToNotify, 0, recipientUserKeys.length); 
		}
		this.fSendImmediately = sendImmediately;
	}

	@Override
	public String getSubject() {
		return this.fSubject;
	}

	/**
	 * @return the fContent
	 */
	@Override
	public String getContent() {
		return this.fContent;
	}

	/**
	 * @return the fTransportKey
	 */
	@Override
	public String getTransportKey() {
		return this.fTransportKey;
	}

	/**
	 * @return the transportConfigId
	 */
	@Override
	public int getTransportConfigId() {
		return this.fTransportConfigId;
	}

	/**
	 * @return the fUsersToNotify
	 */
	@Override
	public String[] getRecipientUserKeys() {
		// Returns the field itself, not a copy, so a caller that edits the array changes this
		// item's recipients.
		return this.fUsersToNotify;
	}

	/**
	 * @return the fType
	 */
	@Override
	public TransportContentType getType() {
		return this.fType;
	}

	/**
	 * @return the fSendImmediately
	 */
	@Override
	public boolean isSendImmediately() {
		return this.fSendImmediately;
	}

	/**
	 * @return the fIssueEventId
	 */
	@Override
	public long getIssueEventId() {
		return fIssueEventId;
	}

	@Override
	public String getIssueKey() {
		return fIssueKey;
	}

	@Override
	public long getNotificationSchemeId() {
		return fNotificationSchemeId;
	}

	@Override
	public long getProjectId() {
		return fProjectId;
	}
}
