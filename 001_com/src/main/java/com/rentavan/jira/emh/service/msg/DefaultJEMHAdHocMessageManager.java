/*
 * Builds and sends one-off notifications for a Jira issue, either as a mail placed on the Jira
 * mail queue or through a transport provider picked by key. sendAdHocMessage first calls
 * getContextForAdHocNotification to merge the caller's maps into a Velocity context. It then takes
 * the subject and body from overrides or from a cached template set and renders them through
 * renderWithRetry, which repeats a render while a validation macro call is left in the output. For
 * mail it merges and dedupes To, Cc and Bcc, builds MIME parts for issue attachments, wiki or HTML
 * image references and session uploads, and enqueues the mail; it may then add the recipients to
 * the issue as watchers, request participants or custom field values. Results such as the rendered
 * text and final address lists are written back into the caller's context map, and the jemhUtils
 * object in the context carries inhibit flags, parameters and headers set by templates.
 */
package com.rentavan.jira.emh.service.msg;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager;
import com.atlassian.jira.issue.changehistory.metadata.renderer.HistoryMetadataRenderHelper;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.IssueTemplateContext;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.util.DiffViewRenderer;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.engine.support.html.IHTMLConverter;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.HTMLCommentToMarkupProfileStub;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHNotificationRecipientAuditingService;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.NoRecipientsException;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.service.TransportMessageBean;
import com.rentavan.jira.emh.service.UnhandledException;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

/**
 * All fields are final collaborators set once in the constructor, so per-send state lives in local
 * variables and the context maps. renderWithRetry is synchronized on the instance, so renders from
 * concurrent sends run one at a time.
 */
@Component
public class DefaultJEMHAdHocMessageManager implements IJEMHAdhocMessageManager {
   private static final Logger LOG = Logger
         .getLogger(DefaultJEMHAdHocMessageManager.class);
   /**
    * Matches a wiki linked attachment such as [^report_1.pdf] and captures report_1.pdf. The name
    * part allows only letters, digits and underscores, and the extension only letters.
    */
   private static final String WIKI_MARKUP_LINKED_ATTACHMENT_REGEXP = "\\[\\^([A-Za-z0-9_]+\\.[A-Za-z]+)\\]";

   /**
    * Result-map keys shared by addToWatchers, addRecipientsToCF and the auto-update code in
    * sendAdHocMessage, which reads the user lists and the update flag back under these same names.
    */
   private static final String IS_CUSTOM_FIELD_UPDATED = "isCustomFieldUpdated";
   private static final String JIRA_SUCCESSFUL_USERS = "jiraSuccessfulUsers";
   private static final String JIRA_FAILED_USERS = "jiraFailedUsers";
   private static final String NONJIRA_SUCCESSFUL_USERS = "nonJiraSuccessfulUsers";

   /**
    * Jira services used to wrap issues for templates and to build the issue template context; most
    * are passed straight into IssueTemplateContext and TemplateIssue in
    * getContextForAdHocNotification.
    */
   private final TemplateIssueFactory fTemplateIssueFactory;
   private final ApplicationProperties fJiraApplicationProperties;
   private final AttachmentManager fAttachmentManager;
   private final JiraAuthenticationContext fAuthContext;
   private final CustomFieldManager fCustomFieldManager;
   private final WatcherManager fWatcherManager;
   private final PermissionManager fPermissionManager;
   private final UserManager fUserManager;
   private final FieldLayoutManager fFieldLayoutManager;
   private final CommentManager fCommentManager;
   private final I18nHelper.BeanFactory fBeanFactory;
   private final RendererManager fRendererManager;
   private final EventTypeManager fEventTypeManager;
   private final DiffViewRenderer fDiffViewRenderer;
   private final WebResourceUrlProvider fResourceManager;
   private final JiraDurationUtils fJiraDurationUtils;
   private final HistoryMetadataManager fHistoryMetadataManager;
   private final HistoryMetadataRenderHelper fHistoryMetadataHelper;
   private final DateTimeFormatterFactory fDateTimeFormatterFactory;
   private final AggregateTimeTrackingCalculatorFactory fAggregateTimeTrackingCalculatorFactory;
   /**
    * Plugin services: the active-objects service supplies the merged Velocity macros prepended to
    * every template and records attachment tags, and the two auditing services record the send
    * when notification source auditing is on.
    */
   private final IJEMHActiveObjectService fActiveObjectsService;
   private final IJEMHNotificationSourceAuditingService fNotificationEventAuditService;
   private final IJEMHTemplateManager fJemhTemplateSetManager;
   private final IJEMHGenericContextProvider fGenericContextProvider;
   private final IJEMHAuditTrailManager fAuditTrailManager;
   private final JEMHModuleFactory fModuleFactory;
   private final IJEMHNotificationRecipientAuditingService fNotificationRecipientAuditingService;
   private final IJEMHVelocityManager fVelocityManager;
   private final APIAccessor fApiAccessor;

   /**
    * fMessageMgrUtils does the address merging, MIME body building, threading and static-resource
    * attaching for the mail path; fUsageService places the finished mail on the queue.
    */
   private final JEMHDataService fJemhDataService;
   private final MessageMgrUtils fMessageMgrUtils;
   private final IJEMHUsageService fUsageService;

   public DefaultJEMHAdHocMessageManager(
         @ComponentImport TemplateIssueFactory templateIssueFactory,
         @ComponentImport RendererManager rendererManager,
         @ComponentImport AttachmentManager attachmentManager,
         @ComponentImport JiraAuthenticationContext jiraAuthContext,
         @ComponentImport CustomFieldManager customFieldManager,
         @ComponentImport CommentManager commentManager,
         @ComponentImport WatcherManager watcherManager,
         @ComponentImport PermissionManager permissionManager,
         @ComponentImport FieldLayoutManager fieldLayoutManager,
         @ComponentImport EventTypeManager eventTypeManager,
         @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
         @ComponentImport HistoryMetadataManager historyMetadataManager,
         @ComponentImport I18nHelper i18nHelper,
         @ComponentImport DateTimeFormatterFactory dateTimeFormatterFactory,
         @ComponentImport AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory,
         IJEMHActiveObjectService aos,
         IJEMHNotificationSourceAuditingService notificationEventAuditService,
         IJEMHTemplateManager jemhTemplateSetManager,
         JEMHDataService jemhDataService,
         IJEMHGenericContextProvider genericContextProvider,
         IJEMHAuditTrailManager auditTrailManager,
         JEMHModuleFactory moduleFactory,
         IJEMHNotificationRecipientAuditingService notificationRecipientAuditingService,
         APIAccessor apiAccessor,
         IJEMHVelocityManager velocityManager,
         MessageMgrUtils messageMgrUtils,
         IJEMHUsageService usageService) {

      this.fTemplateIssueFactory = templateIssueFactory;
      this.fJiraApplicationProperties = ComponentAccessor
            .getApplicationProperties();
      this.fRendererManager = rendererManager;
      this.fAttachmentManager = attachmentManager;
      this.fAuthContext = jiraAuthContext;
      this.fCustomFieldManager = customFieldManager;
      this.fCommentManager = commentManager;
      this.fWatcherManager = watcherManager;
      this.fPermissionManager = permissionManager;
      this.fUserManager = ComponentAccessor.getUserManager();
      this.fBeanFactory = ComponentAccessor
            .getComponent(I18nHelper.BeanFactory.class);
      this.fFieldLayoutManager = fieldLayoutManager;
      this.fEventTypeManager = eventTypeManager;
      this.fDiffViewRenderer = ComponentAccessor
            .getComponent(DiffViewRenderer.class);
      this.fResourceManager = webResourceUrlProvider;
      this.fJiraDurationUtils = ComponentAccessor
            .getComponent(JiraDurationUtils.class);
      this.fHistoryMetadataManager = historyMetadataManager;
      // Built once here and reused for every IssueTemplateContext that
      // getContextForAdHocNotification creates.
      this.fHistoryMetadataHelper = new HistoryMetadataRenderHelper(
            fJiraApplicationProperties, i18nHelper);
      this.fDateTimeFormatterFactory = dateTimeFormatterFactory;
      this.fAggregateTimeTrackingCalculatorFactory = aggregateTimeTrackingCalculatorFactory;
      this.fActiveObjectsService = aos;
      this.fNotificationEventAuditService = notificationEventAuditService;
      this.fJemhTemplateSetManager = jemhTemplateSetManager;
      this.fJemhDataService = jemhDataService;
      this.fGenericContextProvider = genericContextProvider;
      this.fAuditTrailManager = auditTrailManager;
      this.fModuleFactory = moduleFactory;
      this.fNotificationRecipientAuditingService = notificationRecipientAuditingService;
      this.fApiAccessor = apiAccessor;
      this.fVelocityManager = velocityManager;
      this.fMessageMgrUtils = messageMgrUtils;
      this.fUsageService = usageService;
   }

