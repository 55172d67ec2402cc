package com.rentavan.jira.emh.engine;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Setters exist only on this class; the interface exposes getters, so field processors see this
 * context read-only through it.
 */
public class FieldProcessorContext implements IJEMHFieldProcessorContext {

    private IJEMHRuntimeConfig          config;
    private Issue                       relatedIssue;
    private Message                     message;
    private String                      body;
    private JEMHAuditEventEntity        auditEvent;
    private IJEMHInboundReport    report;
    private Map<String, Object> additionalMapValues;

    /**
     * @return the config (read-only)
     */
    @Override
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
     * @return the relatedIssue (read-only)
     */
    @Override
    public Issue getRelatedIssue() {
        return relatedIssue;
    }

    /**
     * @param relatedIssue the relatedIssue to set
     */
    public void setRelatedIssue(Issue relatedIssue) {
        this.relatedIssue = relatedIssue;
    }

    /**
     * @return the message (read-only)
     */
    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Reads the sender from the config's message metadata, not from the message field, so
     * setMessage has no effect on this result.
     */
    public InternetAddress getFrom() throws MessagingException{
        return config.getMessageMetaData().getFrom();
    }

    /* (non-Javadoc)
     * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext#getBody()
     */
    @Override
    public String getBody() {
        return body;
    }

    /**
     * @param body the body to set
     */
    public void setBody(String body) {
        this.body = body;
    }

    /* (non-Javadoc)
     * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext#getAuditEvent()
     */
    @Override
    public IJEMHFPAuditEventEntiyDef getAuditEvent() {
        return auditEvent;
    }

    /**
     * @param passedIn the auditEvent to set
     */
    public void setAuditEvent(JEMHAuditEventEntity passedIn) {
        this.auditEvent = passedIn;
    }

    /**
     * Requires config to have been set; the ID is the runtime config's profile ID.
     */
    public int getID(){
        return config.getProfileId();
    }
    
    /* (non-Javadoc)
     * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext#getReport()
     */
    @Override
    public IJEMHInboundReport getReport() {
        return report;
    }

    /**
     * @param report the report to set
     */
    public void setReport(IJEMHInboundReport report) {
        this.report = report;
    }

    /* (non-Javadoc)
     * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext#getAdditionalMapValues()
     */
    @Override
    public Map<String, Object> getAdditionalMapValues() {
        // Returns a fresh shallow copy on each call, so callers can add or remove keys without
        // touching the context, though the values themselves are shared. A null or empty stored
        // map gives an empty map, never null.
        Map<String, Object> copy = new HashMap<String, Object>();
        if( additionalMapValues != null && !(additionalMapValues.isEmpty())) {
            copy.putAll(additionalMapValues);
        }
        return copy;
    }

    /**
     * @param additionalMapValues the additionalMapValues to set
     */
    public void setAdditionalMapValues(Map<String, Object> additionalMapValues) {
        // Stores the reference without copying, so later changes to the caller's map appear in the
        // next getAdditionalMapValues.
        this.additionalMapValues = additionalMapValues;
    }

}
