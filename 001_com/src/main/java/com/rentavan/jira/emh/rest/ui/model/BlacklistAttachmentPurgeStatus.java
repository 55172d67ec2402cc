/*
 * Progress snapshot for an attachment purge, which JAXB maps through its accessors. A new bean
 * reports STARTING with empty start and completion strings. It reports zero deletions, zero bytes
 * and zero percent, and its last key and exception are null. Nothing here moves the status between
 * states: callers set each field directly.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Full status of the attachment purge operation.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class BlacklistAttachmentPurgeStatus {
	/**
	 * The enum has three states and none marks completion. A caller must set NOT_RUNNING after a
	 * purge ends.
	 */
	public enum PURGE_STATUS {
		NOT_RUNNING,
		RUNNING,
		STARTING,
	}

	private PURGE_STATUS status = PURGE_STATUS.STARTING;
	/**
	 * Empty strings rather than null, so a fresh status serialises these fields as blank instead
	 * of leaving them out.
	 */
	private String started = "";
	private String completed = "";

	private int attachmentsDeleted = 0;
	/**
	 * A long, so byte totals past the int range of attachmentsDeleted's type still fit.
	 */
	private long deletedBytes = 0;
	/**
	 * Null until the purge records a key, and exception stays null unless a failure text is
	 * stored.
	 */
	private String lastProcessedKey = null;

	private String exception = null;

	private int percentOverall;

	public PURGE_STATUS getStatus() {
		return status;
	}

	public void setStatus(PURGE_STATUS status) {
		this.status = status;
	}
	
	public String getStarted() {
		return started;
	}
	
	public void setStarted(String started) {
		this.started = started;
	}
	
	public String getCompleted() {
		return completed;
	}
	
	public void setCompleted(String completed) {
		this.completed = completed;
	}

	public int getAttachmentsDeleted() {
		return attachmentsDeleted;
	}

	public void setAttachmentsDeleted(int attachmentsDeleted) {
		this.attachmentsDeleted = attachmentsDeleted;
	}

	public long getDeletedBytes() {
		return deletedBytes;
	}

	public void setDeletedBytes(long deletedBytes) {
		this.deletedBytes = deletedBytes;
	}

	public String getLastProcessedKey() {
		return lastProcessedKey;
	}

	public void setLastProcessedKey(String lastProcessedKey) {
		this.lastProcessedKey = lastProcessedKey;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public int getPercentOverall() {
		return percentOverall;
	}

	public void setPercentOverall(int percentOverall) {
		this.percentOverall = percentOverall;
	}

}