   /**
    * Renders and sends one ad hoc notification. A cached template set chosen by templateSetId is
    * used only when no contentOverride is given. origTransientVars and origContext supply the
    * data, and origContext also receives the results: rendered subject and text, merged address
    * lists, users added to the issue, and attachments sent. NoRecipientsException and
    * UnhandledException pass through unchanged; any other failure, render errors included, is
    * wrapped in UnhandledException. The early returns for a missing issue or a missing SMTP server
    * skip the final write-back into origContext.
    */
   @SuppressWarnings("unchecked")
   @Override
   public void sendAdHocMessage(
         Integer templateSetId,
         Map<String, Object> origTransientVars,
         Map<String, Object> origContext) throws NoRecipientsException,
               UnhandledException {
      // Works on a merged copy in which transient vars override context entries with the same key
      // and the issue is wrapped as a TemplateIssue. Values meant for the caller are therefore
      // written to origContext explicitly rather than to this map.
      Map<String, Object> context = getContextForAdHocNotification(
            origTransientVars, origContext);
      // The tracker carries an audit entity only when auditing was on at this point;
      // auditMailQueueItem later receives the same tracker.
      NotificationTracker notificationTracker = new NotificationTracker();
      // The audit entity is built from the merged context, so it sees the transient vars and the
      // TemplateIssue wrapper.
      if (fNotificationEventAuditService
            .isNotificationSourceAuditingEnabled()) {
         notificationTracker
               .setNotificationSourceAuditEntity(fNotificationEventAuditService
                     .createAdHocAuditEntity(context));
      }

      // Issue attachment ids as strings, e.g. ["10100", "10101"]; null or an empty list means no
      // issue attachments are selected for the mail.
      List<String> issueAttachments = (List<String>) context
            .get("issueAttachments");
      // Filled only in the mail branch. After the try they are copied into origContext as
      // staticResourceAttachmentsSent and nonIssueAttachmentsSent, and only when non-empty.
      List<String> staticResourceSentFilenameList = new ArrayList<String>();
      List<String> nonIssueAttachmentFilenameList = new ArrayList<String>();
      try {
         Issue issue = (Issue) context.get("issue");

         // The comment is only logged here. A String is a transition comment, while a Comment
         // object is what getContextForAdHocNotification puts in its place when it finds the
         // issue's latest comment.
         Object commentObj = context.get("comment");
         if (commentObj != null) {
            if (commentObj instanceof String) {
               // transition comment
               LOG.info("Transition Comment on issue " + ((issue != null) ? issue.getKey() : null)
                     + ":\n-------------------------\n" + (String) commentObj
                     + "\n-------------------------\n");
            } else if (commentObj instanceof Comment) {
               // common comment
               Comment c = (Comment) context.get("comment");
               if (c != null) {
                  String body = c.getBody();
                  LOG.info("Standard Comment #" + c.getId() + " on issue "
                        + c.getIssue().getKey()
                        + ":\n-------------------------\n" + body
                        + "\n-------------------------\n");
               }
            } else {
               LOG.warn("Unknown 'comment' data type: "
                     + commentObj.getClass().getName());
            }
         }

         // Decides HTML versus text for both template-set selection and body building further
         // down. A null value falls into the text branch of every check that uses it.
         IJEMHTransportProvider.TransportContentType contentType = (IJEMHTransportProvider.TransportContentType) context
               .get("contentType");

         // The issue is checked only after the comment logging. Without one nothing is sent, and
         // the method returns without writing anything to origContext.
         if (issue == null) {
            LOG.error(
                  "Unable to locate issue key in either context of transientVars, unable to sendAdHocMessage.");
            return;
         }

         // Replaces the TemplateIssue that getContextForAdHocNotification stored under
         // templateIssue with one built by the factory.
         TemplateIssue tIssue = fTemplateIssueFactory
               .getTemplateIssue(issue);
         context.put("templateIssue", tIssue);

         String subjectTemplate = (String) context.get("subjectOverride");
         String contentTemplate = (String) context.get("contentOverride");
         // Style source handed to the MIME body builder. It is 0 unless a template set or
         // customStyleId sets it; customStyleId values -1 and 0 are the two named cases logged
         // below, and any other number is passed through as it is.
         int cssStyleSource = 0;

         // Template-set mode needs no contentOverride and a positive id. The set's subject then
         // replaces any subjectOverride, and its HTML or text body is chosen by contentType.
         // Example: contentOverride null, templateSetId 5 and contentType html give
         // tse.getSubject(), tse.getHtml() and the set's CSS style source.
         if ((contentTemplate == null) && (templateSetId != null)
               && (templateSetId > 0)) {
            LOG.debug("Using templateSet: " + templateSetId);
            // Template sets are read from the template manager's cache by id.
            JEMHTemplateSetEntity tse = fJemhTemplateSetManager
                  .getCachedTemplateSetById(templateSetId);
            subjectTemplate = tse.getSubject();
            LOG.debug("Using subject from TemplateSet (id=" + templateSetId
                  + ", name=" + tse.getName() + "): " + subjectTemplate);

            if (contentType == IJEMHTransportProvider.TransportContentType.html) {
               contentTemplate = tse.getHtml();
               cssStyleSource = tse.getCssStyleSource();

               LOG.debug("Using HTML content from TemplateSet (id="
                     + templateSetId + ", name=" + tse.getName() + ", style="
                     + cssStyleSource + "):\n" + contentTemplate);
            } else {
               contentTemplate = tse.getText();
               LOG.debug("Using TEXT content from TemplateSet (id="
                     + templateSetId + ", name=" + tse.getName() + "):\n"
                     + contentTemplate);
            }
         } else {
            LOG.debug("Using custom subject: " + subjectTemplate);
            LOG.debug("Using custom content:\n" + contentTemplate);

            // Integer.valueOf throws NumberFormatException for a non-numeric value, and the outer
            // catch turns that into an UnhandledException.
            String customStyleStr = (String) context.get("customStyleId");
            if (customStyleStr != null) {
               cssStyleSource = Integer.valueOf(customStyleStr);
               switch (cssStyleSource) {
               case -1:
                  LOG.debug("Using custom style: NONE\n");
                  break;
               case 0:
                  LOG.debug("Using custom style: JIRA Default\n");
                  break;
               default:
                  LOG.debug("Using custom style: " + cssStyleSource + "\n");
                  break;
               }
            }
         }

         // jira.baseurl is passed to each render and is used later to recognise absolute
         // attachment and thumbnail URLs when they are swapped for cid: references.
         String baseUrl = getBaseurl();

         // Any key other than default-email, compared ignoring case, selects a transport provider;
         // a null key also means mail.
         String transportKey = (String) context.get("transportKey");
         Integer transportConfigId = (Integer) context.get("transportConfigId");
         if ((transportKey != null)
               && (!transportKey
                     .equalsIgnoreCase("default-email"))) {
            //
            // Resolve to a transport
            //
            IJEMHTransportProvider matchedTransport = null;
            // Only the transport providers currently registered with the module factory are
            // searched.
            List<IJEMHTransportProvider> transports = fModuleFactory
                  .getTransportProviders();
            // Provider keys are compared case-sensitively here, unlike the default-email test
            // above, and the first match wins.
            for (IJEMHTransportProvider iJemhTransportProvider : transports) {
               String aTransportKey = iJemhTransportProvider.getKey();
               if (aTransportKey.equals(transportKey)) {
                  matchedTransport = iJemhTransportProvider;
                  break;
               }
            }

            if (matchedTransport != null) {
               LOG.info("Need to fire event on transport: "
                     + matchedTransport.getKey());
               // The transport path needs a config id; without one only an error is logged and
               // nothing is sent.
               if (transportConfigId != null) {
                  try {
                     int transportConfigIdAsInt = transportConfigId;
                     String recipientsStr = (String) context.get("recipients");
                     // Splits the comma list, trims each entry and drops blanks, so " a , ,b"
                     // gives [a, b].
                     String[] split = recipientsStr.split(",");
                     List<String> recipients = new ArrayList<String>();
                     for (String aRecipient : split) {
                        if ((aRecipient != null)
                              && (aRecipient.trim()
                                    .length() > 0)) {
                           recipients.add(aRecipient.trim());
                        }
                     }

                     // The merged macros are prepended to each template so that templates can call
                     // them. The subject has every CR and LF removed so it stays a single header
                     // line.
                     String mergedMacros = fActiveObjectsService.getMergedMacros();
                     String renderedSubject = renderWithRetry(templateSetId,
                           mergedMacros + subjectTemplate,
                           baseUrl,
                           context)
                              .replaceAll("\r", "")
                              .replaceAll("\n", "")
                              .trim();
                     // The body is trimmed at both ends but keeps its inner line breaks.
                     String renderedContent = renderWithRetry(templateSetId,
                           mergedMacros + contentTemplate,
                           baseUrl,
                           context)
                              .trim();

                     // Rendering may set the inhibit flag on jemhUtils, and the flag is read only
                     // after both renders. When sending goes ahead, the jemhUtils params collected
                     // during rendering go to the transport together with the message.
                     IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                           .get("jemhUtils");
                     if (!jemhUtils.isInhibitSending()) {
                        matchedTransport.sendAdHocMessage(
                              transportConfigIdAsInt,
                              renderedSubject,
                              renderedContent,
                              recipients,
                              jemhUtils.getParams());
                     } else {
                        String msg = jemhUtils.getInhibitSendingReason() != null
                              ? jemhUtils.getInhibitSendingReason()
                              : "no reason given through $jemhUtils.setInhibitSendingReason(..)";
                        LOG.info("Adhoc "
                              + "Transport [" + matchedTransport.getKey() + "] "
                              + "message for [" + issue.getKey()
                              + "] "
                              + "sending was INHIBITED (reason: "
                              + msg
                              + ")");
                     }
                  } catch (NumberFormatException nfe) {
                     LOG.error("The Transport config ID is not a valid integer: "
                           + transportConfigId);
                  }
               } else {
                  LOG.error("No Transport config defined for ["
                        + matchedTransport.getKey()
                        + "]");
               }
            } else {
               LOG.error("Unable to locate Transport [" + transportKey + "]");
            }
         } else {
            //
            // the target is email, a subject and content are mandatory
            //
            if ((templateSetId == null) || (templateSetId == 0)) {
               if (subjectTemplate == null) {
                  throw new Exception(
                        "Mandatory override subject template is empty for email Transport");
               } else if (contentTemplate == null) {
                  throw new Exception(
                        "Mandatory override content template is empty for email Transport");
               }
            } else {
               if (subjectTemplate == null) {
                  throw new Exception(
                        "Mandatory TemplateSet #"
                              + templateSetId
                              + " subject is empty for email Transport");
               } else if (contentTemplate == null) {
                  throw new Exception(
                        "Mandatory TemplateSet #"
                              + templateSetId
                              + " content is empty for email Transport");
               }
            }

            String mergedMacros = fActiveObjectsService.getMergedMacros();
            // Rendered once with the merged macros, and line breaks are removed so the subject is
            // one header line. The result is copied into origContext as
            // jemhAdHocSubjectRenderedText before any address work, so it is present even when no
            // recipients are found.
            String encodedSubject = renderWithRetry(templateSetId,
                  mergedMacros + subjectTemplate,
                  baseUrl,
                  context)
                     .replaceAll("\r", "")
                     .replaceAll("\n", "")
                     .trim();

            origContext.put("jemhAdHocSubjectRenderedText", encodedSubject);

            // formatSimpleAddresseeList normalises the static lists. The cf and Entities values
            // are passed unchanged to mergeAddressees, which combines all sources for one header.
            String to = fMessageMgrUtils
                  .formatSimpleAddresseeList((String) context.get("tolist"));
            String cc = fMessageMgrUtils
                  .formatSimpleAddresseeList((String) context.get("cclist"));
            String bcc = fMessageMgrUtils
                  .formatSimpleAddresseeList((String) context.get("bcclist"));

            String toListCfAsCsv = (String) context.get("tolistcf");
            String ccListCfAsCsv = (String) context.get("cclistcf");
            String bccListCfAsCsv = (String) context.get("bcclistcf");

            String toListEntitiesAsCsv = (String) context.get("toListEntities");
            String ccListEntitiesAsCsv = (String) context.get("ccListEntities");
            String bccListEntitiesAsCsv = (String) context
                  .get("bccListEntities");

            // Additional addresses exist for To and Cc only; Bcc is merged with null in that
            // position.
            String additionalToCsv = (context.get("additionalTo") != null)
                  ? (String) context.get("additionalTo")
                  : null;
            String additionalCCCsv = (context.get("additionalCc") != null)
                  ? (String) context.get("additionalCc")
                  : null;

            LOG.debug("TOLIST: "
                  + getNulled((String) context.get("tolist")));
            LOG.debug("TOLIST_CF: "
                  + getNulled((String) context.get("tolistcf")));
            LOG.debug("TOLIST_Entities: "
                  + getNulled((String) context.get("toListEntities")));

            LOG.debug("CCLIST: "
                  + getNulled((String) context.get("cclist")));
            LOG.debug("CCLIST_CF: "
                  + getNulled((String) context.get("cclistcf")));
            LOG.debug("CCLIST_Entities: "
                  + getNulled((String) context.get("ccListEntities")));

            LOG.debug("BCCLIST: "
                  + getNulled((String) context.get("bcclist")));
            LOG.debug("BCCLIST_CF: "
                  + getNulled((String) context.get("bcclistcf")));
            LOG.debug("BCCLIST_Entities: "
                  + getNulled((String) context.get("bccListEntities")));

            LOG.debug("ADDITIONALTOLIST:: "
                  + getNulled((String) context.get("additionalTo")));
            LOG.debug("ADDITIONALCCLIST:: "
                  + getNulled((String) context.get("additionalCc")));

            String adhocSessionId = (String) context.get("adhocSessionId");
            LOG.debug("Adhoc issuekey [" + issue.getKey() + "] and sessionId ["
                  + adhocSessionId + "]");

            if (issueAttachments != null) {
               LOG.debug("Attachments identifed ids: "
                     + EMHStringUtils.toCSV(
                           issueAttachments.toArray()));
            } else {
               LOG.debug("No Attachments identified for sending");
            }

            // actionUser and the disabled lists come from the caller's configuration. A disabled
            // address is removed with an exact Set.remove, so it must match the merged form of the
            // address.
            ApplicationUser currentContextUser = (ApplicationUser) context.get("actionUser");
            List<String> disabledToRecipients = (List<String>) context
                  .get("disabledToRecipients");
            List<String> disabledCcRecipients = (List<String>) context
                  .get("disabledCcRecipients");
            List<String> disabledBccRecipients = (List<String>) context
                  .get("disabledBccRecipients");

            // To combines the formatted static list, the custom-field CSV, the entity CSV and
            // additionalTo. The returned set may be null, which the check below treats like an
            // empty set.
            Set<String> mergedToSet = this.fMessageMgrUtils.mergeAddressees(issue, currentContextUser, to,
                  toListCfAsCsv,
                  toListEntitiesAsCsv,
                  additionalToCsv);

            // stays null when there are no To addressees
            String finalToListCsv = null;
            // Example: merged To {a, b, c} with disabled [b] gives a CSV of a and c, which is also
            // stored in origContext as jemhAdHocMergedToCsv.
            if ((mergedToSet != null) && (!mergedToSet.isEmpty())) {
               if ((disabledToRecipients != null) && (!disabledToRecipients.isEmpty())) {
                  for (String recipientToRemove : disabledToRecipients) {
                     mergedToSet
                           .remove(recipientToRemove);
                     LOG.debug("Email [" + recipientToRemove
                           + "] has been removed from " + "list of TO recipients"
                           + " as instructed in AdHoc configuration");
                  }
               }

               // convertEmailAddressSetToCsv turns the set into the CSV form that is placed on the
               // Email and exposed to templates below.
               finalToListCsv = this.fMessageMgrUtils.convertEmailAddressSetToCsv(mergedToSet);
               LOG.debug("Final TO list: " + finalToListCsv);
               origContext.put(
                     "jemhAdHocMergedToCsv",
                     finalToListCsv);
            }

            Set<String> mergedCcSet = this.fMessageMgrUtils.mergeAddressees(issue, currentContextUser, cc,
                  ccListCfAsCsv,
                  ccListEntitiesAsCsv,
                  additionalCCCsv);

            // Cc is deduplicated against the To set after the To disabled list was applied, so an
            // address disabled for To but present in Cc stays in Cc.
            String finalCcListCsv = null;
            if ((mergedCcSet != null) && (!mergedCcSet.isEmpty())) {
               if ((disabledCcRecipients != null) && (!disabledCcRecipients.isEmpty())) {
                  for (String recipientToRemove : disabledCcRecipients) {
                     mergedCcSet.remove(recipientToRemove);
                     LOG.debug(
                           "Email [" + recipientToRemove + "] has been removed"
                                 + " from list of CC recipients as instructed"
                                 + " in AdHoc configuration");
                  }
               }

               // addressees already in To are not repeated in Cc
               fMessageMgrUtils.removeFrom(mergedCcSet, mergedToSet);

               finalCcListCsv = fMessageMgrUtils.convertEmailAddressSetToCsv(mergedCcSet);
               LOG.debug("Final CC list: " + finalCcListCsv);
               origContext.put(
                     "jemhAdHocMergedCcCsv",
                     finalCcListCsv);
            }

            // Bcc takes no additional addresses. After its own disabled list it loses every
            // address found in To or Cc; example: To {a}, Cc {b} and Bcc {a, b, d} leave Bcc with
            // d only.
            Set<String> mergedBccSet = this.fMessageMgrUtils.mergeAddressees(issue, currentContextUser, bcc,
                  bccListCfAsCsv,
                  bccListEntitiesAsCsv,
                  null);
            String finalBccListCsv = null;
            if ((mergedBccSet != null) && (!mergedBccSet.isEmpty())) {
               if ((disabledBccRecipients != null) && (!disabledBccRecipients.isEmpty())) {
                  for (String recipientToRemove : disabledBccRecipients) {
                     mergedBccSet.remove(recipientToRemove);
                     LOG.debug(
                           "Email [" + recipientToRemove + "] has been removed"
                                 + " from list of BCC recipients as instructed"
                                 + " in AdHoc configuration");
                  }
               }

               // addressees already in To or Cc are not repeated in Bcc
               fMessageMgrUtils.removeFrom(mergedBccSet, mergedToSet);
               fMessageMgrUtils.removeFrom(mergedBccSet, mergedCcSet);

               finalBccListCsv = fMessageMgrUtils.convertEmailAddressSetToCsv(mergedBccSet);
               LOG.debug("Final BCC list: " + finalBccListCsv);
               origContext.put(
                     "jemhAdHocMergedBccCsv",
                     finalBccListCsv);
            }

            // at least one of To, Cc or Bcc is required
            if ((finalToListCsv == null) && (finalCcListCsv == null)
                  && (finalBccListCsv == null)) {
               // Each final CSV stays null only when its merged set was null or empty before the
               // disabled lists were applied. NoRecipientsException carries the issue key and is
               // rethrown unwrapped by the catch below.
               String msg = "No static addressees found (there must be at least one).  To, cc and bcc are empty";
               LOG.info(msg);
               throw new NoRecipientsException(issue.getKey());
            }

            // Collects headers, subject, attachment notes and text content, and is logged once at
            // debug level just before enqueueing.
            StringBuilder debugOutput = new StringBuilder();
            debugOutput.append("\nTo: ").append((finalToListCsv != null)
                  ? finalToListCsv
                  : "");
            debugOutput.append("\nCc: ").append((finalCcListCsv != null)
                  ? finalCcListCsv
                  : "");
            debugOutput.append("\nBcc: ").append((finalBccListCsv != null)
                  ? finalBccListCsv
                  : "");

            // Only the value "on", in any case, disables threading; a missing key leaves threading
            // on.
            String threadEnabledStr = (String) context
                  .get("disableMailThreading");
            boolean disableMailThreading = (threadEnabledStr != null)
                  && (threadEnabledStr.equalsIgnoreCase("on"));

            LOG.debug("Disable mail Threading is " + threadEnabledStr);

            // Without a default SMTP server the method returns after the recipient checks, so
            // nothing is enqueued and origContext receives no contentOverride.
            SMTPMailServer smtpDefaultServer = ComponentAccessor
                  .getMailServerManager()
                  .getDefaultSMTPMailServer();
            if (smtpDefaultServer == null) {
               LOG.error("No SMTP Server setup yet.");
               return;
            }
            String defaultFromAddress = (smtpDefaultServer != null)
                  ? smtpDefaultServer.getDefaultFrom()
                  : null;

            // The display name falls back to a fixed label when senderPersonal is missing or
            // empty.
            String fromName = (String) context.get("senderPersonal");
            if ((fromName == null) || (fromName.isEmpty())) {
               fromName = "JEMH AdHoc Notification";
            }

            // The From address is chosen in this order: senderAddress from the context, then the
            // project's email, then the SMTP server's default From.
            String fromAddress = (String) context.get("senderAddress");
            if (fromAddress == null) {
               String projectEmail = issue.getProjectObject()
                     .getEmail();
               if (projectEmail != null) {
                  fromAddress = issue.getProjectObject()
                        .getEmail();
                  LOG.debug("Using project specific From address: "
                        + fromAddress);
               } else {
                  LOG.debug(
                        "project specific From address is not defined, using system default From address.");
                  fromAddress = defaultFromAddress;
               }
            }

            // Angle brackets are removed wherever they appear and the result is trimmed, e.g. "
            // <x> " becomes "x", so a bare address reaches InternetAddress below.
            String replyToAddress = (String) context.get("replyToAddress");
            if (replyToAddress != null) {
               // strip any <> around the address
               replyToAddress = replyToAddress.replace("<", "").replace(">", "").trim();
            }

            String replyToPersonal = (String) context.get("replyToPersonal");
            if (replyToPersonal != null) {
               // strip any quotes around the personal name
               replyToPersonal = replyToPersonal.replaceAll("\"", "").trim();
            }

            // Whether excludeSubjectPrefix is present decides if the flag is set at all. If it is
            // present, its value sets the flag to true for on or true and to false for anything
            // else; a missing key leaves the Email's own default.
            boolean subjectPrefixContext = (context.get("excludeSubjectPrefix") != null);

            // Creates the Email with the three CSV lists, any of which may be null.
            Email threadedEmail = fMessageMgrUtils.buildJemhTaggedEmail(
                  finalToListCsv,
                  finalCcListCsv,
                  finalBccListCsv);
            // The Email keeps the rendered subject as it is; prefix handling is left to its
            // excludeSubjectPrefix flag.
            threadedEmail.setSubject(encodedSubject);
            if (subjectPrefixContext) {
               // "on" or "true" exclude the subject prefix
               String subjectPrefixRemovalStr = context.get("excludeSubjectPrefix")
                     .toString();
               boolean subjectPrefixRemoval = subjectPrefixRemovalStr
                     .equalsIgnoreCase("on")
                     || subjectPrefixRemovalStr.equalsIgnoreCase("true");
               threadedEmail.setExcludeSubjectPrefix(subjectPrefixRemoval);
            }
            debugOutput.append("\nsubject: ").append(encodedSubject);

            // The header script is rendered only for its side effects on the jemhUtils params, and
            // its text output is only logged. Only params whose key starts with X-JEMH-ADHOC-
            // become headers, with their list values joined as CSV.
            String mailHeaderScript = (String) context.get("mailHeaderScript");
            if (mailHeaderScript != null) {
               String renderedContent = renderWithRetry(templateSetId,
                     mergedMacros + mailHeaderScript,
                     getBaseurl(),
                     context);
               renderedContent = renderedContent.trim();
               LOG.debug("Ad hoc mail header script output:\n"
                     + renderedContent);

               IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                     .get(
                           "jemhUtils");

               // headers set by the script are held in the jemhUtils params
               Map<String, List<String>> params = jemhUtils.getParams();

               if (params != null) {
                  LOG.debug("Ad hoc mail header script generated headers: ");
                  for (Map.Entry<String, List<String>> entry : params
                        .entrySet()) {
                     String aKey = entry.getKey();
                     if (aKey.startsWith("X-JEMH-ADHOC-")) {
                        String val = EMHStringUtils.toCSV(entry.getValue());
                        LOG.debug("header [" + aKey + "] : " + val);
                        threadedEmail.addHeader(aKey, val);
                     }
                  }
               } else {
                  LOG.debug("no headers were set");
               }
            }

            // Keys with the X-JEMH-ADHOC- prefix are added as they are. Keys starting with
            // X_JEMH_RAW_PREFIX have that prefix cut off, so X_JEMH_RAW_PREFIXX-Foo becomes header
            // X-Foo. All other keys are ignored.
            if (context.containsKey("customHeaders")) {
               Map<String, String> customHeaders = (Map<String, String>) context
                     .get("customHeaders");
               if ((customHeaders != null) && (!customHeaders.isEmpty())) {
                  for (Map.Entry<String, String> entries : customHeaders
                        .entrySet()) {
                     String header = entries.getKey();
                     if (header.startsWith("X-JEMH-ADHOC-")) {
                        String val = entries.getValue();
                        LOG.debug("header [" + header + "] : " + val);
                        threadedEmail.addHeader(header, val);
                     } else if (header.startsWith(
                           "X_JEMH_RAW_PREFIX")) {
                        String val = entries.getValue();
                        String cleanHeader = header
                              .substring("X_JEMH_RAW_PREFIX".length());
                        LOG.debug("header [" + cleanHeader + "] : " + val);
                        threadedEmail.addHeader(cleanHeader, val);
                     }
                  }
               }
            }

            // For the AD_HOC notification type the Precedence header is dropped from the Email;
            // other types keep it.
            String adHocNotificationType = (String) context
                  .get("adHocNotificationType");
            if ((adHocNotificationType != null) && (adHocNotificationType
                  .equals(IJEMHDataTypes.AdHocNotificationType.AD_HOC.name()))) {
               threadedEmail.removeHeader("Precedence");
            }

            // Any non-null removeJiraFingerPrintHeader value removes the X-JIRA-FingerPrint
            // header, whatever that value is.
            boolean removeJiraFingerPrint = (context
                  .get("removeJiraFingerPrintHeader") != null);
            if (removeJiraFingerPrint) {
               threadedEmail.removeHeader("X-JIRA-FingerPrint");
            }

            if (fromAddress != null) {
               threadedEmail.setFrom(fromAddress);
               debugOutput.append("\nfrom: ").append(fromAddress);
            }

            if ((replyToAddress != null) && (!replyToAddress.isEmpty())) {
               debugOutput.append("\nreply-to: ").append(
                     ((replyToPersonal != null)
                           ? replyToPersonal + " "
                           : ""))
                     .append(replyToAddress);
               // InternetAddress pairs the address with the personal name (null allowed), and its
               // toString gives the Reply-To header value. A personal name that cannot be encoded
               // makes the constructor throw, which ends as an UnhandledException.
               InternetAddress nice = new InternetAddress(replyToAddress,
                     replyToPersonal);

               threadedEmail.addHeader("Reply-To", nice.toString());
            }

            if (fromName != null) {
               threadedEmail.setFromName(fromName);
               debugOutput.append("\nfrom 'personal': ").append(fromName);
            }

            // The issue cannot be null here because of the early return above, so only
            // disableMailThreading decides whether threadTheMail adds threading headers from the
            // issue.
            if ((issue != null) && (!disableMailThreading)) {
               fMessageMgrUtils.threadTheMail(threadedEmail, issue);
               debugOutput.append("\nthreading from issue: ").append(issue
                     .getKey());
            }

            // marks the mail as an adhoc notification sent by JEMH
            threadedEmail.addHeader("X-adHocSentByJEMH", "true");

            // The final lists are exposed to templates as arrays, e.g. "a,b" gives [a, b]. The
            // body is rendered after this point, so body templates can use them, but the subject
            // was already rendered without them.
            if ((finalToListCsv != null) && (finalToListCsv.trim()
                  .length() > 0)) {
               context.put("recipientEmail_TO", finalToListCsv.split(","));
            }
            if ((finalCcListCsv != null) && (finalCcListCsv.trim()
                  .length() > 0)) {
               context.put("recipientEmail_CC", finalCcListCsv.split(","));
            }
            if ((finalBccListCsv != null) && (finalBccListCsv.trim()
                  .length() > 0)) {
               context.put("recipientEmail_BCC", finalBccListCsv.split(","));
            }

            // Running counter embedded in generated Content-IDs. Each helper that takes it returns
            // the advanced value so later parts continue the sequence, except
            // addPostVelocityRenderedImages, whose increments stay local.
            int oneup = 0;

            // Full-size and thumbnail parts are keyed by attachment, so later steps reuse a part's
            // Content-ID instead of attaching the same file twice. Both maps are appended to the
            // multipart after the body.
            Map<Attachment, MimeBodyPart> fullsizeBodyPartMap = new HashMap<Attachment, MimeBodyPart>();
            // Selected issue attachments are built first, so they take the lowest counter values
            // and the wiki and URL steps can reuse their parts.
            if ((issueAttachments != null) && (!issueAttachments.isEmpty())) {
               LOG.debug("adding attachments to mail");
               oneup = addAdhocAttachmentsSelected(issue,
                     issueAttachments,
                     debugOutput,
                     oneup,
                     fullsizeBodyPartMap);
            } else {
               LOG.debug("Not adding any attachments, none specified");
            }

            // True only for custom content given as contentOverride.
            boolean hasContent = (context.get("contentOverride") != null);

            // can be null when the content is not custom
            String customContentMarkup = (String) context
                  .get("customContentMarkup");
            // customContentMarkup values: velocity needs only Velocity, wiki only the wiki
            // renderer, velowiki both; null or any other value needs neither.
            boolean needVelocity = (customContentMarkup != null)
                  && (customContentMarkup.equals("velocity")
                        || customContentMarkup.equals("velowiki"));

            boolean needsWiki = (customContentMarkup != null)
                  && (customContentMarkup.equals("wiki")
                        || customContentMarkup.equals("velowiki"));

            Map<Attachment, MimeBodyPart> thumbBodyPartMap = new HashMap<Attachment, MimeBodyPart>();

            //
            // handle inline wiki
            //
            if (needsWiki) {
               // Wiki image and link references are scanned in the raw template before any
               // Velocity rendering, so references that Velocity would produce are not found here.
               oneup = addAdhocInlineAttachmentsFromWikiMarkup(issue,
                     contentTemplate,
                     debugOutput,
                     oneup,
                     fullsizeBodyPartMap,
                     thumbBodyPartMap);
            }

            // A null contentEditor is treated like advanced in the tests below.
            String type = (String) context.get("contentEditor"); // can be null

            String renderedContent = null;

            // The wiki path is taken only when the editor type is null or advanced, the content is
            // custom, the markup needs wiki and templateSetId is 0; every other combination uses
            // the first branch. Example: custom wiki content with contentEditor advanced and
            // templateSetId 0 takes the wiki path, while the same content with a non-advanced
            // editor goes through the first branch.
            if (((type != null) && (!type.equals("advanced")))
                  || (!hasContent)
                  || (!needsWiki)
                  || (templateSetId != 0)) {
               if (contentType == IJEMHTransportProvider.TransportContentType.html) {
                  // With a non-advanced editor type the HTML is used as entered, without Velocity;
                  // otherwise it is rendered with the merged macros.
                  if ((type == null) || (type.equals("advanced"))) {
                     renderedContent = renderWithRetry(templateSetId,
                           mergedMacros + contentTemplate,
                           baseUrl,
                           context)
                              .trim();
                  } else {
                     renderedContent = contentTemplate;
                  }

                  // Issue attachment and thumbnail URLs in the HTML are swapped for cid:
                  // references to parts in the two maps, and parts are created where an attachment
                  // has none yet.
                  renderedContent = addPostVelocityRenderedImages(
                        baseUrl,
                        issue,
                        renderedContent,
                        debugOutput,
                        oneup,
                        fullsizeBodyPartMap,
                        thumbBodyPartMap);

                  // The HTML is converted back to markup only for jemhAdHocMessageRenderedText in
                  // origContext, which becomes contentOverride after the try; the mail itself
                  // carries the HTML.
                  HTMLConversionManager mgr = new HTMLConversionManager();
                  IHTMLConverter converter = mgr
                        .getConverter(HTMLConversionManager.HTML_Converter.standard
                              .name());
                  String deconstructedHtmlAsMarkup = converter.getTextFromHTML(
                        new HTMLCommentToMarkupProfileStub(),
                        renderedContent);
                  origContext.put(
                        "jemhAdHocMessageRenderedText",
                        deconstructedHtmlAsMarkup);
               } else { // text only adhoc email
                  // Text mail is always Velocity-rendered, whatever the editor type, and the same
                  // rendered text is both sent and stored for the caller.
                  renderedContent = renderWithRetry(templateSetId,
                        mergedMacros + contentTemplate,
                        baseUrl,
                        context).trim();
                  origContext.put(
                        "jemhAdHocMessageRenderedText",
                        renderedContent);
                  debugOutput.append("\n-----content----\n")
                        .append(renderedContent)
                        .append("\n-----content end-----");
               }
            } else {
               //
               // custom content rendered through wiki markup
               //
               if (needVelocity) {
                  // With velowiki the Velocity output, not the raw template, becomes the wiki
                  // source, and attachment URLs in it are swapped for cid: references before wiki
                  // rendering.
                  LOG.debug("Rendering custom content as velocity first");
                  contentTemplate = renderWithRetry(templateSetId,
                        mergedMacros + contentTemplate,
                        baseUrl,
                        context).trim();
                  contentTemplate = addPostVelocityRenderedImages(
                        baseUrl,
                        issue,
                        contentTemplate,
                        debugOutput,
                        oneup,
                        fullsizeBodyPartMap,
                        thumbBodyPartMap);
               }

               // IssueRenderContext gives the wiki renderer the issue the content belongs to.
               IssueRenderContext renderContext = new IssueRenderContext(
                     issue);
               JiraRendererPlugin wikiRenderer = fRendererManager
                     .getRendererForType("atlassian-wiki-renderer");

               if (contentType == IJEMHTransportProvider.TransportContentType.html) {
                  LOG.debug(
                        "Rendering custom content as HTML targetting wiki markup");

                  renderedContent = wikiRenderer.render(contentTemplate,
                        renderContext);

                  // replace any references to attachments with the CIDs of
                  // the parts we added
                  for (Map.Entry<Attachment, MimeBodyPart> partEntry : fullsizeBodyPartMap
                        .entrySet()) {
                     long id = partEntry.getKey().getId();
                     MimeBodyPart fullSizePart = partEntry.getValue();
                     if (fullSizePart != null) {
                        // Rebuilds the attachment URL form: spaces become + and the name is
                        // query-encoded, e.g. id 10 and "my pic.png" give
                        // /secure/attachment/10/10_my+pic.png. The absolute form is replaced
                        // first, because replacing the relative form first would leave the base
                        // URL stuck in front of the cid: reference.
                        String attUrlStr = "/secure/attachment/" + id + "/" + id
                              + "_" + URIUtil.encodeQuery(partEntry.getKey()
                                    .getFilename().replace(" ", "+"));

                        if (renderedContent.contains(baseUrl + attUrlStr)) {
                           // The Content-ID header value, e.g. <x>, loses its angle brackets to
                           // form cid:x, and a part referenced this way is switched to inline
                           // disposition.
                           String cid = fullSizePart.getContentID();
                           renderedContent = renderedContent.replace(
                                 baseUrl + attUrlStr,
                                 "cid:"
                                       + cid.substring(1,
                                             cid.length()
                                                   - 1));
                           fullSizePart.setDisposition("inline");
                        }
                        if (renderedContent.contains(attUrlStr)) {
                           String cid = fullSizePart.getContentID();
                           renderedContent = renderedContent.replace(
                                 attUrlStr,
                                 "cid:"
                                       + cid.substring(1,
                                             cid.length()
                                                   - 1));
                           fullSizePart.setDisposition("inline");
                        }
                     }
                  }
                  for (Map.Entry<Attachment, MimeBodyPart> partEntry : thumbBodyPartMap
                        .entrySet()) {
                     long id = partEntry.getKey().getId();
                     MimeBodyPart thumbPart = partEntry.getValue();
                     if (thumbPart != null) {
                        // Thumbnails are matched by the /secure/thumbnail/{id}/_thumb_{id}.png
                        // form, absolute first for the same reason as above. Only attachments that
                        // got a thumbnail part from the wiki scan are in this map.
                        String thumbUrlStr = "/secure/thumbnail/" + id
                              + "/_thumb_" + id + ".png";
                        if (renderedContent.contains(baseUrl + thumbUrlStr)) {
                           String cid = thumbPart.getContentID();
                           renderedContent = renderedContent.replace(
                                 baseUrl + thumbUrlStr,
                                 "cid:"
                                       + cid.substring(1,
                                             cid.length()
                                                   - 1));
                           thumbPart.setDisposition("inline");
                        }
                        if (renderedContent.contains(thumbUrlStr)) {
                           String cid = thumbPart.getContentID();
                           renderedContent = renderedContent.replace(
                                 thumbUrlStr,
                                 "cid:"
                                       + cid.substring(1,
                                             cid.length()
                                                   - 1));
                           thumbPart.setDisposition("inline");
                        }
                     }
                  }

                  // origContext receives the wiki source after any Velocity step, not the rendered
                  // HTML.
                  origContext.put(
                        "jemhAdHocMessageRenderedText",
                        contentTemplate);
               } else { // custom markup text (rendered with wiki markup
                        // renderer)
                  LOG.debug(
                        "Rendering custom content as TEXT targetting wiki markup");
                  // The cid: rewriting above runs only for HTML, so in text mail every attachment
                  // part keeps the disposition it was built with.
                  renderedContent = wikiRenderer.renderAsText(contentTemplate,
                        renderContext);
                  origContext.put(
                        "jemhAdHocMessageRenderedText",
                        contentTemplate);
               }
            }

            // check if rendering has inhibited sending
            IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                  .get("jemhUtils");
            // Inhibit is checked only after all rendering, since any render above (subject, header
            // script or body) may set it. When it is set, no mail is built or enqueued and no
            // recipients are added to the issue.
            if (!jemhUtils.isInhibitSending()) {
               Multipart masterPart;

               // Filled by createMimeBodyPart and read after enqueueing, when each id gets an
               // ADHOC attachment tag.
               Set<Long> attachmentsReferredForTagging = new HashSet<>();
               if (contentType == IJEMHTransportProvider.TransportContentType.html) {
                  // images uploaded during the adhoc session
                  List<MimeBodyPart> adhocInlineAttachments = null;
                  // Session uploads are looked for only in HTML mail with an adhocSessionId, in a
                  // folder specific to the issue key and the session.
                  if (adhocSessionId != null) {
                     adhocInlineAttachments = new ArrayList<MimeBodyPart>();
                     File jemhSubDir = fJemhDataService
                           .getJEMHAdHocAutoUploadFolder(
                                 issue.getKey(),
                                 adhocSessionId);
                     // A missing session folder is only logged, and the mail goes out without
                     // session uploads.
                     if (jemhSubDir.exists()) {
                        LOG.debug("Uploaded adhoc images exist.  Loading...");
                        // Jsoup parses the HTML so each IMG that points at the adhoc download
                        // endpoint can have its src rewritten. document.html() then writes out the
                        // whole parsed document, which Jsoup always gives html, head and body
                        // elements.
                        Document document = Jsoup
                              .parse(renderedContent);
                        Elements elements = document
                              .getElementsByTag(
                                    "IMG");
                        Map<File, String> attachmentsAdded = new HashMap<File, String>();
                        for (Element el : elements) {
                           String src = el.attr("src");
                           if (src.contains(
                                 "/rest/jemh/latest/adhoc/attachment/download")) {
                              // Query parameters are parsed by hand. fileName is URL-decoded, cut
                              // at the first '#' and reduced to its last path element, so
                              // "dir/a_1.png#s1" gives "a_1.png". mimeType is decoded and defaults
                              // to application/octet. inline goes through Boolean.valueOf, so only
                              // "true" in any case counts.
                              String params = src
                                    .substring(
                                          src.indexOf(
                                                '?') + 1);
                              String[] split = params.split("&");
                              String fileName = null;
                              String mimeType = "application/octet";
                              boolean isInline = false;
                              for (String param : split) {
                                 if (param.startsWith("fileName=")) {
                                    String decoded = URLDecoder.decode(
                                          param.substring(
                                                param.indexOf(
                                                      '=')
                                                      + 1),
                                          "UTF-8");
                                    String withoutSessionId = decoded
                                          .split(
                                                "#")[0];
                                    fileName = new File(
                                          withoutSessionId).getName();
                                 } else if (param.startsWith("mimeType=")) {
                                    mimeType = URLDecoder.decode(
                                          param.substring(
                                                param.indexOf(
                                                      '=')
                                                      + 1),
                                          "UTF-8");
                                 } else if (param.startsWith("inline=")) {
                                    isInline = Boolean.valueOf(param.substring(
                                          param.indexOf('=') + 1));
                                 }
                              }

                              if (fileName != null) {
                                 LOG.debug(
                                       "processing referenced image ["
                                             + fileName
                                             + "] from session "
                                             + adhocSessionId);
                                 File resource = new File(
                                       jemhSubDir,
                                       fileName);
                                 // A file referenced by several IMG tags is attached once, and
                                 // later tags reuse the stored content id. A referenced file
                                 // missing from the folder is logged, and its tag keeps the
                                 // original src.
                                 if (resource.exists()) {
                                    if (attachmentsAdded.get(resource) != null) {
                                       el.attr("src",
                                             "cid:" + attachmentsAdded
                                                   .get(resource));
                                    } else {
                                       String cleanFilename = cleanupInlineAttachmentFilename(
                                             fileName);

                                       // Content ids join a random UUID and the cleaned filename,
                                       // e.g. a_1.png gives "<uuid>_a.png";
                                       // createAdhocUploadedAttachment wraps them in angle
                                       // brackets for the header.
                                       String contentId = UUID
                                             .randomUUID()
                                             .toString()
                                             + "_" + cleanFilename;
                                       adhocInlineAttachments.add(
                                             createAdhocUploadedAttachment(
                                                   resource,
                                                   contentId,
                                                   mimeType,
                                                   isInline));
                                       el.attr("src",
                                             "cid:" + contentId);
                                       attachmentsAdded.put(resource,
                                             contentId);
                                    }
                                 } else {
                                    LOG.error(
                                          "referred attachment cannot be found: "
                                                + resource.getAbsolutePath());
                                 }
                              }
                           }
                        }
                        // content with the image sources replaced by CIDs
                        renderedContent = document.html();

                        // now scan for manually added files ...
                        File manuallyUploadedFolder = new File(jemhSubDir,
                              "adhoc_manual_uploads");
                        if (manuallyUploadedFolder.exists()
                              && manuallyUploadedFolder
                                    .isDirectory()) {
                           File[] manuallyUploadedFiles = manuallyUploadedFolder
                                 .listFiles(
                                       (dir, name) -> ((name != null) && (!name
                                             .endsWith(
                                                   "_adhoc_contenttype"))));
                           // Each listed file is checked again with exists() before attaching; a
                           // file that has gone is only logged.
                           for (File manuallyUploadedFile : manuallyUploadedFiles) {
                              if (manuallyUploadedFile.exists()) {
                                 LOG.info("Adding manually uploaded file: "
                                       + manuallyUploadedFile.getName());
                                 // Each manual upload is sent as a non-inline attachment, and its
                                 // name is recorded for nonIssueAttachmentsSent. Its content id
                                 // uses the URL-encoded name rather than the cleaned name used for
                                 // IMG uploads.
                                 nonIssueAttachmentFilenameList
                                       .add(
                                             manuallyUploadedFile
                                                   .getName());
                                 String contentId = UUID
                                       .randomUUID()
                                       .toString()
                                       + "_" + URLEncoder
                                             .encode(
                                                   manuallyUploadedFile
                                                         .getName(),
                                                   "UTF-8");

                                 File contentTypeFile = new File(
                                       manuallyUploadedFolder,
                                       manuallyUploadedFile
                                             .getName()
                                             + "_adhoc_contenttype");
                                 String partContentType;
                                 if (contentTypeFile.exists()) {
                                    // The sidecar is read whole as UTF-8 and used untrimmed as the
                                    // Content-Type value.
                                    try (FileInputStream contentTypeIn = new FileInputStream(
                                          contentTypeFile)) {
                                       partContentType = IOUtils.toString(
                                             contentTypeIn,
                                             StandardCharsets.UTF_8);
                                    }
                                 } else {
                                    partContentType = "application/octet-stream";
                                 }

                                 adhocInlineAttachments.add(
                                       createAdhocUploadedAttachment(
                                             manuallyUploadedFile,
                                             contentId,
                                             partContentType,
                                             false));
                              } else {
                                 LOG.error(
                                       "Unable to find manually uploaded file: "
                                             + manuallyUploadedFile
                                                   .getName());
                              }
                           }
                        }
                     } else {
                        LOG.debug("no adhoc holder found: "
                              + jemhSubDir.getAbsolutePath());
                     }
                  }

                  // HTML mail hands the attachments manager from the context to the body builder,
                  // while the text branch passes null.
                  MailAttachmentsManager attachmentsManager = (MailAttachmentsManager) context.get("attachmentsManager");

                  // Builds the master multipart for the HTML body with the chosen CSS style source
                  // and records referenced attachment ids in attachmentsReferredForTagging.
                  // Session upload parts are appended right after it.
                  masterPart = fMessageMgrUtils.createMimeBodyPart(
                        threadedEmail,
                        null,
                        renderedContent,
                        cssStyleSource,
                        null,
                        false,
                        0,
                        0,
                        false,
                        false,
                        attachmentsManager,
                        attachmentsReferredForTagging, null, false, context);

                  if (adhocInlineAttachments != null) {
                     for (MimeBodyPart aPart : adhocInlineAttachments) {
                        masterPart.addBodyPart(aPart);
                     }
                  }
               } else {
                  // Text mail passes the content in the text position and -1 as style source.
                  masterPart = fMessageMgrUtils.createMimeBodyPart(
                        threadedEmail,
                        null,
                        null,
                        -1,
                        renderedContent,
                        false,
                        0,
                        0,
                        false,
                        false,
                        null, // no attachments manager for text only mails
                        attachmentsReferredForTagging, null, false, context);
               }

               // Every full-size and thumbnail part is appended, including ones never referenced
               // in the body, which keep the disposition they were built with.
               for (MimeBodyPart anAttachment : fullsizeBodyPartMap.values()) {
                  masterPart.addBodyPart(anAttachment);
               }
               for (MimeBodyPart anAttachment : thumbBodyPartMap.values()) {
                  masterPart.addBodyPart(anAttachment);
               }

               // static resource attachments requested through jemhUtils
               staticResourceSentFilenameList.addAll(fMessageMgrUtils.addStaticResourceAttachments(
                     issue,
                     masterPart,
                     jemhUtils));

               // static resource attachments defined by the post function
               if (context.get("staticResources") instanceof String) {
                  String postfunctionDefinedStaticResources = (String) context
                        .get(
                              "staticResources");
                  if (postfunctionDefinedStaticResources != null) {
                     // Example: staticResources "a,b,a" with a script-added additionalAttachments
                     // list [b] attaches only a. Repeats in the post-function list are dropped,
                     // and names the script already attached are removed, so no file is attached
                     // twice.
                     String[] pfStaticResources = postfunctionDefinedStaticResources
                           .split(",");
                     List<String> defaultStaticResources = new ArrayList<String>(
                           pfStaticResources.length);
                     for (String pfStaticResource : pfStaticResources) {
                        if (!defaultStaticResources
                              .contains("" + pfStaticResource)) {
                           defaultStaticResources.add(pfStaticResource);
                        }
                     }
                     // additionalAttachments is compared by exact name against the post-function
                     // entries, which are not trimmed.
                     List<String> scriptAddedStaticResources = jemhUtils
                           .getParams()
                           .get("additionalAttachments");
                     if (scriptAddedStaticResources != null) {
                        defaultStaticResources
                              .removeAll(
                                    scriptAddedStaticResources);
                     }
                     if (!defaultStaticResources.isEmpty()) {
                        staticResourceSentFilenameList.addAll(fMessageMgrUtils.addStaticResourceAttachments(
                              issue,
                              masterPart,
                              defaultStaticResources));
                     }
                  }
               }

               if (LOG.isDebugEnabled()) {
                  LOG.debug("Creating mail queue item:\n"
                        + debugOutput.toString());
               }

               // additional To/Cc addressees added through jemhUtils
               Map<String, List<String>> jemhUtilsParams = jemhUtils.getParams();

               // Additional To addresses from jemhUtils are appended to the Email's current To
               // without repeats. They are applied after the To, Cc and Bcc deduplication above
               // and are not checked against the other headers.
               if (jemhUtilsParams.get("additionalTo") != null) {
                  LOG.debug("applying additional TO:");
                  List<String> emails = mergeAddresses(
                        threadedEmail,
                        "toAddresses",
                        jemhUtilsParams.get("additionalTo"));
                  // setTo is called only when the merged list is non-empty, so an empty list
                  // leaves To unchanged.
                  if (!emails.isEmpty()) {
                     threadedEmail.setTo(
                           fMessageMgrUtils.buildAddressCsv(emails));
                  }
               }

               if (jemhUtilsParams.get("additionalCc") != null) {
                  LOG.debug("applying additional CC:");
                  List<String> emails = mergeAddresses(
                        threadedEmail,
                        "ccAddresses",
                        jemhUtilsParams.get("additionalCc"));
                  if (!emails.isEmpty()) {
                     threadedEmail.setCc(
                           fMessageMgrUtils.buildAddressCsv(emails));
                  }
               }

               // addHeaders receives every jemhUtils param, after the header-script headers were
               // added above.
               fMessageMgrUtils.addHeaders(threadedEmail, jemhUtilsParams);

               // The queue item wraps the finished Email; recordOutboundUsageAndAddToMailQueue
               // counts the send and enqueues it, so actual delivery is left to the mail queue.
               com.atlassian.mail.queue.SingleMailQueueItem smqi = new com.atlassian.mail.queue.SingleMailQueueItem(
                     threadedEmail);

               // Auditing is checked again here, but the tracker holds a source audit entity only
               // if auditing was also on when the method started.
               boolean auditingEnabled = fNotificationEventAuditService
                     .isNotificationSourceAuditingEnabled();

               LOG.debug("Enqueuing message.");

               // records usage and adds the item to the mail queue
               fUsageService.recordOutboundUsageAndAddToMailQueue(smqi, issue);

               if (auditingEnabled) {
                  fNotificationRecipientAuditingService.auditMailQueueItem(
                        smqi,
                        notificationTracker,
                        "default-adhoc");
               }

               // The logged lists and the auto-update input are read back from the Email, so they
               // include the jemhUtils additions.
               String tolist = (threadedEmail.getTo() != null)
                     ? threadedEmail.getTo()
                     : "";
               String cclist = (threadedEmail.getCc() != null)
                     ? threadedEmail.getCc()
                     : "";
               String bcclist = (threadedEmail.getBcc() != null)
                     ? threadedEmail.getBcc()
                     : "";

               LOG.info("Enqueued adhoc mail for issue "
                     + issue.getKey()
                     + ";  To: ["
                     + tolist
                     + "],"
                     + " Cc: ["
                     + cclist
                     + "],"
                     + " Bcc: ["
                     + bcclist
                     + "]");

               //
               // tag any referred attachments
               //
               for (Long attId : attachmentsReferredForTagging) {
                  fActiveObjectsService.createAttachmentTag(
                        attId,
                        JEMHAttachmentTagEntity.JEMHAttachmentTagType.ADHOC);
               }

               // optionally add the recipients to the issue
               boolean isRecipientAutoUpdate = (context
                     .get("recipientAutoUpdate") != null);

               // Runs when recipientAutoUpdate is present with any value. addresseeHandling must
               // then be a String[] of actions, among them toWatcher, toJSDRequestParticipants and
               // toCustomField, which are applied in that order.
               if (isRecipientAutoUpdate) {
                  List<String> addresseeHandling = Arrays
                        .asList(
                              (String[]) context.get("addresseeHandling"));
                  List<String> recipientsToAdd = new ArrayList<String>();
                  // Whitespace is stripped and each list is split on commas, so To, Cc and Bcc
                  // addresses are handled alike.
                  if (tolist.trim().length() > 0) {
                     recipientsToAdd.addAll(splitCsvVal(tolist));
                  }
                  if (cclist.trim().length() > 0) {
                     recipientsToAdd.addAll(splitCsvVal(cclist));
                  }
                  if (bcclist.trim().length() > 0) {
                     recipientsToAdd.addAll(splitCsvVal(bcclist));
                  }

                  LOG.info("Performing autoUpdate on: "
                        + fromStringUserToCsv(recipientsToAdd));

                  // Each address is resolved once: a match goes to jiraUsers, and otherwise the
                  // address string goes to nonJiraUsers.
                  List<ApplicationUser> jiraUsers = new ArrayList<ApplicationUser>();
                  List<String> nonJiraUsers = new ArrayList<String>();

                  // The runtime config recorded for the last processing of this issue is passed to
                  // EMHMailAndUserUtils for the address-to-user lookup.
                  IJEMHRuntimeConfig config = fAuditTrailManager
                        .getConfigForRecentlyUpdatedIssue(
                              issue.getKey());

                  EMHMailAndUserUtils emhUserUtils = new EMHMailAndUserUtils(
                        config);
                  for (String recipient : recipientsToAdd) {
                     ApplicationUser user = emhUserUtils
                           .getUserByEmailStr(recipient);
                     if (user != null) {
                        jiraUsers.add(user);
                     } else {
                        nonJiraUsers.add(recipient);
                     }
                  }

                  // After this step jiraUsers holds only users refused for lacking browse
                  // permission. Users newly watching and users already watching drop out of the
                  // request participant and custom field steps. The newly added watchers go to
                  // origContext as jemAdHochWatcherUsers.
                  if (addresseeHandling.contains("toWatcher")) {
                     Map<String, Object> result = addToWatchers(jiraUsers,
                           issue);
                     jiraUsers = (List<ApplicationUser>) result.get(
                           JIRA_FAILED_USERS);
                     List<ApplicationUser> successfulUsers = (List<ApplicationUser>) result
                           .get(
                                 JIRA_SUCCESSFUL_USERS);
                     if ((successfulUsers != null) && (!successfulUsers.isEmpty())) {
                        origContext.put("jemAdHochWatcherUsers",
                              successfulUsers);
                     }
                  }

                  // existing request participants are kept, only new users
                  // are added
                  if (addresseeHandling.contains("toJSDRequestParticipants")) {
                     // Runs only when the service desk API is available, the project qualifies and
                     // the customer request type is set, checked as the logged-in user. The first
                     // custom field of the request participants type is used.
                     IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
                     if ((jsdApi != null)
                           && (EMHProjectAuthUtils.isJSDProject(issue.getProjectObject()))) {
                        ApplicationUser currentUser = this.fAuthContext.getLoggedInUser();
                        boolean jsdSet = jsdApi.isCustomerRequestTypeSet(issue, currentUser);
                        if (jsdSet) {
                           CustomField requestParticipantsCF = EMHCustomFieldHelper
                                 .getFirstCfOfType(
                                       "com.atlassian.servicedesk:sd-request-participants");
                           if (requestParticipantsCF != null) {
                              IssueInputParameters iip = new IssueInputParametersImpl();

                              LOG.info("Attempting to add jira Users ["
                                    + fromAppUserToCsv(jiraUsers)
                                    + "] to ["
                                    + requestParticipantsCF
                                          .getFieldName()
                                    + "]");
                              // Existing participants are read as a list of users, and anyone
                              // already present is taken out of jiraUsers before submitting.
                              List<ApplicationUser> existingRequestParticipants = (List<ApplicationUser>) issue
                                    .getCustomFieldValue(
                                          requestParticipantsCF);
                              if (existingRequestParticipants != null) {
                                 // only users not already participants are added
                                 for (ApplicationUser user : new ArrayList<ApplicationUser>(
                                       jiraUsers)) {
                                    if (existingRequestParticipants.contains(user)) {
                                       jiraUsers.remove(user);
                                    }
                                 }
                              }

                              if (!jiraUsers.isEmpty()) {
                                 // The field is resubmitted whole: existing participants'
                                 // usernames, then the new ones, joined with ", ". Example:
                                 // existing [u1] and new [u2, u3] give "u1, u2, u3".
                                 String valToSubmit = (existingRequestParticipants != null)
                                       && !existingRequestParticipants.isEmpty()
                                             ? fromAppUserToCsv(existingRequestParticipants)
                                                   + ", "
                                                   + fromAppUserToCsv(
                                                         jiraUsers)
                                             : fromAppUserToCsv(jiraUsers);

                                 LOG.info("Updating ["
                                       + requestParticipantsCF
                                             .getFieldName()
                                       + "] "
                                       + "with value of ["
                                       + valToSubmit
                                       + "]");
                                 iip.addCustomFieldValue(requestParticipantsCF
                                       .getId(),
                                       new String[] { valToSubmit });
                                 // On success the users are stored as
                                 // jemhAdHocRequestParticipantUsers and jiraUsers is emptied, so
                                 // the custom field step gets no Jira users. On failure they stay
                                 // for that step.
                                 boolean isUpdated = submitIssueInputParam(
                                       issue,
                                       iip);
                                 if (isUpdated) {
                                    origContext
                                          .put(
                                                "jemhAdHocRequestParticipantUsers",
                                                new ArrayList<ApplicationUser>(
                                                      jiraUsers));
                                    jiraUsers.clear();
                                 }
                              }
                           }
                        } else {
                           LOG.info(
                                 "Unable to add recipients to Request Participant field as Request type has not been set");
                        }
                     }
                  }

                  if (addresseeHandling.contains("toCustomField")) {
                     // addRecipientsToCF always sets IS_CUSTOM_FIELD_UPDATED, so the unboxing
                     // below reads a value that is present. The user lists are copied to
                     // origContext only when the issue update succeeded.
                     Map<String, Object> response = addRecipientsToCF(
                           context,
                           jiraUsers,
                           nonJiraUsers,
                           issue);
                     if ((Boolean) response.get(IS_CUSTOM_FIELD_UPDATED)) {
                        List<ApplicationUser> jiraUsersAdded = (List<ApplicationUser>) response
                              .get(
                                    JIRA_SUCCESSFUL_USERS);
                        List<String> nonJiraUsersAdded = (List<String>) response
                              .get(
                                    NONJIRA_SUCCESSFUL_USERS);
                        if ((jiraUsersAdded != null) && (!jiraUsersAdded.isEmpty())) {
                           origContext.put(
                                 "jemhAdHocJiraCustomFieldUsers",
                                 jiraUsersAdded);
                        }
                        if ((nonJiraUsersAdded != null) && (!nonJiraUsersAdded.isEmpty())) {
                           origContext.put(
                                 "jemhAdHocNonJiraCustomFieldUsers",
                                 nonJiraUsersAdded);
                        }
                     }
                  }
               } // end autoupdate if

            } else { // sending was inhibited
               String msg = jemhUtils.getInhibitSendingReason() != null
                     ? jemhUtils.getInhibitSendingReason()
                     : "no reason given through $jemhUtils.setInhibitSendingReason(..)";

               LOG.info("Adhoc "
                     + "Mail for [" + issue.getKey()
                     + "] "
                     + "sending was INHIBITED (reason: "
                     + msg
                     + ")");
            }

         }

      } catch (NoRecipientsException | UnhandledException e) {
         // Both are declared exceptions of this method and are rethrown unchanged, so the general
         // catch below does not wrap them.
         throw e;
      } catch (VelocityException ve) {
         // Covers the VelocityException that renderWithRetry throws on error output as well as
         // engine errors. The message names the template set, and when the exception message
         // starts with the velocity manager's exception prefix that message is appended, keeping
         // macro error detail.
         String msg = "Failed to render template #" + templateSetId;

         // include the detail of JEMH velocity macro exceptions
         if (ve.getMessage()
               .startsWith(
                     fVelocityManager.getExceptionMsg())) {
            msg += ". " + ve.getMessage();
         }

         LOG.error(msg + " : " + ve.getLocalizedMessage());
         throw new UnhandledException(msg, ve);
      } catch (Exception e) {
         String msg = "Failed to render template #" + templateSetId;
         LOG.error(msg + " : " + e.getLocalizedMessage());
         throw new UnhandledException(msg, e);
      }
      // Reached only when the try finishes normally. The rendered text (HTML converted to markup,
      // plain text, or wiki source, depending on the path) becomes contentOverride in origContext.
      // It is also set when sending was inhibited, since rendering came first. The transport
      // branch does not set that key.
      String contentForComment = (String) origContext.get(
            "jemhAdHocMessageRenderedText");
      origContext.put("contentOverride", contentForComment);
      if (!nonIssueAttachmentFilenameList.isEmpty()) {
         origContext.put(
               "nonIssueAttachmentsSent",
               nonIssueAttachmentFilenameList);
      }
      if (!staticResourceSentFilenameList.isEmpty()) {
         origContext.put("staticResourceAttachmentsSent",
               staticResourceSentFilenameList);
      }

   }

