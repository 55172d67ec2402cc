/*
 * Records per-project message and data usage and hands outbound mail to Jira's mail queue. Most
 * methods pass straight through to the Active Objects service, which stores usage at current,
 * hourly, daily and monthly granularity and performs the roll-ups between them. The service adds
 * three things of its own: a null-project guard for current usage, a conversion of an audit event
 * into an inbound usage record, and a byte-size measurement of outbound mail before it is queued.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryCurrentEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryMonthlyEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultUsageService implements IJEMHUsageService
{
    private final IJEMHActiveObjectService fAos;
    private final ProjectManager fProjectManager;

    @Autowired
    public DefaultUsageService(IJEMHActiveObjectService aos, ProjectManager projectManager)
    {
        fAos = aos;
        fProjectManager = projectManager;
    }

    @Override
    public int getHourlyUsageEntityCount()
    {
        return fAos.getAllHourlyUsage().size();
    }

    @Override
    public int getCurrentUsageEntityCount()
    {
        return fAos.getAllCurrentUsage().size();
    }

    @Override
    public void deleteAllUsageEntities()
    {
        fAos.deleteAllUsage();
    }

    /**
     * A null project is ignored without error, so callers may pass the result of a project lookup
     * directly.
     */
    @Override
    public void createCurrentUsage(final Project project, final MessageDirection direction, final long data, final long messageVolume, final Timestamp time)
    {
        if (project != null)
        {
            fAos.addCurrentUsage(project, direction, data, messageVolume, time);
        }
    }

    /**
     * The move from current to hourly records, like the later roll-ups, happens entirely inside
     * the Active Objects service.
     */
    @Override
    public void migrateCurrentToHourly()
    {
        fAos.migrateCurrentToHourly();
    }

    @Override
    public int getDailyUsageEntityCount()
    {
        return fAos.getAllDailyUsage().size();
    }

    @Override
    public int getMonthlyUsageEntityCount()
    {
        return fAos.getAllMonthlyUsage().size();
    }

    @Override
    public void migrateHourlyToDaily()
    {
        fAos.migrateHourlyToDaily();
    }

    @Override
    public void migrateDailyToMonthly()
    {
        fAos.migrateDailyToMonthly();
    }

    /**
     * Unlike createCurrentUsage, these aggregate creators do no null check on the project before
     * passing it on.
     */
    @Override
    public void createHourlyUsage(final Project project, final long msgVolRxd, final long msgVolTxd, final long dataVolRxd, final long dataVolTxd, final Timestamp time)
    {
        fAos.addHourlyUsage(project, msgVolRxd, msgVolTxd, dataVolRxd, dataVolTxd, time);
    }

    @Override
    public void createDailyUsage(final Project project, final long msgVolRxd, final long msgVolTxd, final long dataVolRxd, final long dataVolTxd, final Timestamp time)
    {
        fAos.addDailyUsage(project, msgVolRxd, msgVolTxd, dataVolRxd, dataVolTxd, time);
    }

    @Override
    public void createMonthlyUsage(final Project project, final long msgVolRxd, final long msgVolTxd, final long dataVolRxd, final long dataVolTxd, final Timestamp time)
    {
        fAos.addMonthlyUsage(project, msgVolRxd, msgVolTxd, dataVolRxd, dataVolTxd, time);
    }

    /**
     * Counts one inbound message whose data size is the audit event's message size, timed at the
     * event's creation. The project is looked up by its stored key, and if that lookup yields null
     * the record is dropped by the overload above.
     */
    @Override
    public void createCurrentUsage(final JEMHAuditEventEntity auditEvent)
    {
        createCurrentUsage(fProjectManager.getProjectObjByKey(auditEvent.getProject()), MessageDirection.INBOUND, auditEvent.getMessageSize(), 1, auditEvent.getCreated());
    }

    @Override
    public List<JEMHUsageHistoryCurrentEntity> getCurrentUsageEntities()
    {
        return fAos.getAllCurrentUsage();
    }

    @Override
    public List<JEMHUsageHistoryHourlyEntity> getHourlyUsageEntities()
    {
        return fAos.getAllHourlyUsage();
    }

    @Override
    public List<JEMHUsageHistoryDailyEntity> getDailyUsageEntities()
    {
        return fAos.getAllDailyUsage();
    }

    @Override
    public List<JEMHUsageHistoryMonthlyEntity> getMonthlyUsageEntities()
    {
        return fAos.getAllMonthlyUsage();
    }

    /**
     * Measures the outgoing mail and records one outbound message for the issue's project, then
     * queues the mail whether or not usage was recorded. Recording needs usage history switched on
     * in the audit configuration and a non-null issue, project, queue item and email. A
     * MessagingException or IOException raised while measuring propagates, and in that case the
     * item is not queued.
     */
    @Override
    public void recordOutboundUsageAndAddToMailQueue(final SingleMailQueueItem mailQueueItem, final Issue issue) throws MessagingException, IOException
    {
        boolean isUsageHistoryEnabled = fAos.getAuditConfigEntity().isUsageHistoryEnabled();
        if (isUsageHistoryEnabled && issue != null && issue.getProjectObject() != null && mailQueueItem != null && mailQueueItem.getEmail() != null)
        {
            long totalEmailBodyAndAttachs = 0;
            Multipart multipart = mailQueueItem.getEmail().getMultipart();
            // A mail with no multipart has zero parts, so it is recorded with a data size of 0.
            int totalBodyPartItems = multipart == null ? 0 : multipart.getCount();

            for (int bodyPartIndex = 0; bodyPartIndex < totalBodyPartItems; bodyPartIndex++)
            {
                // A part described as emailBody, in any letter case, is sized by the byte length
                // of its content as a string in the platform default charset. Other parts are
                // sized by reading their whole stream. With a UTF-8 default, a body of Hello plus
                // a 2048-byte attachment gives 5 + 2048 = 2053.
                if (multipart.getBodyPart(bodyPartIndex).getDescription() != null && multipart.getBodyPart(bodyPartIndex).getDescription().equalsIgnoreCase("emailBody") && multipart.getBodyPart(bodyPartIndex).getContent() != null)
                {
                    totalEmailBodyAndAttachs = totalEmailBodyAndAttachs + multipart.getBodyPart(bodyPartIndex).getContent().toString().getBytes().length;
                }
                else
                {
                    // Each part stream is closed after it is read, even when reading fails.
                    try (InputStream partStream = multipart.getBodyPart(bodyPartIndex).getInputStream())
                    {
                        if (partStream != null)
                        {
                            totalEmailBodyAndAttachs = totalEmailBodyAndAttachs + toByteArray(partStream).length;
                        }
                    }
                }
            }

            createCurrentUsage(issue.getProjectObject(), IJEMHUsageService.MessageDirection.OUTBOUND, totalEmailBodyAndAttachs, 1, new Timestamp(System.currentTimeMillis()));
        }

        final MailQueue mailQueue = ComponentAccessor.getMailQueue();
        mailQueue.addItem(mailQueueItem);
    }

    /**
     * Reads the stream to its end in chunks of up to 1024 bytes and holds the whole content in
     * memory. A 2500-byte stream typically takes reads of 1024, 1024 and 452 before read returns
     * -1.
     */
    private static byte[] toByteArray(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;

        while ((count = in.read(buf)) != -1)
        {
            out.write(buf, 0, count);
        }

        out.close();
        return out.toByteArray();
    }
}
