/*
 * Turns a stored JEMHAuditEventEntity into a transfer object that JAXB writes as an auditEvent
 * element. The constructor reads each entity value once and formats the creation time to text
 * through EMHDateUtils. The getter and setter pairs then expose these copies as properties. The
 * bean keeps no link back to the entity, so a setter changes only this copy.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One audited inbound mail event with its processing report. Values are copied once from the
 * entity; the issue lists stay comma separated as stored. profileName and testCaseId are not on the
 * entity and stay unset (null, 0) until the caller sets them.
 */
@XmlRootElement(name = "auditEvent")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AuditEventEntityBean {

    /**
     * id is the entity's own key, read through getID.
     */
    private int id;
    /**
     * created holds text, not a date, so it is fixed when the bean is built and a later getCreated
     * call does not reformat it.
     */
    private String created;
    private String project;
    private String fromAddress;
    private String emailSubject;
    /**
     * The three issue fields are passed through as single strings, not lists, so any splitting is
     * up to the reader.
     */
    private String createdIssues;
    private String commentedIssues;
    private String updatedIssues;
    private String processOutcome;
    private String status;
    /**
     * exception and report are copied as the entity returns them; nothing here trims or shortens
     * them.
     */
    private String exception;
    private String report;
    private int profileId;
    private String profileName;
    /**
     * testCaseId is a primitive int, so an unset value reads as 0 and cannot be told apart from an
     * id of 0.
     */
    private int testCaseId;

    /**
     * The entity must not be null, because each field is read from it without a check and a null
     * entity throws NullPointerException on the first getter.
     */
    public AuditEventEntityBean(JEMHAuditEventEntity entity) {
        this.id = entity.getID();
        // A null creation time leaves created null rather than formatting the epoch.
        this.created = entity.getCreated() != null ? EMHDateUtils.formatForUserLocale(entity.getCreated()) : null;
        this.project = entity.getProject();
        this.fromAddress = entity.getFromAddress();
        this.emailSubject = entity.getEmailSubject();
        this.createdIssues = entity.getCreatedIssues();
        this.commentedIssues = entity.getCommentedIssues();
        this.updatedIssues = entity.getUpdatedIssues();
        this.processOutcome = entity.getProcessOutcome();
        this.status = entity.getStatus();
        this.exception = entity.getException();
        this.report = entity.getReport();
        this.profileId = entity.getProfileId();
    }

    /**
     * With PUBLIC_MEMBER access, each getter and setter pair below becomes one property of the
     * auditEvent element, named after the getter.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getCreatedIssues() {
        return createdIssues;
    }

    public void setCreatedIssues(String createdIssues) {
        this.createdIssues = createdIssues;
    }

    public String getCommentedIssues() {
        return commentedIssues;
    }

    public void setCommentedIssues(String commentedIssues) {
        this.commentedIssues = commentedIssues;
    }

    public String getUpdatedIssues() {
        return updatedIssues;
    }

    public void setUpdatedIssues(String updatedIssues) {
        this.updatedIssues = updatedIssues;
    }

    public String getProcessOutcome() {
        return processOutcome;
    }

    public void setProcessOutcome(String processOutcome) {
        this.processOutcome = processOutcome;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public int getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(int testCaseId) {
        this.testCaseId = testCaseId;
    }
}
