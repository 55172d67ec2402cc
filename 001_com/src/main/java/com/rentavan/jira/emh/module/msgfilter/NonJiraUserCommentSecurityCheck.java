/*
 * Rejects an email about an existing issue when anonymous commenting is off, the sender has no
 * Jira account, and the sender is not listed in either of two text custom fields set in the
 * profile. filter reads the From address from the config's message metadata and looks up a Jira
 * user for the message sender. If there is none, it checks the participants field first and the
 * sender-address field only while the result is still REJECTED. processForMatch does the per-field
 * comparison. The reason for a rejection is kept in fReason for getReason; it is not reset at the
 * start of filter, so it keeps the text of the last rejection or failed From lookup.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class NonJiraUserCommentSecurityCheck extends AbstractJEMHMessageFilter
{
    private static final Logger LOG = Logger.getLogger(NonJiraUserCommentSecurityCheck.class);
    /**
     * Explanation returned by getReason, written only when the From lookup fails or when the final
     * result is REJECTED.
     */
    private String fReason;

    @Override
    public String getName()
    {
        return "Non JIRA account holder Security Check filter";
    }

    @Override
    public String getReason()
    {
        return fReason;
    }

    @Override
    public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector, Issue issue, IJEMHInboundReport report)
    {
        // With no issue, or with anonymous commenting allowed, the whole check is skipped and the
        // final CAN_HANDLE is returned.
        if (issue != null && !config.isAllowAnonymousCommenting()) // Only in the case of non-allow-anon, we enforce a concept of non-jira account holders to follow security checks
        {
            // Starts as REJECTED so the sender is rejected when no field matches, when a field id
            // is unset, when a field is not found, or when its value is not a String, for example
            // an empty field.
            ProcessingOutcome result = ProcessingOutcome.REJECTED;
            InternetAddress actualFromAddress = null;
            try
            {
                actualFromAddress = config.getMessageMetaData().getFrom();
            }
            catch (MessagingException me)
            {
                // The From address stays null here, so the block below is skipped and REJECTED is
                // returned with this reason.
                fReason = "From: address is empty";
            }
            if (actualFromAddress != null)
            {
                EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config);
                ApplicationUser jiraUserSender = mu.getUserFromSender(message);
                if (jiraUserSender != null) // We know if its a jira user we don't need to check the non jira watcher CF
                {
                    LOG.debug("The email sender [" + jiraUserSender.getName() + "] is a jira user, not checking non-jira security.");
                    return ProcessingOutcome.CAN_HANDLE;
                }
                // Only the bare address part is compared, so a display name in the From header has
                // no effect on matching.
                String actualSenderEmail = actualFromAddress.getAddress();
                String nonJiraSenderAddressCfId = config.getNonJiraUserSenderEmailAddressCFId();
                String participantsCfId = config.getCCHandlingNonJiraUsersCFId();
                CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
                Object particpantsCfValue = null;
                Object senderCfValue = null; //could hold the senders email or the whole pariticpants string as CF values
                // A missing participants field id, or a field id that resolves to no field, just
                // leaves the result REJECTED with no log entry, unlike the sender field below.
                if (participantsCfId != null)
                {
                    CustomField participantsCf = cfm.getCustomFieldObject(participantsCfId);
                    if (participantsCf != null)
                    {
                        particpantsCfValue = participantsCf.getValue(issue);
                        if (particpantsCfValue instanceof String)
                        {
                            result = processForMatch((String) particpantsCfValue, participantsCfId, actualSenderEmail);
                        }
                    }
                }
                // The sender-address field is consulted only when the participants field gave no
                // match, so a match in either field is enough to pass.
                if (result.equals(ProcessingOutcome.REJECTED) && nonJiraSenderAddressCfId != null)
                {
                    CustomField senderCf = cfm.getCustomFieldObject(nonJiraSenderAddressCfId);
                    if (senderCf != null)
                    {
                        senderCfValue = senderCf.getValue(issue);
                        if (senderCfValue instanceof String)
                        {

                            result = processForMatch((String) senderCfValue, nonJiraSenderAddressCfId, actualSenderEmail);
                        }
                    }
                    else
                    {
                        LOG.error("The custom field ID set in profile [" + config.getProfileId() + "] for non-JIRA sender address  [" + nonJiraSenderAddressCfId + "] not found, field may have been removed");
                    }

                }
                // The reason lists whichever field ids are configured. With both set it reads "...
                // See: Email Sender Address Custom Field [s]  Email Participants Custom Field
                // [p]"; with neither set it says no fields are defined.
                if (result.equals(ProcessingOutcome.REJECTED))
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The sender [").append(actualSenderEmail).append("] has not already been involved with the issue [").append(issue.getKey()).append("] directly.");
                    if (nonJiraSenderAddressCfId == null && participantsCfId == null)
                    {
                        sb.append(" No Non-Jira sender or recipient Custom Fields defined in the profile.");
                    }
                    else
                    {
                        sb.append("  See: ");
                        if (nonJiraSenderAddressCfId != null)
                        {
                            sb.append("Email Sender Address Custom Field [").append(nonJiraSenderAddressCfId).append("]  ");
                        }
                        if (participantsCfId != null)
                        {
                            sb.append("Email Participants Custom Field [").append(participantsCfId).append("]");
                        }
                    }
                    fReason = sb.toString();
                }
            }
            return result;
        }
        return ProcessingOutcome.CAN_HANDLE;
    }

    private ProcessingOutcome processForMatch(String value, String cfId, String actualSenderEmail)
    {
        ProcessingOutcome result = ProcessingOutcome.REJECTED;
        String[] currentValues = EMHStringUtils.extractMultipleValuesFrom(value);
        if (currentValues.length > 0)
        {
            for (String currentValue : currentValues)
            {
                if (currentValue.trim().equalsIgnoreCase(actualSenderEmail))
                {
                    LOG.info("Non JIRA account holder Sender (" + actualSenderEmail + ") already exists in non-jira account holders CF (" + cfId + "), allowing that user to include more users");
                    result = ProcessingOutcome.CAN_HANDLE;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String getKey()
    {
        return "jemh-nonjirauser-security";
    }

    public String getDescription()
    {
        return "A security filter that can reject emails from non-jira users, that refer to an existing issue where that sender is not already involved (added as a non-jira user to a TEXT custom field)";
    }

}
