/*
 * Handles replies whose whole subject is the word unsubscribe by adding the From address to the
 * opt-out list of the status notification config and marking the message DELETED. The address
 * comes from FromAddressExtractor using the profile's parse order, not from the Sender header. The
 * opt-out list is a single comma-separated string, read from the entity returned by the injected
 * active-object service and saved back through it. Every other message, and any message whose From
 * address or subject cannot be read, passes as CAN_HANDLE. fReason is set only on the unsubscribe
 * path and is never cleared.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Intercept mails from someone who's asking for their email to be unsubscribed from summaries
 */
public class NotificationSummaryActionFilter extends AbstractJEMHMessageFilter
{
    private static final Logger LOG = Logger.getLogger(NotificationSummaryActionFilter.class);
    private String fReason;
    public static final String KEY = "jemh-notificationsummary-action";
    /**
     * Source of the status notification config entity that holds the opt-out list; it is read and
     * saved on every unsubscribe.
     */
    private IJEMHActiveObjectService fAos;

    public NotificationSummaryActionFilter(IJEMHActiveObjectService aos)
    {
        fAos = aos;
    }

    @Override
    public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector, Issue issue, IJEMHInboundReport report) throws FilterFailureException
    {
        ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;
        try
        {
            //Check the From not the Sender for this
            InternetAddress address = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
            if (address != null)
            {
                String subject = config.getMessageMetaData().getSubject();
                // The whole subject must be the word, ignoring case and surrounding spaces: "
                // UnSubscribe " matches, but "Re: unsubscribe" does not and passes through.
                if (subject != null && subject.toLowerCase().trim().equalsIgnoreCase("unsubscribe"))
                {
                    String addressStr = address.getAddress();
                    LOG.info("Got notification summary unsubscribe from: " + addressStr);
                    fReason = "Unsubscribe from Notification Summary";
                    // DELETED is set before the list is checked, so the message is consumed even
                    // when the address was already opted out.
                    outcome = ProcessingOutcome.DELETED;
                    JEMHStatusNotificationEntity statusNotificationConfig = fAos.getStatusNotificationConfig();
                    String optOutUsers = statusNotificationConfig.getOptOutUsers();
                    if (optOutUsers != null)
                    {
                        // Entries are compared with the address ignoring case but without
                        // trimming, so a stored entry with a space after a comma would not match
                        // and the address would be appended again.
                        String[] split = optOutUsers.split(",");
                        boolean match = false;
                        for (int i = 0; i < split.length; i++)
                        {
                            if (split[i].equalsIgnoreCase(addressStr))
                            {
                                match = true;
                                break;
                            }
                        }
                        if (!match)
                        {
                            optOutUsers = optOutUsers + "," + addressStr;
                            statusNotificationConfig.setOptOutUsers(optOutUsers);
                            statusNotificationConfig.save();
                            LOG.info("Added <" + addressStr + "> as an opt-out for notification summaries");
                        }
                        else
                        {
                            LOG.info("Already unsubscribed <" + addressStr + "> as an opt-out for notification summaries");
                        }
                    }
                    else
                    {
                        // With no list stored yet, the address becomes the whole list, and DELETED
                        // is returned at once.
                        statusNotificationConfig.setOptOutUsers(addressStr);
                        statusNotificationConfig.save();
                        return outcome;
                    }
                }
            }
        }
        catch (MessagingException me)
        {
            // Only the From and subject reads can throw here, and both come before outcome
            // changes, so this path always returns CAN_HANDLE.
            LOG.error("Failed to lookup precedence header, defaulting to isIgnore: false");
        }

        return outcome;
    }

    @Override
    public String getName()
    {
        return "Status Notification Action filter";
    }

    @Override
    public String getReason()
    {
        return fReason;
    }

    @Override
    public String getKey()
    {
        return KEY;
    }

    public String getDescription()
    {
        return "Intercepts mails that are a reply to a JEMH Summary Notification, processing summary for actions, eg when content is single word: Unsubscribe";
    }
}