   /**
    * Removes the text from the last '_' up to the last '.' after it, or to the end when no dot
    * follows, deleting every occurrence of that text in the name. Examples: "img_ab12.png" gives
    * "img.png", "notes_v2" gives "notes", "x_1_1.png" gives "x.png", and a name without '_' is
    * returned unchanged.
    */
   private String cleanupInlineAttachmentFilename(String filename) {
      String currentFilename = filename;

      // removes the last '_' suffix before the extension
      int lastIdx = filename.lastIndexOf("_");
      int lastDot = filename.lastIndexOf(".");
      if (lastIdx > -1) {
         String contentToRemove = (lastDot > lastIdx)
               ? filename.substring(lastIdx, lastDot)
               : filename.substring(lastIdx, filename.length());

         if (contentToRemove != null) {
            currentFilename = filename.replace(contentToRemove, "");
         }
      }
      return currentFilename;
   }

   /**
    * Returns the Email's current To or Cc addresses, split and trimmed, followed by each given
    * address not already among them, keeping order. Example: To "a, b" and [b, c] give [a, b, c].
    * Given addresses are checked only against the current ones, so [c, c] adds c twice. Any other
    * recipientType yields just the given list, and a null Email or type yields an empty list.
    */
   private List<String> mergeAddresses(
         Email threadedEmail,
         String recipientType,
         List<String> addresses) {
      List<String> mergedAddresses = new ArrayList<>();
      if ((threadedEmail != null) && (recipientType != null)) {
         String currentAddresses;

         switch (recipientType) {
         case "toAddresses":
            currentAddresses = threadedEmail.getTo();
            break;
         case "ccAddresses":
            currentAddresses = threadedEmail.getCc();
            break;
         default:
            currentAddresses = null;
         }

         if (currentAddresses != null) {
            String[] currentAddressesArray = EMHStringUtils
                  .splitAndTrim(
                        currentAddresses);
            mergedAddresses.addAll(Arrays.asList(currentAddressesArray));
         }

         if (addresses != null) {
            List<String> validAddresses = new ArrayList<>();
            for (String anAddress : addresses) {
               if (!mergedAddresses.contains(anAddress)) {
                  validAddresses.add(anAddress);
               }
            }
            mergedAddresses.addAll(validAddresses);
         }
      }

      return mergedAddresses;
   }

