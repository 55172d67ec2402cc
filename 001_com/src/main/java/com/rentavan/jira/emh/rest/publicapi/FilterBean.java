/*
 * Carries the filter name, action and reason of one audit event to REST clients. The audit-entity
 * constructor copies the three values once, and the no-argument constructor together with the
 * setters lets JAXB build the bean when reading it.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The message filter that acted on a delivered mail: its name, the action it took and its reason,
 * as audited.
 */
@XmlRootElement(name = "filterResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class FilterBean {

    private String name;
    private String action;
    private String reason;

    /**
     * JAXB needs a no-argument constructor to create the bean; all three fields start as null.
     */
    public FilterBean() {

    }

    public FilterBean(JEMHAuditEventEntity auditEvent) {
        this.name = auditEvent.getFilterName();
        this.action = auditEvent.getFilterAction();
        this.reason = auditEvent.getFilterReason();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
