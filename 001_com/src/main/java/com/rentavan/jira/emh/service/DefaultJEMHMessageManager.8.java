package com.rentavan.jira.emh.service;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.service.velocity.JEMHStatusNotificationHelper;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Component;

/**
 * Builds JEMH-tagged emails from Velocity templates, with merged macros prepended, and queues them
 * through the usage service for hint/reject, user signup and status notification mail.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager
{
    private static final Logger LOG = Logger
            .getLogger(DefaultJEMHMessageManager.class);
    private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor
            .getApplicationProperties();
    private final CssInliner fCssInliner;
    private final IJEMHTemplateManager fJemhTemplateSetManager;
    private final IJEMHVelocityManager fVelocityManager;
    private final IJEMHActiveObjectService fActiveObjectsService;
    private final IJEMHGenericContextProvider fGenericContextProvider;
    private final MessageMgrUtils fMessageMgrUtils;
    private final IJEMHUsageService fUsageService;
    /**
     * Encoding handed to getEncodedBody when rendering the default Jira templates.
     */
    private final String fWebworkEncoding;

    // Hint and Reject Email Methods

    private void encodeAndSendHintEmail(IJEMHRuntimeConfig config,
            String templateDir, String templateFile, String subject,
            Map<String, Object> context, ApplicationUser remoteUser,
            InternetAddress toAddress, InternetAddress fromAddress,
            InternetAddress replyToAddress, boolean isHtmlFormat, Issue issue,
            JEMHTemplateSetEntity templateSet, JEMHLsnProjMapping mapping,
            boolean includeAttachments, boolean includeInlineImages,
            boolean attachInlinedImages) throws MessagingException
    {
        // Every failure, including an IOException from createHintEmail, is logged and rethrown as
        // a MessagingException. toAddress must be non-null, because it is dereferenced in both
        // outcomes.
        try
        {
            Email threadedEmail;
            String msg;
            threadedEmail = createHintEmail(config, templateDir, templateFile,
                    subject, context, remoteUser, toAddress, fromAddress,
                    replyToAddress, isHtmlFormat, issue, templateSet, mapping,
                    includeAttachments, includeInlineImages,
                    attachInlinedImages);
            // Null means a template inhibited sending.
            if (threadedEmail != null)
            {
                SingleMailQueueItem smqi = new SingleMailQueueItem(
                        threadedEmail);

                // Records usage and queues the mail in one call; issue may be null.
                fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, issue);
                
                msg = "Enqueueing in sendIssueCreatedEmail() SUCCESS "
                        + (issue != null ? "on issue " + issue.getKey()
                                : "(no issue created)") + " for address: "
                        + toAddress.getAddress();
                LOG.debug(msg);
            }
            else
            {
                LOG.debug("Email not sent, see log above for any exceptions, perhaps the message was inhibited.");
            }
        }
        catch (Exception e)
        {
            String msg = "Unhandled Exception ("
                    + e.getClass().getName()
                    + ") Enqueueing in sendIssueCreatedEmail() FAILURE "
                    + (issue != null ? "on issue " + issue.getKey()
                            : "(no issue created)") + " for address: "
                    + toAddress.getAddress();
            LOG.error(msg, e);
            throw new MessagingException(msg, e);
        }
    }

    private Email createHintEmail(IJEMHRuntimeConfig config,
            String templateDir, String templateFile, String subject,
            Map<String, Object> context, ApplicationUser remoteUser,
            InternetAddress toAddress, InternetAddress fromAddressInet,
            InternetAddress replyToAddressInet, boolean isHtmlFormat,
            Issue issue, JEMHTemplateSetEntity templateSet,
            JEMHLsnProjMapping mapping, boolean includeAttachments,
            boolean includeInlineImages, boolean attachInlinedImages)
            throws MessagingException, IOException
    {
        Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(toAddress.getAddress(),
                null, null);
        if (remoteUser != null)
        {
            // The caller's context map is changed in place. "recipient" is added only when a
            // remote user is known.
            context.put("recipient", remoteUser);
        }
        SMTPMailServer server = ComponentAccessor.getMailServerManager()
                .getDefaultSMTPMailServer();
        String baseUrl = fJiraApplicationProperties
                .getString("jira.baseurl");
        try
        {
            String fromAddress = null;
            String fromName = null;
            if (fromAddressInet != null)
            {
                fromAddress = fromAddressInet.getAddress();
                fromName = fromAddressInet.getPersonal();
            }
            // A From address on fromAddressInet wins; otherwise the server default is used. If
            // both are absent, no From is set on the email.
            if (fromAddress == null && server != null)
            {
                fromAddress = server.getDefaultFrom();
            }
            // Stays 0 when there is no template set, and is passed as-is to createMimeBodyPart.
            int cssStyleSource = 0;
            if (templateSet != null)
            {
                LOG.debug("Rendering subject");
                // Merged macros are prepended so subject and body templates can call shared
                // macros. Without a template set, the caller's subject is used unrendered.
                String mergedMacros = fActiveObjectsService.getMergedMacros();
                subject = fMessageMgrUtils.renderWithRetry(templateSet.getID(), mergedMacros
                        + templateSet.getSubject(), baseUrl, context);
                // Strip CR and LF before trimming so the rendered subject is a single header line.
                // For example, "Re:\r\n Foo " becomes "Re: Foo".
                subject = subject.replaceAll("[\r\n]", "").trim();
                LOG.debug("Got subject: " + subject);
                cssStyleSource = templateSet.getCssStyleSource();
            }
            threadedEmail.setSubject(subject);
            if (fromAddress != null)
            {
                threadedEmail.setFrom(fromAddress);
            }
            if (fromName != null)
            {
                threadedEmail.setFromName(fromName);
            }
            if (replyToAddressInet != null)
            {
                // toString keeps the personal name, unlike getAddress.
                String replyToaddress = replyToAddressInet.toString();
                threadedEmail.addHeader("Reply-To", replyToaddress);
            }
            if (issue != null)
            {
                // Threading headers need an issue, so mail without one is not threaded.
                fMessageMgrUtils.threadTheMail(threadedEmail, issue);
            }
            LOG.debug("isIncludeAttachments=" + includeAttachments
                    + ", isInlineImageAttachments=" + includeInlineImages);
            if (isHtmlFormat)
            {
                LOG.debug("HTML format");
                String htmlBody;
                if (templateSet == null)
                {
                    LOG.debug("Creating body from default JIRA template: "
                            + templateFile);
                    htmlBody = fVelocityManager.getEncodedBody(templateDir, templateFile,
                            baseUrl, fWebworkEncoding, context);
                }
                else
                {
                    LOG.debug("Creating body from TemplateSet id="
                            + templateSet.getID() + ", name="
                            + templateSet.getName());
                    String mergedMacros = fActiveObjectsService.getMergedMacros();
                    htmlBody = fMessageMgrUtils.renderWithRetry(templateSet.getID(), mergedMacros
                            + templateSet.getHtml(), baseUrl, context);
                }
                // The body is rendered before this check so the template can call $jemhUtils to
                // inhibit sending. The context must hold a "jemhUtils" entry. If it is missing,
                // the NullPointerException reaches encodeAndSendHintEmail and is rethrown as a
                // MessagingException.
                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                        .get("jemhUtils");
                if (!jemhUtils.isInhibitSending())
                {
                    
                    // Both attachment size limits stay 0 when no project mapping is given.
                    int maxInclAttMaxSize = 0;
                    int inclAttMaxTotalSize = 0;
                    if (mapping != null)
                    {
                        maxInclAttMaxSize = mapping.getInclAttMaxSize();
                        inclAttMaxTotalSize = mapping.getInclAttMaxTotalSize();
                    }
                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, htmlBody,
                            cssStyleSource, null, includeAttachments,
                            maxInclAttMaxSize, inclAttMaxTotalSize,
                            includeInlineImages, attachInlinedImages, null,
                            null, null, false, context);
                }
                else
                {
                    String msg = jemhUtils.getInhibitSendingReason() != null ? jemhUtils
                            .getInhibitSendingReason()
                            : "no reason given through $jemhUtils.setInhibitSendingReason(..)";
                    if (remoteUser != null)
                    {
                        LOG.info("Mail sending was INHIBITED (" + msg
                                + ") for [" + remoteUser.getUsername() + "/"
                                + remoteUser.getEmailAddress() + "]");
                    }
                    else
                    {
                        LOG.debug("INHIBITED mail to (" + msg + ")");
                    }
                    // A null email tells encodeAndSendHintEmail that sending was inhibited, which
                    // is not an error. The flag and reason are then cleared, so the next render
                    // that uses this jemhUtils instance does not start out inhibited.
                    threadedEmail = null;
                    jemhUtils.setInhibitSending(false);
                    jemhUtils.setInhibitSendingReason(null);
                }
            }
            else
            {
                LOG.debug("TEXT format");
                // PLAIN TEXT FORMAT
                String plainTextBody;
                if (templateSet == null)
                {
                    plainTextBody = fVelocityManager.getEncodedBody(templateDir,
                            templateFile, baseUrl, fWebworkEncoding, context);
                }
                else
                {
                    String mergedMacros = fActiveObjectsService.getMergedMacros();
                    plainTextBody = fMessageMgrUtils.renderWithRetry(templateSet.getID(), mergedMacros
                            + templateSet.getText(), baseUrl, context);
                }
                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                        .get("jemhUtils");
                
                if (!jemhUtils.isInhibitSending())
                {
                    int maxInclAttMaxSize = 0;
                    int inclAttMaxTotalSize = 0;
                    if (mapping != null)
                    {
                        maxInclAttMaxSize = mapping.getInclAttMaxSize();
                        inclAttMaxTotalSize = mapping.getInclAttMaxTotalSize();
                    }                
                    
                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, null,
                            cssStyleSource, plainTextBody,
                            includeAttachments, maxInclAttMaxSize, inclAttMaxTotalSize,
                            includeInlineImages, attachInlinedImages, null,
                            null, null, false, context);
                }
                else
                {
                    String msg = jemhUtils.getInhibitSendingReason() != null ? jemhUtils
                            .getInhibitSendingReason()
                            : "no reason given through $jemhUtils.setInhibitSendingReason(..)";
                    if (remoteUser != null)
                    {
                        LOG.info("Mail sending was INHIBITED (" + msg
                                + ") for [" + remoteUser.getUsername() + "/"
                                + remoteUser.getEmailAddress() + "]");
                    }
                    else
                    {
                        LOG.debug("INHIBITED mail to (" + msg + ")");
                    }
                    threadedEmail = null;
                    jemhUtils.setInhibitSending(false);
                    jemhUtils.setInhibitSendingReason(null);
                }
                // Custom headers from jemhUtils params and static resource attachments are added
                // here, in the plain-text branch only.
                if (threadedEmail != null)
                {
                    Map<String, List<String>> headers = jemhUtils.getParams();
                    if (headers != null)
                    {
                        fMessageMgrUtils.addHeaders(threadedEmail, headers);
                    }
                    fMessageMgrUtils.addStaticResourceAttachments(issue,
                            threadedEmail.getMultipart(), jemhUtils);
                }
            }
            LOG.debug("Email format was "
                    + (isHtmlFormat ? "html" : "plaintext"));
        }
        catch (VelocityException ve)
        {
            String msg = "VelocityException during velocity rendering of hint/reject email notification "
                    + ve.getLocalizedMessage();
            LOG.error(msg, ve);
            throw new MessagingException(msg, ve);
        } 
        return threadedEmail;
    }
    
    @Override
    public void sendUserSignupEmail(IJEMHRuntimeConfig config,
            JEMHTemplateSetEntity templateSet, InternetAddress from,
            Message message, String guid)
            throws MessagingException
    {
        
        LOG.info(">> Send sendUserSignupEmail to "+from.getAddress());
        
        // HTML only when the non-Jira issue format is "html", ignoring case. A null format means
        // plain text.
        boolean isHtml = config.getNonJiraIssueFormat() != null
                && (config.getNonJiraIssueFormat()
                        .equalsIgnoreCase("html"));
        String addressee = from.getAddress();
        if (templateSet != null)
        {
            LOG.info("NOTIFY: address="+addressee+", in "+(isHtml?"html":"text") +", with templateSet: "+templateSet.getID()+" - "+templateSet.getName());
        }
        else
        {
            LOG.info("NOTIFY: address="+addressee+", in "+(isHtml?"html":"text") +", with DEFAULT JIRA template");            
        }
        String baseUrl = fJiraApplicationProperties
                .getString("jira.baseurl");
        try
        {
            Map<String, Object> context = fGenericContextProvider
                    .getGenericContext(null);
            context.put("recipientEmail", addressee);
            context.put("fromAddress", from.getAddress());
            context.put("personal",
                    from.getPersonal() != null ? from.getPersonal() : from
                            .getAddress());
            context.put("subject", message.getSubject());
            // Uses the deprecated Date.toGMTString format for the send time shown to the template.
            context.put("dateSent", new Date().toGMTString());
            // Uses the organisation of the first licence. With no licences, next() throws
            // NoSuchElementException, which the generic catch rethrows as a MessagingException.
            String organisation =
                    ComponentAccessor.getComponent(JiraLicenseManager.class).getLicenses()
                            .iterator().next().getOrganisation();
            context.put("organisation", organisation);
            // This text is only shown to the template; nothing in this method enforces a discard
            // period.
            context.put("discardPeriod", "30 minutes");
            // The link carries the guid as the id query parameter of the signup confirm REST
            // endpoint under baseUrl.
            context.put("magiclink", baseUrl
                    + "/rest/jemh/1.0/user/signup/confirm?id=" + guid);
            JiraAuthenticationContext jac = ComponentAccessor
                    .getJiraAuthenticationContext();
            Map<String, Object> updatedContext = ComponentAccessor
                    .getVelocityParamFactory().getDefaultVelocityParams(
                            context, jac);
            SMTPMailServer server = ComponentAccessor.getMailServerManager()
                    .getDefaultSMTPMailServer();
            // Without a default SMTP server nothing is sent. Only a warning is logged and no
            // exception is thrown.
            if (server != null)
            {
                String subjectTemplate, htmlTemplate, textTemplate;
                int templateSetId;
                int cssStyleSource = 0;
                if (templateSet != null)
                {
                    subjectTemplate = templateSet.getSubject();
                    htmlTemplate = templateSet.getHtml();
                    textTemplate = templateSet.getText();
                    cssStyleSource = templateSet.getCssStyleSource();
                    templateSetId = templateSet.getID();
                }
                else
                {
                    // Id 0 goes to renderWithRetry when the fallback default templates are used.
                    templateSetId = 0;
                    // get defaults
                    try
                    {
                        subjectTemplate = fJemhTemplateSetManager
                                .getFallbackDefaultSubject(null,
                                        TemplateSetBean.TemplateSetType.userSignup, 0);
                        textTemplate = fJemhTemplateSetManager
                                .getFallbackDefaultText(null,
                                        TemplateSetBean.TemplateSetType.userSignup, 0);
                        htmlTemplate = fJemhTemplateSetManager
                                .getFallbackTransportIssueEventContent(null,
                                        TemplateSetBean.TemplateSetType.userSignup, 0);
                    }
                    catch (IOException e)
                    {
                        LOG.error("IOException loading default templates for userSignup: "
                                + e.getLocalizedMessage(), e);
                        throw new MessagingException(
                                "JEMH failed to load default issue event templates for id : "
                                        + e.getLocalizedMessage());
                    }
                }

                String mergedMacros = fActiveObjectsService.getMergedMacros();
                Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(addressee,
                        null, null);

                // CR and LF are removed from the signup subject, but unlike the hint path it is
                // not trimmed.
                String encodedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                        + subjectTemplate, baseUrl, updatedContext).replaceAll(
                        "\r", "").replaceAll("\n", "");
                threadedEmail.setSubject(encodedSubject);
                // Marks outgoing mail as a user signup message.
                threadedEmail.addHeader("X-JEMHUserSignup", "true");

                // PLACE THE BODY ON IT
                if (isHtml)
                {
                    // HTML is rendered against updatedContext, while the plain-text body below is
                    // rendered from context.
                    String htmlBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                            + htmlTemplate, baseUrl, updatedContext).trim();
                    threadedEmail.setMimeType("text/html");
                    // The attachments manager from the Jira velocity params is passed to
                    // createMimeBodyPart and may be null.
                    MailAttachmentsManager matt = (MailAttachmentsManager)
                            updatedContext.get("attachmentsManager");

                    // Signup mail never includes issue attachments or inline images, and both size
                    // limits are 0.
                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, null, htmlBody,
                            cssStyleSource, null, false, 0, 0, false, false,
                            matt, null, null, false, null);
                    // the body holds the confirmation link, so only its size is logged
                    LOG.info("User Signup html body rendered, length=" + htmlBody.length());
                }
                else
                {
                    // PLAIN TEXT FORMAT
                    String plainTextBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                            + textTemplate, baseUrl, context);
                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, null, null,
                            cssStyleSource, plainTextBody, false, 0, 0, false,
                            false, null, null, null, false, null);
                    // the body holds the confirmation link, so only its size is logged
                    LOG.info("User Signup text body rendered, length="
                            + (plainTextBody != null ? plainTextBody.length() : 0));
                }
                LOG.debug("Enqueuing UserSignup email in "
                        + (isHtml ? "html" : "plaintext") + " to " + addressee);
                SingleMailQueueItem smqi = new SingleMailQueueItem(
                        threadedEmail);

                fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);

                LOG.debug("User Signup Queued");
            }
            else
            {
                LOG.warn("Unable to send User Signup mail, looks like no default mail server exists...");
            }
        }
        catch (VelocityException ve)
        {
            String msg = "VelocityException during velocity rendering of hint/reject email notification "
                    + ve.getLocalizedMessage();
            LOG.error(msg, ve);
            throw new MessagingException(msg, ve);
        }
        catch (Exception e)
        {
            LOG.error(
                    "Unhandled Exception during sendUserSignupEmail: "
                            + e.getLocalizedMessage(), e);
            throw new MessagingException("Unhandled exception (bug?)", e);
        }
        
    }   
    
    
    /**
     * Returns the rendered body, or null when addressee is null or the templates fail to load.
     * Rendering and enqueue failures are logged, not thrown. So a non-null result does not prove
     * the mail was queued, and a null result does not prove it wasn't.
     */
    @Override
    public String createStatusNotification(InternetAddress addressee,
            Map<String, Object> context, JEMHStatusNotificationEntity.NotificationFormat type,
            int templateSetId)
    {
        String content = null;
        String subjectTemplate = null;
        String contentTmpl = null;

        // if we didn't get an email address, skip this
        if (addressee == null)
            return null;

        // set up the base context
        context.put("commentManager", ComponentAccessor.getCommentManager());
        // Entries from the generic context are added after commentManager, so they replace any
        // entry with the same key.
        context.putAll(fGenericContextProvider.getGenericContext(null));

        try
        {
            // A templateSetId of 0 selects the built-in fallback templates. A format other than
            // text or html throws IllegalStateException, and the IOException catch below does not
            // stop it.
            if (templateSetId == 0)
            {
                subjectTemplate = fJemhTemplateSetManager
                        .getFallbackDefaultSubject(null,
                                TemplateSetBean.TemplateSetType.statusNotification, 0);
                if (type == JEMHStatusNotificationEntity.NotificationFormat.text)
                {
                    contentTmpl = fJemhTemplateSetManager
                            .getFallbackDefaultText(null,
                                    TemplateSetBean.TemplateSetType.statusNotification, 0);
                }
                else if (type == JEMHStatusNotificationEntity.NotificationFormat.html)
                {
                    contentTmpl = fJemhTemplateSetManager
                            .getFallbackTransportIssueEventContent(null,
                                    TemplateSetBean.TemplateSetType.statusNotification, 0);
                }
                else
                {
                    throw new IllegalStateException("unknown contentType: "
                            + type);
                }
            }
            else
            {
                // Any format other than text uses the HTML template here. If the cache lookup
                // returns null, the NullPointerException escapes this method.
                JEMHTemplateSetEntity templateSet = fJemhTemplateSetManager
                        .getCachedTemplateSetById(templateSetId);
                subjectTemplate = templateSet.getSubject();
                if (type == JEMHStatusNotificationEntity.NotificationFormat.text)
                {
                    contentTmpl = templateSet.getText();
                }
                else
                {
                    contentTmpl = templateSet.getHtml();
                }
            }
        }
        catch (IOException e)
        {
            LOG.error("Enexpected IOException loadting templates: "
                    + e.getLocalizedMessage(), e);
            return null;
        }

        JiraAuthenticationContext jac = ComponentAccessor
                .getJiraAuthenticationContext();
        try
        {
            Map<String, Object> updatedContext = ComponentAccessor
                    .getVelocityParamFactory().getDefaultVelocityParams(context,
                            jac);
            updatedContext.put("jemhNotificationSupport", new JEMHStatusNotificationHelper());

            SMTPMailServer server = ComponentAccessor.getMailServerManager()
                    .getDefaultSMTPMailServer();
            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
            Email theEmail = fMessageMgrUtils.buildJemhTaggedEmail(addressee.getAddress(),
                    null, null);
            // The From address is null when no default SMTP server exists.
            theEmail.setFrom(server != null ? server.getDefaultFrom() : null);
            theEmail.setFromName("JEMH Status");

            String mergedMacros = fActiveObjectsService.getMergedMacros();

            // render the subject, single line
            String encodedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                    + subjectTemplate, baseUrl, updatedContext).replaceAll("\r",
                    "").replaceAll("\n", "");
            theEmail.setSubject(encodedSubject);

            String mimeType;
            if (type == JEMHStatusNotificationEntity.NotificationFormat.html)
            {
                String htmlBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                        + contentTmpl, baseUrl, updatedContext).trim();

                // take the well formed html, and put it through jira's css inliner
                content = fCssInliner.applyStyles(htmlBody);
                mimeType = "text/html";
            }
            else
            {
                // The plain-text body is rendered from context rather than updatedContext.
                content = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                        + contentTmpl, baseUrl, context);
                mimeType = "text/plain";
            }

            // The body is wrapped as a single part inside multipart/related, encoded base64 in
            // UTF-8.
            MimeMultipart rootContainer = new MimeMultipart();
            rootContainer.setSubType("related");

            BodyPart bodyPart = new MimeBodyPart();
            bodyPart.addHeader("Content-Transfer-Encoding", "base64");
            bodyPart.setContent(content, mimeType + "; charset=UTF-8");
            rootContainer.addBodyPart(bodyPart);
            theEmail.setMimeType(mimeType);
            theEmail.setMultipart(rootContainer);
            theEmail.addHeader("MIME-Version", "1.0");
            // The Content-Type header is read after setSubType, so it carries "related" and the
            // generated boundary.
            theEmail.addHeader("Content-Type", rootContainer.getContentType());

            // Now put it on the queue for processing
            SingleMailQueueItem smqi = new SingleMailQueueItem(theEmail);

            fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);

            LOG.debug("StatusNotification Queued for ["
                    + addressee.getAddress()
                    + "] in "
                    + (type == JEMHStatusNotificationEntity.NotificationFormat.html ? "html"
                            : "plaintext"));
        }
        catch (VelocityException ve)
        {
            String msg = "VelocityException during velocity rendering of hint/reject email notification "
                    + ve.getLocalizedMessage();
            LOG.error(msg, ve);
        }
        catch (Exception e)
        {
            LOG.error("Unhandled Exception (" + e.getClass().getName()
                    + ") during createStatusNotification: "
                    + e.getLocalizedMessage(), e);
        }
        // Content is returned even when queuing failed after rendering.
        return content;
    }

}
