package com.rentavan.jira.emh.service;

import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHAuditMetaDataEntityDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;

import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;

public interface IJEMHAuditTrailManager {

    /**
     * Fills the audit entity for one message and returns a File. FolderClosedException is a
     * subclass of MessagingException, so catch it first if it needs separate handling.
     */
    public File initEvent(JEMHAuditEventEntity mailAuditInfo,
            Message emlMailMessage,
            String jemhConfigProfileId,
            MessageHandlerContext context,
            IJEMHDataTypes.FromAddressParseOrder fromAddressParseOrder,
            IJEMHInboundReport inboundReport) throws FolderClosedException, MessagingException, IOException, UnhandledException;

    /**
     * create empty AO entity for message.
     *
     * @return AO entity
     */
    JEMHAuditEventEntity createEntity(MessageHandlerContext context, String mailQueueIDs);

    /**
     * recordLimit caps how many entities come back for the given timestamp.
     */
    JEMHAuditEventEntity[] getAuditEventEntities(Timestamp timestamp, int recordLimit);

    /**
     * Turns a cut-off date string into the Timestamp used as a lower bound for historic audit
     * data.
     */
    Timestamp getHistoricCutoff(String cutOffDateString);

    /**
     * check if message id recently processed (if recently processed, caller should normally ignore e-mail).
     *
     * @param messageId mail message id or null
     */
    boolean checkRecentMessageIDs(String messageId);

    IJEMHAuditMetaDataEntityDef getAuditData();

    /**
     * Writes the entity's audit metadata. getAuditData reads the same metadata back.
     */
    void updateAuditMetaData(JEMHAuditEventEntity emailAuditInfo);

    /**
     * Looks up the runtime config tied to an issue key, so that issue can be handled with the same
     * config.
     */
    IJEMHRuntimeConfig getConfigForRecentlyUpdatedIssue(String issueKey);

    /**
     * Set the values of the recipient fields of an audit trail entry.
     *
     * @param jemhAuditEvent audit trail entry
     * @param mailMessage    the message object
     */
    void setRecipientDetails(IJEMHFPAuditEventEntiyDef jemhAuditEvent, Message mailMessage);

    /** Update the Audit Event entity with information about the message's sender
     *
     * @param emailAuditInfo the message to examine
     * @param jemhAuditEvent audit trail entry
     * @throws MessagingException
     */
    void updateAuditEventWithSenderDetails(Message emailAuditInfo,
            IJEMHDataTypes.FromAddressParseOrder fromAddressParseOrder, JEMHAuditEventEntity jemhAuditEvent) throws MessagingException;

    /**
     * @return true if audit trail enabled
     */
    boolean isInboundAuditingEnabled();
}
