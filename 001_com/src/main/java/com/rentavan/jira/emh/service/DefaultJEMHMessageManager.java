/*
 * Builds and enqueues outbound mail for an inbound mail handler running in Jira. This covers
 * notices back to senders of rejected mail, forwards of inbound messages with audit attachments,
 * user-account mails, signup confirmations, status notifications, and issue event notifications
 * for Jira users and plain addresses. Each subject and body is a Velocity render with the merged
 * macros prepended, and the context's jemhUtils object can inhibit a send; several paths clear
 * that flag afterwards. createJiraUserEmail walks notification scheme entities, filters recipients
 * and renders mail, then handles request participants, organisations and template-requested
 * addresses. All of these stages share one set of recipients already mailed, and every queued item
 * passes through the usage service.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.api.util.IJEMHScriptHelper;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.AuditingUtils;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.JiraSystemEmailTemplateUtil;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.listener.NonJiraUserNotifier;
import com.rentavan.jira.emh.service.listener.TemplateSelectionBean;
import com.rentavan.jira.emh.service.listener.UserFilter;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.service.velocity.JEMHStatusNotificationHelper;
import com.rentavan.jira.emh.ui.action.JEMHTemplates;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIDirectiveSetBean;
import com.rentavan.jira.emh.ui.ao.bean.UIDirectiveSetLinkBean;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds and sends the mails that answer an inbound message: hint notices back to a rejected
 * sender and forwards of the message to configured users and addresses.
 *
 * Forwards inbound messages to configured recipients with rendered templates and audit
 * attachments, and falls back to a fixed text notice when rendering fails.
 *
 * Spring component that renders and enqueues issue event notifications for addresses that do not
 * belong to a Jira user.
 *
 * Builds the mail queue items for issue event notifications sent to Jira users.
 *
 * Spring component that turns one issue event into queued mail for the Jira users named by a
 * notification scheme, then for service project request participants, organisation members and
 * extra individual addresses, sharing one set of already-notified recipients so nobody is mailed
 * twice.
 *
 * Builds notification emails for JIRA and JSD recipients.
 *
 * Builds JEMH-tagged emails from Velocity templates, with merged macros prepended, and queues them
 * through the usage service for hint/reject, user signup and status notification mail.
 *
 * Spring component that builds JEMH's outbound mail content: optional X-JEMH-DATA headers, event
 * selector script evaluation, thread-match reject replies and directive set responses. Every
 * render goes through the template engine with the merged macros prepended and the Jira base URL
 * passed in.
 *
 * The core logic that forms the user event notification to be sent.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager {
	/**
	 * Static final class logger.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);
	
	private static final String JEMH_ISSUE_HEADER_PREFIX = "X-JEMH-DATA-";
	/**
	 * Body template file for hint notices when the profile names no hint template set.
	 * sendHintOgramEmail picks the folder it is read from: the html folder when the recipient is
	 * to get HTML, otherwise the text folder.
	 */
	private static final String ERROR_HINT_EMAIL_FILENAME = "errorhint.vm";

	
	/**
	 * Subject template for hint notices without a configured template set. It is read from the
	 * email template root rather than the text or html subfolder, so one subject file serves both
	 * formats.
	 */
	private static final String ERROR_HINT_EMAIL_SUBJECT_FILENAME = "errorhintsubject.vm";
	
	
	private static final String FORWARD_SUBJECT_FILENAME = "forwardsubject.vm";
	private static final String FORWARD_FILENAME = "forwarded.vm";
	private static final String USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/";
	private static final String HTML_USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/html/";
	private static final String TEXT_USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/text/";
	private static final String SUBJECT_USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/subject/";
	/**
	 * Values handed to createMimeBodyPart as the CSS style source when a built-in default template
	 * is rendered: JIRA_CSS_ID for the Jira default and JSD_CSS_ID for the service desk default. A
	 * chosen template set replaces either with its own getCssStyleSource value.
	 */
	private static final int JIRA_CSS_ID = 0;
	private static final int JSD_CSS_ID = -2;
	private final JiraDurationUtils fJiraDurationUtils;
	private final FieldLayoutManager fFieldLayoutManager;
	private final RendererManager fRendererManager;
	private final EventTypeManager fEventTypeManager;
	private final AggregateTimeTrackingCalculatorFactory fAggregateTimeTrackingCalculatorFactory;

	/**
	 * Taken from ComponentAccessor when the field is initialised rather than injected. Every
	 * render in this class reads "jira.baseurl" from it and passes the value on, so templates can
	 * build absolute links.
	 */
	private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
	
	/**
	 * Looks up projects by name or key when finding a forward's project lead, and reports a user's
	 * notify-me-of-my-actions preference when deciding on request participants.
	 */
	private final JiraDataAccessor fJiraDataAccessor;
	private final ApplicationAuthorizationService fApplicationAuthorization;
	/**
	 * Used only by createStatusNotification, which runs rendered HTML through it so the styles
	 * become inline attributes.
	 */
	private final CssInliner fCssInliner;
	
	
	
	private final UserManager fUserManager;
	private final CustomFieldManager fCustomFieldManager;
	private final JiraAuthenticationContext fAuthContext;
	private final CommentManager fCommentManager;
	private final WatcherManager fWatcherManager;
	
	
	private final PermissionManager fPermissionManager;
	
    /**
     * The template set manager, see {@link com.rentavan.jira.emh.service.IJEMHTemplateManager}.
     */
	private final IJEMHTemplateManager fJemhTemplateSetManager;
	/**
	 * Renders the built-in template files from classpath folders through getEncodedBody. Those
	 * files are used whenever no template set is configured for hint, forward and user event mail.
	 */
	private final IJEMHVelocityManager fVelocityManager;
	
	/**
	 * The injected Active Objects Service
	 */
	private final IJEMHActiveObjectService fActiveObjectsService;
	/**
	 * Asked in createNonJiraUserEmail for the profile configuration linked to a recently updated
	 * issue; that result is only logged there.
	 */
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHScriptHelper fJemhScriptHelper;
	/**
	 * Its cached audit configuration decides whether a forwarded mail carries the raw source
	 * message as an attachment and what the static fallback notice says about auditing. It is also
	 * handed to each EMHMailAndUserUtils built here.
	 */
	private final IJEMHCacheManager fCacheManager;
	/**
	 * The injected Notification Event Audit Service
	 */
	private final IJEMHNotificationSourceAuditingService fNotificationEventAuditService;
	/**
	 * The injected Notification Recipient Audit Service
	 */
	private final IJEMHNotificationRecipientAuditingService fNotificationRecipientAuditingService;
	/**
	 * Saves the notification history entry at the end of createJiraUserEmail and is handed to each
	 * NonJiraUserNotifier created for single-address scheme entities.
	 */
	private final INotificationHistoryManager fNotificationHistoryManager;
	/**
	 * Passed to filterForOnlyNotificationSchemeRecipients, which receives it along with the
	 * project lead's context when a scheme entity's recipients are limited.
	 */
	private final IJEMHAdhocMessageManager fAdhocMessageManager;
	/**
	 * The injected Generic Context Provider
	 */
	private final IJEMHGenericContextProvider fGenericContextProvider;
	
	/**
	 * Source of the service desk API. createJiraUserEmail checks getJsdApi() for null before
	 * processing request participants or organisations, and the render path uses it to tell agents
	 * from customers.
	 */
	private final APIAccessor fApiAccessor;
	
	/**
	 * MessageMgrUtils, injected during construction.
	 */
	private final MessageMgrUtils fMessageMgrUtils;
	/**
	 * The enqueue path for every mail built here. Each SingleMailQueueItem goes through
	 * recordOutboundUsageAndAddToMailQueue with the related issue, or with null when the mail has
	 * none.
	 */
	private final IJEMHUsageService fUsageService;
	/**
	 * Renders the HTML processing report that sendForwardMailToSingleRecipient attaches to each
	 * forwarded mail.
	 */
	private final IJEMHReportManager fReportManager;
	/**
	 * Encoding passed to every getEncodedBody call on the Velocity manager. It is fetched once
	 * during construction.
	 */
	private final String fWebworkEncoding;
	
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
	
	
	@Autowired
	public DefaultJEMHMessageManager(//accessor classes
			@ComponentImport final FieldLayoutManager fieldLayoutManager,
			@ComponentImport final RendererManager rendererManager, @ComponentImport final EventTypeManager eventTypeManager,
			@ComponentImport final WebResourceUrlProvider resourceManager,
			final JiraDataAccessor jda,
			//code classes
			final IJEMHTemplateManager jemhTemplateSetManager,
			
			final IJEMHActiveObjectService aos, 
			
			final IJEMHAuditTrailManager auditTrailManager,
			
			@ComponentImport final CssInliner cssInliner,
			
			final CustomFieldManager cfm, 
			@ComponentImport final JiraAuthenticationContext authContext,
			
			@ComponentImport final I18nHelper i18nHelper,
			
			
			final CommentManager commentManager,
			
			@ComponentImport final WatcherManager watcherManager,
			
			final IJEMHGenericContextProvider contextProvider,
			
			@ComponentImport final PermissionManager permissionManager,
			
			final IJEMHScriptHelper jemhScriptHelper,
			@ComponentImport final DateTimeFormatterFactory dtf,
			final APIAccessor apiAccessor,
			
			
			final IJEMHCacheManager cacheManager,
			final IJEMHNotificationSourceAuditingService notificationEventAuditService,
			final IJEMHNotificationRecipientAuditingService notificationRecipientAuditingService,
			
			
			
			@ComponentImport final ApplicationAuthorizationService applicationAuthorizationService,
			@ComponentImport final AttachmentPathManager attachmentPathManager,
			@ComponentImport final IssueSecurityLevelManager issueSecurityLevelManager,
			
			final IJEMHVelocityManager velocityManager,
			@ComponentImport final IssueSecuritySchemeManager issueSecuritySchemeManager,
			final IJEMHAdhocMessageManager adhocMessageManager,
			@ComponentImport final AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory,
			
			
			final MessageMgrUtils messageMgrUtils,
			final IJEMHUsageService usageService,
			final INotificationHistoryManager notificationHistoryManager,
			
			
			
			
			
			final IJEMHReportManager reportManager) {
		fFieldLayoutManager = fieldLayoutManager;
		fRendererManager = rendererManager;
		fEventTypeManager = eventTypeManager;
		
		fJiraDataAccessor = jda;
		
		fJemhTemplateSetManager = jemhTemplateSetManager;
		fVelocityManager = velocityManager;
		
		// Needed only to build the TemplateIssue wrapper that thread-match reject templates
		// receive as "issue".
		fJiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
		
		fAuditTrailManager = auditTrailManager;
		
		fActiveObjectsService = aos;
		
		fCssInliner = cssInliner;
		
		
		// Used to resolve forward users by key, watcher names to display names, and directive set
		// context users by key.
		fUserManager = ComponentAccessor.getUserManager();
		fCustomFieldManager = cfm;
		fAuthContext = authContext;
		
		
		fCommentManager = commentManager;
		fWatcherManager = watcherManager;
		fGenericContextProvider = contextProvider;
		fPermissionManager = permissionManager;
		
		fJemhScriptHelper = jemhScriptHelper;
		fApiAccessor = apiAccessor;
		
		fCacheManager = cacheManager;
		fNotificationEventAuditService = notificationEventAuditService;
		fNotificationRecipientAuditingService = notificationRecipientAuditingService;
		fApplicationAuthorization = applicationAuthorizationService;
		
		
		fAdhocMessageManager = adhocMessageManager;
		
		
		fMessageMgrUtils = messageMgrUtils;
		fAggregateTimeTrackingCalculatorFactory = aggregateTimeTrackingCalculatorFactory;
		// This must run after fMessageMgrUtils is assigned a few lines above. Otherwise the call
		// dereferences a null field and construction fails.
		fWebworkEncoding = fMessageMgrUtils.getWebworkEncoding();
		fUsageService = usageService;
		fNotificationHistoryManager = notificationHistoryManager;
		fReportManager = reportManager;
	}

	
	/**
	 * Sends one hint notice per non-null report in the map and swallows every failure. For each
	 * report it picks a recipient (the profile's override address, else the sender) and a format
	 * (the Jira user's preference, else the profile's non-Jira format). It then fills a context
	 * with the report, original body, hint text and administrators, renders the subject from a
	 * template set or the built-in file, and honours an inhibit. Finally it hands the mail to
	 * encodeAndSendHintEmail and marks the audit event as having sent a hint.
	 */
	@Override
	public void sendHintOgramEmail(final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent,
			final Message message, final Map<Map<String,Object>, IJEMHInboundReport> resultReportMap, final String hintMessage,
			final EMHMailAndUserUtils jemhMailAndUserUtils) {
		// Read once and reused for every report in the map. Each render receives it so template
		// links point at this instance.
		String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
		
		// Set before anything is sent, so the audit event reads as rejected even when no notice
		// goes out or sending fails.
		auditEvent.setRejected(true);
		
		try {
			// Only the report values drive this loop; the keys play no part. A map holding two
			// reports therefore produces two separate notices.
			for (final Map.Entry<Map<String,Object>, IJEMHInboundReport> aRejectedMap : resultReportMap.entrySet()) {
				final IJEMHInboundReport report = aRejectedMap.getValue();
				if (report==null) {
					LOG.debug("No reject hints found.");
				} else {
					
					
					String senderInJiraIfExists = null;
					
					InternetAddress hintRecipientAddress = null;
					// An override address wins over the sender. In that case senderInJiraIfExists
					// stays null, so the format below comes from the profile's non-Jira setting
					// even if the override belongs to a Jira user.
					if (config.getOverrideHintOgramEmailAddress()!=null) {
						
						hintRecipientAddress = new InternetAddress(config.getOverrideHintOgramEmailAddress());
						
						final String msg = "Recipient overridden for rejection notice: "+hintRecipientAddress;
						LOG.debug(msg);
						report.addMessage("Outcome", msg);
						LOG.info(">> Send Hint Notification to "+hintRecipientAddress.getAddress());
						
						auditEvent.setHintogramRecipient(hintRecipientAddress.getAddress());
					} else {
						
						
						// The reply address comes from the configured From-address parse order.
						// The Jira user is looked up separately from the message sender, and the
						// user name is kept only to pick the format later.
						hintRecipientAddress = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
						final ApplicationUser sender = jemhMailAndUserUtils.getUserFromSender(message);
						if (sender!=null) {
							senderInJiraIfExists = sender.getName(); 
						}
						// The audit event records the hint recipient only when an address could be
						// extracted from the message.
						if (hintRecipientAddress!=null) {
							String msg = "Original email sender ("+hintRecipientAddress.getAddress()+") will be the rejection notice recipient";
							LOG.debug(msg);
							report.addMessage("Outcome", msg);
							auditEvent.setHintogramRecipient(hintRecipientAddress.getAddress());
						}
					}
					
					LOG.info(">> Send hintOgramEmail to "+hintRecipientAddress.getAddress());
					
					boolean isHtmlFormat = false;
					
					// The user is fetched again by the stored name, so the format preference below
					// belongs to the Jira account matching the sender.
					ApplicationUser remoteUser = (senderInJiraIfExists==null ? null : jemhMailAndUserUtils.getUserByValue(senderInJiraIfExists));
					String templateDirname = "templates/com/rentavan/jira/jemh/email/text/";
					if (remoteUser!=null) {
						
						// A NotificationRecipient built from a user reports that user's mail
						// format preference. HTML switches both the flag and the template folder.
						final NotificationRecipient nr = new NotificationRecipient(remoteUser);
						if (nr.isHtml()) {
							isHtmlFormat = true;
							templateDirname = "templates/com/rentavan/jira/jemh/email/html/";
						}
					} else {
						
						final String nonJiraUserNotificationFormat = config.getNonJiraIssueFormat();
						if (nonJiraUserNotificationFormat!=null) {
							// valueOf throws IllegalArgumentException for a format name the enum
							// lacks. The outer catch then logs it, and no notice is sent for this
							// or any later report.
							final IJEMHDataTypes.EmailFormatTypes configuredFormat = IJEMHDataTypes.EmailFormatTypes.valueOf(nonJiraUserNotificationFormat);
							if (configuredFormat == IJEMHDataTypes.EmailFormatTypes.html) {
								isHtmlFormat = true;
								templateDirname = "templates/com/rentavan/jira/jemh/email/html/";
							}
						}
					}
					
					// The generic context for the recipient (null for non-users) must contain
					// "jemhUtils", which is read after the subject render to check for an inhibit.
					final Map<String, Object> context = fGenericContextProvider.getGenericContext(remoteUser);
					context.put("report", report);
					
					// Adds values derived from the inbound message to the context before the
					// templates that may use them are rendered.
					fMessageMgrUtils.updateContextForMessage(config, context, jemhMailAndUserUtils, message);
					
					
					// A fresh helper is tied to this report, so anything it logs while extracting
					// the body lands in the same report the template sees.
					EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config, report, fMessageMgrUtils, fCacheManager, fActiveObjectsService, fApiAccessor, fGenericContextProvider);
					String originalBody = mu.getBody(message,null);
					
					final String contentType = message.getContentType().toLowerCase();
					// For multipart/alternative messages each blank line pair is collapsed. For
					// example, "Hi\r\n\r\nThanks" becomes "Hi\r\nThanks".
					if (contentType.startsWith("multipart/alternative;")) {
						originalBody = originalBody.replaceAll("\r\n\r\n", "\r\n");
					}
					
					// Hint text is added only when non-empty, so templates see the key absent
					// rather than holding an empty string.
					if (hintMessage != null && hintMessage.isEmpty()==false) {
						context.put("hintMessage", hintMessage);
					}
					
					context.put("jemhOriginalBody", originalBody);
					
					// The template receives the active Jira administrators, filtered by
					// getActiveUsers, under "adminUsers".
					context.put("adminUsers",fMessageMgrUtils.getActiveUsers(ComponentAccessor.getUserUtil().getJiraAdministrators()));
					
					// When loadTemplate yields nothing, the built-in subject file is rendered with
					// the Velocity manager. Otherwise the set's subject is rendered by
					// renderWithRetry under the set's id.
					JEMHTemplateSetEntity hintOgramTemplate = fMessageMgrUtils.loadTemplate(config.getHintogramEmailTemplate());
					final String subjectText;
					if (hintOgramTemplate==null) {
						
						subjectText = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/",ERROR_HINT_EMAIL_SUBJECT_FILENAME,baseUrl, fWebworkEncoding, context);
					} else {
						final String mergedMacros = fActiveObjectsService.getMergedMacros();
						
						// Merged macros are prepended so the template set's subject can call the
						// shared macros. The set's id goes to renderWithRetry with the text.
						subjectText = fMessageMgrUtils.renderWithRetry(hintOgramTemplate.getID(), mergedMacros+hintOgramTemplate.getSubject(), baseUrl, context);
					}
					
					// Only line feeds are removed, so a rendered "Rejected:\nRe: Order" becomes
					// "Rejected:Re: Order"; carriage returns are left in place.
					String subjectStr = subjectText.replaceAll("\n","");
					
					IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
					// The subject template can call setInhibitSending. When it has, this return
					// ends the whole method, so later reports in the map get no notice and
					// hintSent stays unset.
					if (jemhUtils.isInhibitSending()) {
						
						LOG.debug("HintOgram notification INHIBITED during subject render: "+jemhUtils.getInhibitSendingReason());
						return;
					}
					
					
					InternetAddress fromAddress = null;
					InternetAddress replyToAddress = null;
					
					// The profile's custom From and Reply-To carry an optional personal name.
					// Building an InternetAddress with a personal part can throw
					// UnsupportedEncodingException, which the outer catch absorbs.
					if (config.getCustomEmailFromAddress() != null) {
						fromAddress = new InternetAddress(config.getCustomEmailFromAddress(),config.getCustomEmailFromName());
					}
					if (config.getCustomEmailReplyToAddress() != null) {
						replyToAddress = new InternetAddress(config.getCustomEmailReplyToAddress(),config.getCustomEmailReplyToName());
					}
					
					
					
					
					// Hint notices never carry the issue's attachments or inline images. These
					// flags and the final false are passed through to createMimeBodyPart.
					final boolean includeAttachments = false;
					final boolean includeInlineImages = false;
					 
					
					// The issue and mapping arguments are null, so the mail is not threaded to an
					// issue and default attachment size limits apply. The template set is passed
					// too, so createHintEmail renders the subject again from it.
					encodeAndSendHintEmail(config, templateDirname, ERROR_HINT_EMAIL_FILENAME, subjectStr,
							context, remoteUser,
							hintRecipientAddress, fromAddress, replyToAddress, isHtmlFormat, null, hintOgramTemplate, null,
							includeAttachments, includeInlineImages,
							false
					);
					// Reached only after encodeAndSendHintEmail returns without throwing. An
					// exception leaves hintSent false and is logged by the catch below.
					auditEvent.setHintSent(true);
				}
			} 
			
		} catch (final Exception e4) {
			// All failures stop here, so callers of sendHintOgramEmail never see an exception from
			// it.
			LOG.error("Unhandled Exception during send Hint Notification - unable to send hint email: "+e4.getLocalizedMessage(),e4);
			
		} 
	}
	
	
	
	/**
	 * {@inheritDoc}
	 * 
	 * Sends To address specified in forward address if configured.
	 */
	@Override
	public void sendForwardEmail(final IJEMHRuntimeConfig config, final Message message, final JEMHAuditEventEntity rawAuditEvent, final EMHMailAndUserUtils jemhMailAndUserUtils, IJEMHInboundReport report) throws MessagingException {
		
		// The audit event is reloaded by id through Active Objects, and later setters such as
		// setForwarded act on that loaded entity.
		JEMHAuditEventEntity auditEvent = null;
		if (rawAuditEvent != null) {
			
			auditEvent = fActiveObjectsService.getAuditEventById(rawAuditEvent.getID());
		}
		// A missing audit event is replaced by FakeAuditEventEntity, so the setters and getID
		// calls below need no null checks. The forwarded mail then carries no real audit details.
		if (auditEvent == null) {
			LOG.debug("No audit event present, creating a fake wrapper, email will not contain details");
			auditEvent = new FakeAuditEventEntity();
		}
		auditEvent.setForwarded(true);
		
		Set<ApplicationUser> validatedAppUsers = new HashSet<ApplicationUser>();
		
		Set<String> validatedEmailAddresses = new HashSet<String>();
		
		// The project lead is added only when the profile asks for it and the audit event names a
		// project. The lead must also be active, have an email address, and pass validation.
		if (config.isProjLeadForForward() && auditEvent != null && auditEvent.getProject() != null) {
			final String projectKey = auditEvent.getProject();

			Project project = fJiraDataAccessor.getProjectByNameOrKey(projectKey);
			ApplicationUser projLeadUser = project != null ? project.getProjectLead() : null;
		
			if ((projLeadUser!=null) && (projLeadUser.getEmailAddress()!=null) && projLeadUser.isActive()) {
				InternetAddress addr = new InternetAddress(projLeadUser.getEmailAddress());
				try {
					// validate() applies stricter address syntax checks than the constructor. A
					// failing lead address is logged and written to the report, and the forward
					// continues without the lead.
					addr.validate();
					validatedAppUsers.add(projLeadUser);
				} catch (AddressException ae) {
					final String msg = "Project Lead Forward Email [user="+projLeadUser.getName()+
							", email="+projLeadUser.getEmailAddress()+"] is not valid (active:"+projLeadUser.isActive()+"), ignoring: "+ae.getLocalizedMessage();
					LOG.error(msg,ae);
					report.addMessage("Outcome",msg);
					
				}
			}
		}

		// Forward users are resolved by key, and the account's current email address is validated
		// rather than the one stored in the bean. Missing or inactive accounts are reported and
		// skipped.
		final Set<JEMHUserBean> forwardUsers = config.getForwardUsers();
		if ((forwardUsers!=null) && forwardUsers.isEmpty()==false) {
			for (final JEMHUserBean jemhUserBean : forwardUsers) {
				if ((jemhUserBean!=null) && (jemhUserBean.getEmailAddress()!=null)) {
					String trimmedEmail = null;
					try {

						ApplicationUser user = fUserManager.getUserByKey(jemhUserBean.getKey());
						if ((user!=null) && user.isActive()) {
							trimmedEmail = user.getEmailAddress().trim();
							InternetAddress address = new InternetAddress(trimmedEmail);
							address.validate();
							validatedAppUsers.add(user);
						} else {
							final String msg = "Forward User not found ["+
							"user="+jemhUserBean.getName()+
							", email="+jemhUserBean.getEmailAddress()+
							"] is not valid (active:"+(user!=null && user.isActive())+"), ignoring";
							report.addMessage("Outcome",msg);
							LOG.error(msg);
						}
					} catch (AddressException ae) {
						final String msg = "Forward user email ["+
							"user="+jemhUserBean.getName()+
							", email="+jemhUserBean.getEmailAddress()+
							"] is not valid, ignoring: "+ae.getLocalizedMessage();
						LOG.error(msg,ae);
						report.addMessage("Outcome",msg);
						
					}
				}
			}
		}
		
		String forwardEmailStr = config.getForwardEmails();
		if (forwardEmailStr != null) {
			String[] allForwardEmails = forwardEmailStr.split(",");
			for (String allForwardEmail : allForwardEmails) {
				final String trimmedEmail = allForwardEmail.trim();
				try {
					InternetAddress address = new InternetAddress(trimmedEmail);
					address.validate();
					validatedEmailAddresses.add(trimmedEmail);
				} catch (AddressException ae) {
					final String msg = "Forward Email ["+trimmedEmail+"] is not valid, ignoring: "+ae.getLocalizedMessage();
					LOG.error(msg,ae);
					report.addMessage("Exception", msg, ae);
				}
			}
		}
		// With no valid user and no valid address nothing is sent, and the outcome is written to
		// the report.
		if (validatedAppUsers.isEmpty() && validatedEmailAddresses.isEmpty()) {
			
			final String msg = "Unable to send forward notification, no valid Forward user/email addresses found";
			LOG.error(msg);
			report.addMessage("Outcome",msg);
		} else {
			// Each recipient gets its own rendered mail. A failure for one is logged and reported
			// while the remaining recipients are still processed.
			for (ApplicationUser aUser : validatedAppUsers) {
				try {
					sendForwardMailToSingleRecipient(message, null /* emailRecipient */, aUser, config, auditEvent, jemhMailAndUserUtils, report);
				} catch (Exception e) {
					final String msg = "Failed to forward notification to ["+aUser.getName()+", email="+aUser.getEmailAddress()+" due to: "+e.getLocalizedMessage();
					LOG.error(msg,e);
					report.addMessage("Exception", msg, e);
				}
			}
			for (String emailRecipient : validatedEmailAddresses) {
				try {
					sendForwardMailToSingleRecipient(message, emailRecipient, null /* aUser */, config, auditEvent, jemhMailAndUserUtils, report);
				} catch (Exception e) {
					final String msg = "Failed to forward notification to ["+emailRecipient+"] due to: "+e.getLocalizedMessage();
					LOG.error(msg,e);
					report.addMessage("Exception", msg, e);
				}
			}
			LOG.info("Forward notification complete");
		}
	}

	/**
	 * Builds and queues one forward for either a plain address or a user, never both; if both are
	 * given the address is used. It serialises the source message, renders the subject, and
	 * honours an inhibit. It then builds a bulk-precedence mail in the recipient's format,
	 * attaches the raw message when auditing is off and the HTML report, and enqueues. Afterwards
	 * it may also send a hint notice. Rendering and other failures trigger
	 * sendStaticForwardFailEmail.
	 */
	private void sendForwardMailToSingleRecipient(final Message message, final String emailRecipient, final ApplicationUser userRecipient, final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent, final EMHMailAndUserUtils jemhMailAndUserUtils, final IJEMHInboundReport report)
	{
		if ((emailRecipient == null) && (userRecipient == null))
		{
			throw new IllegalArgumentException("No Forward email addresses or users present");
		}
		try
		{
			/*
			 * contextual stuff
			 */
			final Map<String, Object> context = fGenericContextProvider.getGenericContext(null);

			// Message-derived values go into the context before the forward-specific keys below,
			// so those keys overwrite any entry with the same name.
			fMessageMgrUtils.updateContextForMessage(config, context, jemhMailAndUserUtils, message);

			final String baseUrl = fJiraApplicationProperties.getString(APKeys.JIRA_BASEURL);
			// The attachment name carries the audit id; audit event 42 gives
			// "jemh-audithistory-42.txt".
			final String filename = "jemh-audithistory-" + auditEvent.getID() + ".txt";

			final JiraWebActionSupport actionSupport = new JiraWebActionSupport();

			// The raw message is written to memory before any rendering and kept for the
			// attachment step. Templates see only the quoted file name, for example
			// "'jemh-audithistory-42.txt'".
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				message.writeTo(baos);
				context.put("messageAsText", "'" + filename + "'");
			}
			catch (final IOException e1)
			{
				final String msg = "IOException during sendForwardEmail; Failed to serialise source message: " + e1.getLocalizedMessage();
				LOG.error(msg, e1);
				// On a serialisation failure the template receives the error text instead of a
				// file name, and the byte buffer may be empty, which later skips the raw-message
				// attachment.
				context.put("messageAsText", msg);
			}

			// The audit entity is converted to a bean for templates. The same entity is later
			// updated with size and profile id before the report is rendered.
			final AuditEventBean auditBean = AuditingUtils.getAuditEventAsBean(auditEvent);
			context.put("auditEvent", auditBean);
			context.put("jemhVersion", config.getJemhVersion());
			context.put("action", actionSupport);

			if (userRecipient != null)
			{
				context.put("recipient", userRecipient);
			}
			context.put("report", report);

			// A configured forward template set supplies subject and body. Without one,
			// forwardsubject.vm and forwarded.vm from the built-in folders are used.
			final JEMHTemplateSetEntity forwardTs = fMessageMgrUtils.loadTemplate(config.getForwardEmailTemplate());

			String forwardSubject;
			// Built-in templates use style source 0; a template set replaces it with its own
			// value.
			int cssStyleSource = 0;
			if (forwardTs == null)
			{
				forwardSubject = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/", "forwardsubject.vm", baseUrl, fWebworkEncoding, context);
			}
			else
			{
				// add the default macros
				final String mergedMacros = fActiveObjectsService.getMergedMacros();
				forwardSubject = fMessageMgrUtils.renderWithRetry(forwardTs.getID(), mergedMacros + forwardTs.getSubject(), baseUrl, context);
				cssStyleSource = forwardTs.getCssStyleSource();
			}

			// Line feeds are stripped so the subject stays on one header line.
			forwardSubject = forwardSubject.replaceAll("\n", "");

			/*
			 * do we inhibit sending?
			 */
			IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
			// An inhibit raised while the subject renders ends this recipient's forward quietly:
			// no mail and no fallback notice.
			if (jemhUtils.isInhibitSending())
			{
				LOG.debug("Forward notification INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
				return;
			}
			// Without a default SMTP server nothing is queued and no fallback is attempted; only
			// an error is logged.
			final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
			if (server != null)
			{
				NotificationRecipient notificationRecipient = null;
				String toAddress = null;
				// A plain address recipient and a user recipient both become a
				// NotificationRecipient, whose isHtml decides the body format below.
				if (emailRecipient != null)
				{
					notificationRecipient = new NotificationRecipient(emailRecipient);
					toAddress = emailRecipient;
				}
				else
				{
					notificationRecipient = new NotificationRecipient(userRecipient);
					toAddress = userRecipient.getEmailAddress();
				}
				/*
				 * construct email
				 */
				final Email email = fMessageMgrUtils.buildJemhTaggedEmail(toAddress, null, null);
				email.setSubject(forwardSubject);

				/*
				 * add some headers to make this seem more bulk
				 */
				final Map<String, String> headers = email.getHeaders();
				// Precedence is forced to "bulk": added when absent, and removed then re-added
				// when it holds any other value.
				if (!headers.containsKey("Precedence"))
				{
					email.addHeader("Precedence", "bulk");
				}
				else if (!headers.get("Precedence").equals("bulk"))
				{
					email.removeHeader("Precedence");
					email.addHeader("Precedence", "bulk");
				}

				/*
				 * build MIME multipart structure
				 */
				Multipart masterPart;
				// Text bodies go to recipients whose NotificationRecipient does not prefer HTML;
				// every other case renders the HTML template.
				if ((notificationRecipient != null) && (notificationRecipient.isHtml() == false))
				{
					String plainTextBody;
					if (forwardTs == null)
					{
						plainTextBody = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/text/", "forwarded.vm", baseUrl, fWebworkEncoding, context);
					}
					else
					{
						final String mergedMacros = fActiveObjectsService.getMergedMacros();
						plainTextBody = fMessageMgrUtils.renderWithRetry(forwardTs.getID(), mergedMacros + forwardTs.getText(), baseUrl, context);
					}

					// The text body becomes the master multipart. No issue is passed and
					// attachments are disabled, and the returned multipart receives the extra
					// parts below.
					masterPart = fMessageMgrUtils.createMimeBodyPart(email, null, null, cssStyleSource, plainTextBody, false, 0, 0, false, false, null, null, null, false, null);
				}
				else
				{
					String htmlBody;
					if (forwardTs == null)
					{
						htmlBody = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/html/", "forwarded.vm", baseUrl, fWebworkEncoding, context);
					}
					else
					{
						final String mergedMacros = fActiveObjectsService.getMergedMacros();
						htmlBody = fMessageMgrUtils.renderWithRetry(forwardTs.getID(), mergedMacros + forwardTs.getHtml(), baseUrl, context);
					}
					masterPart = fMessageMgrUtils.createMimeBodyPart(email, null, htmlBody, cssStyleSource, null, false, 0, 0, false, false, null, null, null, false, null);
				}

				/*
				 * add the original email as a body part
				 */

				jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
				// The body template may also inhibit sending, so the flag is read again after the
				// body render before anything is attached or queued.
				if (jemhUtils.isInhibitSending() == false)
				{
					final boolean auditEnabled = fCacheManager.getCachedAuditConfig().getAuditingEnabled();
					// The raw source message is attached only when auditing is disabled.
					if (auditEnabled == false)
					{
						// without auditing, the raw source message is attached as a text file
						MimeBodyPart toBeAttached = new MimeBodyPart();
						try
						{
							LOG.info("adding file: " + filename);
							byte[] data = baos.toByteArray();
							// An empty buffer, left by a failed serialisation, skips the
							// raw-message attachment.
							if ((data != null) && (data.length > 0))
							{
								DataSource fds = new ByteArrayDataSource(data, "text/plain");
								toBeAttached.setDataHandler(new DataHandler(fds));
								// The Content-ID combines audit id and file name, for example
								// "<JEMH-AUDITHISTORY-42-jemh-audithistory-42.txt>".
								toBeAttached.setHeader("Content-ID", "<JEMH-AUDITHISTORY-" + auditEvent.getID() + "-" + filename + ">");
								String encodedFilename = filename;
								try
								{
									// encodeText leaves a plain ASCII name unchanged and encodes
									// other characters per RFC 2047. If UTF-8 is reported
									// unsupported, the unencoded name is kept.
									encodedFilename = MimeUtility.encodeText(filename, "UTF-8", null);
								}
								catch (final UnsupportedEncodingException e)
								{
								}
								toBeAttached.setFileName(encodedFilename);
								toBeAttached.setHeader("Content-Type", "text/plain");
								toBeAttached.setDisposition("attachment");
								masterPart.addBodyPart(toBeAttached);
							}
						}
						catch (final Exception e)
						{
							// A failure while attaching the raw message is logged, and the forward
							// is still sent without it.
							LOG.error("Unhandled Exception: " + e.getClass().getName() + ", Unable to attach [" + filename + "] to mulitpart: " + e.getLocalizedMessage() + ", perhaps the email could not be 'read' in the first place.", e);
						}
					}

					try
					{
						LOG.info("adding report: " + auditEvent.getID());

						// Size and profile id are set on the audit event before the report
						// renders, so the report can show them.
						auditEvent.setMessageSize(message.getSize());
						auditEvent.setProfileId(config.getProfileId());

						// A null rendering is logged, and the forward goes without the report
						// attachment.
						final String renderedHtml = fReportManager.renderTemplate(auditEvent, report);
						if (renderedHtml != null)
						{
							byte[] data = renderedHtml.getBytes();
							DataSource fds = new ByteArrayDataSource(data, "text/html");
							MimeBodyPart toBeAttached = new MimeBodyPart();
							toBeAttached.setDataHandler(new DataHandler(fds));
							toBeAttached.setHeader("Content-ID", "<JEMH-AUDITHISTORY-REPORT-" + auditEvent.getID() + ">");
							String encodedFilename = "report-" + auditEvent.getID() + ".html";
							try
							{
								encodedFilename = MimeUtility.encodeText("report-" + auditEvent.getID() + ".html", "UTF-8", null);
							}
							catch (final UnsupportedEncodingException e)
							{
							}
							toBeAttached.setFileName(encodedFilename);
							toBeAttached.setHeader("Content-Type", "text/html");
							toBeAttached.setDisposition("attachment");
							masterPart.addBodyPart(toBeAttached);
						}
						else
						{
							LOG.error("Report was null");
						}
					}
					catch (final Exception e)
					{
						LOG.error("Unhandled Exception: " + e.getClass().getName() + ", Unable to attach [" + filename + "] to mulitpart: " + e.getLocalizedMessage() + ", perhaps the email could not be 'read' in the first place.", e);
					}

					// The multipart is set on the mail only after both optional attachments have
					// been added.
					email.setMultipart(masterPart);
					/*
					 * enqueue email, but record usage first
					 */

					LOG.debug("Enqueueing email in " + (notificationRecipient.isHtml() ? "html" : "plaintext") + " to any Forward Users and Forward Emails");

					final SingleMailQueueItem smqi = new SingleMailQueueItem(email);
					// Forwards carry no issue, so usage is recorded against null.
					fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);

					LOG.debug("Forward email SUCCESS Enqueue");

					/*
					 * do we ogram this as well?
					 */
					final boolean isHintEnabledForForward = config.isHintOgramEnabled() && config.isNotifyOfAllIssueCreationFailure();
					// A null related issue id marks the message as one that did not update an
					// existing issue.
					final boolean isCreateIssue = auditEvent.getRelatedIssueId() == null;
					final boolean isMailLoopSafe = (auditEvent.getFilterName() == null) || (auditEvent.getFilterName().contains("X-JIRA-FINGERPRINT") == false);
					final boolean isSenderValid = (auditEvent.getFilterName() == null) || (auditEvent.getFilterName().contains("Valid Email Address") == false);
					if (isHintEnabledForForward && isCreateIssue && isMailLoopSafe && isSenderValid)
					{
						final Map<String, Object> resultMap = new HashMap<String, Object>();
						final Map<Map<String, Object>, IJEMHInboundReport> reportMap = new HashMap<Map<String, Object>, IJEMHInboundReport>();
						reportMap.put(resultMap, report);
						// The map holds one empty key with the current report, and the forward
						// subject becomes the hint text. sendHintOgramEmail also marks the audit
						// event as rejected.
						sendHintOgramEmail(config, auditEvent, message, reportMap, forwardSubject, jemhMailAndUserUtils);
					}
					else if (isHintEnabledForForward)
					{
						/*
						 * note why no hint notification is sent
						 */
						final StringBuilder msgBuilder = new StringBuilder();
						// When hints are enabled but another condition failed, the reason goes
						// into the log and the report; the blocking filter name is added when a
						// filter caused it.
						msgBuilder.append("Hint Notifications are enabled for forward notifications [").append(true).append("], and was Issue creation [").append(isCreateIssue).append("].");
						if ((isMailLoopSafe == false) || (isSenderValid == false))
						{
							msgBuilder.append(" Hint Notifications blocked due to " + "filter [").append(auditEvent.getFilterName()).append("].");
						}
						LOG.debug(msgBuilder.toString());
						report.addMessage("Outcome", msgBuilder.toString());
					}

				}
				else
				{
					LOG.debug("Forward notification was INHIBITED : " + jemhUtils.getInhibitSendingReason());
				}

			}
			else
			{
				LOG.error("Forward email FAILURE to enqueue mail, perhaps a default mail server has not yet been defined?");
			}

		}
		catch (final MessageRemovedException mre)
		{
			// A partially available message is only logged; no fallback notice is sent in this
			// case.
			LOG.error("The server seemed to be unable to provide all of the message, " + "so it can't be forwarded.  Logging but not sending an email about " + "this as there is no information to communicate", mre);
		}
		catch (final Exception ve)
		{
			final String msg = "Exception during velocity rendering of hint/reject email notification " + ve.getLocalizedMessage();
			LOG.error(msg, ve);
			// Any other failure, including template rendering, sends the fixed-text notice to the
			// forward recipients so the failure is still reported by mail.
			sendStaticForwardFailEmail(config, auditEvent, jemhMailAndUserUtils, ve);
		}
	}

	/**
	 * Sends one plain-text notice, built without templates, to all configured forward users and
	 * forward addresses together. It explains that forwarding failed, includes a snippet of the
	 * exception, the instance base URL, and profile details. Every exception is caught, so this
	 * method never throws.
	 */
	private void sendStaticForwardFailEmail(final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent, final EMHMailAndUserUtils jemhMailAndUserUtils, final Exception e)
	{
		try
		{
			final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
			final Set<JEMHUserBean> forwardUsers = config.getForwardUsers();
			final String forwardEmailCsv = config.getForwardEmails();

			// With neither forward users nor a forward address list there is no one to tell, so
			// the method stops after logging.
			if (forwardUsers.isEmpty() && ((forwardEmailCsv == null) || (forwardEmailCsv.isEmpty())))
			{
				LOG.error("No valid forward users found.  Unable to send message.");
				return;
			}

			if (server != null)
			{
				String toAddress = null;

				// Joins user addresses with ", " and skips users without one.
				if (forwardUsers.size() > 1)
				{
					final StringBuilder sb = new StringBuilder();
					final Iterator<JEMHUserBean> iterator = forwardUsers.iterator();
					while (iterator.hasNext())
					{
						final JEMHUserBean aUserBean = iterator.next();
						if ((aUserBean != null) && (aUserBean.getEmailAddress() != null))
						{
							if (sb.length() > 0)
							{
								sb.append(", ");
							}
							sb.append(aUserBean.getEmailAddress());
						}
					}
					toAddress = sb.toString();
				}
				else if (forwardUsers.size() == 1)
				{
					// A single forward user contributes its stored address directly, which may be
					// null.
					toAddress = forwardUsers.iterator().next().getEmailAddress();
				}

				/*
				 * now parse the CSV
				 */
				if (forwardEmailCsv != null)
				{
					final String[] csv = forwardEmailCsv.split(",");
					// with no user address, the CSV addresses alone are the recipients
					final boolean noUserAddress = toAddress == null;
					// With no user address the list starts from an empty string, and its leading
					// separator is removed further down.
					if (noUserAddress)
					{
						toAddress = "";
					}
					if (csv.length > 1)
					{
						final StringBuilder emailSb = new StringBuilder();
						for (int i = 0; i < csv.length; i++)
						{
							try
							{
								final InternetAddress ia = new InternetAddress(csv[i]);
								ia.validate();
								emailSb.append(", ");
								emailSb.append(csv[i]);
							}
							catch (final AddressException ae)
							{
								LOG.error("Recipient email [" + csv[i] + "] is invalid and will be ignored");
							}
						}
						toAddress = toAddress + emailSb.toString();
					}
					else if (csv.length == 1)
					{
						try
						{
							final InternetAddress ia = new InternetAddress(csv[0]);
							ia.validate();
							toAddress = toAddress + ", " + csv[0];
						}
						catch (final AddressException ae)
						{
							LOG.error("Recipient email [" + csv[0] + "] is invalid and will be ignored");
						}
					}
					if (noUserAddress)
					{
						toAddress = toAddress.isEmpty() ? null : toAddress.substring(2);
					}
				}

				/*
				 * construct base email
				 */
				final Email email = fMessageMgrUtils.buildJemhTaggedEmail(toAddress, null, null);
				email.setSubject("JEMH Mail Handler - forward notification " + "could not be sent");
				// The joined list is set explicitly as the To header after the base mail is built.
				email.setTo(toAddress);

				/*
				 * add some headers to make this seem more bulk
				 */
				final Map<String, String> headers = email.getHeaders();
				if (!headers.containsKey("Precedence"))
				{
					email.addHeader("Precedence", "bulk");
				}
				else if (!headers.get("Precedence").equals("bulk"))
				{
					email.removeHeader("Precedence");
					email.addHeader("Precedence", "bulk");
				}

				final StringBuilder sb = new StringBuilder();
				sb.append("Hello,\n");
				sb.append("This is a message from Enterprise Mail Handler for " + "JIRA (JEMH).  You are receiving this because you are nominated " + "in configuration as a 'forward' user to be notified in case " + "of problems.\n\n");
				sb.append("It appears that a message was received, and was " + "due to be forwarded, however, an error has occured sending this:" + "\n\n");
				sb.append(EMHStringUtils.getExceptionSnippet(e)).append("\n\n");
				sb.append("As the message could not be 'forwarded', JEMH will not " + "signal for this message to be removed.  Potentially this could result " + "in a blocked mail queue, so you'll need to go and check the queue:" + "\n\n");
				// The timestamp uses the GMT text form of the current time.
				sb.append("Timestamp : ").append(new Date().toGMTString()).append("\n");
				sb.append("Instance URL : ").append(fJiraApplicationProperties.getString(APKeys.JIRA_BASEURL)).append("\n");

				final boolean auditEnabled = fCacheManager.getCachedAuditConfig().getAuditingEnabled();
				// The audit event id is named only when auditing is enabled.
				if (auditEnabled)
				{
					sb.append("Auditing : was enabled at this time, see Audit Event #").append(auditEvent.getID()).append(" for possibly more information\n");
				}
				else
				{
					sb.append("Auditing : was not enabled at this time, no further " + "information is available, other than logging\n");
				}
				sb.append("Profile ID : ").append(config.getProfileId()).append("\n");
				sb.append("Profile Name : ").append(config.getProfileName()).append("\n\n");
				sb.append("Best Regards,\n");
				sb.append("Your JEMH!");
				final String body = sb.toString();
				email.setBody(body);

				/*
				 * enqueue email
				 */
				final SingleMailQueueItem smqi = new SingleMailQueueItem(email);
				fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);
			}
		}
		catch (final Exception me)
		{
			// Both the forward and this fallback have failed; the error is logged and nothing is
			// thrown.
			LOG.error("Unhandled Exception during sendStaticForwardFailEmail :: OK, we give up :: The forward message couldn't be sent, and neither can the static fallback message: " + me.getLocalizedMessage(), me);
		}
	}

	/**
	 * Sends one account-related mail to a user. Event ids 0 to 4 map to a built-in file name and a
	 * configured template set id; any other id throws IllegalStateException. A configured id above
	 * 0 selects a cached template set. After the subject is rendered, an inhibit ends the call.
	 * The body is then rendered in the user's format, queued and, with source auditing on,
	 * audited.
	 */
	@Override
	public void sendUserEventEmail(JEMHUserEventConfigEntity aConfig, int aEventID, ApplicationUser aTarget,
			NotificationTracker aTracker) throws MessagingException, IOException
	{
		LOG.info(">> Send UserEvent #" + aEventID + " to " + aTarget.getName() + " / " + aTarget.getEmailAddress());
		Map<String, Object> context = fGenericContextProvider.getGenericContext(aTarget);
		String baseURL = fJiraApplicationProperties.getString("jira.baseurl");
		if (aTarget != null)
			context.put("recipient", aTarget);

		// Pick the template file and any configured custom template set for the event
		JEMHTemplateSetEntity template = null;
		String filename = null;
		// For example, event 3 selects "forgotpassword.vm"; if getNotifyOnForgotPass() returns 7,
		// template set 7 is rendered instead of that file.
		switch (aEventID)
		{
			case 0:
				filename = "usercreated.vm";
				if (aConfig.getNotifyOnUserCreated() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnUserCreated());
				break;
			case 1:
				filename = "usersignup.vm";
				if (aConfig.getNotifyOnUserSignup() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnUserSignup());
				break;
			case 2:
				filename = "forgotusername.vm";
				if (aConfig.getNotifyOnForgotUser() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnForgotUser());
				break;
			case 3:
				filename = "forgotpassword.vm";
				if (aConfig.getNotifyOnForgotPass() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnForgotPass());
				break;
			case 4:
				filename = "usercannotchangepassword.vm";
				if (aConfig.getNotifyOnCantChangePass() > 0)
					template = fActiveObjectsService.getCachedTemplateSetById(aConfig.getNotifyOnCantChangePass());
				break;
			default:
				throw new IllegalStateException("Illegal User Event : " + aEventID);
		}

		// Get the subject and perform a basic clean up of newlines.
		String subject = null;
		// Without a template set the subject comes from the userevent/subject folder under the
		// chosen file name.
		if (template == null)
		{
			subject = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/userevent/subject/",
					filename, baseURL, fWebworkEncoding, context);
		} else
		{
			String macros = fActiveObjectsService.getMergedMacros();
			subject = fMessageMgrUtils.renderWithRetry(template.getID(), macros + template.getSubject(), baseURL,
					context);
		}
		// Only line feeds are removed from the subject.
		subject = subject.replaceAll("\n", "");
		// Now, we should check to see if this event is inhibited.
		IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
		// The subject render can inhibit sending. Returning here also skips the mail server check,
		// so nothing is queued.
		if (jemhUtils.isInhibitSending())
		{
			LOG.debug("UserEvent notification INHIBITED during subject render: "
					+ jemhUtils.getInhibitSendingReason());
			return;
		}

		// Try to get default mail server
		try
		{
			final SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
			if (server != null)
			{
				// Send email
				// Create a JEMH tagged email
				final Email email = fMessageMgrUtils.buildJemhTaggedEmail(aTarget.getEmailAddress(), null, null);
				email.setSubject(subject);

				// Get the recipient
				final NotificationRecipient recipient = new NotificationRecipient(aTarget);

				// "recipientEmail" is added after the subject render, so only body templates can
				// use it.
				context.put("recipientEmail", aTarget.getEmailAddress());

				// see if we send it in HTML or Plain text content type and
				// render the content
				if (recipient.isHtml())
				{
					// Get the body in HTML
					String body = null;
					if (template == null)
					{
						body = fVelocityManager.getEncodedBody(
								"templates/com/rentavan/jira/jemh/email/userevent/html/", filename, baseURL,
								fWebworkEncoding, context);
					} else
					{
						String macros = fActiveObjectsService.getMergedMacros();
						body = fMessageMgrUtils.renderWithRetry(template.getID(), macros + template.getHtml(), baseURL,
								context);
					}
					// A null body adds no part; the mail is still queued with just a subject.
					if (body != null)
					{
						// Add in the body as a message part
						fMessageMgrUtils.createMimeBodyPart(email, null, body, 0, null, false, 0, 0, false, false,
								null, null, null, false, null);
					}

				} else
				{
					String body = null;
					if (template == null)
					{
						body = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/userevent/text/",
								filename, baseURL, fWebworkEncoding, context);
					} else
					{
						String macros = fActiveObjectsService.getMergedMacros();
						body = fMessageMgrUtils.renderWithRetry(template.getID(), macros + template.getText(), baseURL,
								context);
					}
					if (body != null)
					{
						fMessageMgrUtils.createMimeBodyPart(email, null, null, 0, body, false, 0, 0, false, false,
								null, null, null, false, null);
					}

				}

				// Add static resources
				if (email.getMultipart() != null)
					fMessageMgrUtils.addStaticResourceAttachments(email.getMultipart(), jemhUtils);
				LOG.debug("Enqueueing email in " + (recipient.isHtml() ? "html" : "plaintext") + " to user "
						+ aTarget.getKey() + " / " + aTarget.getEmailAddress());
				final SingleMailQueueItem smqi = new SingleMailQueueItem(email);
				fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, null);
				// Audit the queued notification when source auditing is enabled
				if (fNotificationEventAuditService.isNotificationSourceAuditingEnabled())
				{
					// The queued item is audited with the caller's tracker and the "default-email"
					// source name.
					fNotificationRecipientAuditingService.auditMailQueueItem(smqi, aTracker, "default-email");
				}
				LOG.debug("Enqueued");
			} else
			{
				LOG.warn("Unable to send mail, perhaps a default mail server has not yet been defined?");
			}
		} catch (VelocityException ve)
		{
			String msg = "Exception during velocity rendering of hint/reject email notification "
					+ ve.getLocalizedMessage();
			LOG.error(msg, ve);
			// Velocity failures during the body render become MessagingException. The subject
			// render sits outside this try, so its failures reach the caller unwrapped.
			throw new MessagingException(msg, ve);
		}
	}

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
        // Without an event or issue there is nothing to render, and the call returns quietly.
        if (issueEvent == null || issueEvent.getIssue() == null)
        {
            LOG.debug("Null issueEvent or Issue");
            return;
        }

        LOG.info(">> Send NonJiraUserEmail for event [" + (issueEvent != null ? issueEvent.getEventTypeId() : "empty") + "] to " + recipient.getAddress());

        // Event id and issue key are captured first so the catch block can name them in its error.
        Issue issue = issueEvent.getIssue();
        int issueEventId = issueEvent.getEventTypeId().intValue();
        String issueKey = issue.getKey();

        // Store the currently logged in user
        ApplicationUser currentUser = fAuthContext.getLoggedInUser();
        try
        {
            boolean isHtml = false;
            // HTML is chosen only when the mapping's format equals "html", ignoring case; any
            // other value, or none, gives text.
            if (mapping.getFormat() != null)
            {
                String format = mapping.getFormat();
                isHtml = format.equalsIgnoreCase("html");
            }
            String addressee = recipient.getAddress();

            // Style source stays 0 unless a template set supplies one.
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

            // The issue context gains the addressee as "recipientEmail" for the templates.
            Map<String, Object> ctxParams = fMessageMgrUtils.getContextForIssue(issueEvent, fGenericContextProvider);

            ctxParams.put("recipientEmail", addressee);

            String asStr = issueEvent.getEventTypeId().toString();
            // Get the appropriate template mapping from the file
            JiraSystemEmailTemplateUtil jstu = new JiraSystemEmailTemplateUtil();
            // The event type name comes from the template mapping's name, then from the
            // ISSUE_EVENTS table, and otherwise from the event type manager. Event 10001 of a type
            // named "Escalated" with no mapping becomes "CUSTOM_EVENT-10001-Escalated", and
            // "CUSTOM_EVENT-10001-?" when no type is found.
            TemplateMapping templateMapping = jstu.getIssueEventTemplateMapping(issueEvent.getEventTypeId());

            String name = null;
            if (templateMapping != null)
            {
                if (templateMapping.getName() != null)
                {
                    name = templateMapping.getName().getName();
                }

                if (name == null)
                {
                    // The ISSUE_EVENTS table is searched only when a template mapping exists but
                    // its name object gave no name.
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
            // The authentication context is changed for rendering only; the finally block restores
            // the saved user even after an inhibit return or a failure.
            fAuthContext.setLoggedInUser(eventAppUser);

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
                // From name precedence: a rendered system default name when the flag is on, then a
                // personal part parsed from the address field, then the mapping's fixed name, then
                // the personal-name field. The address field's value replaces the mapping's fixed
                // address when it parses.
                if (mapping != null)
                {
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
                                    LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromAddressCf + "] isn't a valid InternetAddress (inc personal or not) : \"Personal Part\" <address@place.com>");
                                }
                            }
                        }
                        else
                        {
                            LOG.info("Issue [" + issue.getKey() + "] From: custom field [" + fromAddressCf + "] cannot be found");
                        }
                    }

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

                    // Reply-To starts from the mapping's fixed values. A parsable address field
                    // replaces the address and possibly the name, and a non-empty personal-name
                    // field then replaces the name.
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

                // Without a configured From, the project's email is used, then the default SMTP
                // server's From address.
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
                // A configured name is passed through doFromNameReplacements with the address and
                // event; without one, the event user's display name is used as is.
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
                // A template set supplies subject, text, HTML with a doctype added when missing,
                // and its id for rendering. Without one, the fallback templates are loaded for
                // this event id.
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
                        // When defaultThemeId equals -2, the text and HTML come from the service
                        // desk issue event fallbacks. The subject uses the same fallback in either
                        // case.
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
                        // A template loading failure becomes MessagingException, which the outer
                        // catch wraps once more with the event and issue.
                        throw new MessagingException("JEMH failed to load default issue event templates for id : " + eventId, e);
                    }
                }

                // Blind copies come from the mapping's list after sanitiseCsvAddresses.
                String bccList = null;
                if (mapping.getBccNonJiraAddressees() != null)
                {
                    bccList = fMessageMgrUtils.sanitiseCsvAddresses(mapping.getBccNonJiraAddressees());
                }
                Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(addressee, null, bccList);
                if (mapping.isNonJiraExcSubPref())
                {
                    threadedEmail.setExcludeSubjectPrefix(true);
                }

                // Add in the additional mail headers
                addMailHeadersAsRequired(issueEvent, mapping.getNonJiraIncludedHeaders(), threadedEmail);

                // Both carriage returns and line feeds are removed so the subject is one header
                // line.
                String encodedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + subjectTemplate, baseUrl, ctxParams).replaceAll("\r", "").replaceAll("\n", "");

                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) ctxParams.get("jemhUtils");
                // An inhibit from the subject render is honoured. The flag and reason are cleared
                // before returning so the object holds no stale state, and no exception is raised.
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
                    InternetAddress replyTo = new InternetAddress(replyToAddress, replyToName);
                    String nice = replyTo.toString();
                    threadedEmail.addHeader("Reply-To", nice);
                }

                // Threading headers link this mail to the issue's other notifications.
                fMessageMgrUtils.threadTheMail(threadedEmail, issue);

                if (isHtml)
                {
                    // A body starting with the renderer's fixed error sentence is treated as a
                    // failed render: it becomes a VelocityException and then a MessagingException
                    // from the outer catch.
                    String htmlBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + htmlTemplate, baseUrl, ctxParams).trim();
                    if (htmlBody.startsWith("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug."))
                    {
                        throw new VelocityException(htmlBody);
                    }

                    // A literal "#testing(" left in the output shows an unexpanded macro; the
                    // content is logged and rendered once more for a second log line.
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

                    // The attachments manager from the context and the mapping's size limits
                    // control which issue attachments join the mail. Ids of attachments the body
                    // refers to are added to attachmentsReferredForTagging.
                    threadedEmail.setMimeType("text/html");
                    MailAttachmentsManager matt = ((MailAttachmentsManager) ctxParams.get("attachmentsManager"));
                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, htmlBody, cssStyleSource, null, mapping.isIncludeAttachments(), mapping.getInclAttMaxSize(), mapping.getInclAttMaxTotalSize(), mapping.isInlineImageAttachments(), mapping.isAttachInlinedImages(), matt, attachmentsReferredForTagging,
                            JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, mapping.isNonJiraFilterAttLinks(), ctxParams);
                }
                else
                {
                    // use plain text
                    String content = fActiveObjectsService.getMergedMacros() + textTemplate;
                    // The text body gets the same error-sentence check as the HTML body.
                    String plainTextBody = fMessageMgrUtils.renderWithRetry(templateSetId, content, baseUrl, ctxParams);
                    if (plainTextBody.startsWith("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug."))
                    {
                        throw new VelocityException(plainTextBody);
                    }


                    fMessageMgrUtils.createMimeBodyPart(threadedEmail, issue, null, cssStyleSource, plainTextBody, mapping.isIncludeAttachments(), mapping.getInclAttMaxSize(), mapping.getInclAttMaxTotalSize(), mapping.isInlineImageAttachments(), mapping.isAttachInlinedImages(), null, attachmentsReferredForTagging,
                            JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false, ctxParams);
                    LOG.debug(plainTextBody.trim());
                }

                // The body template can also inhibit sending; the flag is checked and cleared
                // again before anything is queued.
                jemhUtils = (IJEMHVelocityContextUtils) ctxParams.get("jemhUtils");
                if (jemhUtils.isInhibitSending())
                {
                    String msg = jemhUtils.getInhibitSendingReason() != null ? jemhUtils.getInhibitSendingReason() : "no reason given through $jemhUtils.setInhibitSendingReason(..)";
                    LOG.debug("Non-JIRA notification INHIBITED during body render for [" +
                            issue.getKey() + "], reason: " + msg + ") for [" + addressee + "]");
                    jemhUtils.setInhibitSending(false);
                    jemhUtils.setInhibitSendingReason(null);
                    return; // INHIBITED stay quiet no send no exception.
                }

                if (ComponentAccessor.getMailQueue() != null)
                {
                    // The set returned here is the utils' own address set. addAdditionalRecipients
                    // adds group and user addresses into that same set when it exists, and the
                    // caller's set then receives them all.
                    Set<InternetAddress> additionalIndividualAddresses = jemhUtils.getAdditionalAddressRecipients();
                    addAdditionalRecipients(jemhUtils, additionalIndividualAddresses);

                    if (additionalIndividualAddresses != null && !additionalIndividualAddresses.isEmpty())
                    {
                        LOG.debug("applying additional non-jira users recipients");
                        additionalIndividualRecipients.addAll(additionalIndividualAddresses);
                    }

                    fMessageMgrUtils.addStaticResourceAttachments(issue, threadedEmail.getMultipart(), jemhUtils);
                    // Header values collected by templates through jemhUtils are copied onto the
                    // mail.
                    Map<String, List<String>> headers = jemhUtils.getParams();
                    if (headers != null)
                    {
                        fMessageMgrUtils.addHeaders(threadedEmail, headers);
                    }
                    LOG.debug("Enqueuing email in " + (isHtml ? "html" : "plaintext") + " to " + addressee);
                    SingleMailQueueItem mailQueueItem = new SingleMailQueueItem(threadedEmail);

                    // The To, Cc and Bcc lists are captured before enqueueing, for the summary log
                    // line.
                    String tolist = threadedEmail.getTo() != null ? threadedEmail.getTo() : "";
                    String cclist = threadedEmail.getCc() != null ? threadedEmail.getCc() : "";
                    String bcclist = threadedEmail.getBcc() != null ? threadedEmail.getBcc() : "";
                    boolean auditingEnabled = fNotificationEventAuditService.isNotificationSourceAuditingEnabled();

                    fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, issue);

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
            throw new javax.mail.MessagingException(msg, ve);
        }
        finally
        {
            fAuthContext.setLoggedInUser(currentUser);
        }
    }

    
    /**
     * Renders, but does not queue, one notification for a Jira recipient from the built-in
     * fallback templates of the event type. From, Reply-To, Bcc and header rules come from the
     * mapping. It returns null when the event has no issue, no mail server exists, or a template
     * inhibits sending. Rendering failures become MessagingException.
     */
    private SingleMailQueueItem createDefaultJiraUserEmail(JEMHLsnProjMapping mapping, IssueEvent event, NotificationRecipient recipient,
            String passedSubjectTemplate, String passedTextTemplate, String passedHtmlTemplate, SchemeEntity schemeEntity,
            Set<Long> attachmentsReferredForTagging, Set<InternetAddress> individualAddressesToNotify) throws MessagingException
    {
        String subjectTemplate = passedSubjectTemplate;
        String textTemplate = passedTextTemplate;
        String htmlTemplate = passedHtmlTemplate;
        SingleMailQueueItem smqi = null;
        // Null event or issue skips all work and returns null.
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
            // The name comes from the ISSUE_EVENTS table first and otherwise from the event type
            // manager, giving "CUSTOM_EVENT-<id>-<name>" or "CUSTOM_EVENT-<id>-?".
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
            // Rendering runs as the event's user; the finally block restores the previous user.
            jac.setLoggedInUser(event.getUser());
            try
            {
                // Jira's default Velocity parameters are merged into a second map. The subject and
                // HTML body render with that map, while the text body renders with the original
                // context.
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
                    // From precedence matches the other renders: a parsable address field replaces
                    // the mapping address and may supply the name, the system default name flag
                    // overrides it, then the mapping name, then the personal-name field.
                    if (mapping != null)
                    {
                        fromAddress = mapping.getJiraFromAddress();
                        String fromPersonalCf = mapping.getJiraFromPerCf();
                        String fromAddressCf = mapping.getJiraFromAddrCf();
                        if (fromAddressCf != null) {
                            CustomField fromCfObject = fCustomFieldManager.getCustomFieldObject(fromAddressCf);
                            if (fromCfObject != null) {
                                Object cfO = fromCfObject != null ? fromCfObject.getValue(issue) : null;
                                String issueVal = (String) cfO;
                                if (issueVal != null) {
                                    LOG.debug("Issue [" + issue.getKey() + "] From: custom field [" + 
                                            fromCfObject + "] has value: " + issueVal);
                                    try
                                    {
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
                        // Reply-To starts from the mapping, then a parsable address field and a
                        // non-empty personal-name field replace address and name.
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
                    // Without a configured From, the project's email is used, then the default
                    // SMTP server's From.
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
                    // A configured name goes through doFromNameReplacements; otherwise the event
                    // user's display name is used when present.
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
                        fromName = fMessageMgrUtils.doFromNameReplacements(fromName, fromAddress, event);
                    }
                    int eventId = event.getEventTypeId().intValue(); // Long to int, event type ids are small
                                                                     // and wont overflow int
                    int cssStyleSource = 0; // sane default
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
                    // Blind copies come from the mapping's Jira addressee list after sanitising.
                    if (mapping != null)
                    {
                        if (mapping.getBccJiraAddressees() != null)
                        {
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
                        String nice = new InternetAddress(replyToAddress, replyToName).toString();
                        threadedEmail.addHeader("Reply-To", nice);
                    }
                    if (mapping != null)
                    {
                        addMailHeadersAsRequired(event, mapping.getJiraIncludedHeaders(), threadedEmail);
                    }
                    /* render the subject into velocity */
                    String mergedMacros = fActiveObjectsService.getMergedMacros();
                    String encodedSubject = fMessageMgrUtils
                            .renderWithRetry(cssStyleSource, mergedMacros + subjectTemplate, baseUrl, updatedContext)
                            .replaceAll("\r", "").replaceAll("\n", "");
                    // jemhUtils is read from the original context map, which the subject render
                    // may have flagged.
                    IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
                    if (jemhUtils.isInhibitSending())
                    {
                        LOG.debug("Default template JIRA user issue notification INHIBITED during subject render: "
                                + jemhUtils.getInhibitSendingReason());
                        jemhUtils.setInhibitSending(false);
                        jemhUtils.setInhibitSendingReason(null);
                        // Returning null tells createJiraUserEmail that nothing was built for this
                        // recipient; it logs the suppression.
                        return null;
                    }
                    threadedEmail.setSubject(encodedSubject);
                    // The mapping may suppress the usual subject prefix for Jira recipients.
                    if (mapping.isJiraExcSubPref())
                    {
                        threadedEmail.setExcludeSubjectPrefix(true);
                    }
                    LOG.debug("threading");
                    fMessageMgrUtils.threadTheMail(threadedEmail, issue);
                    LOG.debug("starting content render");
                    /* render the content into the composite */
                    if (isHtml)
                    {
                        String htmlBody = fMessageMgrUtils
                                .renderWithRetry(cssStyleSource, mergedMacros + htmlTemplate, baseUrl, updatedContext)
                                .trim();
                        threadedEmail.setMimeType("text/html");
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
                       // The item is returned for the caller to queue and audit; nothing is
                       // enqueued here.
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
                // Any failure is rethrown as MessagingException after logging, and the finally
                // block restores the logged-in user.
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
        // Same as the eight-argument form without a user filter, so no recipient is removed by a
        // filter.
        createJiraUserEmail(mapping, issueEvent, notificationScheme, tsBean, notification, attachmentsReferredForTagging,
                null, notificationTracker);
    }

	/**
	 * Notifies Jira users for one event. It goes through the scheme entities registered for the
	 * event, filters each entity's recipients, and renders built-in or template-set mail before
	 * queueing. It then adds service desk request participants, organisation members and addresses
	 * that templates asked for. One set of notified recipients is shared across all of these to
	 * skip repeats, and a notification history entry is saved. Any exception ends the call as
	 * MessagingException.
	 */
	@Override
	public void createJiraUserEmail(JEMHLsnProjMapping mapping,
			IssueEvent issueEvent, Scheme notificationScheme,
			TemplateSelectionBean templateSet,
			NotificationHistoryIssueTabBean notification,
			Set<Long> attachmentsReferredForTagging, UserFilter userFilter,
			NotificationTracker notificationTracker) throws MessagingException {
		if (null != issueEvent && null != issueEvent.getIssue()) {
			int issueEventId = issueEvent.getEventTypeId().intValue();
			String issueKey = issueEvent.getIssue().getKey();
			LOG.info(">> Send JiraUserEmail for event [" + issueEventId + " ] to many recipients, issue event user is: "
					+ (issueEvent.getUser() != null ? issueEvent.getUser().getName() : "empty"));

			try {
				Comment comment = issueEvent.getComment();
				Issue issue = issueEvent.getIssue();
				NotificationSchemeManager notificationSchemeManager = ComponentAccessor
						.getNotificationSchemeManager();
				// The scheme's entity rows for this event type are matched by id to the scheme's
				// SchemeEntity objects. The result holds only this event's entities in row order;
				// ids without a match are logged and dropped.
				Collection<SchemeEntity> allEntities = notificationScheme
						.getEntities();
				List<GenericValue> gv = notificationSchemeManager.getEntities(
						notificationSchemeManager.getScheme(notificationScheme.getId()),
						issueEvent.getEventTypeId());
				Collection<SchemeEntity> notificationSchemeEntities = new ArrayList<>();
				for (GenericValue eventSchemeGV : gv) {
					long eventSchemeGVId = eventSchemeGV.getLong("id");
					SchemeEntity matchingEntity = null;
					for (SchemeEntity anEntityObject : allEntities) {
						if (anEntityObject.getId() == eventSchemeGVId) {
							matchingEntity = anEntityObject;
							break;
						}
					}
					if (matchingEntity != null)
						notificationSchemeEntities.add(matchingEntity);
					else {
						LOG.error("unable to locate scheme entity with id #"
								+ eventSchemeGVId);
					}
				}
				// keep track of the actual recipients
				Set<NotificationRecipient> actualRecipients = new HashSet<>();
				// Users a UserFilter already handled. Later stages skip them, and they are left
				// out of the history's addressee list.
				List<ApplicationUser> filteredNonJiraUsers = new ArrayList<>();

				// Collects addresses that templates ask to notify while rendering; they are mailed
				// after participants and organisations.
				final Set<InternetAddress> individualAddressesToNotify = new HashSet<>();

				final JEMHLsnConfigEntity listenerConfig = fActiveObjectsService
						.getListenerConfiguration();
				// Used for dealing where a notification scheme entity has very a HUGE list
				// of recipients

				final int maxNotificationSchemeEntityEvents = listenerConfig
						.getJiraNotifyEntityMax();
				// The listener's cap on recipients per scheme entity, with the action and adhoc
				// template used when the cap is exceeded. The action is parsed only when set.
				final String maxNotificationSchemeEntityActionStr = listenerConfig
						.getEntityMaxAction();

				final int maxNotificationSchemeEntityAdHocTemplateId = listenerConfig
						.getEntityMaxAdhocTmpl();


				IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling maxNotificationSchemeEntityAction = null;
				if (maxNotificationSchemeEntityActionStr != null)
					maxNotificationSchemeEntityAction = IJEMHDataTypes.EntitySchemeNotificaitonMaxHandling
							.valueOf(maxNotificationSchemeEntityActionStr);

				// valueOf throws for an unknown condition name, and the outer catch turns that
				// into MessagingException.
				final IJEMHDataTypes.NotifyMeConditions condition = IJEMHDataTypes.NotifyMeConditions
						.valueOf(mapping.getNotifyMeCondition());
				final boolean notifyMeAlways = condition == IJEMHDataTypes.NotifyMeConditions.always;
				final boolean notifyForEvent = condition == IJEMHDataTypes.NotifyMeConditions.forSelectedEvents;
				boolean eventListed = false;
				// For "selected events" the mapping's list must contain the event id exactly;
				// "1,6" matches event 6, but " 6" with a space does not.
				if (notifyForEvent) {
					String csv = mapping.getNotifyMeEvents();
					if (csv != null) {
						String[] values = csv.split(",");
						for (String value : values) {
							if (("" + issueEventId).equals(value)) {
								eventListed = true;

								break;
							}
						}

					}
				}
				// && binds before ||, so this is "always" or "selected events and this one is
				// listed".
				final boolean profileIsOverrideUserNotifySelf = notifyMeAlways || notifyForEvent && eventListed;

				// With no event user, the comment author stands in. Without a comment, the
				// reporter stands in only when the issue has no comments at all; otherwise the
				// user stays null and self-notification is not possible.
				ApplicationUser issueEventUser = issueEvent.getUser();
				if (null == issueEventUser) {
					LOG.debug("Received event " + issueEventId
							+ " for issue " + issueKey
							+ " but eventUser was null");
					if (comment != null) {
						issueEventUser = comment.getAuthorApplicationUser();
						if (null != issueEventUser) {
							LOG.debug("Received event "
									+ issueEventId + " for issue "
									+ issueKey
									+ " using comment owner as eventUser "
									+ issueEventUser.getName());
						}

					} else {
						List<Comment> comments = fCommentManager.getComments(issue);
						if (null == comments || comments.isEmpty()) {
							LOG.debug("using reporter as change relates to an issue without comments (created?)");
							issueEventUser = issue.getReporterUser();
							if (null != issueEventUser) {
								LOG.debug("Received event "
										+ issueEventId + " for issue "
										+ issueKey
										+ " using reporter as eventUser "
										+ issueEventUser.getName());
							}
						}
					}
				}
				if (null == issueEventUser) {
					LOG.debug("No issueEventUser found, will not be able to notify 'self' of the action");

				}

				boolean issueEventUserNotified = false;
				String subject = null;
				boolean eventEntitiesFound = false;
				final boolean commentExists = issueEvent.getComment() != null;
				final boolean isDefaultReporterCommentAuthor = commentExists
						&& EntityPropertyUtils.isCommentCreatedByDefaultReporter(issueEvent
								.getComment());
				final boolean isEventJSDPrivateComment = commentExists
						&& EntityPropertyUtils.isJSDInternalComment(issueEvent);

				// eventEntitiesFound turns true on the first entity, even a null one, so the
				// closing "no recipients" log fires only when the event has no entities.
				for (SchemeEntity notificationSchemeEntity : notificationSchemeEntities) {
					eventEntitiesFound = true;
					if (notificationSchemeEntity == null)
						continue;
					String notificationSchemeType = notificationSchemeEntity
							.getType();
					LOG.debug("Processing Notification Scheme type: ----------------- "
							+ notificationSchemeType);
					Set<NotificationRecipient> intendedRecipients = fMessageMgrUtils.getActiveRecipients(
							issueEvent, notificationSchemeEntity);
					// For single-address entities, an address with no Jira user goes to
					// NonJiraUserNotifier and leaves the set. An address belonging to a user
					// replaces the set with that user's recipient.
					if (notificationSchemeType
							.equalsIgnoreCase("Single_Email_Address")) {
						for (NotificationRecipient notifRecipient : intendedRecipients) {
							// just determine if the person is really a non-JIRA
							// user
							String notifRecipientAddressStr = notifRecipient
									.getEmail();
							ApplicationUser associatedUser = getUserByEmailStr(notifRecipientAddressStr);
							if (associatedUser == null) {
								// hand the address to the non-JIRA user notifier and remove it
								// from the recipient list
								InternetAddress recipientEmailAddress = null;
								try {
									NonJiraUserNotifier njun = new NonJiraUserNotifier(
											fJiraDataAccessor,
											fPermissionManager, fJemhTemplateSetManager,
											this, fActiveObjectsService, fApiAccessor, fNotificationHistoryManager);
									// parse may return several addresses; only the first is handed
									// to the non-Jira notifier.
									recipientEmailAddress = InternetAddress
											.parse(notifRecipientAddressStr)[0];
									njun.handleDelegatedNonJiraNotification(issueEvent, mapping, notification,
											recipientEmailAddress, attachmentsReferredForTagging, notificationTracker);
									intendedRecipients.remove(notifRecipient);
									continue;
								} catch (AddressException ae) {
									String msg = "AddressException, Failed to parse single email address notification entity: "
											+ ae.getLocalizedMessage();
									LOG.error(msg, ae);
									// A malformed address stops the whole notification: it is
									// rethrown here and wrapped again by the outer catch.
									throw new MessagingException(msg, ae);
								}
							} else {
								// transform this NotificationRecipient
								// (angle-addr) into a JIRA user NotificationRecipient (addr-spec)
								intendedRecipients.clear();
								intendedRecipients.add(new NotificationRecipient(associatedUser));
								continue;
							}
						}
					}

					// Handle the case where the user does not figure in this email
					// scheme necessarily, but they are nonetheless notified of their
					// own actions!
					if (!issueEventUserNotified
							&& profileIsOverrideUserNotifySelf) {
						for (NotificationRecipient aRecipient : actualRecipients) {
							if (aRecipient.getUser().equals(issueEventUser)) {
								issueEventUserNotified = true;
								break;
							}
						}
						if (!issueEventUserNotified) {
							if (null != issueEventUser) {
								LOG.debug("OverrideUserNotifySelf:  Adding notification for user ["
										+ issueEventUser.getName()
										+ "/"
										+ issueEventUser.getEmailAddress()
										+ " as its not yet notified, this is regardless of SchemeEntity.");
								intendedRecipients
										.add(new NotificationRecipient(
												issueEventUser));
								issueEventUserNotified = true;
							}
						}
					}

					final boolean auditingEnabled = fNotificationEventAuditService.isNotificationSourceAuditingEnabled();

					// handle the case where there is no template set returned,
					// and a default should be generated
					if (null == templateSet) {
						LOG.debug("No TemplateSet defined");
						LOG.debug("Notification scheme recipients found: " + intendedRecipients.size());
						if (!intendedRecipients.isEmpty()) {
							// first, remove recipients already notified
							fMessageMgrUtils.removeDuplicates(notificationSchemeEntity,
									actualRecipients, intendedRecipients);
							LOG.debug("removed duplicates, and then there were: " + intendedRecipients.size());
							// remove disabled domains
							fMessageMgrUtils.removeDisabledDomains(intendedRecipients);
							LOG.debug("removed disabled domains, and then there were: " + intendedRecipients.size());
							// remove non-JIRA users already handled by the user filter
							fMessageMgrUtils.removeAlreadyFilteredNonJiraRecipients(filteredNonJiraUsers,
									intendedRecipients);

							// remove the initiating user if so configured
							fMessageMgrUtils.removeInitiatingUserIfNeeded(profileIsOverrideUserNotifySelf,
									issueEvent.getUser(), intendedRecipients,
									actualRecipients);
							LOG.debug("removed initiating user, and then there were: " + intendedRecipients.size());
							if (issue.getSecurityLevelId() != null) {
								fMessageMgrUtils.removeUsersWithoutIssueSecurity(intendedRecipients,
										issue);
								LOG.debug("removed users due to issue security, and then there were: " + intendedRecipients.size());
							}

							// for service projects, apply the portal users' notification preferences
							// to the current reporter
							if (EMHProjectAuthUtils.isJSDProject(issue
									.getProjectObject())
									&& notificationSchemeType
									.equalsIgnoreCase("current_reporter")) {
								// In a service desk project the reporter entity honours the portal
								// user's notification preference.
								fMessageMgrUtils.portalUserNotificationPrefRemoval(intendedRecipients,
										issue);
							}
							if (comment != null) {
								fMessageMgrUtils.removeUsersWithoutCommentSecurity(intendedRecipients,
										comment);
								LOG.debug("removed users due to comment security, and then there were: " + intendedRecipients.size());
							}

							if (mapping.isRequireBrowseIssue()) {
								fMessageMgrUtils.removeUsersWithoutBrowseIssueSecurity(
										issue, intendedRecipients);
								LOG.debug("removed users due to lack of BROWSE_ISSUE, and then there were: " + intendedRecipients.size());
							}

							if (isEventJSDPrivateComment) {
								fMessageMgrUtils.removeNonAgentsFromNotifyList(issue, intendedRecipients,
										comment);
								LOG.debug("removed customers due to internal JSM comment, and then there were: " + intendedRecipients.size());
							}
							if (comment != null
									&& mapping.isFilterMentionedUsers()) {
								fMessageMgrUtils.removeMentionedUsers(
										intendedRecipients, comment);
								LOG.debug("removed mentioned users and then there were: " + intendedRecipients.size());
							}
							// also, work out the other filters
							if (null != userFilter) {
								LOG.debug("Applying Non JIRA user filter");
								// The filter's notified list is cleared first, so getNotifiedUsers
								// below reports only users handled in this pass.
								userFilter.flushNotifiedUsers();
								// Rejections are collected and removed afterwards, because
								// filterRecipients iterates the same set.
								Set<NotificationRecipient> rejectedUsers = filterRecipients(
										intendedRecipients, userFilter);
								intendedRecipients.removeAll(rejectedUsers);

								List<ApplicationUser> notifiedUsers = userFilter
										.getNotifiedUsers();
								if (!notifiedUsers.isEmpty()) {
									filteredNonJiraUsers.addAll(notifiedUsers);

									for (ApplicationUser user : notifiedUsers) {
										if (user != null) {
											LOG.debug("User "
															+ user.getKey()
															+ " : "
															+ user.getEmailAddress()
															+ " already notified through filter, adding to already notified user list");
											// Users the filter notified itself count as mailed, so
											// later entities and stages skip them.
											actualRecipients
													.add(new NotificationRecipient(
															user));
										}
									}

								}

								LOG.debug("removed " + rejectedUsers.size()
										+ " filtered users, including "
										+ notifiedUsers.size()
										+ " notified users (eg non-jira), and then there were: "
										+ intendedRecipients.size());
							}

							if (LOG.isInfoEnabled())
								logIntendedRecipients(intendedRecipients, notificationSchemeEntity);

							if (!intendedRecipients.isEmpty()) {
								LOG.debug("After all that there were: " + intendedRecipients.size());
								// Here the cap handling runs whenever the project has a lead, with
								// the lead's context for any adhoc message; the template branch
								// also checks the size first.
								ApplicationUser remoteUser = issueEvent
										.getProject().getProjectLead();
								if (null != remoteUser) {
									Map<String, Object> projLeadContext = fGenericContextProvider
											.getGenericContext(remoteUser);

									intendedRecipients = fMessageMgrUtils
											.filterForOnlyNotificationSchemeRecipients(
													issueEvent,
													maxNotificationSchemeEntityEvents,
													maxNotificationSchemeEntityAdHocTemplateId,
													maxNotificationSchemeEntityAction,
													notificationSchemeEntity,
													intendedRecipients,
													fAdhocMessageManager,
													projLeadContext);
								}
								// The built-in subject, HTML and text for the event type are
								// loaded once per entity and handed to createDefaultJiraUserEmail.
								String defaultSubjectTemplate = fJemhTemplateSetManager
										.getFallbackDefaultSubject(null,
												TemplateSetBean.TemplateSetType.issueevent,
												issueEvent.getEventTypeId().intValue());

								String defaultHtmlTemplate = fJemhTemplateSetManager
										.getFallbackTransportIssueEventContent(null,
												TemplateSetBean.TemplateSetType.issueevent,
												issueEvent.getEventTypeId().intValue());
								String defaultTextTemplate = fJemhTemplateSetManager
										.getFallbackDefaultText(null,
												TemplateSetBean.TemplateSetType.issueevent,
												issueEvent.getEventTypeId().intValue());
								for (NotificationRecipient aRecipient : intendedRecipients) {
									// Each recipient is built and queued in its own try, so one
									// failure is logged while the others still go out.
									try {
										SingleMailQueueItem mailQueueItem = createDefaultJiraUserEmail(
												mapping, issueEvent,
												aRecipient, defaultSubjectTemplate,
												defaultTextTemplate,
												defaultHtmlTemplate,
												notificationSchemeEntity, attachmentsReferredForTagging, individualAddressesToNotify);
										if (null != mailQueueItem) {
											fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, issue);
											if (auditingEnabled)
												fNotificationRecipientAuditingService.auditMailQueueItem(
														mailQueueItem,
														notificationTracker,
														"default-email");
											actualRecipients
													.add(aRecipient);

											LOG.debug("Enqueing JIRA user mail SUCCESS for event [" + issueEventId + "] on issue " + issueEvent.getIssue().getKey() + " for "
													+ aRecipient.getUser().getUsername()
													+ " / " + aRecipient.getEmail());
										} else {
											LOG.info("Mail for default content mail event [" + issueEventId + "] on issue [" + issue.getKey()
													+ "] sending was INHIBITED (reason: not available) " +
													"for [ for " + aRecipient.getUser().getUsername()
													+ " / " + aRecipient.getEmail() + "]");
										}
									} catch (Exception e) {
										String msg = "Unhandled Exception; Enqueueing JIRA user mail FAILED for event #"
												+ issueEventId + " on issue " + issueKey
												+ " for user "
												+ aRecipient.getUser().getUsername()
												+ " / " + aRecipient.getEmail() + " due to: "
												+ e.getLocalizedMessage();
										LOG.error(msg, e);
									}
								}

								// All remaining intended recipients are marked as mailed,
								// including any inhibited or failed one, so later entities never
								// retry them.
								actualRecipients.addAll(intendedRecipients);
								LOG.debug("Added " + intendedRecipients.size() + " recipients to running total of actual: " + actualRecipients.size());

							} else {
								LOG.debug("After all that there were none!");
							}

						}
					} else {
                        //there are template sets, but before doing anything, remove duplicates, remove disabled domains
                        // and remove ineligible users (removing initiating user, viewCommentSecurity, BROWSE_ISSUE and JSDPrivate permission)
                        fMessageMgrUtils.removeDuplicates(notificationSchemeEntity, actualRecipients,
                                intendedRecipients);
						// Template branch: the same filters run, but issue security follows
						// comment security and the user filter runs before the mentioned-user
						// removal.
						LOG.debug("completed removeDuplicates(), and then there were: " + intendedRecipients.size());
                        fMessageMgrUtils.removeDisabledDomains(intendedRecipients);
						LOG.debug("completed removeDisabledDomains(), and then there were: " + intendedRecipients.size());
                        fMessageMgrUtils.removeAlreadyFilteredNonJiraRecipients(filteredNonJiraUsers, intendedRecipients);

						ApplicationUser initiatingUser = issueEvent.getUser();
                        fMessageMgrUtils.removeInitiatingUserIfNeeded(profileIsOverrideUserNotifySelf,
                                initiatingUser, intendedRecipients, actualRecipients);
						LOG.debug("completed removeInitiatingUserIfNeeded(), and then there were: " + intendedRecipients.size());

                        // for service projects, apply the portal users' notification preferences
                        // to the current reporter
                        if (EMHProjectAuthUtils.isJSDProject(issue
								.getProjectObject())
								&& notificationSchemeType
								.equalsIgnoreCase("current_reporter")) {
							fMessageMgrUtils.portalUserNotificationPrefRemoval(intendedRecipients, issue);
						}
                        if (comment != null) {
							fMessageMgrUtils.removeUsersWithoutCommentSecurity(
									intendedRecipients, comment);
							LOG.debug("completed removeUsersWithoutCommentSecurity(), and then there were: " + intendedRecipients.size());
						}

						// Make sure to remove users who cannot see the issue because of issue security level
						if (issue.getSecurityLevelId() != null) {
							fMessageMgrUtils.removeUsersWithoutIssueSecurity(intendedRecipients,
									issue);
							LOG.debug("removed users due to issue security, and then there were: " + intendedRecipients.size());
						}

						if (mapping.isRequireBrowseIssue()) {
							fMessageMgrUtils.removeUsersWithoutBrowseIssueSecurity(
									issue, intendedRecipients);
							LOG.debug("removed users due to lack of BROWSE_ISSUE, and then there were: " + intendedRecipients.size());
						}
						if (isEventJSDPrivateComment) {
							fMessageMgrUtils.removeNonAgentsFromNotifyList(issue, intendedRecipients,
									comment);

							LOG.debug("removed users due to private JSM comment and lack of Service Desk Team role membership, and then there were: " + intendedRecipients.size());
						}

						if (null != userFilter) {
							userFilter.flushNotifiedUsers();
							Set<NotificationRecipient> rejectedUsers = filterRecipients(
									intendedRecipients, userFilter);
							intendedRecipients.removeAll(rejectedUsers);
							List<ApplicationUser> notifiedUsers = userFilter
									.getNotifiedUsers();
							if (!notifiedUsers.isEmpty()) {
								filteredNonJiraUsers.addAll(notifiedUsers);

								for (ApplicationUser user : notifiedUsers) {
									if (user != null) {
										LOG.debug("User "
														+ user.getKey()
														+ " : "
														+ user.getEmailAddress()
														+ " already notified through filter, adding to already notified user list");
										actualRecipients
												.add(new NotificationRecipient(
														user));
									}
								}
							}
						}
						if (comment != null
                                && mapping.isFilterMentionedUsers()) {
                            fMessageMgrUtils.removeMentionedUsers(
                                    intendedRecipients, comment);
                            LOG.debug("removed mentioned users and then there were: " + intendedRecipients.size());
                        }

						// done processing all the filters, removing filtered
						// users now. Move on to send the emails for each
						// recipient
						LOG.debug("completed filterRecipients(), and then there were: " + intendedRecipients.size());
                        if (!intendedRecipients.isEmpty()) {
							LOG.debug("After all that there were: " + intendedRecipients.size());

							// Handle a large number of email addresses specified explicitly in the
							// notification scheme entity
                            if (maxNotificationSchemeEntityEvents > 0
									&& intendedRecipients.size() > maxNotificationSchemeEntityEvents) {

								// need to send an 'adhoc' template to the project lead
								// to sort out the notification scheme entity.
								ApplicationUser remoteUser = issueEvent
										.getProject().getProjectLead();
								if (null != remoteUser) {
									Map<String, Object> projLeadContext = fGenericContextProvider
											.getGenericContext(remoteUser);

									intendedRecipients = fMessageMgrUtils
											.filterForOnlyNotificationSchemeRecipients(
													issueEvent,
													maxNotificationSchemeEntityEvents,
													maxNotificationSchemeEntityAdHocTemplateId,
													maxNotificationSchemeEntityAction,
													notificationSchemeEntity,
													intendedRecipients,
													fAdhocMessageManager,
													projLeadContext);
								}

							}

                            // One context is built per entity and shared by all recipients
                            // rendered for it.
                            Map<String, Object> ctxParams = fMessageMgrUtils.getContextForIssue(
									issueEvent, fGenericContextProvider);

                            MailAttachmentsManager matt = (MailAttachmentsManager) ctxParams.get("attachmentsManager");
                            // render the mails for all remaining intended recipients
                            Set<SingleMailQueueItem> mailQueueItems = renderJiraUserJEMHMailQueueItem(
                                    issueEvent, templateSet, intendedRecipients,
                                    mapping.getBccJiraAddressees(),
                                    notificationSchemeEntity, ctxParams,
                                    mapping, matt, attachmentsReferredForTagging, NotificationTemplateType.JIRA,
									individualAddressesToNotify);
                            if(mailQueueItems != null){
                                LOG.debug("Rendered " + mailQueueItems.size() + " mailQueueItems event [" +
                                        issueEventId + "] on issue [" + issueEvent.getIssue().getKey() + "] for " + intendedRecipients.size() + " (intended) recipients: " +
                                        fMessageMgrUtils.getCsvRecipients(intendedRecipients));
                                for(SingleMailQueueItem mailQueueItem : mailQueueItems){
                                    if (mailQueueItem != null) {
                                        // The first rendered subject is kept as the subject
                                        // written to the notification history.
                                        if(subject == null){
                                            // we'll use the first subject as an indication of what was sent
                                            subject = mailQueueItem.getSubject();
                                        }
										fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, issue);
										if (auditingEnabled)
                                            fNotificationRecipientAuditingService
                                                    .auditMailQueueItem(
                                                            mailQueueItem,
                                                            notificationTracker,
                                                            "default-email");
                                        LOG.debug("Enqueing JIRA user mail SUCCESS for event [" + issueEventId + "] on issue " + issueEvent.getIssue().getKey() + " for " + mailQueueItem.getEmail().getTo());
                                    }
                                }
                                // Every remaining intended recipient is counted as mailed once
                                // rendering returned a set, even when some were inhibited.
                                actualRecipients.addAll(intendedRecipients);
                                LOG.debug("Added " + intendedRecipients.size() + " recipients to running total of actual: " + actualRecipients.size());
                            }
						}
					}
				}

				// JSD request participants
				if (null != fApiAccessor.getJsdApi() && mapping.isUseJsdParticipants()) {
					// participants are considered for unrestricted comments, for private comments
					// made by the default reporter, for listed events, or for events without a
					// comment when so configured

					boolean allowNotifyJSDParticipants = false;
					// Participants qualify for an unrestricted comment, or an internal comment by
					// the default reporter. Without a comment they qualify for a listed event or
					// when the mapping enables notification without comment.
					if (comment != null) {
						if (!fMessageMgrUtils.isRestrictedCommentPresent(comment) ||
								(isEventJSDPrivateComment && isDefaultReporterCommentAuthor)) {
							allowNotifyJSDParticipants = true;
						}
					}
					else if (notifyForEvent && eventListed) {
						allowNotifyJSDParticipants = true;
					}
					else if (mapping.isNotifyJsdPartsNoComment()) {
						allowNotifyJSDParticipants = true;
					}

					if (allowNotifyJSDParticipants) {
						if (comment != null) {
							LOG.debug("Service project comment ["
									+ (isEventJSDPrivateComment ? "private"
									: "public") + "] by ["
									+ (comment.getAuthorApplicationUser() != null
											? comment.getAuthorApplicationUser().getUsername() : "anonymous")
									+ "] being processed for delivery to request participants");
						}
						// The participants field is found by its custom field type key, and its
						// value is read as a list of users.
						CustomField requestParticipantsCF = EMHCustomFieldHelper
								.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
						if (requestParticipantsCF != null) {
							Set<NotificationRecipient> jsdParticipants = new HashSet<>();

							@SuppressWarnings("unchecked")
							List<ApplicationUser> existingUsers = (List<ApplicationUser>) requestParticipantsCF
									.getValue(issue);


							if (null != existingUsers && !existingUsers.isEmpty()) {
								for (ApplicationUser aUser : existingUsers) {
									String aUserName = aUser.getName();
									// A participant whose user name matches an already mailed
									// recipient is skipped.
									boolean matched = false;
									for (NotificationRecipient aRecipient : actualRecipients) {
										String recipientUserName = aRecipient
												.getUser().getName();
										if (recipientUserName.equals(aUserName)) {
											LOG.debug("The request participant ["
													+ aRecipient
													+ "] was already notified, perhaps the user a watcher also?");
											matched = true;
											break;
										}
									}
									if (!matched) {

										// always send them the update, unless
										// there is a private comment
										boolean userShouldBeNotified = false;
										// On an internal comment, a participant qualifies when the
										// default reporter wrote it. Otherwise they must be an
										// agent or in the team role. Then either the profile
										// forces self-notification, or they must be the comment's
										// author with notify-me switched on.
										if (isEventJSDPrivateComment) {
											if (isDefaultReporterCommentAuthor) {
												LOG.debug("The request participant ["
														+ aUser.getName()
														+ "] is ALLOWED for notification as the private comment found was made by the default reporter");
												// a private comment by the default
												// reporter always goes to participants
												userShouldBeNotified = true;
											} else {
												boolean isJsdAgent = fPermissionManager
														.hasPermission(
																EntityPropertyUtils.SERVICEDESK_AGENT,
																issue.getProjectObject(),
																aUser);

												boolean hasTeamRole = EntityPropertyUtils.isUserInProjectRole(aUser, issue.getProjectObject(),
														EntityPropertyUtils.getJSMTeamRole());

												if (!isJsdAgent && !hasTeamRole) {
													LOG.debug("The request participant ["
															+ aUser.getName()
															+ "] is BLOCKED for notification as they are not an agent");

												} else {
													LOG.debug("The request participant ["
															+ aUser.getName()
															+ "] is ALLOWED for notification as they are an agent / collaborator in Team Role");
													// user should be notified
													// because they are a
													// service project agent,
													// otherwise they will not
													// get anything at all
													if (profileIsOverrideUserNotifySelf) {
														LOG.debug("EventListener set to notify user ["
																+ aUser.getName()
																+ "] regardless of user preferences");
														userShouldBeNotified = true;
													} else {
														// The update author counts as the comment's author
														// when present; otherwise the original author does.
														ApplicationUser commentUser = comment.getUpdateAuthorApplicationUser() != null
																? comment.getUpdateAuthorApplicationUser()
																: comment
																		.getAuthorApplicationUser();
														if (commentUser != null && aUser.getKey()
																.equals(commentUser
																		.getKey())) {
															boolean isNotifyMe =
																	fJiraDataAccessor.isNotifyMeOfMyActions(commentUser);

															LOG.debug("User preference ["
																	+ aUser.getName()
																	+ "] for RequestPartcipant set to notifyself? : "
																	+ isNotifyMe);
															// the comment author follows their own
															// notify-me preference
															userShouldBeNotified = isNotifyMe;
														}
													}

												}
											}
										} else {
											LOG.debug("The request participant ["
													+ aUser.getName()
													+ "] is ALLOWED for notification as there is no private comment related to this event. Checking user preferences");

											// Without an internal comment, the comment's author
											// follows their notify-me preference. Other
											// participants are mailed only when they are a
											// customer of the issue whose portal preference allows
											// it; participants who are neither stay unmailed.
											if (null != comment) {
												ApplicationUser commentUser = comment.getUpdateAuthorApplicationUser() != null
														? comment.getUpdateAuthorApplicationUser()
														: comment
														.getAuthorApplicationUser();
												if (commentUser != null && aUser.getKey().equals(
														commentUser.getKey())) {
													boolean isNotifyMe =
															fJiraDataAccessor.isNotifyMeOfMyActions(commentUser);
													if (isNotifyMe) {
														LOG.debug("Obeying user preferences ["
																+ commentUser.getUsername()
																+ "]  to notify of own actions");
														userShouldBeNotified = true;
													} else {
														LOG.debug("Not notifying request participant of their own actions: ["
																+ commentUser.getUsername() + "]");
														userShouldBeNotified = false;
													}
												} else {
													IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
													if (iJemhJsdApi.isCustomerForIssue(aUser, issue)) {
														userShouldBeNotified =
																iJemhJsdApi.isPortalUserToNotify(aUser, issue);
													}
												}
											} else {
												// An event without a comment notifies every
												// participant not already mailed.
												userShouldBeNotified = true;
											}
										}
										if (userShouldBeNotified)
											jsdParticipants
													.add(new NotificationRecipient(
															aUser));
										else {
											LOG.info("User [" + aUser + "] not to be notified as per user's notification preference");
										}
									}
								}
								// Participants then pass issue security, disabled domains and the
								// user filter, as the scheme recipients did.
								if (issue.getSecurityLevelId() != null) {
									fMessageMgrUtils.removeUsersWithoutIssueSecurity(jsdParticipants, issue);
									LOG.debug("removed users due to issue security, and then there were: " + jsdParticipants.size());
								}
								int beforeSize = jsdParticipants.size();
								fMessageMgrUtils.removeDisabledDomains(jsdParticipants);
								int afterSize = jsdParticipants.size();
								if (beforeSize != afterSize) {
									LOG.debug("Removed " + (beforeSize - afterSize)
											+ " entries due to EventListener Disabled Domains, "
											+ afterSize + " recipients remain");
								}

								if (null != userFilter) {
									userFilter.flushNotifiedUsers();
									Set<NotificationRecipient> rejectedUsers = filterRecipients(
											jsdParticipants, userFilter);
									jsdParticipants.removeAll(rejectedUsers);

									List<ApplicationUser> notifiedUsers = userFilter
											.getNotifiedUsers();
									if (!notifiedUsers.isEmpty()) {
										filteredNonJiraUsers.addAll(notifiedUsers);

										for (ApplicationUser user : notifiedUsers) {
											if (user != null) {
												LOG.debug("User "
																+ user.getKey()
																+ " : "
																+ user.getEmailAddress()
																+ " already notified through filter, adding to already notified user list");
												actualRecipients
														.add(new NotificationRecipient(
																user));
											}
										}

									}
								}
								if (!jsdParticipants.isEmpty()) {
									// Remaining participants are rendered with the same template
									// selection as Jira recipients, and added to the mailed set
									// afterwards.
									notifyAdditionalRecipientsAsJiraRecipients(
											NotificationRecipientType.JSD_REQUEST_PARTICIPANTS,
											jsdParticipants,
											actualRecipients, issueEvent,
											templateSet, mapping,
											attachmentsReferredForTagging,
											subject, notificationTracker, individualAddressesToNotify);
								}
							} else {
								LOG.debug("No request participants found on "
										+ issue.getKey());
							}
						}
					}
				}

				// JIRA Service Desk Organization contacts
				if (null != fApiAccessor.getJsdApi() && EMHProjectAuthUtils
						.isJSDProject(issue.getProjectObject()) && mapping.isUseJsdOrganizations()) {

					// Organisation members are compared with mailed recipients by email address,
					// not by user, and matches are removed before rendering.
					Set<NotificationRecipient> recipientsFromOrganization =
							fMessageMgrUtils.getUserListOfOrganization(issue);

					if (!recipientsFromOrganization.isEmpty()) {
                        Set<NotificationRecipient> usersAlreadyNotified = new HashSet<>();
						for (NotificationRecipient recipient : recipientsFromOrganization) {
							for (NotificationRecipient actualRecipient : actualRecipients) {
								if (recipient.getEmail()
										.equals(actualRecipient.getEmail())) {
									usersAlreadyNotified.add(recipient);
									break;
								}
							}
						}
						if(!usersAlreadyNotified.isEmpty()){
							LOG.debug("Organization notification - removing users already notified: "+fMessageMgrUtils.getCsvRecipients(usersAlreadyNotified));
							recipientsFromOrganization.removeAll(usersAlreadyNotified);
						}
						if(!recipientsFromOrganization.isEmpty()){
							// On an internal comment only agents among the organisation members
							// remain.
							if (isEventJSDPrivateComment) {
								fMessageMgrUtils.removeNonAgentsFromNotifyList(issue,
										recipientsFromOrganization, comment);
								LOG.debug("removed users due to private JSM comment and lack of Service Desk Team role membership, and then there were: " + recipientsFromOrganization.size());
							}

							notifyAdditionalRecipientsAsJiraRecipients(
									NotificationRecipientType.JSD_ORGANISATIONS,
									recipientsFromOrganization, actualRecipients,
									issueEvent, templateSet, mapping,
									attachmentsReferredForTagging, subject, notificationTracker, individualAddressesToNotify);
						}
					}

				}

				// using just email Addresses from profile
				Set<NotificationRecipient> additionalRecipients = new HashSet<>();

				for (InternetAddress address : individualAddressesToNotify) {
					String anEmailAddress = address.getAddress();
					boolean matched = false;
					for (NotificationRecipient aRecipient : actualRecipients) {
						if (anEmailAddress.equals(aRecipient.getEmail())) {
							LOG.debug("The Additional Individual Recipient ["
									+ aRecipient
									+ "] was already notified, perhaps the user a watcher also?");
							matched = true;
							break;
						}
					}
					if (!matched) {
						ApplicationUser recipientUser = getUserByEmailStr(anEmailAddress);
						if (null != recipientUser) {
							additionalRecipients.add(new NotificationRecipient(
									recipientUser));
						} else {
							additionalRecipients
									.add(new NotificationRecipient(
											anEmailAddress));
						}
					}
				}

				if (!additionalRecipients.isEmpty()) {
					notifyAdditionalRecipientsAsJiraRecipients(
							NotificationRecipientType.ADDITIONAL_RECIPIENT_ADDRESSES,
							additionalRecipients, actualRecipients, issueEvent,
							templateSet, mapping, attachmentsReferredForTagging,
							subject, notificationTracker, individualAddressesToNotify);
				}

				if (!eventEntitiesFound) {

					LOG.debug("FYI, the event [" + issueEventId + "] triggered by [" +
							(issueEvent.getUser() != null ?
									(issueEvent.getUser().getUsername() + "/" + issueEvent.getUser().getEmailAddress())
									: "not found")
							+ "] doesn't have any notification  recipients associated with it in notification scheme [id="
							+ notificationScheme.getId() + " name=" + notificationScheme.getName() + "]");
				}

				// The history entry lists the user names of mailed recipients with an email
				// address, leaving out filter-handled users. The list is set only when non-empty,
				// and the subject may be null when nothing rendered.
				if (null != notification) {

					List<String> actualAddresses = new ArrayList<>();
					for (NotificationRecipient nr : actualRecipients) {
						ApplicationUser nrUser = nr.getUser();
						if (nrUser != null
								&& nrUser.getEmailAddress() != null) {

							if (!filteredNonJiraUsers.isEmpty() && filteredNonJiraUsers.contains(nrUser)) {
								// must NOT add this non-jira filtered user to the string
								LOG.debug("Ignoring non-jira-user filtered user: " + nrUser.getName());
							} else {
								actualAddresses.add(nrUser.getName());
							}
						}
					}

					String csv = EMHStringUtils.toCSV(actualAddresses);

					if (csv.length() > 0) {
						notification.setJiraAddresseeUsers(csv);
					}

					// at this point we are only concerned about the 'generic' field
					// of the message as the entire idea here is to generate a low
					// resolution message for the notification history
					notification.setSubject(subject);

					fNotificationHistoryManager
							.saveNotificationHistoryEntity(notification);
				}
			} catch (Exception e) {
				String msg = "Unhandled Exception (" + e.getClass().getName() + ") Enqueueing JIRA user mail FAILED for event #"
						+ issueEventId + " on issue " + issueKey
						+ " : " + e.getLocalizedMessage();
				LOG.error(msg, e);

				// Mail already queued before a failure stays queued; the caller receives
				// MessagingException naming the event and issue.
				throw new MessagingException(msg, e);
			}
		} else {
			LOG.debug("Null issueEvent or Issue");
		}
	}

    /**
     * Add the additional recipients requested by the JEMH templates (ctx).
     *
     * @param jemhUtils the velocity context utilities
     * @param additionalAddresses the set of addresses added to
     */
    private void addAdditionalRecipients(IJEMHVelocityContextUtils jemhUtils, Set<InternetAddress> additionalAddresses) {
        // A null utils object adds nothing.
        if (jemhUtils != null) {

            // A null set is replaced by a local one, and additions to it are not visible to the
            // caller.
            if (additionalAddresses == null) {
                additionalAddresses = new HashSet<InternetAddress>();
            }

            //
            // internet addresses
            //

            if (jemhUtils.getAdditionalAddressRecipients() != null &&
                    !jemhUtils.getAdditionalAddressRecipients().isEmpty()) {
                // Addresses the template added directly are copied into the target set.
                additionalAddresses.addAll(jemhUtils.getAdditionalAddressRecipients());
            }

            //
            // specified group names
            //

            if (jemhUtils.getAdditionalRecipientGroups() != null) {
                // Each named group's members with a non-empty email address are added; a member
                // whose address fails to parse is logged and skipped.
                Set<String> additionalIndividualGroups = jemhUtils.getAdditionalRecipientGroups();
                LOG.debug("Applying any additional group user recipients...");
                GroupManager groupManager = JiraDataAccessor.getAccessor().getGroupManager();
                for (String groupName : additionalIndividualGroups) {
                    Collection<ApplicationUser> groupMembers = groupManager.getUsersInGroup(groupName);
                    for (ApplicationUser groupMember : groupMembers) {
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
                // User recipients the template named are already addresses and are added as they
                // are.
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
        // Returns the recipients the filter rejects without changing the input; callers remove
        // them. The filter receives each recipient's user, which may be null for plain address
        // recipients.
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

        // A missing selection, or all six template sources absent, means nothing can render for
        // any recipient. Null is
        // returned before the mapping is checked, and callers must treat it apart from an empty
        // set.
        if (templateSetSelectionBean == null || !templateSetSelectionBean.getJiraDefault() && !templateSetSelectionBean.getJSDDefault() &&
                !templateSetSelectionBean.getCustomerJiraDefault() && !templateSetSelectionBean.getCustomerJSDDefault() &&
                templateSetSelectionBean.getCustomerTemplate() == null && templateSetSelectionBean.getStandardTemplate() == null) {
            LOG.debug("Unable to locate a template. No mail will be sent");
            return null;
        }

        // A missing mapping is an IllegalStateException; callers turn it into MessagingException.
        if (mapping == null) {
            LOG.error("No mapping defined");
            throw new IllegalStateException("No mapping defined");
        }

        // The mapping's attachment settings are read once and applied to every recipient's body.
        boolean includeAttachments = mapping.isIncludeAttachments();
        int inclAttMaxSize = mapping.getInclAttMaxSize();
        int inclAttMaxTotalSize = mapping.getInclAttMaxTotalSize();
        boolean inlineImageAttachments = mapping.isInlineImageAttachments();
        boolean attachInlinedImages = mapping.isAttachInlinedImages();

        Issue issue = issueEvent.getIssue();

        // Macros are fetched once for all recipients, and the "jemhMacros" key is taken out of the
        // shared context.
        String mergedMacros = fActiveObjectsService.getMergedMacros();
        ctxParams.remove("jemhMacros");  // keep the context clean - remove it from ctx

        Set<SingleMailQueueItem> allMailQueueItems = new HashSet<SingleMailQueueItem>();

        // The template type is reset for each recipient, so a switch to customer templates for one
        // recipient does not carry into the next.
        for (NotificationRecipient aRecipient : actualRecipients) {

            // reset the notification type for every recipient
            NotificationTemplateType notif = notificationType;

            // Recipients without an email address are skipped.
            if (aRecipient != null && aRecipient.getEmail() != null) {
                try {
                    String bccList = null;
                    if (bccAddresseeCsv != null) {
                        bccList = fMessageMgrUtils.sanitiseCsvAddresses(bccAddresseeCsv);
                    }

                    Email email = fMessageMgrUtils.buildJemhTaggedEmail(aRecipient.getEmail(), null, bccList);
                    SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
                    // Without a default mail server, From, Reply-To and the extra headers are
                    // skipped, but the body is still rendered and the item returned.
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
                            if (fromCf != null) {
                                CustomField fromCfObject = fCustomFieldManager.getCustomFieldObject(fromCf);
                                if (fromCfObject != null) {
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

                            // With the system default name flag on, the name is rendered from the
                            // system's pattern and replaces a name parsed from the address field.
                            if (mapping.isJiraSysFromPers()) {
                                String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
                                fromName = fMessageMgrUtils.renderSystemDefaultFromName(baseUrl, ctxParams);
                            }
                            if (fromName == null) {
                                fromName = mapping.getJiraFromPersonal();
                            }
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
                        // Only configured names go through doFromNameReplacements; the event
                        // user's display name fallback is used unchanged.
                        if (fromName != null) {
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

                    // The MIME type follows the recipient's HTML or text preference.
                    if (aRecipient.isHtml()) {
                        email.setMimeType("text/html");
                    } else {
                        email.setMimeType("text/plain");
                    }

                    IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) ctxParams.get("jemhUtils");

                    boolean customerTemplatesCheckbox = mapping.isCustomerTemplates();
                    boolean isJSDProject = EMHProjectAuthUtils.isJSDProject(issue.getProjectObject());

                    if (isJSDProject && customerTemplatesCheckbox) {
                        // customer templates apply to unknown users, customers of the issue,
                        // and the reporter unless they are an agent in the project
                        ApplicationUser user = aRecipient.getUser();
                        IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
                        boolean isAgentForProject = (user != null) && iJemhJsdApi.isAgentForProject(issue.getProjectObject(), user);
                        boolean isCustomerForIssue = (user != null) && !isAgentForProject && iJemhJsdApi.isCustomerForIssue(user, issue);

                        // Customer templates apply to a recipient without a user, to a customer of
                        // the issue, or to the reporter who is not an agent. An agent who is also
                        // the reporter keeps the standard templates.
                        if ( (user == null) || isCustomerForIssue || ((issue.getReporter() != null && user.getKey().equals(issue.getReporter().getKey())) && !isAgentForProject)) {
                            notif = NotificationTemplateType.JSD;
                        }

                    }


                    // customer (JSD) templates
                    if (notif.equals(NotificationTemplateType.JSD)) {
                        // Customer templates are used only while the service desk application is
                        // installed and licensed. Otherwise a recipient switched to them gets no
                        // mail from this method.
                        boolean applicationInstalledAndLicensed =
                                fApplicationAuthorization.isApplicationInstalledAndLicensed(ApplicationKeys.SERVICE_DESK);
                        if (applicationInstalledAndLicensed && isJSDProject && customerTemplatesCheckbox) {
                            // The customer template's style source applies when it exists.
                            // Otherwise the service desk default is preferred over the Jira
                            // default, each with its own style constant.
                            int cssStyleSource = JSD_CSS_ID;
                            if (templateSetSelectionBean.getCustomerTemplate() != null) {
                                cssStyleSource = templateSetSelectionBean.getCustomerTemplate().getCssStyleSource();
                            }

                            boolean sendJsdDefault = false;
                            boolean sendJiraDefault = false;

                            // without a customer template, fall back to a customer default
                            if (templateSetSelectionBean.getCustomerTemplate() == null) {
                                if (templateSetSelectionBean.getCustomerJSDDefault()) {
                                    cssStyleSource = JSD_CSS_ID;
                                    sendJsdDefault = true;
                                } else if (templateSetSelectionBean.getCustomerJiraDefault()) {
                                    cssStyleSource = JIRA_CSS_ID;
                                    sendJiraDefault = true;
                                }
                            }

                            // no customer template and no customer default
                            if (       templateSetSelectionBean.getCustomerTemplate() == null
                                    && !templateSetSelectionBean.getCustomerJSDDefault()
                                    && !templateSetSelectionBean.getCustomerJiraDefault()) {
                                LOG.debug("Unable to locate customer template or customer default. No message will be sent to recipient: " + email.getFrom());
                                return null;
                            }

                            // A subject inhibit clears the flag and skips only this recipient.
                            renderJsdTemplateSubject(issueEvent, aRecipient, templateSetSelectionBean, ctxParams, mergedMacros, email, mapping, jemhUtils, sendJsdDefault, sendJiraDefault);

                            if (jemhUtils.isInhibitSending()) {
                                LOG.debug("JIRA user [" + (aRecipient.getUser() != null ? aRecipient.getUser().getDisplayName() : "")+"/"+aRecipient.getEmail() + "] notification INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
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
                                LOG.debug("JIRA user [" + (aRecipient.getUser() != null ? aRecipient.getUser().getDisplayName() : "")+"/"+aRecipient.getEmail() + "] notification INHIBITED during body render: " + jemhUtils.getInhibitSendingReason());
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

                        }

                    } else if (notif.equals(NotificationTemplateType.JIRA)) {
                        // Jira branch: the standard template set wins. Without it the Jira default
                        // is preferred, then the service desk default, each with its own style
                        // constant.
                        boolean sendJiraDefault = false;
                        boolean sendJsdDefault = false;
                        int cssStyleSource = 0;

                        // without a standard template, fall back to a default
                        if (templateSetSelectionBean.getStandardTemplate() == null) {
                            if (templateSetSelectionBean.getJiraDefault()) {
                                cssStyleSource = JIRA_CSS_ID;
                                sendJiraDefault = true;
                            } else if (templateSetSelectionBean.getJSDDefault()) {
                                cssStyleSource = JSD_CSS_ID;
                                sendJsdDefault = true;
                            }
                        }

                        // no standard template and no default
                        if (       templateSetSelectionBean.getStandardTemplate() == null
                                && !templateSetSelectionBean.getJiraDefault()
                                && !templateSetSelectionBean.getJSDDefault()) {

                            // With customer templates enabled, a later recipient may still be a
                            // customer and render, so only this one is skipped. Otherwise no later
                            // recipient can render, and the mail built so far is returned.
                            if (customerTemplatesCheckbox) {
                                continue; // Check for more recipients
                            } else {
                                return allMailQueueItems;
                            }
                        }

                        if (templateSetSelectionBean.getStandardTemplate() != null) {
                            cssStyleSource = templateSetSelectionBean.getStandardTemplate().getCssStyleSource();
                        }


                        // The subject is set on the mail unless the render inhibited it; the
                        // helper's return value is not used here.
                        getJiraTemplateSubject(issueEvent, aRecipient, templateSetSelectionBean, ctxParams, mergedMacros, email, mapping, jemhUtils, sendJiraDefault, sendJsdDefault);

                        if (jemhUtils.isInhibitSending()) {
                            LOG.debug("JIRA user [" + (aRecipient.getUser() != null ? aRecipient.getUser().getDisplayName() : "")+"/"+aRecipient.getEmail() + "] notification (Jira template) INHIBITED during subject render: " + jemhUtils.getInhibitSendingReason());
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
                            LOG.debug("JIRA user [" + (aRecipient.getUser() != null ? aRecipient.getUser().getDisplayName() : "")+"\\"+aRecipient.getEmail() + "]  notification (Jira template) INHIBITED during body render: " + jemhUtils.getInhibitSendingReason());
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
                    // A failure loses only this recipient's mail; the loop continues with the
                    // rest.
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
        // All accounts with the address are fetched and the first one is used; when several match,
        // the choice is logged.
        ApplicationUser userObj = null;
        List<ApplicationUser> matches = UserUtils.getUsersByEmail(emailAddress);
        if (matches != null && !matches.isEmpty()) {
            userObj = matches.get(0);
            if (matches.size() > 1) {
                LOG.info("Email address [" + emailAddress + "] is matched to " + matches.size() + " users (will use first) : " + EMHStringUtils.toCSV(matches));
                LOG.info("Associated email address [" + emailAddress + "] with " + userObj.getName());
            }
        }
        return userObj;
    }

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
        // Builds the hint mail and queues it against the issue, or against null when there is
        // none. A null mail means a template inhibited sending, and nothing is queued. Any failure
        // is rethrown as MessagingException naming the address.
        try
        {
            Email threadedEmail;
            String msg;
            threadedEmail = createHintEmail(config, templateDir, templateFile,
                    subject, context, remoteUser, toAddress, fromAddress,
                    replyToAddress, isHtmlFormat, issue, templateSet, mapping,
                    includeAttachments, includeInlineImages,
                    attachInlinedImages);
            if (threadedEmail != null)
            {
                SingleMailQueueItem smqi = new SingleMailQueueItem(
                        threadedEmail);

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
        // Builds the hint mail without queueing it. From comes from the given address and name,
        // else the default SMTP server. A template set re-renders the subject over the one passed
        // in. Reply-To is added and threading applies only when an issue exists. The body is
        // rendered in the chosen format, and an inhibit returns null.
        Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(toAddress.getAddress(),
                null, null);
        if (remoteUser != null)
        {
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
            if (fromAddress == null && server != null)
            {
                fromAddress = server.getDefaultFrom();
            }
            int cssStyleSource = 0;
            if (templateSet != null)
            {
                LOG.debug("Rendering subject");
                String mergedMacros = fActiveObjectsService.getMergedMacros();
                subject = fMessageMgrUtils.renderWithRetry(templateSet.getID(), mergedMacros
                        + templateSet.getSubject(), baseUrl, context);
                // Line breaks are removed and the ends trimmed, so "Rejected\r\n order " becomes
                // "Rejected order".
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
                String replyToaddress = replyToAddressInet.toString();
                threadedEmail.addHeader("Reply-To", replyToaddress);
            }
            if (issue != null)
            {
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
                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                        .get("jemhUtils");
                // Body parts are added only when the body render did not inhibit; an inhibit
                // clears the flags and nulls the mail.
                if (!jemhUtils.isInhibitSending())
                {
                    
                    // Attachment limits come from the mapping when one is given, else 0.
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
                // Template headers and static resources are applied to the text mail once it
                // survives the inhibit check.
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
            // Only Velocity failures are wrapped here; other exceptions reach
            // encodeAndSendHintEmail, which wraps them.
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
        
        // HTML only when the profile's non-Jira format equals "html", ignoring case.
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
            // The sender's personal name is used, or the bare address when the message gave none.
            context.put("personal",
                    from.getPersonal() != null ? from.getPersonal() : from
                            .getAddress());
            context.put("subject", message.getSubject());
            context.put("dateSent", new Date().toGMTString());
            // The organisation name comes from the first license. With no license, next() throws,
            // and the final catch turns that into MessagingException.
            String organisation =
                    ComponentAccessor.getComponent(JiraLicenseManager.class).getLicenses()
                            .iterator().next().getOrganisation();
            context.put("organisation", organisation);
            // Templates receive this fixed text; this method does nothing with it besides passing
            // it.
            context.put("discardPeriod", "30 minutes");
            // The confirmation link is the base URL plus the signup confirm REST path, with the
            // guid as its id parameter.
            context.put("magiclink", baseUrl
                    + "/rest/jemh/1.0/user/signup/confirm?id=" + guid);
            JiraAuthenticationContext jac = ComponentAccessor
                    .getJiraAuthenticationContext();
            Map<String, Object> updatedContext = ComponentAccessor
                    .getVelocityParamFactory().getDefaultVelocityParams(
                            context, jac);
            SMTPMailServer server = ComponentAccessor.getMailServerManager()
                    .getDefaultSMTPMailServer();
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
                    // Without a template set, DEFAULT_TEMPLATE_SET_ID is the id passed to each
                    // render, and the signup fallbacks supply the text.
                    templateSetId = DEFAULT_TEMPLATE_SET_ID;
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
                        // This MessagingException is caught by the general catch at the end and
                        // wrapped a second time.
                        throw new MessagingException(
                                "JEMH failed to load default issue event templates for id : "
                                        + e.getLocalizedMessage());
                    }
                }

                String mergedMacros = fActiveObjectsService.getMergedMacros();
                Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(addressee,
                        null, null);

                String encodedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                        + subjectTemplate, baseUrl, updatedContext).replaceAll(
                        "\r", "").replaceAll("\n", "");
                threadedEmail.setSubject(encodedSubject);
                // Marks the mail as a signup confirmation through a custom header.
                threadedEmail.addHeader("X-JEMHUserSignup", "true");

                // PLACE THE BODY ON IT
                if (isHtml)
                {
                    // The HTML body renders with Jira's default parameters merged in, while the
                    // text body uses the plain context.
                    String htmlBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                            + htmlTemplate, baseUrl, updatedContext).trim();
                    threadedEmail.setMimeType("text/html");
                    MailAttachmentsManager matt = (MailAttachmentsManager)
                            updatedContext.get("attachmentsManager");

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
     * Renders and queues one status notification and returns the rendered body, CSS-inlined for
     * HTML. It returns null for a null addressee or when loading templates fails. Render and queue
     * failures are only logged, so the return value is whatever content was produced before the
     * failure.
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
        context.putAll(fGenericContextProvider.getGenericContext(null));

        try
        {
            // The default id loads the status notification fallbacks. A format other than text or
            // HTML throws IllegalStateException, which the IOException catch does not handle, so
            // it reaches the caller.
            if (templateSetId == DEFAULT_TEMPLATE_SET_ID)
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
                // A configured set supplies subject and body; any format other than text takes the
                // HTML body.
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
            // The From address is the default SMTP server's, or null without one, and the sender
            // name is fixed.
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
                content = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros
                        + contentTmpl, baseUrl, context);
                mimeType = "text/plain";
            }

            // The content goes into a single base64-encoded UTF-8 part inside a multipart/related
            // container.
            MimeMultipart rootContainer = new MimeMultipart();
            rootContainer.setSubType("related");

            BodyPart bodyPart = new MimeBodyPart();
            bodyPart.addHeader("Content-Transfer-Encoding", "base64");
            bodyPart.setContent(content, mimeType + "; charset=UTF-8");
            rootContainer.addBodyPart(bodyPart);
            theEmail.setMimeType(mimeType);
            theEmail.setMultipart(rootContainer);
            theEmail.addHeader("MIME-Version", "1.0");
            // The mail's Content-Type header is copied from the container so it carries the
            // multipart boundary.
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
        return content;
    }

    /**
     * Adds a range of headers to the given mailObj.
     *
     * @param ie The IssueEvent linked to the email being sent
     * @param headerCsv The comma separated value String of headers/values to add.
     * @param email The email message to add the headers to.
     */
    private void addMailHeadersAsRequired(IssueEvent ie, String headerCsv, Email email)
    {
        // Each comma-separated name is trimmed and looked up in IncludedHeaders; an unknown name
        // is logged and skipped. A found value becomes "X-JEMH-DATA-" plus the upper-cased name,
        // so "issueKey, priority" on issue ABC-1 with priority High adds X-JEMH-DATA-ISSUEKEY:
        // ABC-1 and X-JEMH-DATA-PRIORITY: High.
        if (headerCsv != null && ie != null) {
            Issue issue = ie.getIssue();
            //very simplistic, but good enough for now.
            String[] split = headerCsv.split(",");
            for (String s : split) {
                try {

                    JEMHLsnProjMapping.IncludedHeaders headerName = JEMHLsnProjMapping.IncludedHeaders.valueOf(s.trim());
                    String value = null;
                    if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.issueEventId)) {
                        value = "" + ie.getEventTypeId();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.projectKey)) {
                        Project p = issue.getProjectObject();
                        value = p.getKey();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.issueKey)) {
                        value = issue.getKey();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.issueType)) {
                        value = issue.getIssueType().getName();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.priority)) {
                        if (issue.getPriority() != null) {
                            value = issue.getPriority().getName();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.status)) {
                        value = issue.getStatus().getName();
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.components)) {
                        // List headers join the names with ", ", and an empty list adds no header.
                        StringBuilder sb = new StringBuilder();
                        Collection<ProjectComponent> allComponents = issue.getComponents();
                        Iterator<ProjectComponent> iterator = allComponents.iterator();
                        while (iterator.hasNext()) {
                            ProjectComponent projectComponent = iterator.next();
                            sb.append(projectComponent.getName());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.labels)) {
                        StringBuilder sb = new StringBuilder();
                        Set<Label> allLabels = issue.getLabels();
                        Iterator<Label> iterator = allLabels.iterator();
                        while (iterator.hasNext()) {
                            Label aLabel = iterator.next();
                            sb.append(aLabel.getLabel());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.reporter)) {
                        if (issue.getReporter() != null) {
                            value = issue.getReporter().getDisplayName();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.assignee)) {
                        if (issue.getAssignee() != null) {
                            value = issue.getAssignee().getDisplayName();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.watchers)) {
                        StringBuilder sb = new StringBuilder();
                        // Watcher user names are turned into display names through the user
                        // manager.
                        List<String> allWatchers = fWatcherManager.getCurrentWatcherUsernames(issue );
                        Iterator<String> iterator = allWatchers.iterator();
                        while (iterator.hasNext()) {
                            String aUserName = iterator.next();
                            ApplicationUser aUser = fUserManager.getUserByName(aUserName);
                            if (aUser != null) {
                                sb.append(aUser.getDisplayName());
                            }
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.affectsVersions)) {
                        StringBuilder sb = new StringBuilder();
                        Collection<Version> affectedVersions = issue.getAffectedVersions();
                        Iterator<Version> iterator = affectedVersions.iterator();
                        while (iterator.hasNext()) {
                            Version version = iterator.next();
                            sb.append(version.getName());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.fixVersions)) {
                        StringBuilder sb = new StringBuilder();
                        Collection<Version> fixVersions = issue.getFixVersions();
                        Iterator<Version> iterator = fixVersions.iterator();
                        while (iterator.hasNext()) {
                            Version version = iterator.next();
                            sb.append(version.getName());
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        if (sb.length() > 0) {
                            value = sb.toString();
                        }
                    }
                    else if (headerName.equals(JEMHLsnProjMapping.IncludedHeaders.securityLevelId)) {
                        if (issue.getSecurityLevelId() != null) {
                            value = "" + issue.getSecurityLevelId();
                        }
                    }
                    else {
                        LOG.debug("Unhandled includedHeader name [" + headerName + "]");
                    }
                    if (value != null) {
                        try {
                            // encodeText RFC 2047-encodes values with non-ASCII characters and
                            // leaves plain ASCII unchanged.
                            email.addHeader("X-JEMH-DATA-" + headerName.name().toUpperCase().replace(' ', '-'), MimeUtility.encodeText(value));
                        }
                        catch (UnsupportedEncodingException e) {
                            LOG.error("Unable to add header [" + headerName + "] due to an encoding problem with value [" + value + "] : " + e.getLocalizedMessage());

                        }
                    }
                }
                catch (IllegalArgumentException iae) {
                    LOG.error("IllegalArgumentException: Unable to find the give headerName (" + s + ") : " + iae.getLocalizedMessage(), iae);
                }
            }
        }
    }

    /**
     * Runs a Velocity script so it can set fields on the returned result object; the rendered text
     * is only logged. The script sees the result, event, issue, script helper and, when present,
     * the comment. Failures are logged at debug level, and the result is returned as the script
     * left it.
     */
    @Override
    public EventSelectorResult runEventSelectorScript(final IssueEvent issueEvent, String script)
    {
        Map<String, Object> contextParameters = fMessageMgrUtils.getGenericContext((issueEvent.getUser()), issueEvent.getIssue(), fGenericContextProvider);
        EventSelectorResult result = new EventSelectorResult();
        contextParameters.put("result", result);
        contextParameters.put("issueEvent", issueEvent);
        contextParameters.put("issue",issueEvent.getIssue());
        contextParameters.put("scriptUtil",fJemhScriptHelper);
        if(issueEvent.getComment() != null) {
            contextParameters.put("comment",issueEvent.getComment());
        }
        try {
            String debugOutput = fMessageMgrUtils.renderWithRetry(0, script,
                    fJiraApplicationProperties.getString("jira.baseurl"), contextParameters);
            LOG.debug("EventSelectorScript result - issue: "+issueEvent.getIssue().getKey()+" and event: "
                    + issueEvent.getEventTypeId() + ", Result: ignoreEvent: "+result.isIgnoreEvent()+", eventOut: "+
            result.getTargetEventId()+ (result.getEventBroadcastMethod() != null ? ", outcome: "+result.getEventBroadcastMethod().name() : "")+
            ", reason: "+ (result.getReason() != null ? result.getReason() : "none given") +
            ", velocity debug output:\n----------------\n"+debugOutput+"\n----------------" );
        }
        catch (Exception e) {
            LOG.debug("Unhandled Exception (" + e.getClass().getName() + ") during runEventSelectorScript; Script failed with: "
                    + e.getLocalizedMessage(), e);
        }
        return result;
    }

    @Override
    public void createThreadMatchRejectMessage(IJEMHRuntimeConfig config, IJEMHInboundReport report, Message message, JEMHAuditEventEntity auditEvent, Issue nonMatchingIssue)
    {
        String format = config.getNonJiraIssueFormat();
        //will actually send the reject message, set this AE as rejected
        auditEvent.setRejected(true);
        try {
            // With no sender address nothing is sent, although the audit event is already marked
            // rejected.
            InternetAddress senderAddress = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
            if(senderAddress != null) {
                ApplicationUser user = getUserByEmailStr(senderAddress.getAddress());
                //if we have a registered user, then set the format as per their preference
                Map<String,Object> genericContext;
                // A sender with a Jira account gets mail in that account's format preference and
                // that user's context. Otherwise the profile format applies, and the context is
                // built around the issue.
                if(user != null)
                {
                    NotificationRecipient recipient = new NotificationRecipient(user);
                    format = recipient.getFormat();
                    genericContext = fGenericContextProvider.getGenericContext(user);
                }
                else
                {
                    genericContext = fMessageMgrUtils.getGenericContext(null,nonMatchingIssue,
                            fGenericContextProvider);
                }
                // Body extraction reports into a fresh report object, not the caller's report.
                EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config, new InboundMailProcessingReport(), fMessageMgrUtils, fCacheManager,
                        fActiveObjectsService, fApiAccessor, fGenericContextProvider);
                String originalContent = mu.getBody(message, null) ;
                if(nonMatchingIssue != null)
                {
                    // The issue is wrapped for templates under "issue", using the field layout,
                    // renderer and duration helpers.
                    TemplateIssue tIssue = new TemplateIssue(nonMatchingIssue, fFieldLayoutManager, fRendererManager, fCustomFieldManager,
                            fJiraDurationUtils, fAggregateTimeTrackingCalculatorFactory);

                    genericContext.put("issue", tIssue);

                }
                //and on top of all that these, too...
                genericContext.put("origMailSubject",message.getSubject());
                genericContext.put("origMailBody", originalContent);


                String rawSubject;
                String rawBody;
                int templateSetId;
                int cssStyleSource = 0;
                // The configured template set wins. HTML bodies are chosen only when the format
                // equals "html" exactly, otherwise text.
                JEMHTemplateSetEntity template = fMessageMgrUtils.loadTemplate(config.getThreadMatchRejectTemplate());
                if(template != null)
                {
                    templateSetId = template.getID();
                    cssStyleSource = template.getCssStyleSource();
                    rawSubject = template.getSubject();
                    if("html".equals(format))
                    {
                        rawBody = template.getHtml();
                    }else{
                        rawBody = template.getText();
                    }
                }
                else
                {
                // Without a template set, DEFAULT_TEMPLATE_SET_ID serves as the render id and as
                // the id passed to the fallback lookups.
                templateSetId = DEFAULT_TEMPLATE_SET_ID;
                    rawSubject = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.threadMatchReject, templateSetId);
                    if("html".equals(format)) {
                        rawBody = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.threadMatchReject, templateSetId) ;
                    }else{
                        rawBody = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.threadMatchReject, templateSetId);
                    }

                }
                String mergedMacros = fActiveObjectsService.getMergedMacros();
                String renderedSubject = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + rawSubject,
                        fJiraApplicationProperties.getString("jira.baseurl"), genericContext);
                // Removes every newline and carriage return character, then trims, because a
                // subject header must be a single line.
                renderedSubject = renderedSubject.replaceAll("[\n\r]","").trim();
                String renderedBody = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + rawBody,
                        fJiraApplicationProperties.getString("jira.baseurl"), genericContext);

                Email email;
                //override hint-ogram to always return to sender (it's a no-jira-issue catch all), unless directed otherwise
                if(config.getOverrideHintOgramEmailAddress() == null)
                {
                    email = fMessageMgrUtils.buildJemhTaggedEmail(senderAddress.getAddress(),null,null);
                }
                else
                {
                    email = fMessageMgrUtils.buildJemhTaggedEmail(config.getOverrideHintOgramEmailAddress(),
                            null,null);
                }

                email.setSubject(renderedSubject);

                // Only "text", or no format at all, produces a plain body. Any other format is
                // sent as an HTML multipart.
                if(format == null || format.equals("text"))
                {
                    email.setMimeType("text/plain");
                    email.setBody(renderedBody);
                }
                else //html
                {
                    email.setMimeType("text/html");

                    MailAttachmentsManager matt = (MailAttachmentsManager)genericContext.get("attachmentsManager");

                    Multipart masterPart = fMessageMgrUtils.createMimeBodyPart(email,null,
                            renderedBody.trim(),
                            cssStyleSource,null,false, 0,0,false,false,
                            matt,null,null,false,
                            null);
                    email.setMultipart(masterPart);
                }

                // The From comes from resolveThreadMatchRejectFromAddress; null leaves the system
                // default in place.
                InternetAddress ar = resolveThreadMatchRejectFromAddress(config, nonMatchingIssue);
                String arStr;
                if(ar != null) {
                    email.setFromName(ar.getPersonal());
                    email.setFrom(ar.getAddress());
                    arStr = ", with from: ["+ar.getPersonal()+" <"+ar.getAddress()+">]";
                }
                else
                {
                    arStr = ", with from: [system default]";
                }
                SingleMailQueueItem smqi = new SingleMailQueueItem(email);
                String msg = "Enqueuing thread match reject message back to: " + "["+senderAddress.getAddress()+"]"+arStr;
                LOG.debug(msg);
                // The report records who the reject notice went back to and with which From.
                report.addMessage("General",msg);
                fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, nonMatchingIssue);
                LOG.debug("Enqueued");
            }
        }
        catch (MessagingException e) {
            // Only messaging and IO failures are caught and written to the report; other runtime
            // exceptions reach the caller.
            LOG.error("MessagingException, unable to load threadMatchReject TemplateSet : " + e.getLocalizedMessage(),e);
            report.addMessage("General","Failed to send thread match reject message: MessagingException, " + e.getLocalizedMessage()
            +"\n" + EMHStringUtils.getExceptionSnippet(e));
        }
        catch (IOException e) {
            LOG.error("IOException, unable to load threadMatchReject TemplateSet : " + e.getLocalizedMessage(),e);
            report.addMessage("General","Failed to send thread match reject message: IOException, " + e.getLocalizedMessage()
                    +"\n" + EMHStringUtils.getExceptionSnippet(e));
        }
    }


    /**
     * Obtain the address of the sender that will be used in the construction of the threadMatchReject message.
     *
     * @param config the JEMH config object
     * @param issue the issue that the user attempted to respond to, but was rejected. This can be null.
     * @return The address to use in the from field (which will possibly be null)
     */
    private InternetAddress resolveThreadMatchRejectFromAddress(IJEMHRuntimeConfig config, Issue issue)
    {
        // The configured source decides whether an issue custom field may supply the From. The
        // profile's custom From is tried next, and null means the system default applies.
        IJEMHDataTypes.ThreadMatchRejectFromSource option = config.getThreadMatchRejectFromSrc();
        InternetAddress email = null;
        if(option == IJEMHDataTypes.ThreadMatchRejectFromSource.profileOrSystem)
        {
            //nothing to resolve here, the profile/system defaults below apply
        }
        else if(option == IJEMHDataTypes.ThreadMatchRejectFromSource.issueCustomField)
        {
            long cfId = config.getThreadRejectSenderCfId();

            String value = null;
            // The custom field is looked up by the profile's numeric id. Its value is read only
            // when an issue is given, and it is parsed strictly as "Personal <address>" or a bare
            // address.
            CustomField aField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(Long.valueOf(cfId));
            if(issue != null) {
                value = (String) aField.getValue(issue);
                if (value != null) {

                    try {
                        email = new InternetAddress(value, true);
                    }
                    catch (AddressException ae) {
                        LOG.info("The address [" + value + "] found in customfield ["+aField.getId()+": "+aField.getName()+"] on issue [" + issue.getKey() +
                                "] was not a valid RFC822 address, profile/system defaults will apply.  Use pattern:  Personal Part <address@domain.com>");
                    }
                }
            }

        }
        else
        {
            throw new IllegalArgumentException("unknown type:"+option.name());
        }
        //if everything else fails, this is the only candidate left...
        if(email == null)
        {
            String profileFrom = config.getCustomEmailFromAddress();

            if(profileFrom != null)
            {
                String profilePersonal = config.getCustomEmailFromName();

                try {

                    // The profile address and name are combined and validated; failures are
                    // logged.
                    email = new InternetAddress(profileFrom,profilePersonal);
                    email.validate();
                }
                catch (UnsupportedEncodingException e) {
                    LOG.error("UnsupportedEncodingException : " + e.getLocalizedMessage(),e);
                }
                catch (AddressException ae) {
                    LOG.info("AddressException: The Profile defined address ["+profilePersonal+" "+profileFrom+"] was not valid (" + ae.getLocalizedMessage() +
                            ").  Use the combined pattern:  Personal Part <address@domain.com>", ae);
                }
            }
        }
        if(email == null)
        {
            LOG.debug("resolveThreadMatchRejectFromAddress() will use system defaults");
        }
        else
        {
            LOG.debug("resolveThreadMatchRejectFromAddress() will use sender: "+email.getPersonal()+" "+email.getAddress());
        }
        return email;

    }

    /**
     * Renders the HTML response for a directive set. The context user comes from the link's
     * context user key, or the fallback user without a link. The directive set's template set
     * supplies the HTML when its id is non-zero, otherwise the built-in fallback is used. Setup
     * failures become an inline HTML error message, and "No context!" is returned when no context
     * was built.
     */
    @Override
    public String renderDirectiveSetResponse(JEMHDirectiveSetLinkEntity link, JEMHAuditEventEntity auditEvent, ApplicationUser fallBackUser, Exception e)
    {
        int templateSetId = 0;
        String htmlTemplate = "";
        ApplicationUser contextUser = null;
        Map<String, Object> context = null;
        try {

            if(link != null) {
                contextUser = fUserManager.getUserByKey(link.getContextUserKey());
            }
            else{
                contextUser = fallBackUser;
            }
            JEMHDirectiveSetEntity ds = null;
            context = fGenericContextProvider.getGenericContext(contextUser);
            if(link != null) {
                ds = link.getDirectiveSet();
                // The directive set's template set id is also the id the final render uses.
                templateSetId = ds.getTemplateSetId();
                context.put("directiveSet", new UIDirectiveSetBean(ds));
                context.put("directiveSetLink",new UIDirectiveSetLinkBean(link));
            }
            context.put("exception", e);
            // The template receives this manager as "action".
            context.put("action", this);
            if(auditEvent != null) {
                context.put("auditEvent", auditEvent);
            }
            if (!Objects.isNull(ds)) {
                if (ds.getTemplateSetId() != 0) {
                    JEMHTemplateSetEntity tse = fJemhTemplateSetManager.getCachedTemplateSetById(ds.getTemplateSetId());
                    htmlTemplate = tse.getHtml();
                } else {
                    try {
                        htmlTemplate = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.directiveSetResponse, 0);
                    }
                    catch (IOException ex) {
                        // A template that cannot be loaded is replaced by an HTML error paragraph
                        // with an exception snippet, which is then rendered like a template.
                        htmlTemplate = "<p>Sorry, something broke out back rendering the response: "
                                +ex.getLocalizedMessage()+"</p><pre>"+ EMHStringUtils.getExceptionSnippet(ex)+"</pre>";
                    }
                }
            } else {
                try {
                    htmlTemplate = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.directiveSetResponse, 0);
                }
                catch (IOException ex) {
                    htmlTemplate = "<p>Sorry, something broke out back rendering the response: "
                            +ex.getLocalizedMessage()+"</p><pre>"+ EMHStringUtils.getExceptionSnippet(ex)+"</pre>";
                }
            }
        }
        catch(Exception exc)
        {
            LOG.error(exc.getMessage());
            htmlTemplate = "<p>Sorry, something broke out back rendering the response: "
                    +exc.getLocalizedMessage()+"</p><pre>"+ EMHStringUtils.getExceptionSnippet(exc)+"</pre>";
        }
        // Macros are prepended even to an error message, and the rendered result is trimmed.
        String mergedMacros = fActiveObjectsService.getMergedMacros();
        String ret = null;
        if (context != null) {

            ret = fMessageMgrUtils.renderWithRetry(templateSetId,
                mergedMacros + htmlTemplate, fJiraApplicationProperties.getString("jira.baseurl"),
                context
            ).trim();
        }
        else
        {
            LOG.error("No context!");
            ret = "No context!";
        }
        return ret;
    }

    /**
     * Logs one line per recipient with the entity's id and type, the user key or an empty string,
     * and the email address.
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
        // Renders with no scheme entity and the Jira template type; the render may still switch
        // individual recipients to customer templates. Each item is queued and audited when source
        // auditing is on. All given recipients are then marked as mailed once rendering returned a
        // set.
        LOG.debug("Sending to " + recipients.size() + " " + recipientType.name() + " not notified via Notification Scheme");
        Map<String, Object> ctxParams = fMessageMgrUtils.getContextForIssue(event, fGenericContextProvider);
        MailAttachmentsManager matt = (MailAttachmentsManager) ctxParams.get("attachmentsManager");
        final Set<SingleMailQueueItem> mailQueueItems = renderJiraUserJEMHMailQueueItem(event, templateSet, recipients, mapping.getBccJiraAddressees(), null, ctxParams, mapping, matt, attachmentsReferredForTagging, NotificationTemplateType.JIRA, individualAddressesToNotify);

        if (mailQueueItems != null) {
            LOG.debug("Rendered mailQueueSize: " + mailQueueItems.size());
            for (final SingleMailQueueItem mailQueueItem : mailQueueItems) {
                if (mailQueueItem == null)
                    continue;

                // subject is a parameter, so filling it here affects only this call's local copy.
                if (subject == null)
                    subject = mailQueueItem.getSubject();
                // Record outbound usage and enqueue the item
                fUsageService.recordOutboundUsageAndAddToMailQueue(mailQueueItem, event.getIssue());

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
        // Renders the standard template set's subject, or the built-in event subject for either
        // default, against a per-recipient copy of the context from duplicateContext. A failure is
        // logged, leaving the subject null. The subject is set, with optional prefix suppression,
        // only when no inhibit was raised.
        boolean shouldContinue = false;
        if (aRecipient.getUser() != null)
            LOG.info("rendering event [key=" + issueEvent.getIssue().getKey() + ", event=" + issueEvent.getEventTypeId() + "] subject for: " + aRecipient.getUser().getKey());
        else
            LOG.info("rendering event [key=" + issueEvent.getIssue().getKey() + ", event=" + issueEvent.getEventTypeId() + "] subject for Non Jira Recipient: " + aRecipient.getEmail());
        // Render the subject
        String subjectText = null;
        if (sendJiraDefault || sendJSDDefault) {
            // Both default choices load the same built-in subject for the event type.
            if (sendJSDDefault) {
                //Render the JSD default issue event subject
                try {
                    subjectText = fJemhTemplateSetManager.getFallbackDefaultSubject(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                    Map<String, Object> contextCopy = fMessageMgrUtils.duplicateContext(ctxParams, aRecipient);
                    subjectText = fMessageMgrUtils.renderWithRetry(0, mergedMacros + subjectText, fJiraApplicationProperties.getString("jira.baseurl"), contextCopy);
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
        if (!jemhUtils.isInhibitSending()) {
            email.setSubject(subjectText);
            if (mapping.isJiraExcSubPref())
                email.setExcludeSubjectPrefix(true);
        } else {
            LOG.debug("Custom template JIRA user issue notification inhibited during subject render: " + jemhUtils.getInhibitSendingReason());
        }
        return shouldContinue;
    }

    /**
     * Like the Jira subject step, but with the customer template set and its id. Either default
     * choice loads the built-in event subject, again rendered on a per-recipient context copy.
     */
    private void renderJsdTemplateSubject(final IssueEvent issueEvent, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final String mergedMacros, final com.atlassian.mail.Email email, final JEMHLsnProjMapping mapping, final IJEMHVelocityContextUtils jemhUtils, boolean sendJsdDefault, final boolean sendJiraDefault) {
        String subjectText;
        String logId = aRecipient.getUser() != null ? aRecipient.getUser().getKey() : aRecipient.getEmail();
        LOG.info("rendering event [key=" + issueEvent.getIssue().getKey() + ", event=" + issueEvent.getEventTypeId() + "] subject for: " + logId);
        subjectText = null;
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
     * Renders the body in the recipient's format. It uses the standard template set (HTML given a
     * doctype if missing, with its style source and id) or the chosen default: service desk or
     * Jira, HTML or text. The shared context gains the scheme entity and, for HTML, the
     * recipient's address. Inline image URLs are rewritten, and the body part is added only when
     * no inhibit was raised.
     */
    private void renderJiraTemplateBody(final Object schemeEntity, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final IssueEvent issueEvent, final IJEMHVelocityContextUtils jemhUtils, final String mergedMacros, final Email email, int cssStyleSource, final boolean includeAttachments, final int inclAttMaxSize, final int inclAttMaxTotalSize, final boolean inlineImageAttachments, final boolean attachInlinedImages, final MailAttachmentsManager matt, final Set<Long> attachmentsReferredForTagging, final boolean sendJiraDefault, final boolean sendJSDDefault, final boolean isDisableBaseLinks) throws IOException, MessagingException {
        String bodyText;
        bodyText = null;
        if (schemeEntity != null)
            ctxParams.put("notificationSchemeEntity", schemeEntity);
        // add our utils

        ctxParams.put("jemhUtlis", jemhUtils);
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
                htmlContent = fMessageMgrUtils.addDocTypeToHTMLIfMissing(templateSet.getStandardTemplate().getHtml());
                templateSetId = templateSet.getStandardTemplate().getID();
            }
            ctxParams.put("recipientEmail", aRecipient.getEmail());
            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
            bodyText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + htmlContent, baseUrl, ctxParams);
            if (!jemhUtils.isInhibitSending()) {
                // then fix up any inline image URLs
                bodyText = fMessageMgrUtils.fixupInlineImageUrls(bodyText);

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
                // Text bodies from a template set use NO_CSS_STYLE; default text bodies keep the
                // style source passed in.
                cssStyleSource = NO_CSS_STYLE;
                textContent = templateSet.getStandardTemplate().getText();
                templateSetId = templateSet.getStandardTemplate().getID();
            }

            bodyText = fMessageMgrUtils.renderWithRetry(
                    templateSetId, mergedMacros + textContent,
                    fJiraApplicationProperties.getString("jira.baseurl"), ctxParams);
            if (!jemhUtils.isInhibitSending()) {

                fMessageMgrUtils.createMimeBodyPart(email, issueEvent.getIssue(), null,
                        cssStyleSource, bodyText, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages, matt, attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false, ctxParams);

            } else {
                LOG.debug("Custom template JIRA user issue notification INHIBITED during text body render: " + jemhUtils.getInhibitSendingReason());
            }
        }
    }

    /**
     * Mirror of the Jira body step using the customer template set. Defaults render under
     * DEFAULT_TEMPLATE_SET_ID with the Jira or service desk fallback; callers set at most one of
     * the two flags.
     */
    private void renderJsdTemplateBody(final Object schemeEntity, final NotificationRecipient aRecipient, final TemplateSelectionBean templateSet, final Map<String, Object> ctxParams, final IssueEvent issueEvent, final IJEMHVelocityContextUtils jemhUtils, final String mergedMacros, final Email email, int cssStyleSource, final boolean includeAttachments, final int inclAttMaxSize, final int inclAttMaxTotalSize, final boolean inlineImageAttachments, final boolean attachInlinedImages, final MailAttachmentsManager matt, final Set<Long> attachmentsReferredForTagging, final boolean sendJsdDefault, final boolean sendJiraDefault, final boolean isDisableBaseLinks) throws IOException, MessagingException {
        String bodyText;
        if (schemeEntity != null)
            ctxParams.put("notificationSchemeEntity", schemeEntity);
        if (aRecipient.isHtml()) {
            String htmlContent = null;
            int templateSetId;
            if (sendJsdDefault || sendJiraDefault) {
                if (sendJiraDefault) {
                    templateSetId = DEFAULT_TEMPLATE_SET_ID;
                    htmlContent = fJemhTemplateSetManager.getFallbackTransportIssueEventContent(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                } else {
                    templateSetId = DEFAULT_TEMPLATE_SET_ID;
                    htmlContent = fJemhTemplateSetManager.getServiceDeskIssueEventHtml(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                }
            } else {
                htmlContent = fMessageMgrUtils.addDocTypeToHTMLIfMissing(templateSet.getCustomerTemplate().getHtml());
                cssStyleSource = templateSet.getCustomerTemplate().getCssStyleSource();
                templateSetId = templateSet.getCustomerTemplate().getID();
            }
            // The recipient's address goes into the shared context before the HTML render, so it
            // stays there for later recipients.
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
                if (sendJiraDefault) {
                    //Use the Jira Template Text
                    templateSetId = DEFAULT_TEMPLATE_SET_ID;
                    textContent = fJemhTemplateSetManager.getFallbackDefaultText(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                } else {
                    //Use the Jsd Template Text
                    templateSetId = DEFAULT_TEMPLATE_SET_ID;
                    textContent = fJemhTemplateSetManager.getServiceDeskIssueEventText(null, TemplateSetBean.TemplateSetType.issueevent, issueEvent.getEventTypeId().intValue());
                }
            } else {
                // As in the Jira body step, text from a customer template set uses NO_CSS_STYLE.
                cssStyleSource = NO_CSS_STYLE;
                textContent = templateSet.getCustomerTemplate().getText();
                templateSetId = templateSet.getCustomerTemplate().getID();
            }
            bodyText = fMessageMgrUtils.renderWithRetry(templateSetId, mergedMacros + textContent, fJiraApplicationProperties.getString("jira.baseurl"), ctxParams);
            if (!jemhUtils.isInhibitSending()) {
                fMessageMgrUtils.createMimeBodyPart(email, issueEvent.getIssue(), null, cssStyleSource, bodyText, includeAttachments, inclAttMaxSize, inclAttMaxTotalSize, inlineImageAttachments, attachInlinedImages, matt, attachmentsReferredForTagging, JEMHAttachmentTagEntity.JEMHAttachmentTagType.EVENT, false, ctxParams);
            } else {
                LOG.debug("Custom template JIRA user issue notification inhibited during text body render: " + jemhUtils.getInhibitSendingReason());
            }
        }
    }
	
}
