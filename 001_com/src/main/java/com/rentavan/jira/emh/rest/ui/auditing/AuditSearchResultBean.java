/*
 * An immutable bean that turns one audit event entity into a single audit search result row for
 * XML or JSON output. The constructor copies the scalar values straight across and formats the
 * creation date for the user's locale. It also splits the three comma-separated issue fields into
 * arrays, so each list goes out as a list and not as a single string.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.ArrayUtils;

/** Represents a single entry in the audit search results */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AuditSearchResultBean
{
	/**
	 * Field access means these private final fields are serialized directly, with no getters or
	 * setters needed.
	 */
	private final long id;
	private final String date;
	private final String from;
	private final String subject;
	private final String[] createdIssues;
	private final String[] commentedIssues;
	private final String[] updatedIssues;
	private final String processOutcome;
	private final String status;
	private final String exception;
	private final boolean preprocessed;
	private final boolean forwarded;
	private final boolean reprocessed;
	private final boolean rejected;
	
	public AuditSearchResultBean(JEMHAuditEventEntity entity)
	{
		super();
		this.id = entity.getID();
		// When the entity has no creation time, the current time is formatted instead, so a row
		// never goes out without a date.
		this.date = entity.getCreated() != null ? EMHDateUtils.formatForUserLocale(entity.getCreated()) : EMHDateUtils.formatForUserLocale(System.currentTimeMillis());
		this.from = entity.getFromAddress();
		this.subject = entity.getEmailSubject();;
		// For example, "ABC-1,ABC-2" becomes ["ABC-1", "ABC-2"]. A null value becomes an empty
		// array rather than null, and the same rule holds for the commented and updated fields
		// below.
		this.createdIssues = entity.getCreatedIssues() != null ? entity.getCreatedIssues().split(",") : ArrayUtils.EMPTY_STRING_ARRAY;
		this.commentedIssues = entity.getCommentedIssues() != null ? entity.getCommentedIssues().split(",") : ArrayUtils.EMPTY_STRING_ARRAY;;
		this.updatedIssues = entity.getUpdatedIssues() != null ? entity.getUpdatedIssues().split(",") : ArrayUtils.EMPTY_STRING_ARRAY;;
		this.processOutcome = entity.getProcessOutcome();
		this.status = entity.getStatus();
		this.exception = entity.getException();
		this.preprocessed = entity.isPreprocessed();
		this.forwarded = entity.isForwarded();
		this.reprocessed = entity.isReprocessed();
		this.rejected = entity.isRejected();
	}

}