   /**
    * Builds the Velocity context for an ad hoc render. The two maps are merged with transient vars
    * winning on equal keys, and the issue entry is made a TemplateIssue. Jira's mail body params,
    * the generic context and, when an issue exists, the issue template params and a TemplateIssue
    * are then layered on. Neither input map is modified, although the result may hold the same
    * objects.
    */
   @SuppressWarnings("unchecked")
   @Override
   public Map<String, Object> getContextForAdHocNotification(
         Map<String, Object> origTransientVars,
         Map<String, Object> origContext) {
      Map<String, Object> combined = new HashMap<String, Object>();
      if (origContext != null) {
         combined.putAll(origContext);
      }
      if (origTransientVars != null) {
         combined.putAll(origTransientVars);
      }

      // ensure the issue in the context is a TemplateIssue
      Issue issue;
      // Only the map entry is replaced by the TemplateIssue; the local issue keeps the original
      // object, and the lookups below use it.
      if (!(combined.get("issue") instanceof TemplateIssue)) {
         issue = (Issue) combined.get("issue");
         if (issue != null) {
            TemplateIssue ti = fTemplateIssueFactory
                  .getTemplateIssue(
                        (Issue) combined.get(
                              "issue"));
            combined.put("issue", ti);
         }
      } else {
         issue = (Issue) combined.get("issue");
      }

      // Without an issue one is borrowed so the context can still be built. Projects are walked in
      // the project manager's order, and for each project with issues the keys KEY-1 to KEY-99 are
      // tried. Example: project ABC without ABC-1 but with ABC-2 yields ABC-2. A project whose
      // first 99 keys are all missing is passed over, and if nothing matches, issue stays null.
      // The borrowed issue is not stored under issue, but it feeds the template params below.
      if (issue == null) {
         LOG.debug(
               "No issue found (one is required), for context listing where no live issue is referred, one is located:");

         Iterator<Project> projIterator = ComponentAccessor
               .getProjectManager()
               .getProjectObjects()
               .iterator();
         IssueManager im = ComponentAccessor.getIssueManager();
         while ((issue == null) && (projIterator.hasNext())) {
            Project p = projIterator.next();
            long issueCount = im.getIssueCountForProject(p.getId());
            if (issueCount > 0) {
               // try the first keys of the project
               for (int i = 1; i < 100; i++) {
                  issue = im
                        .getIssueByKeyIgnoreCase(p.getKey() + "-" + i);
                  if (issue != null) {
                     LOG.debug("Snagged issue for context building: " + issue);
                     break;
                  }
               }
            }
         }
      } else {
         LOG.debug("Issue found : " + issue.getKey());

         // if there was a transition comment, make the latest comment of the
         // issue available
         String transientComment = (String) combined.get("comment");
         String userKey = (String) combined.get("actionUserKey");

         // A transition comment arrives as a String. With an acting user it is replaced by the
         // last entry of the issue's comment list, and the string itself is rendered to HTML as
         // htmlComment.
         if ((transientComment != null)
               && (userKey != null)) {
            // An unknown user key leaves the comment string in place and sets no htmlComment.
            ApplicationUser user = fUserManager.getUserByKey(userKey);
            if (user != null) {
               List<Comment> allComments = fCommentManager.getComments(issue);
               if (!allComments.isEmpty()) {
                  // the last one is the latest
                  Comment lastComment = allComments.get(allComments.size() - 1);
                  combined.put("comment", lastComment);
               } else {
                  // An empty comment list means the transition comment was not stored before this
                  // ran; the comment key is removed so templates see no comment.
                  LOG.warn("Comment created on transition by [" + userKey
                        + "] but not found on issue [" + issue.getKey() + "], "
                        + "ensure that JEMH Postfunction is set to fire AFTER "
                        + "transition comment added to issue");
                  combined.remove("comment");
               }
               // render the comment as HTML
               try {
                  JiraRendererPlugin renderer = fRendererManager
                        .getRendererForType("atlassian-wiki-renderer");
                  LOG.info("rendering htmlComment for " + issue
                        .getKey());
                  String html = renderer.render(transientComment,
                        new IssueRenderContext(issue));

                  combined.put("htmlComment", html);

               } catch (Exception e) {
                  // A render failure is only logged, and the context is still built without
                  // htmlComment.
                  LOG.error("Adhoc HTML render fail on "
                        + issue.getKey() + " : "
                        + e.getLocalizedMessage());
               }
            }
         }
      }

      // the user from the context, or the logged in user if none is given
      ApplicationUser remoteAppUser = null;
      // A user value of any other type leaves remoteAppUser null instead of falling back to the
      // logged-in user.
      Object user = combined.get("user");
      if (user instanceof ApplicationUser) {
         remoteAppUser = (ApplicationUser) user;
      } else if (user == null) {
         remoteAppUser = this.fAuthContext.getLoggedInUser();
      }

      // The i18n helper only supplies the locale for IssueTemplateContext.
      I18nHelper i18nBean = fBeanFactory.getInstance(remoteAppUser);

      // getContextParamsBody builds the base mail context from the merged map. The generic context
      // is added over it and then the issue template params, so later layers win on equal keys.
      Map<String, Object> context = JiraMailQueueUtils
            .getContextParamsBody(combined);

      // The generic context is built for the user found above, which may be null.
      Map<String, Object> genericContext = fGenericContextProvider
            .getGenericContext(
                  remoteAppUser);

      // keep an existing jemhUtils
      if ((origContext != null) && (origContext.get("jemhUtils") != null)) {
         // When the caller already supplied jemhUtils, the provider's one is dropped so that the
         // caller's inhibit flags and params are not replaced.
         genericContext.remove("jemhUtils");
      }
      context.putAll(genericContext);

      if (issue != null) {
         // IssueTemplateContext needs an IssueEvent, so one is built from the issue, the transient
         // vars and the user only to obtain the issue template params.
         IssueTemplateContext itc = new IssueTemplateContext(
               i18nBean.getLocale(),
               new IssueEvent(issue,
                     origTransientVars,
                     remoteAppUser,
                     1L),
               this.fTemplateIssueFactory,
               fFieldLayoutManager,
               fRendererManager,
               ComponentAccessor.getUserManager(),
               fJiraDurationUtils,
               fEventTypeManager,
               fDiffViewRenderer,
               fResourceManager,
               fJiraApplicationProperties,
               fBeanFactory,
               fHistoryMetadataManager,
               fHistoryMetadataHelper,
               fDateTimeFormatterFactory);
         context.putAll(itc.getTemplateParams());
         // Set after the template params, so this TemplateIssue takes precedence over any
         // templateIssue value they carry.
         context.put("templateIssue",
               new TemplateIssue(issue,
                     fFieldLayoutManager,
                     fRendererManager,
                     fCustomFieldManager,
                     fJiraDurationUtils,
                     fAggregateTimeTrackingCalculatorFactory));
      }
      // issueRenderContext is added even when issue is null.
      context.put(
            "issueRenderContext",
            new IssueRenderContext(
                  issue));
      // Returns the built context: the merged input maps plus the generic and template parameters.
      return context;
   }

