package com.rentavan.jira.emh.service;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.listener.TemplateSelectionBean;
import com.rentavan.jira.emh.service.listener.UserFilter;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Builds notification emails for JIRA and JSD recipients.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager {

    private static final Logger LOG = Logger
            .getLogger(DefaultJEMHMessageManager.class);

    private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor
            .getApplicationProperties();

    private final ApplicationAuthorizationService fApplicationAuthorization;
    private final CustomFieldManager fCustomFieldManager;
    private final IJEMHActiveObjectService fActiveObjectsService;
    private final APIAccessor fApiAccessor;
    private final MessageMgrUtils fMessageMgrUtils;

    private enum NotificationTemplateType {JIRA,JSD};

    /**
     * Add the additional recipients requested by the JEMH templates (ctx).
     *
     * @param jemhUtils the velocity context utilities
     * @param additionalAddresses the set of addresses added to
     */
    private void addAdditionalRecipients(IJEMHVelocityContextUtils jemhUtils, Set<InternetAddress> additionalAddresses) {
        // A null jemhUtils adds nothing.
        if (jemhUtils != null) {

            if (additionalAddresses == null) {
                additionalAddresses = new HashSet<InternetAddress>();
            }

            //
            // internet addresses
            //

            if (jemhUtils.getAdditionalAddressRecipients() != null &&
                    !jemhUtils.getAdditionalAddressRecipients().isEmpty()) {
                // Merged into a set: InternetAddress equality compares only the address, ignoring
                // case. An address given directly, through a group and through a user list is
                // therefore held once.
                additionalAddresses.addAll(jemhUtils.getAdditionalAddressRecipients());
            }

            //
            // specified group names
            //

            if (jemhUtils.getAdditionalRecipientGroups() != null) {
                Set<String> additionalIndividualGroups = jemhUtils.getAdditionalRecipientGroups();
                LOG.debug("Applying any additional group user recipients...");
                GroupManager groupManager = JiraDataAccessor.getAccessor().getGroupManager();
                for (String groupName : additionalIndividualGroups) {
                    Collection<ApplicationUser> groupMembers = groupManager.getUsersInGroup(groupName);
                    for (ApplicationUser groupMember : groupMembers) {
                        // Members with no or empty email are skipped. An unparsable address is
                        // logged and skipped without stopping the rest of the group.
                        if (groupMember.getEmailAddress() != null && !groupMember.getEmailAddress().isEmpty()) {
                            try {
                                InternetAddress anAddress = new InternetAddress(groupMember.getEmailAddress());
                                additionalAddresses.add(anAddress);
                            } catch (AddressException ae) {
                                LOG.error("Failed to add addressee [" + groupMember.getEmailAddress() + "] due to Address Exception: " + ae.getLocalizedMessage(), ae);
                            }
                        }
                    }
                }
            }

            //
            // specified users
            //

            if (jemhUtils.getAdditionalUserRecipients() != null && !jemhUtils.getAdditionalUserRecipients().isEmpty()) {
                Set<InternetAddress> additionalUserAddresses = jemhUtils.getAdditionalUserRecipients();
                additionalAddresses.addAll(additionalUserAddresses);
            }
        }
    }

    /**
     * Filter recipients.
     *
     * @param intendedRecipients the intended recipients
     * @param filter the filter
     * @return the recipients rejected by the filter
     */
    private Set<NotificationRecipient> filterRecipients(Set<NotificationRecipient> intendedRecipients, UserFilter filter) {
        // Returns the rejected recipients, not the accepted ones. The input set is left unchanged.
        Set<NotificationRecipient> rejected = new HashSet<NotificationRecipient>();

        for (NotificationRecipient aRecipient : intendedRecipients) {
            if (!filter.accept(aRecipient.getUser())) {
                rejected.add(aRecipient);
            }
        }

        return rejected;
    }

    /**
     * Render JIRA user mail queue items.
     *
     * @param issueEvent the event
     * @param templateSetSelectionBean the template selection
     * @param actualRecipients the actual recipients
     * @param schemeEntity the type of scheme
     * @param ctxParams the context parameters
     * @return the rendered mail queue items, or null if no template could be found
     */
    private Set<SingleMailQueueItem> renderJiraUserJEMHMailQueueItem(IssueEvent issueEvent,
                                                                     TemplateSelectionBean templateSetSelectionBean,
                                                                     Set<NotificationRecipient> actualRecipients,
                                                                     String bccAddresseeCsv,
                                                                     SchemeEntity schemeEntity,
                                                                     Map<String, Object> ctxParams,
                                                                     JEMHLsnProjMapping mapping,
                                                                     MailAttachmentsManager matt,
                                                                     Set<Long> attachmentsReferredForTagging,
                                                                     NotificationTemplateType notificationType,
                                                                     Set<InternetAddress> individualAddressesToNotify) {

        // All six template sources absent means nothing can render for any recipient. Null is
        // returned before the mapping is checked, and callers must treat it apart from an empty
        // set.
        if (!templateSetSelectionBean.getJiraDefault() && !templateSetSelectionBean.getJSDDefault() &&
                !templateSetSelectionBean.getCustomerJiraDefault() && !templateSetSelectionBean.getCustomerJSDDefault() &&
                templateSetSelectionBean.getCustomerTemplate() == null && templateSetSelectionBean.getStandardTemplate() == null) {
            LOG.debug("Unable to locate a template. No mail will be sent");
            return null;
        }

        // Everything below reads the mapping: attachment limits, From and Reply-To settings,
        // headers and the customer-templates flag.
        if (mapping == null) {
            LOG.error("No mapping defined");
            throw new IllegalStateException("No mapping defined");
        }

        // Attachment settings are read once and apply to every recipient.
        boolean includeAttachments = mapping.isIncludeAttachments();
        int inclAttMaxSize = mapping.getInclAttMaxSize();
        int inclAttMaxTotalSize = mapping.getInclAttMaxTotalSize();
        boolean inlineImageAttachments = mapping.isInlineImageAttachments();
        boolean attachInlinedImages = mapping.isAttachInlinedImages();

        Issue issue = issueEvent.getIssue();

        String mergedMacros = fActiveObjectsService.getMergedMacros();
        // ctxParams is shared by all recipients, so the key is removed once before the loop. The
        // macros travel to each render call as mergedMacros instead.
        ctxParams.remove("jemhMacros");  // keep the context clean - remove it from ctx

        Set<SingleMailQueueItem> allMailQueueItems = new HashSet<SingleMailQueueItem>();

        for (NotificationRecipient aRecipient : actualRecipients) {

            // reset the notification type for every recipient
            NotificationTemplateType notif = notificationType;

            // Recipients with no email address produce no item and no log line.
            if (aRecipient != null && aRecipient.getEmail() != null) {
                try {
                    String bccList = null;
                    // The bcc list is the same for every recipient's mail.
                    if (bccAddresseeCsv != null) {
                        bccList = fMessageMgrUtils.sanitiseCsvAddresses(bccAddresseeCsv);
                    }

                    Email email = fMessageMgrUtils.buildJemhTaggedEmail(aRecipient.getEmail(), null, bccList);
                    SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
                    // Without a default SMTP server, From, Reply-To and configured headers are
                    // left unset, but the mail is still rendered and queued.
                    if (server != null) {
                        // From and Reply-To can be defined in the scheme mapping or by custom fields
                        String fromAddress = null;
                        String fromName = null;
                        String replyToAddress = null;
                        String replyToName = null;

                        if (mapping != null) {
                            fromAddress = mapping.getJiraFromAddress();
                            String fromPersonalCf = mapping.getJiraFromPerCf();
                            String fromCf = mapping.getJiraFromAddrCf();
                            // From address order: a parsable custom field value, else the mapping
                            // address, else the project email, else the SMTP default From.
                            if (fromCf != null) {
                                CustomField fromCfObject = fCustomFieldManager.getCustomFieldObject(fromCf);
                                if (fromCfObject != null) {
                                    // The custom field must hold text. Any other value type throws
                                    // ClassCastException, which the outer catch logs, and this
                                    // recipient gets no mail.
                                    String issueVal = (String) fromCfObject.getValue(issue);
                                    if (issueVal != null) {
                                        LOG.debug("Issue [" + issue.getKey() + "] From: custom field [" + fromCfObject + "] has value: " + issueVal);

                                        // accepts a plain address or a personal part with an address
                                        try {
                                            InternetAddress ia = new InternetAddress(issueVal, true);
                                            fromAddress = ia.getAddress();
                                            if (ia.getPersonal() != null) {
                                                fromName = ia.getPersonal();
                                                LOG.debug("using personal from Cf: " + fromName);
                                            }
                                        } catch (AddressException ae) {
                                            LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                        }
                                    }
                                } else {
                                    LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromCf + "] cannot be found");
                                }
                            }

                            // The system-default personal overrides any personal part parsed from
                            // the From custom field.
                            if (mapping.isJiraSysFromPers()) {
                                String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
                                fromName = fMessageMgrUtils.renderSystemDefaultFromName(baseUrl, ctxParams);
                            }
                            if (fromName == null) {
                                fromName = mapping.getJiraFromPersonal();
                            }
                            // The personal-name custom field is used only when neither the address
                            // custom field nor the mapping gave a name. For Reply-To, by contrast,
                            // the personal-name field is applied last and wins.
                            if (fromName == null && fromPersonalCf != null) {
                                CustomField personalCfObject = fCustomFieldManager.getCustomFieldObject(fromPersonalCf);
                                if (personalCfObject != null) {
                                    String issueVal = (String) personalCfObject.getValue(issue);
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
                                    String issueVal = (String) replyToCfObject.getValue(issue);
                                    if (issueVal != null) {
                                        LOG.debug("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToCf + "] has value: " + issueVal);

                                        // accepts a plain address or a personal part with an address
                                        try {
                                            InternetAddress ia = new InternetAddress(issueVal, true);
                                            replyToAddress = ia.getAddress();
                                            if (ia.getPersonal() != null) {
                                                replyToName = ia.getPersonal();
                                                LOG.debug("using personal from Cf: " + replyToName);
                                            }
                                        } catch (AddressException ae) {
                                            LOG.info("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                        }
                                    }
                                } else {
                                    LOG.info("Issue [" + issue.getKey() + "] ReplyTo custom field [" + replyToCf + "] cannot be found");
                                }
                            } // null replyTo is ok

                            if (replytoPersonalCf != null) { // custom field overrides others
                                CustomField replyToPersonalCfObject = fCustomFieldManager.getCustomFieldObject(replytoPersonalCf);
                                if (replyToPersonalCfObject != null) {
                                    String issueVal = (String) replyToPersonalCfObject.getValue(issue);
                                    if (issueVal != null) {
                                        replyToName = issueVal;
                                    }
                                }
                            }

                            if (replyToName != null && replyToAddress != null) {
                                LOG.debug("Reply-To personal: " + (replyToName != null ? replyToName : "not defined"));
                                LOG.debug("Reply-To: address: " + (replyToAddress != null ? replyToAddress : "not defined"));
                            }

                        }

                        // fall back to the project, then the system default From address
                        if (fromAddress == null) {
                            if (issueEvent.getProject().getEmail() != null) {
                                fromAddress = issueEvent.getProject().getEmail();
                                LOG.debug("Using project specific From address: " + fromAddress);
                            } else {
                                LOG.debug(" project specific From address is defined, using system default From address.");
                                fromAddress = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer().getDefaultFrom();
                            }
                        }
                        if (fromAddress != null) {
                            email.setFrom(fromAddress);
                        }
                        if (fromName != null) {
                            // Replacements are applied only to a configured name, never to the
                            // event user's display name used below.
                            fromName = fMessageMgrUtils.doFromNameReplacements(fromName, fromAddress, issueEvent);
                            email.setFromName(fromName);
                        } else if (issueEvent.getUser() != null &&
                                issueEvent.getUser().getDisplayName() != null) {
                            email.setFromName(issueEvent.getUser().getDisplayName());
                        }

                        if (replyToAddress != null) {
                            String nice = new InternetAddress(replyToAddress, replyToName).toString();
                            email.addHeader("Reply-To", nice);
                        }

                        addMailHeadersAsRequired(issueEvent, mapping.getJiraIncludedHeaders(), email);
                    }

                    // Body format follows each recipient's own preference.
                    if (aRecipient.isHtml()) {
                        email.setMimeType("text/html");
                    } else {
                        email.setMimeType("text/plain");
                    }

                    IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) ctxParams.get("jemhUtils");

                    boolean customerTemplatesCheckbox = mapping.isCustomerTemplates();
                    boolean isJSDProject = EMHProjectAuthUtils.isJSDProject(issue.getProjectObject());

                    // A recipient can only switch to JSD templates on a JSD project with customer
                    // templates enabled on the mapping. Otherwise the type the caller passed in
                    // stands for every recipient.
                    if (isJSDProject && customerTemplatesCheckbox) {
                        // customer templates apply to unknown users, customers of the issue,
                        // and the reporter unless they are an agent in the project
                        ApplicationUser user = aRecipient.getUser();
                        IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
                        boolean isAgentForProject = (user != null) && iJemhJsdApi.isAgentForProject(issue.getProjectObject(), user);
                        boolean isCustomerForIssue = (user != null) && !isAgentForProject && iJemhJsdApi.isCustomerForIssue(user, issue);

                        // Worked cases. A null user (address-only recipient) gets JSD. A customer
                        // of the issue gets JSD. A reporter who is not an agent gets JSD. A
                        // reporter who is an agent keeps the type passed in. isCustomerForIssue is
                        // only asked for non-agents.
                        if ( (user == null) || isCustomerForIssue || ((user.getKey().equals(issue.getReporter().getKey())) && !isAgentForProject)) {
                            notif = NotificationTemplateType.JSD;
                        }

                    }


                    // customer (JSD) templates
                    if (notif.equals(NotificationTemplateType.JSD)) {
                        // With a JSD type, nothing is built unless Service Desk is installed and
                        // licensed, the project is JSD and customer templates are enabled.
                        // Otherwise this recipient is passed over with no log line.
                        boolean applicationInstalledAndLicensed =
                                fApplicationAuthorization.isApplicationInstalledAndLicensed(ApplicationKeys.SERVICE_DESK);
                        if (applicationInstalledAndLicensed && isJSDProject && customerTemplatesCheckbox) {
                            // -2 is kept unless a customer template supplies its own value. The
                            // Jira default sets 0. The value is passed to the body render
                            // unchanged.
                            int cssStyleSource = -2;
                            if (templateSetSelectionBean.getCustomerTemplate() != null) {
                                cssStyleSource = templateSetSelectionBean.getCustomerTemplate().getCssStyleSource();
                            }

                            boolean sendJsdDefault = false;
                            boolean sendJiraDefault = false;

                            // without a customer template, fall back to a customer default
                            if (templateSetSelectionBean.getCustomerTemplate() == null) {
                                if (templateSetSelectionBean.getCustomerJSDDefault()) {
                                    cssStyleSource = -2;
                                    sendJsdDefault = true;
                                } else if (templateSetSelectionBean.getCustomerJiraDefault()) {
                                    cssStyleSource = 0;
                                    sendJiraDefault = true;
                                }
                            }

                            // no customer template and no customer default
                            if (       templateSetSelectionBean.getCustomerTemplate() == null
                                    && !templateSetSelectionBean.getCustomerJSDDefault()
                                    && !templateSetSelectionBean.getCustomerJiraDefault()) {
                                // This ends the whole call with null, not only this recipient's
                                // mail.
                                LOG.debug("Unable to locate customer template or customer default. No message will be sent to recipient: " + email.getFrom());
                                return null;
                            }

                            renderJsdTemplateSubject(issueEvent, aRecipient, templateSetSelectionBean, ctxParams, mergedMacros, email, mapping, jemhUtils, sendJsdDefault, sendJiraDefault);

                            // jemhUtils is shared by every recipient in the loop. The inhibit flag
                            // and reason are cleared before skipping, or every later recipient
                            // would be suppressed too. Checking after the subject render skips the
                            // body render.
                            if (jemhUtils.isInhibitSending()) {
                                LOG.debug("JIRA user [" + aRecipient.getUser().getDisplayName()+"/"+aRecipient.getUser().getEmailAddress() + "] notification INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
                                jemhUtils.setInhibitSending(false);
                                jemhUtils.setInhibitSendingReason(null);
                                continue; // not an error - a reason to suppress mail
                            }
                            renderJsdTemplateBody(schemeEntity, aRecipient, templateSetSelectionBean, ctxParams, issueEvent, jemhUtils, mergedMacros, email,
                                    cssStyleSource, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages,
                                    matt, attachmentsReferredForTagging,
                                    sendJsdDefault,
                                    sendJiraDefault,
                                    mapping.isJiraFilterAttLinks()
            );

                            if (jemhUtils.isInhibitSending()) {
                                LOG.debug("JIRA user [" + aRecipient.getUser().getDisplayName()+"/"+aRecipient.getUser().getEmailAddress() + "] notification INHIBITED during body render: " + jemhUtils.getInhibitSendingReason());
                                jemhUtils.setInhibitSending(false);
                                jemhUtils.setInhibitSendingReason(null);
                                continue; // not an error - a reason to suppress mail
                            }


                            // headers collected during rendering
                            Map<String, List<String>> headers = jemhUtils.getParams();
                            if (headers != null) {
                                fMessageMgrUtils.addHeaders(email, headers);
                            }
                            fMessageMgrUtils.threadTheMail(email, issue);

                            // Runs after the body render, on the multipart the email holds at that
                            // point.
                            fMessageMgrUtils.addStaticResourceAttachments(issue, email.getMultipart(), jemhUtils);

                            SingleMailQueueItem smqi = new SingleMailQueueItem(email);
                            allMailQueueItems.add(smqi);

                        }

                    } else if (notif.equals(NotificationTemplateType.JIRA)) {
                        boolean sendJiraDefault = false;
                        boolean sendJsdDefault = false;
                        int cssStyleSource = 0;

                        // without a standard template, fall back to a default
                        if (templateSetSelectionBean.getStandardTemplate() == null) {
                            if (templateSetSelectionBean.getJiraDefault()) {
                                cssStyleSource = 0;
                                sendJiraDefault = true;
                            } else if (templateSetSelectionBean.getJSDDefault()) {
                                cssStyleSource = -2;
                                sendJsdDefault = true;
                            }
                        }

                        // no standard template and no default
                        if (       templateSetSelectionBean.getStandardTemplate() == null
                                && !templateSetSelectionBean.getJiraDefault()
                                && !templateSetSelectionBean.getJSDDefault()) {

                            // With customer templates on, a later recipient may still switch to
                            // the JSD branch, so the loop goes on. Without them no recipient can
                            // get mail, so the items built so far are returned.
                            if (customerTemplatesCheckbox) {
                                continue; // Check for more recipients
                            } else {
                                return allMailQueueItems;
                            }
                        }

                        if (templateSetSelectionBean.getStandardTemplate() != null) {
                            cssStyleSource = templateSetSelectionBean.getStandardTemplate().getCssStyleSource();
                        }


                        getJiraTemplateSubject(issueEvent, aRecipient, templateSetSelectionBean, ctxParams, mergedMacros, email, mapping, jemhUtils, sendJiraDefault, sendJsdDefault);

                        if (jemhUtils.isInhibitSending()) {
                            LOG.debug("JIRA user [" + aRecipient.getUser().getDisplayName()+"/"+aRecipient.getEmail() + "] notification (Jira template) INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
                            jemhUtils.setInhibitSending(false);
                            jemhUtils.setInhibitSendingReason(null);
                            continue; // not an error - a reason to suppress mail
                        }

                        renderJiraTemplateBody(schemeEntity, aRecipient, templateSetSelectionBean,
                                ctxParams, issueEvent,
                                jemhUtils, mergedMacros, email,
                                cssStyleSource,
                                includeAttachments, inclAttMaxSize, inclAttMaxTotalSize,
                                inlineImageAttachments, attachInlinedImages,
                                matt, attachmentsReferredForTagging,
                                sendJiraDefault, sendJsdDefault,
                                mapping.isJiraFilterAttLinks());

                        if (jemhUtils.isInhibitSending()) {
                            LOG.debug("JIRA user [" + aRecipient.getUser().getDisplayName()+"\\"+aRecipient.getEmail() + "]  notification (Jira template) INHIBITED during body render: " + jemhUtils.getInhibitSendingReason());
                            jemhUtils.setInhibitSending(false);
                            jemhUtils.setInhibitSendingReason(null);
                            continue; // not an error - a reason to suppress mail
                        }

                        // headers collected during rendering
                        Map<String, List<String>> headers = jemhUtils.getParams();
                        if (headers != null) {
                            fMessageMgrUtils.addHeaders(email, headers);
                        }
                        fMessageMgrUtils.threadTheMail(email, issue);

                        fMessageMgrUtils.addStaticResourceAttachments(issue, email.getMultipart(), jemhUtils);

                        SingleMailQueueItem smqi = new SingleMailQueueItem(email);
                        allMailQueueItems.add(smqi);

                    } // end Template select


                    // Add additional recipients of individual or group type requested by the templates
                    addAdditionalRecipients(jemhUtils, individualAddressesToNotify);

                } catch (Exception me) {
                    // A failure for one recipient is logged and the loop moves on; that recipient
                    // gets no item. This covers a bad custom field value, an encoding error and a
                    // render error.
                    LOG.error("Message sending failed: " + me.getLocalizedMessage());
                }
            } // end email not null
        } // end for loop

        return allMailQueueItems;
    }


    /**
     * Gets the user by email str.
     *
     * @param emailAddress the email address
     * @return the first user with that email address, or null
     */
    private ApplicationUser getUserByEmailStr(String emailAddress) {
        ApplicationUser userObj = null;
        List<ApplicationUser> matches = UserUtils.getUsersByEmail(emailAddress);
        // Null when no user has the address. With several matches the first is used, so the choice
        // follows the order UserUtils returns.
        if (matches != null && !matches.isEmpty()) {
            userObj = matches.get(0);
            if (matches.size() > 1) {
                LOG.info("Email address [" + emailAddress + "] is matched to " + matches.size() + " users (will use first) : " + EMHStringUtils.toCSV(matches));
                LOG.info("Associated email address [" + emailAddress + "] with " + userObj.getName());
            }
        }
        return userObj;
    }
}
