package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.service.reprocessing.ReProcessingRunResult;

import java.io.IOException;
import java.io.OutputStream;

public interface IJEMHAuditReProcessingManager {

    /**
     * The two states reported by getStatus.
     */
    public enum PROCESSING_STATUS {

        notRunning,
        running
    }

    /**
     * The possible results of reprocessing one audit event.
     */
    public enum PROCESSING_OUTCOME {

        success,
        exception,
        noIssue
    }

    void doStart();

    void doStop();

    /**
     * Get last run outcome
     */
    ReProcessingRunResult getLastRunResult();

    /**
     * Poll
     */
    PROCESSING_STATUS getStatus();

    ReProcessingRunResult doCheck();

    /**
     * @param out stream to write the list into
     */
    void getList(OutputStream out) throws IOException;

    /**
     * Reprocess any retrievable previously processed message into Jira
     *
     * @param auditEventId audit event id
     */
    void reanimate(int auditEventId);

    /**
     * Takes the same audit event id as reanimate but also returns an AuditEventBean.
     */
    AuditEventBean reanimateReturnAuditEvent(int auditEventId);
}