   /**
    * Sends a templated message through a given transport provider when the provider and config are
    * already known. Nothing happens unless both are non-null, and nothing is sent unless the
    * provider returns a config for the id. Failures are logged rather than thrown: render errors
    * return early, and TransportException is caught after the send attempt.
    */
   @Override
   public void sendAdHocTransportMessage(
         IJEMHTransportProvider aTransportProvider,
         Integer transportConfigId,
         Integer templateSetId,
         Map<String, Object> transientVars,
         Map<String, Object> context) {

      if ((aTransportProvider != null) && (transportConfigId != null)) {
         TransportConfigWrapper transportConfig = aTransportProvider.getConfig(
               transportConfigId);

         // rebuild the generic context for the action user
         String userKey = (String) context.get(
               "actionUserKey");
         // The acting user's generic context is added over the given map, which may replace keys
         // such as jemhUtils; the caller's map is modified in place.
         if (userKey != null) {
            ApplicationUser au = this.fUserManager.getUserByKey(userKey);
            Map<String, Object> generic = this.fGenericContextProvider
                  .getGenericContext(au);
            context.putAll(generic);
         }

         // Placeholders remain when neither a template set nor an override supplies a value. With
         // a template set, the text body is preferred when the config's content type is text or
         // unknown, and HTML otherwise; a text config whose set has no text body also falls back
         // to HTML.
         String rawSubject = "no subject";
         String rawContent = "no content";
         if((templateSetId != null)
               && (templateSetId != 0)) {
            // An id that resolves to no cached set leaves the placeholders.
            JEMHTemplateSetEntity cts = this.fJemhTemplateSetManager
                  .getCachedTemplateSetById(templateSetId);
            if (cts != null) {
               if(cts.getSubject() != null) {
                  rawSubject = cts.getSubject();
               }

               IJEMHTransportProvider.TransportContentType contentType = (transportConfig != null)
                     ? transportConfig.getContentType()
                     : null;
               if ((cts.getText() != null)
                     && ((contentType == null)
                           || (contentType == IJEMHTransportProvider.TransportContentType.text))) {
                  rawContent = cts.getText();
               } else if(cts.getHtml() != null) {
                  rawContent = cts.getHtml();
               }

            }
         } else {
            // overrides
            if (context.get("subjectOverride") != null) {
               rawSubject = (String) context
                     .get(
                           "subjectOverride");
            }
            if (context.get("contentOverride") != null) {
               rawContent = (String) context
                     .get(
                           "contentOverride");
            }
         }

         String renderedSubject = null;
         String renderedContent = null;
         if((rawSubject != null)
               || (rawContent != null)) {

            IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
                  .get("jemhUtils");

            String mergedMacros = fActiveObjectsService.getMergedMacros();

            // The subject is rendered first, and a template that inhibits sending during that
            // render stops the method before the body is rendered. Any exception is logged with
            // the transport, config and template set ids, and the method returns without sending.
            try {
               if(rawSubject != null) {
                  renderedSubject = renderWithRetry(templateSetId,
                        mergedMacros + rawSubject,
                        getBaseurl(),
                        context);
                  // All CR and LF characters are removed with one regex before trimming.
                  renderedSubject = renderedSubject
                        .replaceAll(
                              "[\n\r]",
                              "")
                        .trim();

                  // no point rendering content if sending is inhibited
                  if (jemhUtils.isInhibitSending()) {
                     LOG.debug("Workflow/AdHoc Transport notification inhibited during subject render: "
                           + jemhUtils.getInhibitSendingReason());
                     return;
                  }
               }
            } catch (Exception e) {
               LOG.error("Unhandled Exception ("
                     + e.getClass().getName()
                     + ") rendering subject for "
                     + "[transport"
                     + "=" + aTransportProvider.getKey() + ", "
                     + "transportConfigId"
                     + "=" + (transportConfigId != null ? transportConfigId : 0) + ", "
                     + "templateSetId"
                     + "=" + (templateSetId != null ? templateSetId : 0) + "]",
                     e);
               return;
            }

            try {
               if(rawContent != null) {
                  renderedContent = renderWithRetry(templateSetId,
                        mergedMacros + rawContent,
                        getBaseurl(),
                        context);
                  renderedContent = renderedContent.trim();

                  if (jemhUtils.isInhibitSending()) {
                     LOG.debug("Workflow/AdHoc Transport notification inhibited during body render: "
                           + jemhUtils.getInhibitSendingReason());
                     return;
                  }
               }
            } catch (Exception e) {
               LOG.error("Unhandled Exception ("
                     + e.getClass().getName()
                     + ") rendering content for "
                     + "[transport"
                     + "=" + aTransportProvider.getKey() + ", "
                     + "transportConfigId"
                     + "=" + (transportConfigId != null ? transportConfigId : 0) + ", "
                     + "templateSetId"
                     + "=" + (templateSetId != null ? templateSetId : 0) + "]",
                     e);
               return;
            }

            //
            // mail header script
            //
            Map<String, List<String>> params = null;

            // params stays null unless a header script runs. When one does, every jemhUtils param
            // is passed to the transport, while only keys prefixed X-JEMH-ADHOC- are logged.
            String mailHeaderScript = (String) context.get(
                  "mailHeaderScript");

            if (mailHeaderScript != null) {
               // Unlike the subject and body renders, this render has no catch here, so a failure
               // propagates to the caller.
               String headerScriptOutput = renderWithRetry(templateSetId,
                     mergedMacros + mailHeaderScript,
                     getBaseurl(),
                     context);
               headerScriptOutput = headerScriptOutput.trim();
               LOG.debug("Ad hoc mail header script output:\n"
                     + headerScriptOutput);

               params = jemhUtils.getParams();

               if (params != null) {
                  LOG.debug("Ad hoc mail header script generated headers: ");
                  for (Map.Entry<String, List<String>> entry : params
                        .entrySet()) {
                     String aKey = entry.getKey();
                     if (aKey.startsWith("X-JEMH-ADHOC-")) {
                        LOG.debug("header [" + aKey + "] : "
                              + EMHStringUtils.toCSV(entry.getValue()));
                     }
                  }
               } else {
                  LOG.debug("no headers were set");
               }
            }

            // Recipients are split on commas without trimming or dropping blanks, so "a, b" gives
            // [a, " b"].
            String recipients = (String) context.get(
                  "recipients");

            List<String> recipientList = new ArrayList<String>();
            if (recipients != null) {
               String[] asArr = recipients.split(",");
               recipientList.addAll(Arrays.asList(asArr));
            }

            // The config is fetched again and its own id is passed to the provider. A
            // TransportException is logged with a snippet and goes no further.
            TransportConfigWrapper requiredConfig = aTransportProvider.getConfig(
                  transportConfigId);
            if (requiredConfig != null) {
               try {
                  aTransportProvider.sendAdHocMessage(requiredConfig.getConfigId(),
                        renderedSubject,
                        renderedContent,
                        recipientList,
                        params);
               } catch (TransportException te) {
                  LOG.error("Transport Failed with Exception: "
                        + te.getLocalizedMessage()
                        + "\n"
                        + EMHStringUtils.getExceptionSnippet(te),
                        te);
               }
            }
         } else {
            LOG.info("No content to send, empty subject and content");
         }
      }
   }

