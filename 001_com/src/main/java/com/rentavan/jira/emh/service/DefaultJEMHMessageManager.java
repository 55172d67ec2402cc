package com.rentavan.jira.emh.service;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.CssInliner;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.util.IJEMHScriptHelper;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds and sends the mails that answer an inbound message: hint notices back to a rejected
 * sender and forwards of the message to configured users and addresses.
 */
@Component
public class DefaultJEMHMessageManager implements IJEMHMessageManager {
	private static final Logger LOG = Logger.getLogger(DefaultJEMHMessageManager.class);
	
	private static final String JEMH_ISSUE_HEADER_PREFIX = "X-JEMH-DATA-";
	private static final String ERROR_HINT_EMAIL_FILENAME = "errorhint.vm";

	
	private static final String ERROR_HINT_EMAIL_SUBJECT_FILENAME = "errorhintsubject.vm";
	
	
	private static final String FORWARD_SUBJECT_FILENAME = "forwardsubject.vm";
	private static final String FORWARD_FILENAME = "forwarded.vm";
	private static final String USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/";
	private static final String HTML_USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/html/";
	private static final String TEXT_USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/text/";
	private static final String SUBJECT_USER_TEMPLATE_DIRNAME = "templates/com/rentavan/jira/jemh/email/userevent/subject/";
	private static final int JIRA_CSS_ID = 0;
	private static final int JSD_CSS_ID = -2;
	private final JiraDurationUtils fJiraDurationUtils;
	private final FieldLayoutManager fFieldLayoutManager;
	private final RendererManager fRendererManager;
	private final EventTypeManager fEventTypeManager;
	private final AggregateTimeTrackingCalculatorFactory fAggregateTimeTrackingCalculatorFactory;

	/**
	 * Taken from ComponentAccessor at field initialisation, before the constructor body runs.
	 */
	private final ApplicationProperties fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
	
	private final JiraDataAccessor fJiraDataAccessor;
	private final ApplicationAuthorizationService fApplicationAuthorization;
	private final CssInliner fCssInliner;
	
	
	
	private final UserManager fUserManager;
	private final CustomFieldManager fCustomFieldManager;
	private final JiraAuthenticationContext fAuthContext;
	private final CommentManager fCommentManager;
	private final WatcherManager fWatcherManager;
	
	
	private final PermissionManager fPermissionManager;
	
	private final IJEMHTemplateManager fJemhTemplateSetManager;
	private final IJEMHVelocityManager fVelocityManager;
	
	private final IJEMHActiveObjectService fActiveObjectsService;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHScriptHelper fJemhScriptHelper;
	private final IJEMHCacheManager fCacheManager;
	private final IJEMHNotificationSourceAuditingService fNotificationEventAuditService;
	private final IJEMHNotificationRecipientAuditingService fNotificationRecipientAuditingService;
	private final INotificationHistoryManager fNotificationHistoryManager;
	private final IJEMHAdhocMessageManager fAdhocMessageManager;
	private final IJEMHGenericContextProvider fGenericContextProvider;
	
	private final APIAccessor fApiAccessor;
	
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHUsageService fUsageService;
	private final IJEMHReportManager fReportManager;
	private final String fWebworkEncoding;
	
	private enum NotificationTemplateType {
		JIRA,
		JSD
	}
	
	private enum NotificationRecipientType {
		JSD_ORGANISATIONS,
		JSD_REQUEST_PARTICIPANTS,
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
		
		fJiraDurationUtils = (JiraDurationUtils) ComponentAccessor.getComponent(JiraDurationUtils.class);
		
		fAuditTrailManager = auditTrailManager;
		
		fActiveObjectsService = aos;
		
