package com.rentavan.jira.emh.service;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.JiraSystemEmailTemplateUtil;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.action.JEMHTemplates;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Component;

/**
 * Spring component that renders and enqueues issue event notifications for addresses that do not
 * belong to a Jira user.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager
{
    private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);

    private final EventTypeManager fEventTypeManager;
    private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
    private final CustomFieldManager fCustomFieldManager;

    private final JiraAuthenticationContext fAuthContext;
    private final IJEMHTemplateManager fJemhTemplateSetManager;
    private final IJEMHActiveObjectService fActiveObjectsService;
    private final IJEMHAuditTrailManager fAuditTrailManager;
    private final IJEMHNotificationSourceAuditingService fNotificationEventAuditService;
    private final IJEMHNotificationRecipientAuditingService fNotificationRecipientAuditingService;
    private final IJEMHGenericContextProvider fGenericContextProvider;

    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHUsageService fUsageService;

    /**
     * Renders and enqueues a notification for a Non JIRA User recipient
     *
     * @param mapping
     * @param issueEvent
     * @param recipient
     * @param templateSet
     * @param notification
     * @param attachmentsReferredForTagging
     * @param notificationTracker
     * @param defaultThemeId
     * @param additionalIndividualRecipients
     * @throws javax.mail.MessagingException
     */
    @Override
    public void createNonJiraUserEmail(final JEMHLsnProjMapping mapping
                                       , final IssueEvent issueEvent
                                       , final InternetAddress recipient
                                       , final JEMHTemplateSetEntity templateSet
                                       , final NotificationHistoryIssueTabBean notification
                                       , final Set<Long> attachmentsReferredForTagging
                                       , final NotificationTracker notificationTracker, final int defaultThemeId
            , Set<InternetAddress> additionalIndividualRecipients) throws MessagingException
    {
        // An event without an issue is skipped quietly, before the logged-in user is captured.
        if (issueEvent == null || issueEvent.getIssue() == null)
        {
            LOG.debug("Null issueEvent or Issue");
            return;
        }

        LOG.info(">> Send NonJiraUserEmail for event [" + (issueEvent != null ? issueEvent.getEventTypeId() : "empty") + "] to " + recipient.getAddress());

        Issue issue = issueEvent.getIssue();
        int issueEventId = issueEvent.getEventTypeId().intValue();
        String issueKey = issue.getKey();

        // Store the currently logged in user
        ApplicationUser currentUser = fAuthContext.getLoggedInUser();
        // Every exception raised in this block is rethrown as a MessagingException naming the
        // event id and issue key. This includes the MessagingException for a template load
        // failure, which gets wrapped a second time.
        try
        {
            boolean isHtml = false;
            if (mapping.getFormat() != null)
            {
                String format = mapping.getFormat();
                // HTML is chosen only for a format of "html" in any case. A null or any other
                // format means plain text.
                isHtml = format.equalsIgnoreCase("html");
            }
            String addressee = recipient.getAddress();

            // 0 is the CSS style source used when no template set is given.
            int cssStyleSource = 0;
            if (templateSet != null)
            {
                cssStyleSource = templateSet.getCssStyleSource();
                LOG.info("NOTIFY: address=" + addressee + ", in " + (isHtml ? "html" : "text") + ", with templateSet: " + templateSet.getID() + " (issueEvent: " + templateSet.getIssueEvent() + ") - " + templateSet.getName());
            }
            else
            {
                LOG.info("NOTIFY: address=" + addressee + ", in " + (isHtml ? "html" : "text") + ", with DEFAULT JIRA template");
            }

            Map<String, Object> ctxParams = fMessageMgrUtils.getContextForIssue(issueEvent, fGenericContextProvider);

            ctxParams.put("recipientEmail", addressee);

            String asStr = issueEvent.getEventTypeId().toString();
            // Get the appropriate template mapping from the file
            JiraSystemEmailTemplateUtil jstu = new JiraSystemEmailTemplateUtil();
            TemplateMapping templateMapping = jstu.getIssueEventTemplateMapping(issueEvent.getEventTypeId());

            // The event type name is resolved in this order: the template mapping's name, then the
            // ISSUE_EVENTS entry whose id equals the event id string, then the name from
            // EventTypeManager. For example, event id 10000 with no mapping and an event type
            // named "Escalated" gives "CUSTOM_EVENT-10000-Escalated". An unknown id gives
            // "CUSTOM_EVENT-10000-?".
            String name = null;
            if (templateMapping != null)
            {
                if (templateMapping.getName() != null)
                {
                    name = templateMapping.getName().getName();
                }

                if (name == null)
                {
                    for (int i = 0; i < JEMHTemplates.ISSUE_EVENTS.length; i++)
                    {
                        if (asStr.equals(JEMHTemplates.ISSUE_EVENTS[i].getId()))
                        {
                            name = JEMHTemplates.ISSUE_EVENTS[i].getName();
                            break;
                        }
                    }
                }
            }
            if (name != null)
            {
                ctxParams.put("eventTypeName", name);
            }
            else if (templateMapping != null && templateMapping.getName() != null)
            {
                ctxParams.put("eventTypeName", "CUSTOM_EVENT-" + asStr + "-" + templateMapping.getName().getName());
            }
            else
            {
                EventType et = fEventTypeManager.getEventType(issueEvent.getEventTypeId());
                if (et != null)
                {
                    ctxParams.put("eventTypeName", "CUSTOM_EVENT-" + asStr + "-" + et.getName());
                }
                else
                {
                    ctxParams.put("eventTypeName", "CUSTOM_EVENT-" + asStr + "-?");
                }
            }

            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");

            // set the user to the comment author or reporter so the
            // rendering is context aware
            ApplicationUser eventAppUser = issueEvent.getUser(); // fallback
                                                                 // just in case
            if (issueEvent.getComment() != null && issueEvent.getComment().getAuthorApplicationUser() != null)
            {
                eventAppUser = issueEvent.getComment().getAuthorApplicationUser();
                if (eventAppUser != null)
                {
                    LOG.debug("Setting user context to comment author: " + eventAppUser.getName());
                }
                else
                {
                    LOG.debug("User context will be anonymous, comment has anon author");
                }

            }
            else if (issueEvent.getIssue().getReporterUser() != null)
            {
                eventAppUser = issueEvent.getIssue().getReporterUser();
                if (eventAppUser != null)
                {
                    LOG.debug("Setting user context to reporter: " + eventAppUser.getName());
                }
                else
                {
                    LOG.debug("User context will be anonymous, comment has anon reporter");
                }

            }
            // Rendering runs as the comment author if there is one, otherwise the reporter,
            // otherwise the event user. This makes permission-aware output match that user. The
            // original user is restored in the finally block on every exit path, including the
            // early returns.
            fAuthContext.setLoggedInUser(eventAppUser);

            // With no default SMTP server, the only result is a warning. No mail is built and no
            // exception is thrown.
            SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
            if (server != null)
            {
                String fromAddress = null, fromName = null;
                String replyToAddress = null, replyToName = null;
                LOG.info("looking up config for issue: " + issue.getKey());
                IJEMHRuntimeConfig config = fAuditTrailManager.getConfigForRecentlyUpdatedIssue(issue.getKey());
                if (config != null)
                {
                    LOG.info("Found Profile ID#" + config.getProfileId());
                }
                else
                {
                    LOG.info("No Profile found");
                }

                LOG.info("Getting from address for mail");
                if (mapping != null)
                {
                    // The From address starts as the mapping's address. A custom field value
                    // replaces it only if that value parses strictly as an InternetAddress. The
                    // field's personal part, when present, also becomes the From name.
                    fromAddress = mapping.getNonJiraFromAddress();
                    String fromPersonalCf = mapping.getNonJiraFromPerCf();
                    String fromAddressCf = mapping.getNonJiraFromAddrCf();

                    if (fromAddressCf != null)
                    {
                        CustomField fromCfObject = fCustomFieldManager.getCustomFieldObject(fromAddressCf);
                        if (fromCfObject != null)
                        {
                            String issueVal = (String) fromCfObject.getValue(issue);
                            if (issueVal != null)
                            {
                                LOG.debug("Issue [" + issue.getKey() + "] From: custom field [" + fromCfObject + "] has value: " + issueVal);
                                // need to decompose issueVal
                                try
                                {
                                    InternetAddress ia = new InternetAddress(issueVal, true);
                                    fromAddress = ia.getAddress();
                                    if (ia.getPersonal() != null)
                                    {
                                        fromName = ia.getPersonal();
                                        LOG.debug("using personal from Cf: " + fromName);
                                    }
                                }
                                catch (AddressException ae)
                                {
                                    // A value that does not parse is only logged, and the
                                    // mapping's From address is kept.
                                    LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromAddressCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                }
                            }
                        }
                        else
                        {
                            LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromAddressCf + "] cannot be found");
                        }
                    }

                    // Name precedence from here on: the system default From name, when that option
                    // is enabled, overrides even the custom field personal part. After that come
                    // the mapping's personal, then the personal custom field, each used only if
                    // the name is still null.
                    if (mapping.isNonJiraSysFromPers())
                    {
                        fromName = fMessageMgrUtils.renderSystemDefaultFromName(baseUrl, ctxParams);
                    }

                    if (fromName == null)
                    {
                        fromName = mapping.getNonJiraFromPersonal();
                    }

                    if (fromName == null)
                    {
                        if (fromPersonalCf != null)
                        {
                            CustomField personalCfObject = fCustomFieldManager.getCustomFieldObject(fromPersonalCf);
                            if (personalCfObject != null)
                            {
                                String issueVal = (String) personalCfObject.getValue(issue);
                                if (issueVal != null)
                                {
                                    fromName = issueVal;
                                }
                            }
                        }
                    }

                    // Reply-To starts from the mapping, and a parsable address custom field
                    // replaces it. The personal custom field, when it has a value, overrides any
                    // name found so far.
                    replyToName = mapping.getNonJiraReplyToPersonal();
                    replyToAddress = mapping.getNonJiraReplyToAddress();
                    String replyToPersonalCf = mapping.getNonJiraReplyToPerCf();
                    String replyToAddressCf = mapping.getNonJiraReplyToAddrCf();

                    if (replyToAddressCf != null)
                    {
                        CustomField replyToCfObject = fCustomFieldManager.getCustomFieldObject(replyToAddressCf);
                        if (replyToCfObject != null)
                        {
                            String issueVal = (String) replyToCfObject.getValue(issue);
                            if (issueVal != null)
                            {
                                LOG.debug("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToAddressCf + "] has value: " + issueVal);
                                // need to decompose issueVal
                                try
                                {
                                    InternetAddress ia = new InternetAddress(issueVal, true);
                                    replyToAddress = ia.getAddress();
                                    if (ia.getPersonal() != null)
                                    {
                                        replyToName = ia.getPersonal();
                                        LOG.debug("using personal from Cf: " + replyToName);
                                    }
                                }
                                catch (AddressException ae)
                                {
                                    LOG.info("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToAddressCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                }
                            }
                        }
                        else
                        {
                            LOG.info("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToAddressCf + "] cannot be found");
                        }
                    }
                    if (replyToPersonalCf != null)
                    {
                        CustomField personalCfObject = fCustomFieldManager.getCustomFieldObject(replyToPersonalCf);
                        if (personalCfObject != null)
                        {
                            String issueVal = (String) personalCfObject.getValue(issue);
                            if (issueVal != null)
                            {
                                replyToName = issueVal;
                            }
                        }
                    }

                    if (replyToAddress == null)
                    {
                        replyToAddress = mapping.getNonJiraReplyToAddress();
                    }
                    if (replyToName == null)
                    {
                        replyToName = mapping.getNonJiraReplyToPersonal();
                    }
                    if (replyToAddress != null && replyToName != null)
                    {
                        LOG.debug("ReplyTo personal: " + (replyToName != null ? replyToName : "not defined"));
                        LOG.debug("ReplyTo address: " + (replyToAddress != null ? replyToAddress : "not defined"));
                    }
                }

                // If nothing above set a From address, the project email is used, then the default
                // From of the default SMTP server.
                if (fromAddress == null)
                {
                    if (issueEvent.getProject().getEmail() != null)
                    {
                        LOG.info("From: address will be the project default: " + issueEvent.getProject().getEmail());
                        fromAddress = issueEvent.getProject().getEmail();
                    }
                    else
                    {
                        LOG.info("From: address will be the system default");
                        fromAddress = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer().getDefaultFrom();
                    }
                }
                // Replacements run only on a configured From name, and they need the From address
                // resolved above, so this step must stay after the address fallback. A missing
                // name falls back to the event user's display name, with no replacements.
                if (fromName == null)
                {
                    if (issueEvent.getUser() != null)
                    {
                        fromName = issueEvent.getUser().getDisplayName();
                    }
                }
                else
                {
                    fromName = fMessageMgrUtils.doFromNameReplacements(fromName, fromAddress, issueEvent);
                }

                String subjectTemplate = null, textTemplate = null, htmlTemplate = null;
                String mergedMacros = fActiveObjectsService.getMergedMacros();
                int templateSetId = 0;
                if (templateSet != null)
                {
                    LOG.info("Template set defined, retrieving");
                    subjectTemplate = templateSet.getSubject();
                    htmlTemplate = fMessageMgrUtils.addDocTypeToHTMLIfMissing(templateSet.getHtml());
                    textTemplate = templateSet.getText();
                    templateSetId = templateSet.getID();
                    LOG.info("Template set retrieved");


                }
                else
                {
                    int eventId = issueEvent.getEventTypeId().intValue();
                    try
                    {
                        // A defaultThemeId of -2 selects the Service Desk text and HTML fallbacks.
                        // The subject fallback is the same in both branches.
                        if (defaultThemeId == -2)
                        {
                            LOG.info("No Template set defined, loading fallback from disk");
                            subjectTemplate = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                            textTemplate = fJemhTemplateSetManager.getServiceDeskIssueEventText(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                            htmlTemplate = fJemhTemplateSetManager.getServiceDeskIssueEventHtml(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                            LOG.info("Loading fallback from disk complete");
                        }
                        else
                        {
                            LOG.info("No Template set defined, loading fallback from disk");
                            subjectTemplate = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                            textTemplate = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                            htmlTemplate = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                            LOG.info("Loading fallback from disk complete");
                        }
                    }
                    catch (IOException e)
                    {
                        // A failure to read the fallback templates aborts this notification.
                        throw new MessagingException("JEMH failed to load default issue event templates for id : " + eventId, e);
                    }
                }

                String bccList = null;
                if (mapping.getBccNonJiraAddressees() != null)
                {
                    bccList = fMessageMgrUtils.sanitiseCsvAddresses(mapping.getBccNonJiraAddressees());
                }
                // The recipient is the only To address and no Cc is set. Bcc comes from the
                // mapping's sanitised CSV list, when present.
                Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(addressee, null, bccList);
                if (mapping.isNonJiraExcSubPref())
                {
                    threadedEmail.setExcludeSubjectPrefix(true);
                }

                // Add in the additional mail headers
                addMailHeadersAsRequired(issueEvent, mapping.getNonJiraIncludedHeaders(), threadedEmail);

                // The subject is rendered with the merged macros in front so that macros defined
                // there can be used in subject templates. CR and LF are then stripped because the
                // subject becomes a single header line; a rendered "Re:\r\nDone" becomes
                // "Re:Done".
                String encodedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + subjectTemplate, baseUrl, ctxParams).replaceAll("\r", "").replaceAll("\n", "");

                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) ctxParams.get("jemhUtils");
                // A template can set the inhibit flag while rendering. The flag and its reason are
                // cleared before returning, so a later check on the same utilities object does not
                // see them. Returning here sends nothing and raises no exception, and the finally
                // block still restores the logged-in user.
                if (jemhUtils.isInhibitSending())
                {
                    LOG.debug("Non-JIRA notification to [" + recipient.getAddress() + "] INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
                    jemhUtils.setInhibitSending(false);
                    jemhUtils.setInhibitSendingReason(null);
                    return; // INFO don't send the email.
                }

                threadedEmail.setSubject(encodedSubject);
                if (fromAddress != null)
                {
                    threadedEmail.setFrom(fromAddress);
                }
                if (fromName != null)
                {
                    threadedEmail.setFromName(fromName);
                }
                else
                {
                    if (issueEvent.getUser() != null && issueEvent.getUser().getDisplayName() != null)
                    {
                        fromName = issueEvent.getUser().getDisplayName();
                    }
                }
                if (replyToAddress != null)
                {
                    // Building the address with a personal part can throw. That failure goes to
                    // the outer catch.
                    InternetAddress replyTo = new InternetAddress(replyToAddress, replyToName);
                    String nice = replyTo.toString();
                    threadedEmail.addHeader("Reply-To", nice);
                }

                // Threading headers are added before the body parts are created.
                fMessageMgrUtils.threadTheMail(threadedEmail, issue);

                if (isHtml)
                {
                    String htmlBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + htmlTemplate, baseUrl, ctxParams).trim();
                    // The renderer reports failure as this fixed text instead of throwing.
                    // Matching it turns the failure into an exception, so the error text is never
                    // mailed.
                    if (htmlBody.startsWith("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug."))
                    {
                        throw new VelocityException(htmlBody);
                    }

                    // An "#testing(" call left in the output means macros were not expanded. This
                    // is only logged; the first rendered body is still sent.
                    if (htmlBody.contains("#testing("))
                    {
                        // macros not fully expanded, log and render again
                        LOG.info("[1] Content not fully renderded:\n" + "-- Merged Macros--\n" + mergedMacros + "\n\n-- HTML --\n" + htmlBody);
                        LOG.info("");

                        String htmlBody2 = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + htmlTemplate, baseUrl, ctxParams).trim();
                        if (htmlBody2.contains("#testing("))
                        {
                            LOG.info("[2] Content not fully renderded:\n" + "-- Merged Macros--\n" + mergedMacros + "\n\n-- HTML --\n" + htmlBody);
                            LOG.info("");

                        }
                    }

                    threadedEmail.setMimeType("text/html");
                    MailAttachmentsManager matt = ((MailAttachmentsManager) ctxParams.get("attachmentsManager"));
                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, htmlBody, cssStyleSource, null, mapping.isIncludeAttachments(), mapping.getInclAttMaxSize(), mapping.getInclAttMaxTotalSize(), mapping.isInlineImageAttachments(), mapping.isAttachInlinedImages(), matt, attachmentsReferredForTagging,
                            JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, mapping.isNonJiraFilterAttLinks(), ctxParams);
                }
                else
                {
                    // use plain text
                    String content = fActiveObjectsService.getMergedMacros() + textTemplate;
                    String plainTextBody = fMessageMgrUtils.renderWithRetry(templateSetId, content, baseUrl, ctxParams);
                    if (plainTextBody.startsWith("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug."))
                    {
                        throw new VelocityException(plainTextBody);
                    }


                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, null, cssStyleSource, plainTextBody, mapping.isIncludeAttachments(), mapping.getInclAttMaxSize(), mapping.getInclAttMaxTotalSize(), mapping.isInlineImageAttachments(), mapping.isAttachInlinedImages(), null, attachmentsReferredForTagging,
                            JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false, ctxParams);
                    LOG.debug(plainTextBody.trim());
                }

                jemhUtils = (IJEMHVelocityContextUtils) ctxParams.get("jemhUtils");
                // The flag is checked again after the body render because body templates can also
                // inhibit sending. The same clear-and-return rule applies.
                if (jemhUtils.isInhibitSending())
                {
                    String msg = jemhUtils.getInhibitSendingReason() != null ? jemhUtils.getInhibitSendingReason() : "no reason given through $jemhUtils.setInhibitSendingReason(..)";
                    LOG.debug("Non-JIRA notification INHIBITED during body render for [" +
                            issue.getKey() + "], reason: " + msg + ") for [" + addressee + "]");
                    jemhUtils.setInhibitSending(false);
                    jemhUtils.setInhibitSendingReason(null);
                    return; // INHIBITED stay quiet no send no exception.
                }

                // With no mail queue available, nothing is enqueued and nothing is logged.
                if (ComponentAccessor.getMailQueue() != null)
                {
                    Set<InternetAddress> additionalIndividualAddresses = jemhUtils.getAdditionalAddressRecipients();
                    addAdditionalRecipients(jemhUtils, additionalIndividualAddresses);

                    if (additionalIndividualAddresses != null && !additionalIndividualAddresses.isEmpty())
                    {
                        LOG.debug("applying additional non-jira users recipients");
                        // Recipients added by templates through jemhUtils are appended to the
                        // caller's set. The caller must therefore pass a mutable, non-null set.
                        additionalIndividualRecipients.addAll(additionalIndividualAddresses);
                    }

                    fMessageMgrUtils.addStaticResourceAttachments(issue, threadedEmail.getMultipart(), jemhUtils);
                    // Header parameters collected by templates are applied last, after static
                    // resource attachments.
                    Map<String, List<String>> headers = jemhUtils.getParams();
                    if (headers != null)
                    {
                        fMessageMgrUtils.addHeaders(threadedEmail, headers);
                    }
                    LOG.debug("Enqueuing email in " + (isHtml ? "html" : "plaintext") + " to " + addressee);
                    SingleMailQueueItem mailQueueItem = new SingleMailQueueItem(threadedEmail);

                    // The address lists are captured only for the log line after enqueueing. Null
                    // lists are shown as empty.
                    String tolist = threadedEmail.getTo() != null ? threadedEmail.getTo() : "";
                    String cclist = threadedEmail.getCc() != null ? threadedEmail.getCc() : "";
                    String bcclist = threadedEmail.getBcc() != null ? threadedEmail.getBcc() : "";
                    boolean auditingEnabled = fNotificationEventAuditService.isNotificationSourceAuditingEnabled();

                    fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, issue);

                    // Recipient auditing records the item only after it has been handed to the
                    // usage service for enqueueing.
                    if (auditingEnabled)
                    {
                        fNotificationRecipientAuditingService.auditMailQueueItem(mailQueueItem, notificationTracker, "default-email");
                    }
                    LOG.info("Enqueued NON-JIRA mail for event #" + issueEventId + " on issue " + issueKey + ";  To: [" + tolist + ", Cc: [" + cclist + "], Bcc: [" + bcclist + "]");

                }

            }
            else
            {
                LOG.warn("Unable to send mail, looks like no default mail server exists...");
            }
        }
        catch (Exception ve)
        { // javax.mail.internet.AddressException, org.apache.velocity.exception.VelocityException
            String msg = "NON-JIRA mail render FAILED for event #" + issueEventId + " on issue " + issueKey + " : " + ve.getLocalizedMessage();
            LOG.error(msg, ve);
            // The message combines the event id, issue key and cause, and the cause is kept as the
            // nested exception.
            throw new javax.mail.MessagingException(msg, ve);
        }
        finally
        {
            fAuthContext.setLoggedInUser(currentUser);
        }
    }

}