   /**
    * Reads jira.baseurl from the application properties on each call.
    */
   private String getBaseurl() {
      return (String) fJiraApplicationProperties.getString("jira.baseurl");
   }

   /**
    * Returns "not set" for null; used only for log output.
    */
   private String getNulled(String val) {
      if (val != null) {
         return val;
      } else {
         return "not set";
      }
   }

   /**
    * Builds one MIME part from an uploaded file. The Content-ID is the given id in angle brackets
    * and the filename is MIME-encoded. Inline parts get the cleaned filename and inline
    * disposition, while others keep the raw name as an attachment. Errors are logged and the part
    * is still returned.
    */
   private MimeBodyPart createAdhocUploadedAttachment(
         File rawFile,
         String contentId,
         String mimeType,
         boolean isInline) {

      MimeBodyPart partToAdd = new MimeBodyPart();

      // The cleaned name applies only to inline parts, which matches the name used in their
      // content id.
      String rawFileName = isInline
            ? cleanupInlineAttachmentFilename(rawFile.getName())
            : rawFile.getName();

      try {
         LOG.debug("Adding file: " + rawFileName);
         DataSource fds = new FileDataSource(rawFile);
         partToAdd.setDataHandler(new DataHandler(fds));
         // MimeUtility.encodeText leaves plain ASCII names unchanged and encodes other names as an
         // RFC 2047 encoded word.
         String encodedFilename = MimeUtility
               .encodeText(rawFileName);

         partToAdd.setHeader("Content-ID", "<" + contentId + ">");

         partToAdd.setFileName(encodedFilename);
         partToAdd.setHeader("Content-Type", mimeType);

         if (isInline) {
            partToAdd.setDisposition("inline");

         } else {
            partToAdd.setDisposition("attachment");
         }

         LOG.info("Added file: " + rawFileName
               + " encoded as: " + encodedFilename);
      } catch (Exception e) {
         LOG.error("Unhandled Exception (" + e.getClass().getName()
               + ") during "
               + "createAdhocUploadedAttachment; "
               + "Unable to attach [" + rawFileName + "] "
               + "to mulitpart: "
               + e.getLocalizedMessage(), e);
      }

      return partToAdd;
   }

   // builds attachment parts for the issue attachments selected by id
   private int addAdhocAttachmentsSelected(
         Issue issue,
         List<String> issueAttachments,
         StringBuilder debugOutput,
         int oneup,
         Map<Attachment, MimeBodyPart> attachmentBodyPartMap) {

      // Each requested id is matched against the issue's attachments, and an id that matches none
      // is skipped silently. Long.valueOf throws NumberFormatException for a non-numeric id
      // outside the inner try, so it leaves sendAdHocMessage as an UnhandledException.
      List<Attachment> allIssueAtts = fAttachmentManager.getAttachments(issue);

      for (String attId : issueAttachments) {
         for (Attachment attachment : allIssueAtts) {
            if ((attachment != null) && (attId != null) && Long.valueOf(attId).equals(attachment.getId())) {
               MimeBodyPart toBeAttached = new MimeBodyPart();
               try {
                  debugOutput.append("\nadding file: ")
                        .append(attachment.getFilename());

                  File rawFile = AttachmentUtils
                        .getAttachmentFile(attachment);
                  DataSource fds = new FileDataSource(rawFile);

                  toBeAttached.setDataHandler(new DataHandler(fds));
                  String encodedFilename = MimeUtility
                        .encodeText(attachment
                              .getFilename());
                  // The Content-ID joins, with hyphens, the issue key, a constant marker, the
                  // running counter and the attachment id. oneup++ uses the current value and then
                  // advances it, and the final value is returned for the next helper.
                  toBeAttached.setHeader("Content-ID",
                        "<" + issue.getKey() + "-JEMH"
                              + "-"
                              + (oneup++)
                              + "-" + attachment
                                    .getId()
                              + ">");

                  toBeAttached.setFileName(encodedFilename);
                  toBeAttached
                        .setHeader("Content-Type", attachment
                                    .getMimetype());

                  // Selected attachments start with attachment disposition; the wiki-path cid:
                  // rewrite switches a part to inline when the body references it.
                  toBeAttached.setDisposition("attachment");

                  // kept for later inlining
                  attachmentBodyPartMap.put(attachment, toBeAttached);

                  LOG.info("added file: "
                        + attachment.getFilename()
                        + " " + "encoded as: "
                        + encodedFilename);
               } catch (Exception e) {
                  LOG.error("UnhandledException (" + e.getClass().getName()
                        + ") during "
                        + "addAdhocAttachmentSelecvted;"
                        + " Unable to attach ["
                        + attachment.getFilename() + "] to mulitpart: "
                        + e.getLocalizedMessage(), e);
               }

               // Stops at the first attachment with that id. A repeated id builds a second part,
               // which replaces the first in the map.
               break;
            }
         }
      }
      return oneup;
   }

