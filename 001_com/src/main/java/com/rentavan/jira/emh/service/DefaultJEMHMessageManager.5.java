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
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.service.listener.TemplateSelectionBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.action.JEMHTemplates;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Builds the mail queue items for issue event notifications sent to Jira users.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager
{

    private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);

    private final EventTypeManager fEventTypeManager;

    /**
     * Taken from ComponentAccessor when the instance is created, not injected.
     */
    private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();

    private final CustomFieldManager fCustomFieldManager;


    private final IJEMHTemplateManager fJemhTemplateSetManager;

    private final IJEMHActiveObjectService fActiveObjectsService;

    private final IJEMHGenericContextProvider fGenericContextProvider;

    private final MessageMgrUtils                   fMessageMgrUtils;

    
    /**
     * Builds one notification for one recipient from the default issue-event templates. It returns
     * null when the event or its issue is null, when there is no default SMTP server, or when a
     * template inhibits sending. Any failure during rendering comes back as a MessagingException.
     */
    private SingleMailQueueItem createDefaultJiraUserEmail(JEMHLsnProjMapping mapping, IssueEvent event, NotificationRecipient recipient,
            String passedSubjectTemplate, String passedTextTemplate, String passedHtmlTemplate, SchemeEntity schemeEntity,
            Set<Long> attachmentsReferredForTagging, Set<InternetAddress> individualAddressesToNotify) throws MessagingException
    {
        String subjectTemplate = passedSubjectTemplate;
        String textTemplate = passedTextTemplate;
        String htmlTemplate = passedHtmlTemplate;
        SingleMailQueueItem smqi = null;
        if (!(event == null || event.getIssue() == null))
        {
            LOG.info(">> createDefaultJiraUserEmail() for event ["
                    + (event != null ? event.getEventTypeId() : "empty") + "] to "
                    + recipient.getEmail());
            boolean isHtml = false;
            if (recipient != null)
            {
                isHtml = recipient.isHtml();
            }
            String addressee = recipient.getEmail();
            LOG.info("NOTIFY: address=" + addressee + ", in " + (isHtml ? "html" : "text")
                    + ", with DEFAULT JIRA template");
            Issue issue = event.getIssue();
            // context is the things the velocity template can get from, then you add extras to it
            Map<String, Object> context = fMessageMgrUtils.getContextForIssue(event, fGenericContextProvider);
            context.put("recipientEmail", addressee);
            context.put("recipientUser", recipient.getUser()); // jira recipient user for this template
                                                            // rendering step
            /* add the eventType info */
            String asStr = event.getEventTypeId().toString();
            String name = null;
            // Built-in events map to their known name. Other ids use the event type manager; for
            // example, id 10001 named Escalated gives "CUSTOM_EVENT-10001-Escalated", and an
            // unknown id gives "CUSTOM_EVENT-10001-?".
            for (int i = 0; i < JEMHTemplates.ISSUE_EVENTS.length; i++)
            {
                if (asStr.equals(JEMHTemplates.ISSUE_EVENTS[i].getId()))
                {
                    name = JEMHTemplates.ISSUE_EVENTS[i].getName();
                    break;
                }
            }
            if (name != null)
            {
                context.put("eventTypeName", name);
            }
            else
            {
                EventType et = fEventTypeManager.getEventType(event.getEventTypeId());
                if (et != null)
                {
                    context.put("eventTypeName", "CUSTOM_EVENT-" + asStr + "-" + et.getName());
                }
                else
                {
                    context.put("eventTypeName", "CUSTOM_EVENT-" + asStr + "-?");
                }
            }
            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
            // set the current logged in user to the user associated with the event for rendering,
            // restored afterwards
            JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
            ApplicationUser currentUser = jac.getLoggedInUser();
            jac.setLoggedInUser(event.getUser());
            try
            {
                // Adds the standard Jira velocity parameters for the user now set in the
                // authentication context. The scheme entity is exposed only when one was given.
                Map<String, Object> updatedContext = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams(context,
                        jac);
                if (schemeEntity != null)
                {
                    updatedContext.put("notificationSchemeEntity", schemeEntity);
                }
                /* do the standard JIRA mail setup */
                SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
                if (server != null)
                {
                    /* default from address and 'from' name, if required */
                    String fromAddress = null;
                    String fromName = null;
                    String replyToAddress = null;
                    String replyToName = null;
                    if (mapping != null)
                    {
                        fromAddress = mapping.getJiraFromAddress();
                        String fromPersonalCf = mapping.getJiraFromPerCf();
                        String fromAddressCf = mapping.getJiraFromAddrCf();
                        if (fromAddressCf != null) {
                            CustomField fromCfObject = fCustomFieldManager.getCustomFieldObject(fromAddressCf);
                            if (fromCfObject != null) {
                                Object cfO = fromCfObject != null ? fromCfObject.getValue(issue) : null;
                                // The custom field value is cast to String. A non-text value
                                // throws ClassCastException, which the outer catch turns into a
                                // MessagingException.
                                String issueVal = (String) cfO;
                                if (issueVal != null) {
                                    LOG.debug("Issue [" + issue.getKey() + "] From: custom field [" + 
                                            fromCfObject + "] has value: " + issueVal);
                                    try
                                    {
                                        // Strict parsing accepts either a bare address or
                                        // "Personal" <address>. On AddressException the mapping's
                                        // From address and name stay in place.
                                        InternetAddress ia = new InternetAddress(issueVal, true);
                                        fromAddress = ia.getAddress();
                                        if ( ia.getPersonal() != null ) {
                                            fromName = ia.getPersonal();
                                            LOG.debug("using personal from Cf: " + fromName);
                                        }
                                    }
                                    catch (AddressException ae)
                                    {
                                        LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromAddressCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                    }
                                }
                            } else {
                                LOG.info("Issue [" + issue.getKey() + 
                                        "] From: custom field [" + fromAddressCf + "] cannot be found");
                            }
                        }
                        if (mapping.isJiraSysFromPers()) {
                            // When the system default name is enabled, it replaces any personal
                            // part already taken from the From address custom field. From there
                            // the name falls back to the mapping's personal, then the personal
                            // custom field, then (below) the event user's display name.
                            fromName = fMessageMgrUtils.renderSystemDefaultFromName(baseUrl, updatedContext);
                        }
                        if (fromName == null) {
                            fromName = mapping.getJiraFromPersonal();
                        }
                        if ( fromName == null && fromPersonalCf != null ) {
                            CustomField personalCfObject = fCustomFieldManager.getCustomFieldObject(fromPersonalCf);
                            if (personalCfObject != null) {
                                Object cfO = personalCfObject != null ? personalCfObject.getValue(issue) : null;
                                String issueVal = (String) cfO;
                                if (issueVal != null) {
                                    fromName = issueVal;
                                }
                            }
                        }
                        if (fromAddress != null && fromName != null) {
                            LOG.debug("From personal: " + (fromName != null ? fromName : "not defined"));
                            LOG.debug("From address: " + (fromAddress != null ? fromAddress : "not defined"));
                        }
                        replyToAddress = mapping.getJiraReplyToAddress();
                        replyToName = mapping.getJiraReplyToPersonal();
                        String replytoPersonalCf = mapping.getJiraReplyToPerCf();
                        String replyToCf = mapping.getJiraReplyToAddrCf();
                        if (replyToCf != null) {
                            CustomField replyToCfObject = fCustomFieldManager.getCustomFieldObject(replyToCf);
                            if (replyToCfObject != null) {
                                Object cfO = replyToCfObject != null ? replyToCfObject.getValue(issue) : null;
                                String issueVal = (String) cfO;
                                if (issueVal != null) {
                                    LOG.debug("Issue [" + issue.getKey() + "] ReplyTo custom field [" + 
                                            replyToCf + "] has value: " + issueVal);
                                    try
                                    {
                                        InternetAddress ia = new InternetAddress(issueVal, true);
                                        replyToAddress = ia.getAddress();
                                        if ( ia.getPersonal() != null ) {
                                            replyToName = ia.getPersonal();
                                            LOG.debug("using personal from Cf: " + replyToName);
                                        }
                                    }
                                    catch (AddressException ae)
                                    {
                                        LOG.info("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                    }
                                }
                            } else {
                                LOG.info("Issue [" + issue.getKey() + 
                                        "] ReplyTo custom field [" + replyToCf + "] cannot be found");
                            }
                        }
                        // Unlike the From personal field, this custom field wins whenever it has a
                        // value. It overrides both the mapping's reply-to personal and any
                        // personal parsed from the reply-to address field.
                        if ( replytoPersonalCf != null ) {
                            CustomField replyToPersonalCfObject = fCustomFieldManager.getCustomFieldObject(replytoPersonalCf);
                            if (replyToPersonalCfObject != null) {
                                Object cfO = replyToPersonalCfObject != null ? replyToPersonalCfObject.getValue(issue) : null;
                                String issueVal = (String) cfO;
                                if (issueVal != null) {
                                    replyToName = issueVal;
                                }
                            }
                        }
                        if (replyToAddress != null && replyToName != null) {
                            LOG.debug("From personal: " + (fromName != null ? fromName : "not defined"));
                            LOG.debug("From address: " + (fromAddress != null ? fromAddress : "not defined"));
                        }
                    }
                    // From address order: mapping, then custom field, then the project email, then
                    // the default From of the SMTP server.
                    if (fromAddress == null)
                    {
                        String projectEmail = event.getProject().getEmail();
                        if (projectEmail != null) {
                            fromAddress = event.getProject().getEmail();
                            LOG.debug("Using project specific From address: " + fromAddress);
                        } else {
                            LOG.debug("project specific From address is not defined, using system default From address.");
                            fromAddress = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer().getDefaultFrom();
                        }
                    }
                    if (fromName == null)
                    {
                        if (event.getUser() != null)
                        {
                            if (event.getUser().getDisplayName() != null)
                            {
                                fromName = event.getUser().getDisplayName();
                            }
                        }
                    }
                    else
                    {
                        // Replacements run only on a configured or rendered name. A name taken
                        // from the event user's display name is used as it is.
                        fromName = fMessageMgrUtils.doFromNameReplacements(fromName, fromAddress, event);
                    }
                    // Event type ids are small, so narrowing Long to int does not overflow.
                    int eventId = event.getEventTypeId().intValue(); // Long to int, event type ids are small
                                                                     // and wont overflow int
                    int cssStyleSource = 0; // sane default
                    // The passed subject, text and html templates are replaced here by the
                    // fallback issue-event templates for this event id. A load failure becomes a
                    // MessagingException, which the outer catch wraps a second time.
                    try
                    {
                       LOG.info("No Template set defined, loading fallback from disk");
                       subjectTemplate = fJemhTemplateSetManager
                               .getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, eventId);
                       textTemplate = fJemhTemplateSetManager.getFallbackDefaultText(null,
                               TemplateSetBean.TemplateSetType.issueevent, eventId);
                       htmlTemplate = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null,
                               TemplateSetBean.TemplateSetType.issueevent, eventId);
                       LOG.info("Loading fallback from disk complete");
                    }
                    catch (IOException e1)
                    {
                       String msg = "IOException during createDefaultJiraUserEmail, JEMH failed to load default issue event templates for id : "
                               + eventId;
                       LOG.error(msg, e1);
                       throw new MessagingException(msg, e1);
                    }
                    /* default Bcc TO addresses */
                    String bccList = null;
                    if (mapping != null)
                    {
                        if (mapping.getBccJiraAddressees() != null)
                        {
                            // The Bcc list is taken from the mapping's CSV and sanitised before
                            // the email is built.
                            bccList = fMessageMgrUtils.sanitiseCsvAddresses(mapping.getBccJiraAddressees());
                        }
                    }
                    Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(addressee, null, bccList);
                    if (fromAddress != null)
                    {
                        threadedEmail.setFrom(fromAddress);
                    }
                    if (fromName != null)
                    {
                        threadedEmail.setFromName(fromName);
                    }
                    if (replyToAddress != null)
                    {
                        // The personal name is passed to InternetAddress so it is encoded for the
                        // header. A null name yields the bare address.
                        String nice = new InternetAddress(replyToAddress, replyToName).toString();
                        threadedEmail.addHeader("Reply-To", nice);
                    }
                    if (mapping != null)
                    {
                        // Extra headers chosen in the mapping are added before rendering. Headers
                        // collected from templates are added later.
                        addMailHeadersAsRequired(event, mapping.getJiraIncludedHeaders(), threadedEmail);
                    }
                    /* render the subject into velocity */
                    String mergedMacros = fActiveObjectsService.getMergedMacros();
                    // Merged macros are prepended so that templates can call them. CR and LF are
                    // removed because a subject header must be one line.
                    String encodedSubject = fMessageMgrUtils
                            .renderWithRetry(cssStyleSource, mergedMacros + subjectTemplate, baseUrl, updatedContext)
                            .replaceAll("\r", "").replaceAll("\n", "");
                    // A template can set the inhibit flag while the subject renders. The flag and
                    // its reason are cleared before returning null so they do not stay set on this
                    // jemhUtils instance.
                    IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
                    if (jemhUtils.isInhibitSending())
                    {
                        LOG.debug("Default template JIRA user issue notification INHIBITED during subject render: "
                                + jemhUtils.getInhibitSendingReason());
                        jemhUtils.setInhibitSending(false);
                        jemhUtils.setInhibitSendingReason(null);
                        return null;
                    }
                    threadedEmail.setSubject(encodedSubject);
                    if (mapping.isJiraExcSubPref())
                    {
                        threadedEmail.setExcludeSubjectPrefix(true);
                    }
                    LOG.debug("threading");
                    // Threading runs after the subject is set and before any body content is
                    // added.
                    fMessageMgrUtils.threadTheMail(threadedEmail, issue);
                    LOG.debug("starting content render");
                    /* render the content into the composite */
                    if (isHtml)
                    {
                        String htmlBody = fMessageMgrUtils
                                .renderWithRetry(cssStyleSource, mergedMacros + htmlTemplate, baseUrl, updatedContext)
                                .trim();
                        threadedEmail.setMimeType("text/html");
                        // The attachments manager from the context lets html bodies inline image
                        // attachments. The text branch passes null and renders with the base
                        // context.
                        MailAttachmentsManager matt = (MailAttachmentsManager) context.get("attachmentsManager");
                        fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, htmlBody, cssStyleSource,
                                null, mapping.isIncludeAttachments(),
                                mapping.getInclAttMaxSize(), mapping.getInclAttMaxTotalSize(),
                                mapping.isInlineImageAttachments(), mapping.isAttachInlinedImages(), matt,
                                attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT,
                                mapping.isJiraFilterAttLinks(), context);
                    }
                    else
                    {
                        String plainTextBody = fMessageMgrUtils
                                .renderWithRetry(cssStyleSource, mergedMacros + textTemplate, baseUrl, context);
                        fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, null, cssStyleSource, plainTextBody,
                                mapping.isIncludeAttachments(),
                                mapping.getInclAttMaxSize(), mapping.getInclAttMaxTotalSize(),
                                mapping.isInlineImageAttachments(), mapping.isAttachInlinedImages(), null,
                                attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false,
                                context);
                        LOG.debug(plainTextBody);
                    }
                    // Only bother if we have something to send, ie, no inhibit sending flag
                    if (!jemhUtils.isInhibitSending())
                    {
                        // attach any css defined resources
                        fMessageMgrUtils.addStaticResourceAttachments(issue, threadedEmail.getMultipart(), jemhUtils);

                        // handle and headers built up in the render
                        Map<String, List<String>> headers = jemhUtils.getParams();
                        if (headers != null)
                        {
                            fMessageMgrUtils.addHeaders(threadedEmail, headers);
                        }
                       LOG.debug("Enqueuing email in " + (isHtml ? "html" : "plaintext") + " to " + addressee);
                       smqi = new SingleMailQueueItem(threadedEmail);
                    }
                    else
                    {
                        String msg = jemhUtils.getInhibitSendingReason() != null
                                ? jemhUtils.getInhibitSendingReason()
                                : "no reason given through $jemhUtils.setInhibitSendingReason(..)";
                       LOG.info("Mail for [" + issue.getKey() + "] sending was INHIBITED (reason: " + msg + ") for ["
                               + addressee + "]");
                        jemhUtils.setInhibitSending(false);
                        jemhUtils.setInhibitSendingReason(null);
                    }
                }
                else
                {
                    LOG.warn("Unable to send mail, looks like no default mail server exists...");
                }
            }
            catch (Exception ve)
            {
                String msg = "Unhandled Exception (" + ve.getClass().getName()
                        + ") during default velocity rendering of hint/reject email notification "
                        + ve.getLocalizedMessage();
                LOG.error(msg, ve);
                throw new MessagingException(msg, ve);
            }
            finally
            {
                jac.setLoggedInUser(currentUser);
            }
        }
        else
        {
            LOG.debug("Null issueEvent or Issue");
        }
        return smqi;
    }

    /**
     * Send an issue event notification to a JIRA user or role member, using a JEMH template set..
     * 
      * @param mapping The listener to fire the notification with
      * @param issueEvent The issue event notification that was triggered
      * @param notificationScheme The notification scheme the notification was fired though.
      * @param tsBean The template set selected for this JIRA user recipient or role recipient.
      * @param notification if not-null the notification history information
      * @param attachmentsReferredForTagging add's the id of each attachment referenced into this set.
      * @param notificationTracker duplicate suppression tracker for the current dispatch
      * @throws MessagingException 
      */
    @Override
    public void createJiraUserEmail(JEMHLsnProjMapping mapping, IssueEvent issueEvent, Scheme notificationScheme,
            TemplateSelectionBean tsBean, NotificationHistoryIssueTabBean notification,
            Set<Long> attachmentsReferredForTagging, NotificationTracker notificationTracker) throws MessagingException
    {
        // Delegates to the wider overload, passing null in the slot before notificationTracker.
        createJiraUserEmail(mapping, issueEvent, notificationScheme, tsBean, notification, attachmentsReferredForTagging,
                null, notificationTracker);
    }
}
