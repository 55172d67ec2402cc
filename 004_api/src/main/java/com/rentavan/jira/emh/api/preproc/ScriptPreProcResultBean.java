/*
 * Carries the result of one script preprocessing run: header names, header values before and
 * after, console output, the outcome and its reason, the processing time and any exception
 * message. Each field is set on its own and returned as stored, so the maps are held by reference
 * and shared with whoever passed them in.
 */
package com.rentavan.jira.emh.api.preproc;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class ScriptPreProcResultBean {
	
	/**
	 * Header names are held as one string, unlike the value maps; this class imposes no separator
	 * or format.
	 */
	private String fHeadersNames;
	
	/**
	 * This map is returned by getHeaderOldValues; it is null until setHeaderOldValues is called.
	 */
	private Map<String,String> fHeadersOriginalVals; 
	
	private Map<String,String> fHeadersNewVals; 
	
	private String fConsoleLog;

	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome fOutcome;
	
	private String fOutcomeReason;
	
	/**
	 * No unit is enforced here, and the value reads 0 when it is never set.
	 */
	private int fProcessingTime;
	
	private String exceptionMsg;
	
	public String getHeaderNames() {
		return fHeadersNames;
	}


	public void setHeaderNames(String headerNames) {
		fHeadersNames = headerNames;
	}


	public Map<String, String> getHeaderOldValues() {
		return fHeadersOriginalVals;
	}


	public void setHeaderOldValues(Map<String, String> headerOldValues) {
		fHeadersOriginalVals = headerOldValues;
	}


	public Map<String, String> getHeaderNewValues() {
		return fHeadersNewVals;
	}


	public void setHeaderNewValues(Map<String, String> headerNewValues) {
		fHeadersNewVals = headerNewValues;
	}


	public String getConsoleLog() {
		return fConsoleLog;
	}


	public void setConsoleLog(String consoleLog) {
		fConsoleLog = consoleLog;
	}


	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
		return fOutcome;
	}


	public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
		fOutcome = outcome;
	}


	public String getOutcomeReason() {
		return fOutcomeReason;
	}


	public void setOutcomeReason(String outcomeReason) {
		fOutcomeReason = outcomeReason;
	}


	public int getProcessingTime() {
		return fProcessingTime;
	}


	public void setProcessingTime(int processingTime) {
		fProcessingTime = processingTime;
	}


	/**
	 * Only the message text is kept, so an exception whose message is null reads the same as no
	 * exception.
	 */
	public void setException(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
		
		
	}


	public String getException() {
		return this.exceptionMsg;
		
	}

}