   /**
    * Replaces attachment and thumbnail URLs in the rendered content with CID
    * references, adding a body part for any referenced attachment that has
    * none yet.
    */
   private String addPostVelocityRenderedImages(
         String baseUrl,
         Issue issue,
         String renderedHtmlVelocity,
         StringBuilder debugOutput,
         int oneup,
         Map<Attachment, MimeBodyPart> attachmentBodyPartMap,
         Map<Attachment, MimeBodyPart> thumbBodyPartMap) {

      // oneup is a local copy, so increments here are not passed back; new parts are handed to the
      // caller through attachmentBodyPartMap.
      String content = renderedHtmlVelocity;
      Collection<Attachment> attachments = issue.getAttachments();

      try {
         for (Attachment anAtt : attachments) {
            long id = anAtt.getId();

            // Example for attachment 10100 named "a b.png": the thumbnail URL is
            // /secure/thumbnail/10100/_thumb_10100.png and the full URL is
            // /secure/attachment/10100/10100_a+b.png.
            String rawThumbUrlStr = "/secure/thumbnail/" + id + "/_thumb_" + id
                  + ".png";

            String rawFullUrlStr;
            try {
               String encodedAttName = URIUtil.encodeQuery(
                     anAtt.getFilename().replaceAll(" ", "+"));
               rawFullUrlStr = "/secure/attachment/" + id + "/" + id + "_"
                     + encodedAttName;
            } catch (URIException ue) {
               // If encoding fails, the raw filename is used in the URL.
               LOG.error("Unable to encode filename in UTF-8: "
                     + anAtt.getFilename()
                     + ", defaulting to just the text - may not work");
               rawFullUrlStr = "/secure/attachment/" + id + "/" + id + "_"
                     + anAtt.getFilename();
            }

            // absolute URLs are checked first
            String attUrlStr = null;
            // The absolute form is checked first so that its replacement includes the base URL;
            // the relative form is replaced only when the absolute one is absent. Example: with
            // base B, B/secure/attachment/… becomes cid:… rather than B followed by cid:….
            if (content.contains(baseUrl + rawFullUrlStr)) {
               attUrlStr = baseUrl + rawFullUrlStr;
            } else if (content.contains(rawFullUrlStr)) {
               attUrlStr = rawFullUrlStr;
            }

            if (attUrlStr != null) {
               // An attachment that already has a part reuses that part's Content-ID without angle
               // brackets, so the file is attached once.
               if (attachmentBodyPartMap.containsKey(anAtt)) {
                  // a body part already exists for the attachment
                  String rawCid = attachmentBodyPartMap.get(anAtt)
                        .getContentID();
                  String refCid = "cid:" + rawCid.substring(1,
                        rawCid.length() - 1);
                  content = content.replace(attUrlStr, refCid);
               } else {
                  MimeBodyPart toBeAttached = new MimeBodyPart();
                  try {
                     debugOutput.append("\nadding inlined-image: ")
                           .append(anAtt.getFilename());

                     File rawFile = AttachmentUtils.getAttachmentFile(anAtt);
                     DataSource fds = new FileDataSource(rawFile);

                     toBeAttached.setDataHandler(new DataHandler(fds));
                     String encodedFilename = MimeUtility.encodeText(
                           anAtt.getFilename());
                     toBeAttached.setHeader(
                           "Content-ID",
                           "<" + issue.getKey() + "-JEMH" + "-" + (oneup++)
                                 + "-"
                                 + anAtt.getId() + ">");

                     toBeAttached.setFileName(encodedFilename);
                     toBeAttached.setHeader("Content-Type", anAtt.getMimetype());

                     // only images are inlined
                     if ((anAtt.getMimetype() != null)
                           && (anAtt.getMimetype().toLowerCase()
                                 .startsWith("image"))) {
                        // New parts are inline only for image MIME types, compared ignoring case;
                        // other files referenced by URL are sent as attachments.
                        toBeAttached.setDisposition("inline");
                     } else {
                        toBeAttached.setDisposition("attachment");
                     }

                     attachmentBodyPartMap.put(anAtt,
                           toBeAttached);
                     String refCid = "cid:"
                           + toBeAttached
                                 .getContentID()
                                 .substring(1,
                                       toBeAttached.getContentID()
                                             .length()
                                             - 1);
                     content = content.replace(attUrlStr, refCid);

                     LOG.info("replaced absolute attachment URI with inlined "
                           + "content: "
                           + anAtt.getFilename() + " encoded as: "
                           + encodedFilename);
                  } catch (Exception e) {
                     LOG.error("Unhandled Exception (" + e.getClass().getName() + ") "
                           + "Unable to attach [" + anAtt.getFilename() + "] "
                           + "to mulitpart: " + e.getLocalizedMessage(), e);
                  }

               }
            }

            // Thumbnail URLs are replaced only when the wiki scan already made a thumbnail part;
            // no thumbnail part is created here.
            if (thumbBodyPartMap.containsKey(anAtt)) {
               String rawCid = thumbBodyPartMap.get(anAtt)
                     .getContentID();
               String refCid = "cid:"
                     + rawCid.substring(1,
                           rawCid.length()
                                 - 1);
               content = content.replace(rawThumbUrlStr,
                     refCid);
            }

         }
      } catch (MessagingException me) {
         // getContentID can throw MessagingException, which ends the whole loop and returns the
         // content as replaced so far.
         LOG.error("unexpected problem inlining images "
               + "from velocity rendered HTML");
      }
      return content;
   }

