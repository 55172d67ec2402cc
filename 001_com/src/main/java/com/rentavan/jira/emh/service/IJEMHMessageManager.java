package com.rentavan.jira.emh.service;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.service.listener.TemplateSelectionBean;
import com.rentavan.jira.emh.service.listener.UserFilter;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Defines the set of operations to be performed when a message needs to be
 * transformed into something that can be sent via the MailServer
 * 
 * 
 */
public interface IJEMHMessageManager {

    /**
     * Context key names like this one are looked up by exact string. Changing a value breaks every
     * template or script that reads the entry under the old name.
     */
    public static final String JEMH_UTILS = "jemhUtils";

    /**
     * Upper bound on render attempts, so a template that keeps failing cannot retry without end.
     */
    public static final int MAX_RENDER_RETRY = 3;
    /**
     * MIME content types for the HTML and plain text bodies.
     */
    public static final String TEXT_HTML = "text/html";
    public static final String TEXT_PLAIN = "text/plain";
    /**
     * Negative sentinel meaning no CSS style is applied.
     */
    public static final int NO_CSS_STYLE = -1;
    /**
     * Template set id 0 stands for the default set rather than a stored one.
     */
    public static final int DEFAULT_TEMPLATE_SET_ID = 0;
    /**
     * Body text used in place of rendered content when template rendering fails, so the message is
     * not sent empty.
     */
    public static final String VELOCITY_FAIL_MESSAGE = "An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug.";
    /**
     * Custom mail header names. The X- prefix marks them as non-standard extension headers, and
     * their values must stay stable for anything that reads them back from a message.
     */
    public static final String X_JEMH_NOTIFICATION = "X-JEMH-NOTIFICATION";
    public static final String X_JEMH_THREADMATCH_NOTIFICATION = "X-JEMH-THREADMATCH_NOTIFICATION";
    /**
     * Template roots end with a slash so a file name can be appended directly. The html and text
     * directories sit below this email root.
     */
    public static final String JEMH_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/";
    public static final String JEMH_TEMPLATE_DIRECTORY = "templates/com/rentavan/jira/jemh/ui/issuelistener/";
    /**
     * Separate roots let the HTML and plain text forms of one template share a file name.
     */
    public static final String HTML_EMAIL_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/html/";
    public static final String TEXT_EMAIL_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/text/";
    /**
     * Declared as a boxed Integer. Comparing it with == against another Integer compares
     * references, so unbox it or use equals.
     */
    public static final Integer PADSIZE = 20;
    /**
     * Context key names under which these objects are placed for templates and scripts.
     */
    public static final String ATTACHMENTS_MANAGER = "attachmentsManager";
    public static final String RECIPIENT_EMAIL = "recipientEmail";
    public static final String RECIPIENT_USER = "recipientUser";
    public static final String NOTIFICATION_SCHEME_ENTITY = "notificationSchemeEntity";
    /**
     * Permission key text, matched as given; keep the exact spelling.
     */
    public static final String SERVICE_DESK_NOTIFY_CUSTOMER_PERMISSION = "sd.customer.portal.only";

    /**
     * Produce the resposne email content and return it
     * 
     * @param directiveSetAuditLinkEntity
     * @param auditEvent
     * @param user
     * @param possibleProcessingError
     */
    public String renderDirectiveSetResponse(
        JEMHDirectiveSetLinkEntity directiveSetAuditLinkEntity,
        JEMHAuditEventEntity auditEvent, ApplicationUser user,
        Exception possibleProcessingError);

    /**
     * Perform the BLanket Forwarding to the given user, i.e. the message
     * will copy the file and then then send it out without adding anything to
     * the JIRA Projects. This is a blanket operation that is meant to perform
     * input to the PrimaryForwardingEmailAddress
     * 
     * @param runtimeConfig
     * @param message
     * @param auditEvent
     * @param mailUtils
     * @param inboundReport
     * @throws MessagingException
     */
    public void sendForwardEmail(IJEMHRuntimeConfig runtimeConfig, Message message,
        JEMHAuditEventEntity auditEvent, EMHMailAndUserUtils mailUtils, IJEMHInboundReport inboundReport) throws MessagingException;

    /**
     * Perform a Best Effort to getScript the Template to a HTML format email using
     * the UI Velocity templates. The template will be selected and the
     * contents will be resolved into a message within the scope of the
     * ActionProfile. The created message will be added to the NotificationTracker
     * and returned to the caller function for further processing (SENT SMTP)
     * 
     * @param mapping
     * @param event
     * @param notificationScheme
     * @param templateSelection
     * @param historyBean
     * @param recipientIds
     * @param tracker
     * @throws MessagingException
     */
    public void createJiraUserEmail(JEMHLsnProjMapping mapping,
        IssueEvent event, Scheme notificationScheme,
        TemplateSelectionBean templateSelection, NotificationHistoryIssueTabBean historyBean,
        Set<Long> recipientIds, NotificationTracker tracker)
        throws MessagingException;

