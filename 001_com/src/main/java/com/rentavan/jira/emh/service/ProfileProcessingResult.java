package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingWebhookBean;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

/**
 * Per-mail processing state. The report and the webhook bean start non-null. The outcome, config
 * and audit event stay null until set.
 */
public class ProfileProcessingResult {


	private ProcessingOutcome outcome = null;
	private IJEMHRuntimeConfig config = null;
	/**
	 * Set when the object is constructed, so any elapsed time measured from it starts at creation.
	 */
	private final long started = System.currentTimeMillis();
	private boolean doDelete = false;
	private InboundMailProcessingReport report = new InboundMailProcessingReport();
	
	/**
	 * Used for web hook notifications 
	 */
	private InboundMailProcessingWebhookBean whb = new InboundMailProcessingWebhookBean();
	
	/**
	 * Reference to audit event 
	 */
	private JEMHAuditEventEntity auditEvent;
	
	/**
	 * @return the outcome
	 */
	public ProcessingOutcome getOutcome() {
		return outcome;
	}
	
	/**
	 * @param outcome the outcome to set
	 */
	public void setOutcome(ProcessingOutcome outcome) {
		this.outcome = outcome;
	}
	
	/**
	 * @return the config
	 */
	public IJEMHRuntimeConfig getConfig() {
		return config;
	}
	
	/**
	 * @param config the config to set
	 */
	public void setConfig(IJEMHRuntimeConfig config) {
		this.config = config;
	}
	
	/**
	 * @return the doDelete
	 */
	public boolean isDoDelete() {
		return doDelete;
	}
	
	/**
	 * @param doDelete the doDelete to set
	 */
	public void setDoDelete(boolean doDelete) {
		this.doDelete = doDelete;
	}
	
	/**
	 * @return the report
	 */
	public InboundMailProcessingReport getReport() {
		return report;
	}
	
	/**
	 * @param report the report to set
	 */
	public void setReport(InboundMailProcessingReport report) {
		// Accepts null, which replaces the default report.
		this.report = report;
	}

	/**
	 * @return the started
	 */
	public long getStarted() {
		return started;
	}

	/**
	 * @return the web hook bean
	 */
	public InboundMailProcessingWebhookBean getWebhookBean() {
		return whb;
	}
	

	/**
	 * Currently does nothing.
	 */
	public void updateWebhookBean() {
		
	}

	public void setAuditEvent(JEMHAuditEventEntity auditEvent) {
		this.auditEvent = auditEvent;
	}

	public JEMHAuditEventEntity getAuditEvent() {
		return auditEvent;
	}
	
}