   /**
    * Builds inline parts for images referenced as !file! in the wiki markup
    * (thumbnails for |thumbnail) and attachment parts for files referenced as
    * [^file].
    */
   private int addAdhocInlineAttachmentsFromWikiMarkup(
         Issue issue,
         String rawContent,
         StringBuilder debugOutput,
         int oneup,
         Map<Attachment, MimeBodyPart> attachmentBodyPartMap,
         Map<Attachment, MimeBodyPart> thumbBodyPartMap) {
      try {
            // An image reference is '!', a name of letters, digits, _ - + or =, a '.', an
            // extension of at least three letters, optional '|' options, and a closing '!'; group
            // 2 is the filename. Example: "!shot.png|thumbnail!" gives shot.png with the thumbnail
            // option, while "!a.gz!" does not match because its extension has two letters.
            Pattern wikiImagePattern = Pattern
                  .compile(
                        "[\\!]"
                              + "(([A-Za-z0-9_\\-+=]+[\\.][A-Za-z]{3,})(|\\|[a-z0-9, =]+))"
                              + "[\\!]",
                        Pattern.UNICODE_CASE |
                        Pattern.DOTALL |
                        Pattern.MULTILINE |
                        Pattern.CASE_INSENSITIVE);

            // TimeLimitedMatcherFactory bounds the time spent matching; a timeout ends the scan
            // with a warning and keeps the parts already built.
            Matcher wikiImageMatcher = TimeLimitedMatcherFactory.matcher(
                  wikiImagePattern,
                  Pattern.quote(rawContent));
            while (wikiImageMatcher
                  .find()) {
               String fullMatch = wikiImageMatcher.group();
               LOG.debug("Full match: "
                     + fullMatch);
               String filename = wikiImageMatcher.group(2);

               LOG.debug("Filename: "
                     + filename);
               // The attachment list is fetched again for each match, and the first attachment
               // whose filename equals the reference exactly, case included, is used.
               List<Attachment> allIssueAtts = fAttachmentManager.getAttachments(
                     issue);

               for (Attachment attachment : allIssueAtts) {
                  LOG.debug("Checking: "
                        + attachment.getFilename()
                        + " == " + filename);
                  if ((attachment != null) && (filename != null)) {
                     if (attachment.getFilename().equals(filename)) {
                        LOG.debug("Matched: "
                              + filename);

                        MimeBodyPart toBeAttached = new MimeBodyPart();
                        try {
                           debugOutput
                                 .append("\nadding wiki-inlined-image: ")
                                 .append(attachment.getFilename());

                           String encodedFilename = MimeUtility
                                 .encodeText(attachment
                                       .getFilename());

                           // Without the thumbnail option the full file is attached inline and
                           // mapped as a full-size part. With it, the thumbnail file becomes an
                           // inline part whose Content-ID ends in -thumb and whose filename gets a
                           // thumb_ prefix, while the attachment's own MIME type is kept. No
                           // thumbnail file means no part.
                           if (!fullMatch.contains("|thumbnail")) {
                              File rawFile = AttachmentUtils
                                    .getAttachmentFile(attachment);

                              DataSource dataSource = new FileDataSource(rawFile);

                              toBeAttached
                                    .setHeader(
                                          "Content-ID",
                                          "<"
                                                + issue.getKey()
                                                + "-JEMH" + "-"
                                                + (oneup++)
                                                + "-" + attachment
                                                      .getId()
                                                + ">");

                              toBeAttached.setFileName(encodedFilename);
                              toBeAttached.setDataHandler(new DataHandler(dataSource));
                              toBeAttached.setHeader(
                                    "Content-Type",
                                    attachment.getMimetype());

                              toBeAttached.setDisposition("inline");

                              attachmentBodyPartMap.put(attachment,
                                    toBeAttached);
                           } else {
                              File attachmentFile = fMessageMgrUtils
                                    .getThumbnailFile(
                                          attachment);
                              if (attachmentFile != null) {
                                 DataSource dataSource = new FileDataSource(attachmentFile);

                                 toBeAttached.setHeader(
                                       "Content-ID",
                                       "<"
                                             + issue.getKey()
                                             + "-JEMH"
                                             + "-"
                                             + (oneup++)
                                             + "-"
                                             + attachment
                                                   .getId()
                                             + "-thumb"
                                             + ">");

                                 toBeAttached.setFileName("thumb_" + encodedFilename);
                                 toBeAttached
                                       .setDataHandler(new DataHandler(dataSource));
                                 toBeAttached.setHeader(
                                       "Content-Type",
                                       attachment.getMimetype());

                                 toBeAttached.setDisposition("inline");

                                 thumbBodyPartMap.put(
                                       attachment,
                                       toBeAttached);

                              }

                           }

                           LOG.info("added file: " + attachment
                                 .getFilename()
                                 + " encoded as: "
                                 + encodedFilename);
                        } catch (Exception e) {
                           LOG.error("Unhandled Exception during "
                                 + "addAdhocInlineAttachmentsFromWikiMarkup; "
                                 + "Unable to attach [" + attachment
                                       .getFilename()
                                 + "] to mulitpart: "
                                 + e.getLocalizedMessage(), e);
                        }

                        break;
                     }
                  }
               }
            }

            // linked attachments: [^file]
            wikiImagePattern = Pattern.compile("\\[\\^([A-Za-z0-9_]+\\.[A-Za-z]+)\\]",
                  Pattern.UNICODE_CASE |
                  Pattern.DOTALL |
                  Pattern.MULTILINE |
                  Pattern.CASE_INSENSITIVE);
            // Uses the same pattern as WIKI_MARKUP_LINKED_ATTACHMENT_REGEXP, and group 1 is the
            // filename. "[^log_1.txt]" gives log_1.txt, while names with '-' or spaces do not
            // match.
            wikiImageMatcher = TimeLimitedMatcherFactory.matcher(
                  wikiImagePattern,
                  Pattern.quote(rawContent));
            while (wikiImageMatcher.find()) {
               String fullMatch = wikiImageMatcher.group();
               LOG.debug("Full match: "
                     + fullMatch);
               String filename = wikiImageMatcher.group(1);

               List<Attachment> allIssueAtts = fAttachmentManager.getAttachments(
                     issue);
               // Unlike the image loop there is no break, so every issue attachment with that
               // exact filename gets a part. A file also referenced as an image is remapped to
               // this attachment-disposition part, and the earlier inline part leaves the map.
               for (Attachment attachment : allIssueAtts) {
                  LOG.debug("Checking: "
                        + attachment.getFilename()
                        + " == " + filename);
                  if ((attachment != null) && (filename != null)) {
                     String attachmentFilename = attachment.getFilename();
                     if (attachmentFilename.equals(filename)) {
                        LOG.debug("Matched: " + filename);

                        MimeBodyPart toBeAttached = new MimeBodyPart();
                        try {
                           debugOutput.append("\nadding wiki-attached file: ")
                                 .append(attachment.getFilename());

                           File rawFile = AttachmentUtils
                                 .getAttachmentFile(attachment);

                           DataSource fds = new FileDataSource(rawFile);

                           toBeAttached.setDataHandler(new DataHandler(fds));
                           String encodedFilename = MimeUtility
                                 .encodeText(attachment
                                       .getFilename());
                           toBeAttached.setHeader("Content-ID",
                                 "<" + issue.getKey() + "-JEMH"
                                       + "-"
                                       + (oneup++)
                                       + "-"
                                       + attachment.getId()
                                       + ">");

                           toBeAttached.setFileName(encodedFilename);
                           toBeAttached.setHeader("Content-Type",
                                 attachment
                                       .getMimetype());

                           toBeAttached.setDisposition("attachment");

                           // kept for later inlining
                           attachmentBodyPartMap.put(attachment,
                                 toBeAttached);

                           LOG.info("added file: "
                                 + attachment
                                       .getFilename()
                                 + " encoded as: "
                                 + encodedFilename);
                        } catch (Exception e) {
                           LOG.error("Unhandled Exception during "
                                 + "addAdhocInlineAttachmenstFromWikiMarkup; "
                                 + "Unable to attach ["
                                 + attachment.getFilename()
                                 + "] to multipart: "
                                 + e.getLocalizedMessage(), e);

                        }
                     }
                  }
               }

            }
      } catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
         // A timeout or any other exception only logs a warning, and the returned counter includes
         // the parts built before it.
         LOG.warn("Timeout evaluating regular expression", e);
      } catch (Exception e) {
         LOG.warn("Exception evaluating regular expression", e);
      }
      return oneup;
   }

   // adds the Jira users and the email addresses to the configured recipient
   // custom fields, skipping those already present
   @SuppressWarnings("unchecked")
   private Map<String, Object> addRecipientsToCF(Map<String, Object> context,
         List<ApplicationUser> jiraUsers,
         List<String> nonJiraUsers,
         Issue issue) {
      // Field ids come from the context keys jiraUserRecipientField and nonjiraUserRecipientField.
      // Both updates go into one IssueInputParameters and are submitted as one validated update,
      // which happens even when nothing was added.
      Map<String, Object> response = new HashMap();
      boolean isUpdated = false;

      String jiraUserCF = (String) context.get("jiraUserRecipientField");
      String nonJiraUserCF = (String) context.get("nonjiraUserRecipientField");

      IssueInputParameters iip = new IssueInputParametersImpl();

      // A missing jiraUserRecipientField, or an id with no custom field, skips the user field.
      CustomField jiraCF = (jiraUserCF != null)
            ? fCustomFieldManager.getCustomFieldObject(jiraUserCF)
            : null;
      if (!jiraUsers.isEmpty() && (jiraCF != null)) {
         LOG.info("Attempting to add jira Users ["
               + fromAppUserToCsv(jiraUsers)
               + "] to ["
               + jiraCF.getFieldName() + "]");
         // usersToSubmit is the same list object as jiraUsers, so removing users already in the
         // field also shortens the caller's list.
         List<ApplicationUser> usersToSubmit = jiraUsers;
         List<ApplicationUser> existingUsers = (List<ApplicationUser>) issue
               .getCustomFieldValue(jiraCF);
         if (existingUsers != null) {
            // only users not already in the field are added
            for (ApplicationUser user : new ArrayList<ApplicationUser>(jiraUsers)) {
               if (existingUsers.contains(user)) {
                  usersToSubmit.remove(user);
               }
            }
         }

         if (!usersToSubmit.isEmpty()) {
            // The user field is resubmitted whole as usernames, existing first and new after.
            // Example: existing [u1] and new [u2] give "u1, u2".
            String valToSubmit = (existingUsers != null)
                  && !existingUsers.isEmpty()
                        ? fromAppUserToCsv(existingUsers) + ", "
                              + fromAppUserToCsv(usersToSubmit)
                        : fromAppUserToCsv(usersToSubmit);

            LOG.info("Updating [" + jiraCF.getFieldName() + "] "
                  + "with value of ["
                  + valToSubmit
                  + "]");
            iip.addCustomFieldValue(jiraUserCF,
                  new String[] { valToSubmit });

            response.put(JIRA_SUCCESSFUL_USERS,
                  usersToSubmit);
         }

      } else {
         LOG.info("No Jira Users left to add to [" + jiraUserCF + "]");
      }

      // An address is skipped when the existing text value contains it, ignoring case, so a
      // substring also counts: an existing "xab, c" skips "ab". New addresses are appended after
      // ", ", e.g. "xab" plus [d] gives "xab, d".
      if (!nonJiraUsers.isEmpty()) {
         // addresses already contained in the field value are skipped
         CustomField nonJiraCF = fCustomFieldManager.getCustomFieldObject(nonJiraUserCF);
         if (nonJiraCF != null) {
            LOG.info("Attempting to add email Users ["
                  + fromStringUserToCsv(nonJiraUsers)
                  + "] to ["
                  + nonJiraCF.getFieldName() + "]");
            // The non-Jira field's value is read as a String.
            String existingVal = (String) issue
                  .getCustomFieldValue(nonJiraCF);
            if ((existingVal != null) && (existingVal.trim().length() > 0)) {
               for (String user : new ArrayList<String>(nonJiraUsers)) {
                  if (existingVal.toLowerCase().contains(user.toLowerCase())) {
                     nonJiraUsers.remove(user);
                  }
               }
            }

            if (!nonJiraUsers.isEmpty()) {
               String valToSubmit = (existingVal != null) ? existingVal + ", " : "";
               valToSubmit += fromStringUserToCsv(nonJiraUsers);

               LOG.info(
                     "Updating [" + nonJiraCF.getFieldName() + "] with [" + valToSubmit
                           + "]");
               iip.addCustomFieldValue(nonJiraUserCF,
                     new String[] { valToSubmit });

               response.put(NONJIRA_SUCCESSFUL_USERS,
                     nonJiraUsers);
            }
         }
      } else {
         LOG.info("No email users present to add to [" + nonJiraUserCF + "]");
      }

      try {
         // A submission failure is logged and leaves IS_CUSTOM_FIELD_UPDATED false. The success
         // lists may still be in the map, but the caller reads them only when the flag is true.
         isUpdated = this.submitIssueInputParam(issue, iip);
      } catch (Exception e) {
         LOG.error("Unhandled Exception during send AdHoc Notification" + e.getLocalizedMessage(),
               e);
      }

      response.put(IS_CUSTOM_FIELD_UPDATED, isUpdated);

      return response;
   }

   /**
    * Converts a list of users to a list of their user names, delimited by ", "
    * 
    * @param jiraUsers
    * @return the user names as a comma separated String
    */
   private String fromAppUserToCsv(List<ApplicationUser> jiraUsers) {
      // Example: users with usernames u1 and u2 give "u1, u2"; an empty list gives "".
      Iterator<ApplicationUser> iterator = jiraUsers.iterator();
      String csvVal = "";

      while (iterator.hasNext()) {
         ApplicationUser user = iterator.next();
         String valToConcat = user.getUsername();
         csvVal += valToConcat;
         if (iterator.hasNext()) {
            csvVal += ", ";
         }
      }
      return csvVal;
   }

   /**
    * Joins a list of Strings, delimited by ", "
    * 
    * @param jiraUsers
    * @return the values as a comma separated String
    */
   private String fromStringUserToCsv(List<String> jiraUsers) {
      // Example: [a, b, c] gives "a, b, c"; an empty list gives "".
      Iterator<String> iterator = jiraUsers.iterator();
      String csvVal = "";
      while (iterator.hasNext()) {
         String user = iterator.next();
         csvVal += user;
         if (iterator.hasNext()) {
            csvVal += ", ";
         }
      }
      return csvVal;
   }

   /**
    * Validates, then applies the update as the logged-in user with DO_NOT_DISPATCH, so no issue
    * event is fired, and with the mail flag false. Returns true only when both validation and
    * update succeed. Errors are logged at debug level as a numbered list, e.g. "1) x, 2) y", where
    * the number advances only when another message follows.
    */
   private boolean submitIssueInputParam(Issue issue, IssueInputParameters iip) {
      boolean isUpdated = false;
      ApplicationUser currentUser = this.fAuthContext.getLoggedInUser();
      com.atlassian.jira.bc.issue.IssueService issueService = ComponentAccessor
            .getIssueService();

      com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult validationResult = issueService
            .validateUpdate(
                  currentUser,
                  issue.getId(),
                  iip);

      if (validationResult.isValid()) {
         com.atlassian.jira.bc.issue.IssueService.IssueResult issueResult = issueService
               .update(
                     currentUser,
                     validationResult,
                     EventDispatchOption.DO_NOT_DISPATCH,
                     false);
         if (issueResult.isValid()) {
            isUpdated = true;
            LOG.info("Issue has been updated successfully");
         } else {
            LOG.debug("AdHoc adding recipient during update failed");

            StringBuilder sb = new StringBuilder();
            ErrorCollection errors = issueResult.getErrorCollection();

            int idx = 1;
            for (Iterator<String> errorIterator = errors.getErrorMessages().iterator(); errorIterator
                  .hasNext();) {
               sb.append(idx)
                     .append(") ")
                     .append(errorIterator.next());
               if (errorIterator.hasNext()) {
                  sb.append(", ");
                  idx++;
               }
            }

            LOG.debug("failed to update the issue ["
                  + issue.getKey()
                  + "] ; Errors - "
                  + sb.toString());
         }
      } else {
         LOG.debug("AdHoc adding recipient during validation failed");

         StringBuilder sb = new StringBuilder();
         ErrorCollection errors = validationResult.getErrorCollection();

         int idx = 1;
         for (Iterator<String> errorIterator = errors.getErrorMessages().iterator(); errorIterator
               .hasNext();) {
            sb.append(idx)
                  .append(") ")
                  .append(errorIterator.next());
            if (errorIterator.hasNext()) {
               sb.append(", ");
               idx++;
            }
         }

         LOG.debug("failed to validate the issue ["
               + issue.getKey()
               + "] ; Errors - "
               + sb.toString());
      }
      return isUpdated;
   }

   /**
    * Adds the users not yet watching the issue as watchers if they have browse
    * permission.
    * 
    * @param users
    * @param issue
    * @return the users added and the users lacking permission
    */
   private Map<String, Object> addToWatchers(List<ApplicationUser> users,
         Issue issue) {
      Map<String, Object> mapRet = new HashMap<String, Object>();
      List<ApplicationUser> failedUsers = new ArrayList<ApplicationUser>();
      List<ApplicationUser> successfulUsers = new ArrayList<ApplicationUser>();

      // Users already watching go into neither list, so after this step they vanish from the
      // caller's jiraUsers. Permission is checked as BROWSE_PROJECTS on the issue.
      for (ApplicationUser user : users) {
         if (!fWatcherManager.isWatching(user, issue)) {
            if (fPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS,
                  issue,
                  user)) {
               this.fWatcherManager.startWatching(user, issue);
               successfulUsers.add(user);
               LOG.info("User ["
                     + user.getEmailAddress()
                     + "] should start watching the issue ["
                     + issue.getKey() + "]");
            } else {
               failedUsers.add(user);
               LOG.info("User ["
                     + user.getEmailAddress()
                     + "] does not have BROWSE PERMISSIONS, "
                     + "will not be added to watchers on ["
                     + issue.getKey() + "]");
            }
         }
      }

      mapRet.put(JIRA_FAILED_USERS,
            failedUsers);
      mapRet.put(JIRA_SUCCESSFUL_USERS,
            successfulUsers);

      return mapRet;
   }

   // splits a comma separated value, removing all whitespace
   private List<String> splitCsvVal(String val) {
      // Example: " a, b ,c" gives [a, b, c], and an empty string gives [""]. The list from
      // Arrays.asList is fixed-size, so it can be read or passed to addAll but not grown.
      return Arrays.asList(val.replaceAll("\\s", "").split(","));
   }

   /**
    * Renders the macros plus template through the velocity manager and retries while the output
    * still contains the literal #jemhRenderValidationTestMacro() call, up to
    * IJEMHMessageManager.MAX_RENDER_RETRY attempts. Output starting with the fixed error text
    * raises VelocityException at once, without a retry.
    */
   public synchronized String renderWithRetry(
         int templateSetId,
         String macroAndContent,
         String baseUrl,
         Map<String, Object> context) {
      int retryCount = 0;
      String content;
      boolean hasRenderedMacroContentConsumed;

      do {
         // Each attempt renders the full text again with the same context, so template side
         // effects on context objects such as jemhUtils can happen more than once.
         content = this.fVelocityManager.getEncodedBodyForContent(
               macroAndContent,
               baseUrl,
               context).trim();

         // Output that starts with this fixed error text counts as a failed render: it is logged
         // and thrown as VelocityException instead of being returned as content.
         if (content.startsWith("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug.")) {
            LOG.error("RENDER FAIL for "
                  + "TemplateSet ID #" + templateSetId + " : " + content);
            throw new VelocityException(content);
         }

         // an unrendered validation macro means the macros failed to render
         hasRenderedMacroContentConsumed = (!content
               .contains("#jemhRenderValidationTestMacro()"));
         if (!hasRenderedMacroContentConsumed) {
            LOG.info("TemplateSetId "
                  + templateSetId
                  + " --\n"
                  + "Velocity re-render required, "
                  + "macros failed to render.\n--\n");
         }
      } while ((!hasRenderedMacroContentConsumed) && ((++retryCount) < IJEMHMessageManager.MAX_RENDER_RETRY));

      // A successful attempt ends the loop before the increment, so retryCount reaches the limit
      // only when every attempt failed. Example with a limit of 3: fail, fail, fail leaves
      // retryCount at 3 and the marker is stripped, while fail, fail, success leaves 2 and the
      // content is returned as rendered.
      if (retryCount >= IJEMHMessageManager.MAX_RENDER_RETRY) {
         content = content
               .replaceAll("#jemhRenderValidationTestMacro()",
                     "")
               .trim();
         LOG.error("After invoking velocityMangaer.getEncodedBodyForContent() "
               + retryCount
               + " times, it still didnt render "
               + "the macros (#jemhRenderValidationTestMacro"
               + " still found) - sorry (we have removed the macro name from the email "
               + "content), please see "
               + "https://kb.example/wiki/render-macros for workaround");
      }

      return content;
   }

   /**
    * Renders a template for an issue event into a TransportMessageBean. The message is set only
    * when no template inhibited sending; otherwise the inhibited flag and reason are set instead.
    * A render failure is logged and an empty bean is returned, and type is used only in that log.
    */
   @Override
   public TransportMessageBean createTransportMessage(String templateText,
         String type,
         IssueEvent issueEvent) {
      Map<String, Object> context = fMessageMgrUtils
            .getContextForIssue(issueEvent,
                  this.fGenericContextProvider);

      TransportMessageBean bean = new TransportMessageBean();
      try {
         String mergedMacros = fActiveObjectsService.getMergedMacros();
         String message = renderWithRetry(0,
               mergedMacros + templateText,
               fJiraApplicationProperties.getString("jira.baseurl"),
               context);

         IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) context
               .get("jemhUtils");
         // The inhibit flag is read from the jemhUtils in the context built for this event, after
         // rendering.
         if (!jemhUtils.isInhibitSending()) {
            bean.setMessage(message.trim());
         } else {
            bean.setInhibited(true);
            bean.setInhibitedReason(jemhUtils.getInhibitSendingReason());
         }
      } catch (VelocityException ve) {
         LOG.error("VelocityException during "
               + "createTransportMessage; Failed to render issue event ["
               + issueEvent.getEventTypeId() + "] for issue ["
               + issueEvent.getIssue().getKey() + "] "
               + "with template type ["
               + type + "] ", ve);

      }
      return bean;
   }

   /**
    * Renders a template in a single attempt, without the retry check, against the logged-in user's
    * generic context with a TemplateIssue under issue. Returns null when rendering throws
    * VelocityException, and type is not used.
    */
   @Override
   public String createTransportMessage(String templateText,
         String type,
         Issue issue) {
      ApplicationUser currentUser = this.fAuthContext.getLoggedInUser();
      Map<String, Object> context = fGenericContextProvider
            .getGenericContext(currentUser);
      context.put("issue",
            ComponentAccessor.getComponentOfType(TemplateIssueFactory.class)
                  .getTemplateIssue(
                        issue));
      String message = null;
      try {
         String mergedMacros = fActiveObjectsService.getMergedMacros();
         message = fVelocityManager.getEncodedBodyForContent(
               mergedMacros + templateText,
               fJiraApplicationProperties.getString("jira.baseurl"),
               context);
         message = message.trim();
      } catch (VelocityException ve) {
         LOG.error("VelocityException during createTransportMessage; Failed to render "
               + "transport message for issue ["
               + issue.getKey() + "]", ve);

      }
      return message;
   }

}
