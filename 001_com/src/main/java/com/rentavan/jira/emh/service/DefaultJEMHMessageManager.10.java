package com.rentavan.jira.emh.service;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.service.listener.TemplateSelectionBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Component;

/**
 * The core logic that forms the user event notification to be sent.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager {
    // our logger
    private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);

    /**
     * The template type supplied to renderJiraUserJEMHMailQueueItem.
     */
    private enum NotificationTemplateType {
        /**
         * Select JiraUser templates
         */
        JIRA,
        /**
         * Select JSD_CUSTOMER templates
         */
        JSD
    }

    /**
     * The notification recipient type supplied to
     * {@link DefaultJEMHMessageManager#notifyAdditionalRecipientsAsJiraRecipients(NotificationRecipientType, Set, Set, IssueEvent, TemplateSelectionBean, JEMHLsnProjMapping, Set, String, NotificationTracker, Set)}
     */
    private enum NotificationRecipientType {
        /**
         * We are notifying JSD Organisations
         */
        JSD_ORGANISATIONS,
        /**
         * We are notifying JSD Service Desk Participants
         */
        JSD_REQUEST_PARTICIPANTS,
        /**
         * We are notifying Additional Recipient Address
         */
        ADDITIONAL_RECIPIENT_ADDRESSES
    }

    // Jira services
    /**
     * The jira application properties manager.
     */
    private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
    /**
     * The template set manager, see {@link com.rentavan.jira.emh.service.IJEMHTemplateManager}.
     */
    private final IJEMHTemplateManager fJemhTemplateSetManager;
    /**
     * Service supporting auditing of notification delivery events.
     */
    private final IJEMHNotificationSourceAuditingService fNotificationEventAuditService;
    /**
     * Service supporting auditing of notification recipients.
     */
    private final IJEMHNotificationRecipientAuditingService fNotificationRecipientAuditingService;
    /**
     * generic Velocity context provider, see {@link IJEMHGenericContextProvider}.
     */
    private final IJEMHGenericContextProvider fGenericContextProvider;
    /**
     * message manager utilities
     */
    private final MessageMgrUtils fMessageMgrUtils;
    /**
     * Records outbound usage and adds the item to the mail queue in a single call.
     */
    private final IJEMHUsageService fUsageService;

    /**
     * constant corresponding to webwork encoding property
     */
    private final String fWebworkEncoding;

    /**
     * Logs one line per intended recipient. An empty set logs nothing and never touches
     * schemeEntity; a non-empty set needs a non-null schemeEntity. Recipients with no Jira user
     * log an empty key followed by their email.
     */
    public void logIntendedRecipients(Set<NotificationRecipient> intendedRecipients, SchemeEntity schemeEntity) {
        for (NotificationRecipient notificationRecipient : intendedRecipients)
            LOG.info("[entity id=" +schemeEntity.getId() +", type=" +schemeEntity.getType() +"] New recipient: "+(notificationRecipient.getUser() != null ? notificationRecipient.getUser().getKey() : "")+" : "+notificationRecipient.getEmail());

    }

    /**
     * Called for recipients of a given type not notified via the Notification Scheme of a listener.
     *
     * @param recipientType             the type of recipient we are currently notifying
     * @param recipients                the actual additional recipients to be notified
     * @param actualRecipients          the running total of recipients notified
     * @param event                     the issue event
     * @param templateSet               the template set being dispatched
     * @param mapping                   the listener configuration
     * @param attachmentsReferredForTagging mutable set of attachments to be tagged, handed back to caller
     * @param subject                   the subject, taken from the first rendered mail queue item if null
     * @param notificationTracker       notification tracker used when auditing the mail queue items
     * @param individualAddressesToNotify the collated set of addresses to notify
     * @throws IOException                  if rendering failed
     * @throws MessagingException           if could not enqueue the notification
     */
    private void notifyAdditionalRecipientsAsJiraRecipients(
            final NotificationRecipientType recipientType,
            final Set<NotificationRecipient> recipients,
            final Set<NotificationRecipient> actualRecipients,
            final IssueEvent event,
            final TemplateSelectionBean templateSet,
            final JEMHLsnProjMapping mapping,
            final Set<Long> attachmentsReferredForTagging,
            String subject,
            NotificationTracker notificationTracker,
            final Set<InternetAddress> individualAddressesToNotify) throws MessagingException, IOException {
        LOG.debug("Sending to " + recipients.size() + " " + recipientType.name() + " not notified via Notification Scheme");
        Map<String, Object> ctxParams = fMessageMgrUtils.getContextForIssue(event, fGenericContextProvider);
        MailAttachmentsManager matt = (MailAttachmentsManager) ctxParams.get("attachmentsManager");
        // The mail attachments manager is read from the issue context under "attachmentsManager",
        // so rendering attaches through the same manager the templates see. The scheme entity is
        // null because these recipients were not reached via a notification scheme. JIRA templates
        // are always selected here, whatever the recipientType.
        final Set<SingleMailQueueItem> mailQueueItems = renderJiraUserJEMHMailQueueItem(event, templateSet, recipients, mapping.getBccJiraAddressees(), null, ctxParams, mapping, matt, attachmentsReferredForTagging, NotificationTemplateType.JIRA, individualAddressesToNotify);

        // If rendering returns null, nothing is enqueued and actualRecipients is left unchanged.
        // Otherwise every recipient is added to actualRecipients, even when every rendered item
        // was null and skipped.
        if (mailQueueItems != null) {
            LOG.debug("Rendered mailQueueSize: " + mailQueueItems.size());
            for (final SingleMailQueueItem mailQueueItem : mailQueueItems) {
                if (mailQueueItem == null)
                    continue;

                if (subject == null)
                    subject = mailQueueItem.getSubject();
                // Record outbound usage and enqueue the item
                fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, event.getIssue());

                // Whether to audit is decided by the source auditing service's flag, but the item
                // is recorded by the recipient auditing service. Auditing happens only after the
                // item has been handed to the usage service for enqueueing.
                if (fNotificationEventAuditService.isNotificationSourceAuditingEnabled()) {
                    fNotificationRecipientAuditingService.auditMailQueueItem(mailQueueItem, notificationTracker, "default-email");
                }

                LOG.debug("Enqueueing notification SUCCESS for [type=" + recipientType.name() + ", event=" + JEMHLsnProjMapping.IncludedHeaders.issueEventId + "] on issue [" + event.getIssue().getKey() + "] for " + recipients.size() + " additional recipients: " + fMessageMgrUtils.getCsvRecipients(recipients));
            }
            // Record which recipients we notified
            actualRecipients.addAll(recipients);
        }
    }

    /**
     * Render the subject of a Jira user notification and set it on the email.
     *
     * @return always false
     */
    private boolean getJiraTemplateSubject(final IssueEvent issueEvent, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final String mergedMacros, final com.atlassian.mail.Email email, final JEMHLsnProjMapping mapping, final IJEMHVelocityContextUtils jemhUtils, boolean sendJiraDefault, final boolean sendJSDDefault) {
        boolean shouldContinue = false;
        if (aRecipient.getUser() != null)
            LOG.info("rendering event [key=" + issueEvent.getIssue().getKey() + ", event=" + issueEvent.getEventTypeId() + "] subject for: " + aRecipient.getUser().getKey());
        else
            LOG.info("rendering event [key=" + issueEvent.getIssue().getKey() + ", event=" + issueEvent.getEventTypeId() + "] subject for Non Jira Recipient: " + aRecipient.getEmail());
        // Render the subject
        String subjectText = null;
        // When both default flags are set, the JSD branch is taken. Both default branches render
        // the same fallback subject from getFallbackDefaultSubject, so the Jira and JSD defaults
        // differ only in their bodies.
        if (sendJiraDefault || sendJSDDefault) {
            if (sendJSDDefault) {
                //Render the JSD default issue event subject
                try {
                    // The fallback text is stored in subjectText before rendering. If rendering
                    // then throws, the unrendered fallback template is what reaches setSubject.
                    subjectText = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                    // Subjects are rendered against the map returned by duplicateContext for this
                    // recipient. Bodies are rendered into ctxParams itself.
                    Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                    subjectText = fMessageMgrUtils.renderWithRetry(0, mergedMacros + subjectText, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
                    // Subjects must be a single line, so line feeds are removed and then outer
                    // whitespace is trimmed. For example, "[ABC-1]\n Updated\n" becomes "[ABC-1]
                    // Updated". Carriage returns are not removed by this step.
                    subjectText = subjectText.replaceAll("\n", "").trim();
                } catch (VelocityException | IOException e) {
                    LOG.error("VelocityException during renderJiraUserJEMHMailQueueItem: failed to render default template: " + e.getLocalizedMessage(), e);
                }
            } else {
                //Render the Jira default issue event subject
                try {
                    subjectText = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                    Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                    subjectText = fMessageMgrUtils.renderWithRetry(0, mergedMacros + subjectText, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
                    subjectText = subjectText.replaceAll("\n", "").trim();
                } catch (VelocityException | IOException e) {
                    LOG.error("VelocityException during renderJiraUserJEMHMailQueueItem: failed to render default template: " + e.getLocalizedMessage(), e);
                }
            }
        } else {
            final String subjectTemplate = templateSet.getStandardTemplate().getSubject();
            try {
                Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                subjectText = fMessageMgrUtils.renderWithRetry(0, mergedMacros + subjectTemplate, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
                subjectText = subjectText.replaceAll("\n", "").trim();
            } catch (final VelocityException ve) {
                LOG.error("VelocityException during renderJiraUserJEMHMailQueueItem: failed to render templateSet#" + templateSet.getStandardTemplate().getID() + " : " + ve.getLocalizedMessage(), ve);
            }
        }
        // The inhibit flag is checked after rendering, so a flag raised during the render stops
        // the subject being set.
        if (!jemhUtils.isInhibitSending()) {
            email.setSubject(subjectText);
            // The prefix exclusion is only ever switched on here. A mapping with the flag off
            // leaves the email's existing setting untouched.
            if (mapping.isJiraExcSubPref())
                email.setExcludeSubjectPrefix(true);
        } else {
            LOG.debug("Custom template JIRA user issue notification inhibited during subject render: " + jemhUtils.getInhibitSendingReason());
        }
        return shouldContinue;
    }

    /**
     * The JSD counterpart of getJiraTemplateSubject. Custom subjects come from the customer
     * template rather than the standard one, and the log uses the user key or, failing that, the
     * email.
     */
    private void renderJsdTemplateSubject(final IssueEvent issueEvent, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final String mergedMacros, final com.atlassian.mail.Email email, final JEMHLsnProjMapping mapping, final IJEMHVelocityContextUtils jemhUtils, boolean sendJsdDefault, final boolean sendJiraDefault) {
        String subjectText;
        String logId = aRecipient.getUser() != null ? aRecipient.getUser().getKey() : aRecipient.getEmail();
        LOG.info("rendering event [key=" + issueEvent.getIssue().getKey() + ", event=" + issueEvent.getEventTypeId() + "] subject for: " + logId);
        subjectText = null;
        // When both flags are set, the JSD default branch is taken. Both branches render the same
        // fallback subject with template set id 0.
        if (sendJsdDefault || sendJiraDefault) {
            if (sendJsdDefault) {
                //Render the JSD default issue event subject
                int templateSetId = 0;
                try {
                    subjectText = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                    Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                    subjectText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + subjectText, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
                    subjectText = subjectText.replaceAll("\n", "").trim();
                } catch (VelocityException | IOException e) {
                    LOG.error("VelocityException during renderJiraUserJEMHMailQueueItem: failed to render default template: " + e.getLocalizedMessage(), e);
                }
            } else {
                //Render the Jira default issue event subject
                int templateSetId = 0;
                try {
                    subjectText = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                    Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                    subjectText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + subjectText, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
                    subjectText = subjectText.replaceAll("\n", "").trim();
                } catch (VelocityException | IOException e) {
                    LOG.error("VelocityException during renderJiraUserJEMHMailQueueItem: failed to render default template: " + e.getLocalizedMessage(), e);
                }
            }
        } else {
            String subjectTemplate = templateSet.getCustomerTemplate().getSubject();
            try {
                // The customer template id is passed to renderWithRetry so that render failures
                // and retries can be traced to that template.
                int templateSetId = templateSet.getCustomerTemplate().getID();
                Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                subjectText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + subjectTemplate, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
                subjectText = subjectText.replaceAll("\n", "").trim();
            } catch (final VelocityException ve) {
                LOG.error("VelocityException during renderJiraUserJEMHMailQueueItem: failed to render templateSet#" + templateSet.getCustomerTemplate().getID() + " : " + ve.getLocalizedMessage(), ve);
            }
        }
        if (!jemhUtils.isInhibitSending()) {
            email.setSubject(subjectText);
            if (mapping.isJiraExcSubPref())
                email.setExcludeSubjectPrefix(true);
        } else {
            LOG.debug("Custom template JIRA user issue notification inhibited during subject render: " + jemhUtils.getInhibitSendingReason());
        }
    }

    /**
     * ctxParams is shared and is mutated here. Entries put for one recipient stay in the map for
     * any later render that uses the same map.
     */
    private void renderJiraTemplateBody(final Object schemeEntity, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final IssueEvent issueEvent, final IJEMHVelocityContextUtils jemhUtils, final String mergedMacros, final Email email, int cssStyleSource, final boolean includeAttachments, final int inclAttMaxSize, final int inclAttMaxTotalSize, final boolean inlineImageAttachments, final boolean attachInlinedImages, final MailAttachmentsManager matt, final Set<Long> attachmentsReferredForTagging, final boolean sendJiraDefault, final boolean sendJSDDefault, final boolean isDisableBaseLinks) throws IOException, MessagingException {
        String bodyText;
        bodyText = null;
        // A null schemeEntity leaves any earlier "notificationSchemeEntity" value in place rather
        // than clearing it. The utilities are exposed under the key "jemhUtlis" exactly as
        // written, so renaming that key changes the name templates must use.
        if (schemeEntity != null)
            ctxParams.put("notificationSchemeEntity", schemeEntity);
        // add our utils

        ctxParams.put("jemhUtlis", jemhUtils);
        // cssStyleSource is only overwritten for custom templates: from the template for HTML, and
        // to -1 for text. The default templates keep the caller's value.
        if (aRecipient.isHtml()) {
            String htmlContent = null;
            int templateSetId = 0;
            if (sendJiraDefault || sendJSDDefault) {
                if (sendJSDDefault) {
                    htmlContent = fJemhTemplateSetManager.getServiceDeskIssueEventHtml(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                } else {
                    htmlContent = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                }
            } else {
                cssStyleSource = templateSet.getStandardTemplate().getCssStyleSource();
                // A doctype is added only to custom HTML. Default HTML from the template manager
                // is rendered as returned.
                htmlContent = fMessageMgrUtils.addDocTypeToHTMLIfMissing(templateSet.getStandardTemplate().getHtml());
                templateSetId = templateSet.getStandardTemplate().getID();
            }
            // recipientEmail is set only on the HTML path. A text render sees whatever value an
            // earlier recipient left in ctxParams, if any.
            ctxParams.put("recipientEmail", aRecipient.getEmail());
            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
            bodyText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + htmlContent, baseUrl, ctxParams);
            // This is checked after the body render, so a template that inhibits sending while
            // rendering prevents the MIME part from being built.
            if (!jemhUtils.isInhibitSending()) {
                // then fix up any inline image URLs
                bodyText = fMessageMgrUtils.fixupInlineImageUrls(bodyText);

                // HTML goes in the third argument with null text. isDisableBaseLinks is honoured
                // only for HTML bodies.
                fMessageMgrUtils.createMimeBodyPart(email, issueEvent.getIssue(), bodyText, cssStyleSource, null, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages, matt, attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, isDisableBaseLinks, ctxParams);

            } else {
                LOG.debug("Custom template JIRA user issue notification INHIBTED during HTML body render: " + jemhUtils.getInhibitSendingReason());
            }
        } else {
            String textContent = null;
            int templateSetId = 0;
            if (sendJiraDefault || sendJSDDefault) {
                if (sendJSDDefault) {
                    textContent = fJemhTemplateSetManager.getServiceDeskIssueEventText(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                } else {
                    textContent = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                }
            } else {
                // Text bodies carry no CSS, so -1 is passed as the style source.
                cssStyleSource = -1;
                textContent = templateSet.getStandardTemplate().getText();
                templateSetId = templateSet.getStandardTemplate().getID();
            }

            // Default templates render with template set id 0, and only custom templates pass
            // their own id.
            bodyText = fMessageMgrUtils.renderWithRetry(
                    templateSetId, mergedMacros + textContent,
                    fWebworkEncoding, ctxParams);
            if (!jemhUtils.isInhibitSending()) {

                // The rendered text goes in the fifth argument with null HTML. Base links are
                // always left enabled for text bodies.
                fMessageMgrUtils.createMimeBodyPart(email, issueEvent.getIssue(), null,
                        cssStyleSource, bodyText, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages, matt, attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false, ctxParams);

            } else {
                LOG.debug("Custom template JIRA user issue notification INHIBITED during text body render: " + jemhUtils.getInhibitSendingReason());
            }
        }
    }

    /**
     * The JSD counterpart of renderJiraTemplateBody, drawing custom content from the customer
     * template. Unlike the Jira variant, it does not put the utilities object into ctxParams.
     */
    private void renderJsdTemplateBody(final Object schemeEntity, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final IssueEvent issueEvent, final IJEMHVelocityContextUtils jemhUtils, final String mergedMacros, final Email email, int cssStyleSource, final boolean includeAttachments, final int inclAttMaxSize, final int inclAttMaxTotalSize, final boolean inlineImageAttachments, final boolean attachInlinedImages, final MailAttachmentsManager matt, final Set<Long> attachmentsReferredForTagging, final boolean sendJsdDefault, final boolean sendJiraDefault, final boolean isDisableBaseLinks) throws IOException, MessagingException {
        String bodyText;
        if (schemeEntity != null)
            ctxParams.put("notificationSchemeEntity", schemeEntity);
        if (aRecipient.isHtml()) {
            String htmlContent = null;
            int templateSetId;
            if (sendJsdDefault || sendJiraDefault) {
                // When both default flags are set, this method uses the Jira fallback content.
                // renderJiraTemplateBody, by contrast, prefers the JSD content in that case.
                if (sendJiraDefault) {
                    templateSetId = 0;
                    htmlContent = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                } else {
                    templateSetId = 0;
                    htmlContent = fJemhTemplateSetManager.getServiceDeskIssueEventHtml(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                }
            } else {
                // The customer HTML gets a doctype if it lacks one before its CSS source and id
                // are read.
                htmlContent = fMessageMgrUtils.addDocTypeToHTMLIfMissing(templateSet.getCustomerTemplate().getHtml());
                cssStyleSource = templateSet.getCustomerTemplate().getCssStyleSource();
                templateSetId = templateSet.getCustomerTemplate().getID();
            }
            ctxParams.put("recipientEmail", aRecipient.getEmail());
            bodyText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + htmlContent, fJiraApplicationProperties.getString("jira.baseurl"), ctxParams);
            if (!jemhUtils.isInhibitSending()) {
                // then fix up any inline image URLs
                bodyText = fMessageMgrUtils.fixupInlineImageUrls(bodyText);
                fMessageMgrUtils.createMimeBodyPart(email, issueEvent.getIssue(), bodyText, cssStyleSource, null, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages, matt, attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, isDisableBaseLinks, ctxParams);
            } else {
                LOG.debug("Custom template JIRA user issue notification inhibited during HTML body render: " + jemhUtils.getInhibitSendingReason());
            }
        } else {
            int templateSetId;
            String textContent;
            if (sendJsdDefault || sendJiraDefault) {
                // When both flags are set, the Jira fallback text is chosen, mirroring the HTML
                // branch above.
                if (sendJiraDefault) {
                    //Use the Jira Template Text
                    templateSetId = 0;
                    textContent = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                } else {
                    //Use the Jsd Template Text
                    templateSetId = 0;
                    textContent = fJemhTemplateSetManager.getServiceDeskIssueEventText(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                }
            } else {
                // Customer text templates carry no CSS, so -1 is passed as the style source.
                cssStyleSource = -1;
                textContent = templateSet.getCustomerTemplate().getText();
                templateSetId = templateSet.getCustomerTemplate().getID();
            }
            bodyText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + textContent, fWebworkEncoding, ctxParams);
            if (!jemhUtils.isInhibitSending()) {
                fMessageMgrUtils.createMimeBodyPart(email, issueEvent.getIssue(), null, cssStyleSource, bodyText, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages, matt, attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false, ctxParams);
            } else {
                LOG.debug("Custom template JIRA user issue notification inhibited during text body render: " + jemhUtils.getInhibitSendingReason());
            }
        }
    }

}