    /**
     * Method will construct and load into the NotificationTracker list all the
     * messages that need to be sent out to the JiraUserRecipients. The
     * JiraUserRecipient email addresses will be rejected or admitted on the
     * basis on whether the user Id has a matching AppUserFilterEntity. The
     * recipients ID's will each have a signature message associated against
     * them
     * 
     * @param mapping
     * @param event
     * @param notificationScheme
     * @param templateSelection
     * @param historyBean
     * @param recipientIds
     * @param userFilter
     * @param tracker
     * @throws MessagingException
     */
    public void createJiraUserEmail(JEMHLsnProjMapping mapping,
        IssueEvent event, Scheme notificationScheme,
        TemplateSelectionBean templateSelection, NotificationHistoryIssueTabBean historyBean,
        Set<Long> recipientIds, UserFilter userFilter, NotificationTracker tracker)
        throws MessagingException;

    /**
     * Method will construct and load into the NotificationTracker list all the
     * messages that need to be sent out to the JiraUserRecipients-NonJUser
     * addressee. The JiraUserRecipient email addresses will be rejected or
     * admitted on the basis on whether there is a match on the JEMH-USER_FILTER
     * table. The recipients ID's will each have a signature message associated
     * against them
     * 
     * @param mapping
     * @param event
     * @param recipient
     * @param notificationTemplateSet
     * @param historyBean
     * @param recipientIds
     * @param tracker
     * @param recipientDomainTemplateId
     * @param ccAddresses
     * @throws MessagingException
     */
    public void createNonJiraUserEmail(JEMHLsnProjMapping mapping,
        IssueEvent event, InternetAddress recipient,
        JEMHTemplateSetEntity notificationTemplateSet,
        NotificationHistoryIssueTabBean historyBean, Set<Long> recipientIds, 
        NotificationTracker tracker,
        int recipientDomainTemplateId, Set<InternetAddress> ccAddresses)
        throws MessagingException;

    /**
     * Send a signup email to the recipient for the message that created the
     * user. The message will be translated using the following precedence:
     * the preferred users locale, the instance locale, and then English.
     * 
     * @param recipient
     * @param message
     * @param signupUrl
     * @throws MessagingException
     */
    public void sendUserSignupEmail(IJEMHRuntimeConfig runtimeConfig,
        JEMHTemplateSetEntity notificationTemplateSet,
        InternetAddress recipient, Message message, String signupUrl)
        throws MessagingException;

    /**
     * Send an email to the recipient based on the given event. If the event
     * object determines it is a create or modification. The locale is set ont
     * the locale that is passed in
     * 
     * @param config
     * @param templateSetId
     * @param appUser
     * @param tracker
     * @throws MessagingException
     * @throws IOException
     */
    public void sendUserEventEmail(JEMHUserEventConfigEntity config,
        int templateSetId, ApplicationUser appUser, NotificationTracker tracker)
        throws MessagingException, IOException;

    /**
     * create the status notification based on the given context map,
     * recipients and template id etc etc
     * 
     * @param recipient
     * @param context
     * @param format
     * @param templateId
     * @return
     */
    public String createStatusNotification(InternetAddress recipient,
        Map<String, Object> context,
        JEMHStatusNotificationEntity.NotificationFormat format,
        int templateId);

    /**
     * process the app user filter given the issue event
     * 
     * @param event
     * @param filterScript
     * @return the result of running the event selector script
     */
    public EventSelectorResult runEventSelectorScript(IssueEvent event,
        String filterScript);

    /**
     * generate the content for the hintogram email, the content is generated
     * from a velocity template, using the exportTextLines from the messages in
     * the reportTabMap. The content will be appended to an email to the
     * inboundNotifierEmail
     * 
     * Action is only performed if InboundNotificationEnabled field is set to
     * true
     * 
     * @param runtimeConfig
     */
    public void sendHintOgramEmail(IJEMHRuntimeConfig runtimeConfig,
        JEMHAuditEventEntity auditEvent, Message message,
        Map<Map<String, Object>, IJEMHInboundReport> reportTabMap, String subjectline,
        EMHMailAndUserUtils mailUtils) throws MessagingException;

    /**
     * Create the thread rejection email
     * 
     * @param runtimeConfig
     * @param inboundReport
     * @param message
     */
    public abstract void createThreadMatchRejectMessage(
        IJEMHRuntimeConfig runtimeConfig, IJEMHInboundReport inboundReport,
        Message message, JEMHAuditEventEntity auditEvent, Issue issue);

}
