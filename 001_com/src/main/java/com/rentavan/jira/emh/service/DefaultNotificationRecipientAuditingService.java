/*
 * Records one recipient entity for each address in the To, Bcc and Cc headers of a queued mail.
 * Each entity is tagged with the transport key, the header it came from, the tracker's
 * notification source and the tracker's running sent count. The tracker's counter is incremented
 * once per mail before the headers are parsed, so every recipient of one mail shares the same
 * notification id.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationRecipientAuditingService implements IJEMHNotificationRecipientAuditingService {
    private static final Logger LOG = Logger.getLogger(DefaultNotificationRecipientAuditingService.class);

    private final IJEMHActiveObjectService fAos;

    @Autowired
    public DefaultNotificationRecipientAuditingService(
            final IJEMHActiveObjectService activeObjectService) {
        this.fAos = activeObjectService;
    }
    
    @Override
    public void auditMailQueueItem(final SingleMailQueueItem mailQueueItem, 
            NotificationTracker notificationTracker, 
            final String transportKey) {
        // If any argument is null, the whole call does nothing and the sent counter is not
        // incremented.
        if(mailQueueItem != null
                && notificationTracker != null
                && transportKey != null) {
            
            notificationTracker.incrementNotificationsSent();
            
            final Email email = mailQueueItem.getEmail();
            
            // parse out all the addresses and make the audit entities
            parseEmailHeaderAndCreateNotificationRecipientEntities(
                    email.getTo(), notificationTracker, transportKey, "to");
            parseEmailHeaderAndCreateNotificationRecipientEntities(
                    email.getBcc(), notificationTracker, transportKey, "bcc");
            parseEmailHeaderAndCreateNotificationRecipientEntities(
                    email.getCc(), notificationTracker, transportKey, "cc");
        }
    }
    
    /**
     * parseHeader runs in strict mode. A malformed header logs a warning and saves no entities for
     * that header, but the other headers of the mail are still processed. A null header is simply
     * skipped.
     */
    private void parseEmailHeaderAndCreateNotificationRecipientEntities(final String header, 
            NotificationTracker notificationTracker, 
            final String transportKey,
            final String headerType) {
        if(header != null
                && notificationTracker != null
                && transportKey != null) {
            try {
                InternetAddress[] addresses = InternetAddress.parseHeader(header, true);
                for(InternetAddress address : addresses) {
                    final JEMHNotificationRecipientEntity recipientEntity = 
                            this.fAos.createNotificationRecipientEntity();
                    recipientEntity.setTransportKey(transportKey);
                    recipientEntity.setRecipient(address.getAddress());
                    recipientEntity.setNotificationSource(
                            notificationTracker.getNotificationSourceAuditEntity());
                    recipientEntity.setContext(headerType);
                    // The id is the tracker's count after this mail's increment. For example, the
                    // third mail audited through the same tracker gives 3 to all of its
                    // recipients.
                    recipientEntity.setNotificationId(
                            notificationTracker.getNotificationsSent());
                    recipientEntity.save();
                }
            } catch (AddressException e) {
                LOG.warn("Exception parsing email header into addresses", e);
            }
        }
    }
}
