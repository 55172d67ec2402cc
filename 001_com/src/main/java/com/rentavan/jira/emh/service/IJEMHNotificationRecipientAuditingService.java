package com.rentavan.jira.emh.service;

import com.atlassian.mail.queue.SingleMailQueueItem;

/**
 * The NotificationRecipientAuditingService audits all messages sent out by JEMH, including
 * recipients not part of the Notification Scheme and those added by script.
 *
 * This is intended to be used by the NotificationSchemeProcessor to add all messages that
 * are successfully queued in the JIRA mail queue.
 *
 */
public interface IJEMHNotificationRecipientAuditingService {

    /**
     * The recipient is passed apart from the queue item, so each address of a single queued item
     * can be audited on its own.
     */
    public void auditMailQueueItem(
            SingleMailQueueItem mailQueueItem,
            NotificationTracker notificationTracker,
            String recipient);

}
