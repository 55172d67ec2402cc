/*
 * Carries the outcome of one API delivery as a "deliveryStatus" element. It holds arrays of
 * created, updated and commented issues, the filter result, the stored processing exception,
 * forwarded flag, processing time and outcome name, plus the request-level error and detail
 * strings. Its constructor pulls all of this from a JEMHAuditEventEntity when one is given. The
 * getters and setters expose each value to serialisation.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deliveryStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MailboxDeliveryBean {
    private IssueBean [] createdIssues;
    private IssueBean [] updatedIssues;
    private IssueBean [] commentedIssues;
    private FilterBean filterResult;
    private String error;
    private String detail;
    private String processingException;
    private boolean isForwarded;
    private int processTime;
    private String processOutcome;

    public MailboxDeliveryBean()
    {

    }
    /**
     * With a null audit event only error and detail are set, so the parse-failure response carries
     * no issues, outcome or timing.
     */
    public MailboxDeliveryBean(JEMHAuditEventEntity auditEvent, String error, String detail, String baseurl) {

        if(auditEvent!=null) {
            // Each array is built only when the event's count for it is positive. createArray can
            // still return null if none of the stored keys resolve, so the field may stay null
            // either way.
            if(auditEvent.getCreatedCount()>0) {
                this.createdIssues = IssueBean.createArray(auditEvent.getCreatedIssues(), baseurl);
            }

            if(auditEvent.getCommentedCount()>0) {
                this.commentedIssues = IssueBean.createArray(auditEvent.getCommentedIssues(), baseurl);
            }

            if(auditEvent.getUpdatedCount()>0) {
                this.updatedIssues = IssueBean.createArray(auditEvent.getUpdatedIssues(), baseurl);
            }

        }

        if(auditEvent!=null) {
            this.processingException = auditEvent.getException();
            this.isForwarded = auditEvent.isForwarded();
            this.processTime = auditEvent.getProcessingTime();
            // The stored outcome id is mapped back through ProcessingOutcome, so the response
            // carries its name, for example FORWARDED.
            this.processOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(auditEvent.getProcessOutcomeId()).name();
            // A filter result is attached only when the event recorded a filter name.
            if(auditEvent.getFilterName()!=null) {
                this.filterResult = new FilterBean(auditEvent);
            }

        }
        // The error and detail passed in are copied unchanged whether or not an audit event was
        // given.
        this.error = error;
        this.detail = detail;
    }

    public String getError() {
        return error;
    }

    public void setError(String er) {
        this.error = er;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String det) {
        this.detail = det;
    }

    /**
     * @return the createdIssues
     */
    public IssueBean[] getCreatedIssues() {
        return createdIssues;
    }


    /**
     * @param createdIssues the createdIssues to set
     */
    public void setCreatedIssues(IssueBean[] createdIssues) {
        this.createdIssues = createdIssues;
    }


    /**
     * @return the updatedIssues
     */
    public IssueBean[] getUpdatedIssues() {
        return updatedIssues;
    }


    /**
     * @param updatedIssues the updatedIssues to set
     */
    public void setUpdatedIssues(IssueBean[] updatedIssues) {
        this.updatedIssues = updatedIssues;
    }


    /**
     * @return the commentedIssues
     */
    public IssueBean[] getCommentedIssues() {
        return commentedIssues;
    }


    /**
     * @param commentedIssues the commentedIssues to set
     */
    public void setCommentedIssues(IssueBean[] commentedIssues) {
        this.commentedIssues = commentedIssues;
    }

    /**
     * @return the filterResult
     */
    public FilterBean getFilterResult() {
        return filterResult;
    }

    /**
     * @param filterResult the filterResult to set
     */
    public void setFilterResult(FilterBean filterResult) {
        this.filterResult = filterResult;
    }

    public String getProcessingException() {
        return processingException;
    }

    public void setProcessingException(String processingException)
    {
        this.processingException = processingException;
    }

    public boolean getForwarded() {
        return isForwarded;
    }

    public void setForwarded(boolean isForwarded)
    {
        this.isForwarded = isForwarded;
    }

    public int getProcessTime()
    {
        return processTime;
    }

    public void setProcessTime(int processTime)
    {
        this.processTime = processTime;
    }

    public String getProcessOutcome() {
        return processOutcome;
    }

    public void setProcessOutcome(String processOutcome) {
        this.processOutcome = processOutcome;
    }
}
