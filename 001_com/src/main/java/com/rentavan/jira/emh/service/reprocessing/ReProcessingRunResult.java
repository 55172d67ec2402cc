/*
 * Carries one snapshot of an audit reprocessing run: the current audit record's id, time, sender,
 * subject, outcome and exception text, plus overall status, type, counts and percentage. The JAXB
 * annotations let it be marshalled. With PUBLIC_MEMBER access, all twelve properties are bound
 * through their public getter and setter pairs, since every field is private.
 */
package com.rentavan.jira.emh.service.reprocessing;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With no name given, JAXB derives the root element name reProcessingRunResult from the class
 * name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ReProcessingRunResult {
	
	/**
	 * Free-text status, kept separate from the enum processingStatus below; each is set on its
	 * own.
	 */
	private String		status;
	private int			auditId;
	/**
	 * Stored as an already formatted string, so nothing here parses or orders it.
	 */
	private String		timestamp;
	private String		fromAddress;
	private String		subject;
	private String		processingOutcome;
	/**
	 * Nothing here derives the percentage from the two record counts. A caller computing 25 * 100
	 * / 200 with integer division would store 12.
	 */
	private int			percent;
	/**
	 * Exception text as a string, so the snapshot stays marshallable.
	 */
	private String		exception;
	private IJEMHAuditReProcessingManager.PROCESSING_STATUS	processingStatus;
	/**
	 * Count of records done so far, compared with recordsToProcess by whoever fills in percent.
	 */
	private int			recordsProcessed;
	private int			recordsToProcess;
	/**
	 * The reprocessing option this run was started with.
	 */
	private IJEMHDataTypes.AuditReProcessingOption type;
	public void setProcessingStatus(IJEMHAuditReProcessingManager.PROCESSING_STATUS aProcessing) {
		processingStatus = aProcessing;
	}
	public IJEMHAuditReProcessingManager.PROCESSING_STATUS getProcessingStatus() {
		return processingStatus;
	}
	public String getException() {
		return exception;
	}
	public void setException(String aException) {
		exception = aException;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String aStatus) {
		status = aStatus;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String aSubject) {
		subject = aSubject;
	}
	public void setAuditId(int aAuditId) {
		auditId = aAuditId;
	}
	public int getAuditId() {
		return auditId;
	}
	public void setTimestamp(String aTimestamp) {
		timestamp = aTimestamp;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String aAddress) {
		fromAddress = aAddress;
	}
	public String getProcessingOutcome() {
		return processingOutcome;
	}
	public void setProcessingOutcome(String aProcessingOutcome) {
		processingOutcome = aProcessingOutcome;
	}
	public int getPercent() {
		return percent;
	}
	public void setPercent(int aPercent) {
		percent = aPercent;
	}
	public int getRecordsProcessed() {
		return recordsProcessed;
	}
	public void setRecordsProcessed(int aRecordsProcessed) {
		this.recordsProcessed = aRecordsProcessed;
	}
	public void setType(IJEMHDataTypes.AuditReProcessingOption aType) {
		type = aType;
	}
	public IJEMHDataTypes.AuditReProcessingOption getType() {
		return type;
	}
	public int getRecordsToProcess() {
		return recordsToProcess;
	}
	public void setRecordsToProcess(int aRecordsToProcess) {
		this.recordsToProcess = aRecordsToProcess;
	}
	
}
