package com.rentavan.jira.emh.service;

import com.atlassian.jira.util.json.JSONException;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import org.apache.velocity.exception.VelocityException;

/**
 * Each report comes in two forms: from a stored audit event or from a live inbound report. The
 * overloads declare different checked exceptions. Both JSON methods throw JSONException, the
 * entity-only renderTemplate declares VelocityException, and the two-argument renderTemplate
 * declares none, so callers handle failures differently per overload.
 */
public interface IJEMHReportManager {

    /**
     * Implementation is responsible for generating an audit event report and
     * returning as JSON, which is intended to be initialised into a client side
     * event model. This will be used to show the level of detail given in the
     * hintogram viewer.
     * 
     * @param auditEvent
     * @return
     * @throws JSONException
     */
    String getAuditEventReportAsJson(JEMHAuditEventEntity auditEvent)
        throws JSONException;

    /**
     * Users the provided InboundREport to transform the information the the
     * AuditEvent class cloud into JSON
     * 
     * @param inboundReport
     * @return
     * @throws JSONException
     */
    String getAuditEventReportAsJson(IJEMHInboundReport inboundReport)
        throws JSONException;

    /**
     * Implementation is responsible for generating an audit event report and
     * returning the content as {@link String} which represents the summary log.
     * 
     * @param auditEvent
     * @return
     * @throws VelocityException
     */
    String renderTemplate(JEMHAuditEventEntity auditEvent)
        throws VelocityException;

    /**
     * generate the render template for the inbound message. The AuditEvent is
     * registered as null so that the templates are rendered correctly
     * 
     * @param auditEvent
     * @param inboundReport
     * @return
     */
    String renderTemplate(JEMHAuditEventEntity auditEvent,
        IJEMHInboundReport inboundReport);
}
