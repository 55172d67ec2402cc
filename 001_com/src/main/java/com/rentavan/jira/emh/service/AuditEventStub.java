/*
 * Implements the audit event entity definition with no state at all. Every setter ignores its
 * argument, and every getter returns its type's default: null for objects, false for booleans and
 * 0 for numbers. Values written through an instance are never read back, so it can be passed
 * wherever an IJEMHFPAuditEventEntiyDef is expected without this object recording anything.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.sql.Timestamp;

/**
 * The class has no fields, so instances share nothing and behave identically.
 */
public class AuditEventStub implements IJEMHFPAuditEventEntiyDef {

	/**
	 * Returns null rather than a timestamp, so code that formats the result has to handle null.
	 */
	@Override
	public Timestamp getCreated() {

		return null;
	}

	/**
	 * Discards the timestamp; a later getCreated still returns null.
	 */
	public void setCreated(final Timestamp created) {

	}

	public String getCreatedBy() {

		return null;
	}

	public void setCreatedBy(final String userId) {

	}

	public Timestamp getUpdated() {

		return null;
	}

	public void setUpdated(final Timestamp updated) {

	}

	public String getUpdatedBy() {

		return null;
	}

	public void setUpdatedBy(final String userId) {

	}

	/**
	 * setProcessingTime(250) followed by getProcessingTime() returns 0, because the millis value
	 * is not kept.
	 */
	public void setProcessingTime(final int millis) {

	}

	public int getProcessingTime() {

		return 0;
	}

	@Override
	public void setProject(final String key) {

	}

	public String getProject() {

		return null;
	}

	public void setIssueKey(final String issueKey) {

	}

	public String getIssueKey() {

		return null;
	}

	@Override
	public void setEmailSubject(final String subject) {

	}

	public String getEmailSubject() {

		return null;
	}

	@Override
	public void setFromAddress(final String address) {

	}

	public String getFromAddress() {

		return null;
	}

	public void setFromDomain(final String domain) {

	}

	public String getFromDomain() {

		return null;
	}

	@Override
	public void setToAddress(final String address) {

	}

	public String getToAddress() {

		return null;
	}

	@Override
	public void setCcAddress(final String csv) {

	}

	public String getCcAddress() {

		return null;
	}

	/**
	 * Boolean flags such as this one read false regardless of any earlier setHintSent(true) call.
	 */
	public boolean isHintSent() {

		return false;
	}

	public void setHintSent(final boolean hintSent) {

	}

	public void setProcessedOK(final boolean ok) {

	}

	public boolean isProcessedOK() {

		return false;
	}

	public void setRejected(final boolean wasRejected) {

	}

	public boolean isRejected() {

		return false;
	}

	public void setForwarded(final boolean wasForwarded) {

	}

	public boolean isForwarded() {

		return false;
	}

	@Override
	public void setException(final String ex) {

	}

	public String getException() {

		return null;
	}

	public void setHandled(final boolean b) {

	}

	public boolean isHandled() {

		return false;
	}

	public void setCanHandle(final boolean b) {

	}

	public boolean isCanHandle() {

		return false;
	}

	public void setDoDelete(final boolean doDelete) {

	}

	public boolean isDoDelete() {

		return false;
	}

	public void setFieldProcessor(final String name) {

	}

	public String getFieldProcessor() {

		return null;
	}

	/**
	 * The count setters ignore their size argument. setCreatedCount(3) followed by
	 * getCreatedCount() gives 0, and the same holds for the updated, commented and rejected
	 * counts.
	 */
	public void setCreatedCount(final int size) {

	}

	public int getCreatedCount() {

		return 0;
	}

	public void setUpdatedCount(final int size) {

	}

	public int getUpdatedCount() {

		return 0;
	}

	public void setCommentedCount(final int size) {

	}

	public int getCommentedCount() {

		return 0;
	}

	public void setRejectedCount(final int size) {

	}

	public int getRejectedCount() {

		return 0;
	}

	public void setNotifiedSender(final boolean b) {

	}

	public boolean isNotifiedSender() {

		return false;
	}

	public void setHintogramRecipient(final String string) {

	}

	public String getHintogramRecipient() {

		return null;
	}

	public int getAttachmentCount() {

		return 0;
	}

	@Override
	public void setAttachmentCount(final int count) {

	}

	@Override
	public void setFilterReason(final String reason) {

	}

	public String getFilterReason() {

		return null;
	}

	public void setFilterName(final String filter) {

	}