		fCssInliner = cssInliner;
		
		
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
		// Read once at construction, so this must stay after fMessageMgrUtils is assigned; later
		// encoding changes are not picked up.
		fWebworkEncoding = fMessageMgrUtils.getWebworkEncoding();
		fUsageService = usageService;
		fNotificationHistoryManager = notificationHistoryManager;
		fReportManager = reportManager;
	}

	
	@Override
	public void sendHintOgramEmail(final IJEMHRuntimeConfig config, final JEMHAuditEventEntity auditEvent,
			final Message message, final Map<Map<String,Object>, IJEMHInboundReport> resultReportMap, final String hintMessage,
			final EMHMailAndUserUtils jemhMailAndUserUtils) {
		String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
		
		// Marked rejected before anything is sent, so the flag holds even when no hint can be
		// delivered.
		auditEvent.setRejected(true);
		
		try {
			for (final Map.Entry<Map<String,Object>, IJEMHInboundReport> aRejectedMap : resultReportMap.entrySet()) {
				final IJEMHInboundReport report = aRejectedMap.getValue();
				// A null report means no hint for that entry; the entry is skipped and the next
				// one is processed.
				if (report==null) {
					LOG.debug("No reject hints found.");
				} else {
					
					
					String senderInJiraIfExists = null;
					
					InternetAddress hintRecipientAddress = null;
					// A configured override address replaces the original sender as the recipient
					// for every report in the map.
					if (config.getOverrideHintOgramEmailAddress()!=null) {
						
						hintRecipientAddress = new InternetAddress(config.getOverrideHintOgramEmailAddress());
						
						final String msg = "Recipient overridden for rejection notice: "+hintRecipientAddress;
						LOG.debug(msg);
						report.addMessage("Outcome", msg);
						LOG.info(">> Send Hint Notification to "+hintRecipientAddress.getAddress());
						
						auditEvent.setHintogramRecipient(hintRecipientAddress.getAddress());
					} else {
						
						
						hintRecipientAddress = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
						final ApplicationUser sender = jemhMailAndUserUtils.getUserFromSender(message);
						if (sender!=null) {
							// Only the sender's name is kept; it is looked up again below to
							// decide the template format.
							senderInJiraIfExists = sender.getName(); 
						}
						if (hintRecipientAddress!=null) {
							String msg = "Original email sender ("+hintRecipientAddress.getAddress()+") will be the rejection notice recipient";
							LOG.debug(msg);
							report.addMessage("Outcome", msg);
							auditEvent.setHintogramRecipient(hintRecipientAddress.getAddress());
						}
					}
					
					LOG.info(">> Send hintOgramEmail to "+hintRecipientAddress.getAddress());
					
					boolean isHtmlFormat = false;
					
					ApplicationUser remoteUser = (senderInJiraIfExists==null ? null : jemhMailAndUserUtils.getUserByValue(senderInJiraIfExists));
					String templateDirname = "templates/com/rentavan/jira/jemh/email/text/";
					// A known Jira user decides HTML or text by their own notification preference;
					// non-Jira senders fall back to the configured format.
					if (remoteUser!=null) {
						
						final NotificationRecipient nr = new NotificationRecipient(remoteUser);
						if (nr.isHtml()) {
							isHtmlFormat = true;
							templateDirname = "templates/com/rentavan/jira/jemh/email/html/";
						}
					} else {
						
						final String nonJiraUserNotificationFormat = config.getNonJiraIssueFormat();
						if (nonJiraUserNotificationFormat!=null) {
							// valueOf throws on a name that is not an EmailFormatTypes constant,
							// which the outer catch logs.
							final IJEMHDataTypes.EmailFormatTypes configuredFormat = IJEMHDataTypes.EmailFormatTypes.valueOf(nonJiraUserNotificationFormat);
							if (configuredFormat == IJEMHDataTypes.EmailFormatTypes.html) {
								isHtmlFormat = true;
								templateDirname = "templates/com/rentavan/jira/jemh/email/html/";
							}
						}
					}
					
					final Map<String, Object> context = fGenericContextProvider.getGenericContext(remoteUser);
					context.put("report", report);
					
					fMessageMgrUtils.updateContextForMessage(config, context, jemhMailAndUserUtils, message);
					
					
					EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config, report, fMessageMgrUtils, fCacheManager, fActiveObjectsService, fApiAccessor, fGenericContextProvider);
					String originalBody = mu.getBody(message,null);
					
					final String contentType = message.getContentType().toLowerCase();
					if (contentType.startsWith("multipart/alternative;")) {
						// Collapses each blank line in the extracted body, e.g. "a\r\n\r\nb"
						// becomes "a\r\nb"; other content types keep their body as extracted.
						originalBody = originalBody.replaceAll("\r\n\r\n", "\r\n");
					}
					
					// Left out of the context when null or empty, so templates see the key as
					// absent rather than blank.
					if (hintMessage != null && hintMessage.isEmpty()==false) {
						context.put("hintMessage", hintMessage);
					}
					
					context.put("jemhOriginalBody", originalBody);
					
					context.put("adminUsers",fMessageMgrUtils.getActiveUsers(ComponentAccessor.getUserUtil().getJiraAdministrators()));
					
					JEMHTemplateSetEntity hintOgramTemplate = fMessageMgrUtils.loadTemplate(config.getHintogramEmailTemplate());
					final String subjectText;
					// Without a configured template set the bundled subject template is rendered
					// from the classpath.
					if (hintOgramTemplate==null) {
						
						subjectText = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/email/",ERROR_HINT_EMAIL_SUBJECT_FILENAME,baseUrl, fWebworkEncoding, context);
					} else {
						final String mergedMacros = fActiveObjectsService.getMergedMacros();
						
						// Shared macros are prepended so the template subject can call them.
						subjectText = fMessageMgrUtils.renderWithRetry(hintOgramTemplate.getID(), mergedMacros+hintOgramTemplate.getSubject(), baseUrl, context);
					}
					
					// Newlines are removed because a mail subject header has to be a single line.
					String subjectStr = subjectText.replaceAll("\n","");
					
					IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context.get("jemhUtils");
					// A send inhibited while rendering the subject returns from the whole method,
					// so later reports in the map are not processed and the audit event stays
					// rejected without hintSent.
					if (jemhUtils.isInhibitSending()) {
						
						LOG.debug("HintOgram notification INHIBITED during subject render: "+jemhUtils.getInhibitSendingReason());
						return;
					}
					
					
					InternetAddress fromAddress = null;
					InternetAddress replyToAddress = null;
					
					if (config.getCustomEmailFromAddress() != null) {
						fromAddress = new InternetAddress(config.getCustomEmailFromAddress(),config.getCustomEmailFromName());
					}
					if (config.getCustomEmailReplyToAddress() != null) {
						replyToAddress = new InternetAddress(config.getCustomEmailReplyToAddress(),config.getCustomEmailReplyToName());
					}
					
					
					
					
					// Hint mails never carry the original attachments or inline images.
					final boolean includeAttachments = false;
					final boolean includeInlineImages = false;
					 
					
					encodeAndSendHintEmail(config, templateDirname, ERROR_HINT_EMAIL_FILENAME, subjectStr,
							context, remoteUser,
							hintRecipientAddress, fromAddress, replyToAddress, isHtmlFormat, null, hintOgramTemplate, null,
							includeAttachments, includeInlineImages,
							false
					);
					// Set only after the send call returns without throwing.
					auditEvent.setHintSent(true);
				}
			} 
			
		} catch (final Exception e4) {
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
		
		JEMHAuditEventEntity auditEvent = null;
		if (rawAuditEvent != null) {
			
			// The audit event is re-read by ID; if it no longer exists the fake wrapper below
			// takes its place.
			auditEvent = fActiveObjectsService.getAuditEventById(rawAuditEvent.getID());
		}
		if (auditEvent == null) {
			LOG.debug("No audit event present, creating a fake wrapper, email will not contain details");
			// The fake wrapper lets the forwarded flag and the project lookup run without null
			// checks, at the cost of empty event details in the mail.
			auditEvent = new FakeAuditEventEntity();
		}
		auditEvent.setForwarded(true);
		
		// Sets collapse a recipient reached by more than one route into a single send, as far as
		// ApplicationUser equality treats them as equal.
		Set<ApplicationUser> validatedAppUsers = new HashSet<ApplicationUser>();
		
		Set<String> validatedEmailAddresses = new HashSet<String>();
		
		// The project lead is added only when enabled and the audit event names a project.
		if (config.isProjLeadForForward() && auditEvent != null && auditEvent.getProject() != null) {
			final String projectKey = auditEvent.getProject();

			Project project = fJiraDataAccessor.getProjectByNameOrKey(projectKey);
			ApplicationUser projLeadUser = project.getProjectLead();
		
			// Leads that are inactive or have no address are skipped silently; only an address
			// that fails validation is reported.
			if ((projLeadUser!=null) && (projLeadUser.getEmailAddress()!=null) && projLeadUser.isActive()) {
				InternetAddress addr = new InternetAddress(projLeadUser.getEmailAddress());
				try {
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

		final Set<JEMHUserBean> forwardUsers = config.getForwardUsers();
		if ((forwardUsers!=null) && forwardUsers.isEmpty()==false) {
			for (final JEMHUserBean jemhUserBean : forwardUsers) {
				if ((jemhUserBean!=null) && (jemhUserBean.getEmailAddress()!=null)) {
					String trimmedEmail = null;
					try {

						ApplicationUser user = fUserManager.getUserByKey(jemhUserBean.getKey());
						if ((user!=null) && user.isActive()) {
							// The address comes from the user's current Jira record, not from the
							// configured bean; the bean's address only has to be non-null for the
							// user to be considered.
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
			// Comma separated list; each entry is trimmed and validated on its own, so one bad
			// entry is reported and the rest still receive the forward.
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
		// With no valid user and no valid address nothing is sent; the outcome is only logged and
		// added to the report.
		if (validatedAppUsers.isEmpty() && validatedEmailAddresses.isEmpty()) {
			
			final String msg = "Unable to send forward notification, no valid Forward user/email addresses found";
			LOG.error(msg);
			report.addMessage("Outcome",msg);
		} else {
			// Each recipient gets a separate send, and a failure for one is reported without
			// stopping the others.
			for (ApplicationUser aUser : validatedAppUsers) {
				try {
					// Users are passed with a null address and addresses with a null user, so
					// exactly one of the two identifies the recipient.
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
	
}