	public String getFilterName() {

		return null;
	}

	@Override
	public void setFilterAction(final String string) {

	}

	public String getFilterAction() {

		return null;
	}

	public void setJemhVersion(final String jemhVersion) {

	}

	public String getJemhVersion() {

		return null;
	}

	public void setJiraVersion(final String jiraVersion) {

	}

	public String getJiraVersion() {

		return null;
	}

	public void setJiraBuildNumber(final String buildNumber) {

	}

	public String getJiraBuildNumber() {

		return null;
	}

	/**
	 * The CSV issue list is dropped; getCreatedIssues returns null, not an empty string.
	 */
	public void setCreatedIssues(final String csv) {

	}

	public String getCreatedIssues() {

		return null;
	}

	public void setUpdatedIssues(final String csv) {

	}

	public String getUpdatedIssues() {

		return null;
	}

	public void setCommentedIssues(final String csv) {

	}

	public String getCommentedIssues() {

		return null;
	}

	/**
	 * A message length of any size, including values beyond int range, is accepted and discarded;
	 * getMessageSize returns 0.
	 */
	public void setMessageSize(final long length) {

	}

	public long getMessageSize() {

		return 0;
	}

	public void setRealRun(final boolean realRun) {

	}

	public boolean isRealRun() {

		return false;
	}

	/**
	 * Reports false for every instance.
	 */
	@Override
	public boolean isSigned() {

		return false;
	}

	public void setSigned(final boolean signed) {

	}

	public void setRejectReason(final String hintMessage) {

	}

	public String getRejectReason() {

		return null;
	}

	/**
	 * Id setters ignore the value. The matching getters return 0, which reads the same as an id
	 * stored as 0.
	 */
	public void setProcessOutcomeId(final int name) {

	}

	public int getProcessOutcomeId() {

		return 0;
	}

	public void setStatusId(final int id) {

	}

	public int getStatusId() {

		return 0;
	}

	public void setProcessOutcome(final String name) {

	}

	public String getProcessOutcome() {

		return null;
	}

	public void setStatus(final String status) {

	}

	public String getStatus() {

		return null;
	}

	public void setReport(final String report) {

	}

	public String getReport() {

		return null;
	}

	public int getProfileId() {

		return 0;
	}

	public void setProfileId(final int profileId) {

	}

	/**
	 * isReprocessed and isPreprocessed both return false, and their setters change nothing.
	 */
	public boolean isReprocessed() {

		return false;
	}

	public void setReprocessed(final boolean wasPreprocessed) {

	}

	public boolean isPreprocessed() {

		return false;
	}

	@Override
	public void setPreprocessed(final boolean b) {

	}

	/**
	 * No reprocessing timestamp is kept; getReprocDate returns null.
	 */
	public void setReprocDate(final Timestamp t) {

	}

	public Timestamp getReprocDate() {

		return null;
	}

	public void setReprocProfileId(final int id) {

	}

	public int getReprocProfileId() {

		return 0;
	}

	public void setReprocNextId(final int id) {

	}

	public int getReprocNextId() {

		return 0;
	}

	/**
	 * Returns null rather than 0 because the type is the boxed Long. Unboxing the result into a
	 * long would throw NullPointerException.
	 */
	public Long getRelatedIssueId() {

		return null;
	}

	public void setRelatedIssueId(final Long id) {

	}

	@Override
	public void setMappingRuleType(final String mappingRuleType) {

	}

	public String getMappingRuleType() {

		return null;
	}

	@Override
	public void setMappingRuleValue(final String mappingRuleValue) {

	}

	public String getMappingRuleValue() {

		return null;
	}

	/**
	 * setEmailSource(2) leaves getEmailSource() at 0.
	 */
	public void setEmailSource(final int type) {

	}

	public int getEmailSource() {

		return 0;
	}

	public void setEmailSourceUserKey(final String key) {

	}

	public String getEmailSourceUserKey() {

		return null;
	}

	@Override
	public void setProcessorDetail(final String regexpdetail) {

	}

	public String getProcessorDetail() {

		return null;
	}

	public void setMessageId(final String messageID) {

	}

	public String getMessageId() {

		return null;
	}

	public void setFieldProcessorKey(final String key) {

	}

	public String getFieldProcessorKey() {

		return null;
	}

	/**
	 * Discards the id. getProjectId returns 0 whatever was passed to setProject or setProjectId.
	 */
	@Override
	public void setProjectId(final long id) {

	}

	public long getProjectId() {

		return 0;
	}
}
