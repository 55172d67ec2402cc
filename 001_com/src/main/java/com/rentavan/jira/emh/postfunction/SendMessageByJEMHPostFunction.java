/*
 * Workflow post function that, when support for the add-on is enabled, turns its configured
 * arguments into a notification context and sends the message by email, by a pluggable transport,
 * or both. execute checks the cached enable flag and passes the transition's transient variables
 * and the argument map to handle. handle resolves the sender and reply-to values, the subject,
 * content, content type, transport config and template set, and writes each back into that same
 * map. It then gathers attachment ids and calls the email path when transportConfigId is 0 and the
 * transport path when a transportKey is configured. Attachments these paths send are tagged as
 * POST_FUNCTION, and the recent-selection and transport paths skip attachments that already carry
 * that tag.
 */
package com.rentavan.jira.emh.postfunction;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.integration.beans.PostFunctionConfigBean;
import com.rentavan.jira.emh.cf.JEMHTransitionAttachmentsCustomField;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.adhoc.AdHocCommentBuilder;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHTransportQueueManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.NoRecipientsException;
import com.rentavan.jira.emh.service.UnhandledException;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Holds injected services plus a cached enable flag; the flag fields are instance state shared by
 * every execute call on the same instance.
 */
public class SendMessageByJEMHPostFunction implements FunctionProvider {

  private static final Logger LOG = Logger.getLogger(SendMessageByJEMHPostFunction.class);
  /**
   * Key of the transition's transient variables that holds the list of ChangeItemBean records made
   * during the transition, read for attachment and custom field changes.
   */
  private static final String CHANGE_ITEMS = "changeItems";
  
  /**
   * Time of the last enable check, compared against ENABLE_TTL in shouldDisplay; at 0 the
   * condition there is always true, so isSupportEnabled is queried on that call.
   */
  private long                      fLastTested = 0;
  /**
   * 600 seconds times 1000 gives 600,000 ms, the ten minute window used by shouldDisplay.
   */
  private static final long         ENABLE_TTL  = (600 * 1000L); // 10 mins
  /**
   * Last answer from the support check, returned by shouldDisplay; it starts false and is also set
   * false whenever the check throws.
   */
  private boolean                   fEnabled    = false;

  private final IJEMHAdhocMessageManager  fAdhocManager;
  private final JEMHSupport                  fLicenseSupport;
  private final AttachmentManager         fAttachmentManager;
  private final AdHocCommentBuilder       fCommentBuilder;
  private final CustomFieldManager        fCustomFieldManager;
  private final IssueService              fIssueService;
  private final UserManager               fUserManager;
  private final IJEMHActiveObjectService         fAos;
  private final JEMHModuleFactory                   fJEMHModuleFactory;
  private final IJEMHTransportQueueManager        fTransportQueue;
  private final IJEMHTemplateManager              fTemplateManager;
  private final APIAccessor                     fApiAccessor;
  private final JEMHDataService                    fJemhDataService;
  private final IJEMHCacheManager                 fCacheManager;
  private final MessageMgrUtils fMessageMgrUtils;
  private final IJEMHGenericContextProvider fContextProvider;
  private final IJEMHAttachmentFixer fAttachmentFixer;
  
  
  /**
   * Most arguments are stored as given; the data accessor, license manager and static accessor are
   * used only to build the JEMHSupport instance, and the plugin accessor only to build the module
   * factory that lists transport providers.
   */
  public SendMessageByJEMHPostFunction(IJEMHActiveObjectService aos,
      JEMHDataService jemhDataService,
      JiraDataAccessor jdAccessor,
      IJEMHAdhocMessageManager adhocManager,
      AttachmentManager am,
      AdHocCommentBuilder acb,
      CustomFieldManager cfm,
      IssueService is,
      PluginAccessor pa,
      PluginLicenseManager plm,
      IJEMHTransportQueueManager transportQueue,
      IJEMHTemplateManager templateManager,
      APIAccessor apiAccessor,
      IJEMHCacheManager cacheManager,
      IJEMHAttachmentFixer attachmentFixer,
      JemhStaticAccessor jemhStaticAccessor,
      MessageMgrUtils messageMgrUtils,
      IJEMHGenericContextProvider contextProvider) {
    this.fAos                 = aos;
    this.fLicenseSupport   = new JEMHSupport(aos,jemhDataService,jdAccessor,plm,jemhStaticAccessor.getVelocityManager());  
    this.fJemhDataService  = jemhDataService;
    this.fAdhocManager        = adhocManager;
    this.fAttachmentManager   = am;
    this.fCommentBuilder      = acb;
    this.fCustomFieldManager  = cfm;
    this.fIssueService        = is;
    // The user manager is taken from ComponentAccessor rather than from the constructor, and is
    // used only to resolve the acting user when clearing the transition attachments field.
    this.fUserManager = ComponentAccessor.getUserManager();
    this.fJEMHModuleFactory                = new JEMHModuleFactory(pa);
    this.fTransportQueue      = transportQueue;
    this.fTemplateManager     = templateManager;
    this.fApiAccessor         = apiAccessor; 
    this.fCacheManager        = cacheManager;
    this.fAttachmentFixer     = attachmentFixer;
    this.fMessageMgrUtils     = messageMgrUtils;
    this.fContextProvider     = contextProvider;  
  }
  
  
  /**
   * Workflow entry point; every exception from the check or from handle is logged and swallowed
   * here, so a failure in this post function does not propagate to the transition that runs it.
   */
  public final void execute(Map transientVars, Map args, PropertySet NOT_CLUSTER_SAFE_UNUSED) {
    try {
      if (shouldDisplay()) {
        handle(transientVars, args);
      }
    } catch(Exception e) {
      LOG.error("Unhandled Exception during execute: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Queries isSupportEnabled whenever fLastTested is 0 or the time since it is under ENABLE_TTL,
   * stores the answer in fEnabled and returns it; an exception from the check yields false, so
   * nothing is sent.
   */
  private final boolean shouldDisplay() {
    if (fLastTested == 0 || (System.currentTimeMillis() - fLastTested) < ENABLE_TTL) {
      try {
        fEnabled = fLicenseSupport.isSupportEnabled();
      } catch (Exception e) {
        fEnabled = false;
      }
    }
    return fEnabled;
  }
  
  /**
   * Builds the send context inside the argument map itself: String entries such as contentType,
   * transportConfigId and adHocTemplate are replaced by an enum or Integer, so code reading the
   * map after this point must cast to those types. Any exception, including a
   * NumberFormatException from a non-numeric id or an IllegalArgumentException from an unknown
   * content type name, is caught at the end and stops the send.
   */
  private void handle(Map<String, Object> transientVars, Map<String, Object> context)
  {
    long start = System.currentTimeMillis();
    LOG.info("Firing SendByJEMH Postfunction, transientVars:" + (transientVars != null) + ", context: " + (context != null));
    // The issue may be null; later steps check for it in some places only, and the exception that
    // results elsewhere is caught by the outer catch.
    Issue issue = (Issue) transientVars.get("issue");
    
    try
    {
      
      LOG.debug("Postfunction is targetting issue: " + (issue != null ? issue.getKey() : "null issue!"));
     
      // mark the notification as originating from a post function
      context.put("adHocNotificationType", IJEMHDataTypes.AdHocNotificationType.POST_FUNCTION.name());
      
      // The issue and the acting user key are copied into the context so that rendering and
      // comment building downstream can read them from the same map.
      if(issue!=null)
        context.put("issue", issue);

      String userKey = (String) transientVars.get("userKey");
      if(userKey!=null)
        context.put("actionUserKey", userKey);
      
      // pick up the sender address as required
      LOG.debug("Postfunction setting senderAddress");
      // A configured custom field id above 0 takes priority: its value on the issue becomes the
      // sender address, and a null value removes any configured address so the system default
      // applies. With no id, a blank configured address falls back to the project email, and is
      // removed when that is also absent.
      String senderCustomFieldCfIdStr = (String) context.get("senderAddressCfId");
      long senderCustomFieldCfId = 0;
      if(null != senderCustomFieldCfIdStr)
    	  senderCustomFieldCfId = Long.valueOf(senderCustomFieldCfIdStr);
      if (senderCustomFieldCfId > 0) {
        LOG.debug("Sender Address: using [customfield_" + senderCustomFieldCfId + "]");
        CustomField senderCustomField = fCustomFieldManager.getCustomFieldObject(senderCustomFieldCfId);
        String senderCustomFieldValue = cfValue(senderCustomField, issue);
        if (senderCustomFieldValue == null) {
          String msg = "Issue " + issue.getKey() + " Sender Address customfield_" + senderCustomFieldCfId + " was NULL.  Sent mail will be the system default";
          LOG.error(msg);
          context.remove("senderAddress");
        }
        else {
          context.put("senderAddress", senderCustomFieldValue.trim());
        }
      }
      else
      {
        // ensure the config does not have a value, use default
        if (context.get("senderAddress") == null || ((String) context.get("senderAddress")).length() == 0) {
          
          // pickup default address
          if(issue != null)
          {
            // Reached only when no sender field is configured and the configured address is
            // missing or empty; a non-empty configured address is left as it is.
            Project p = issue.getProjectObject();
            String projectEmail = p.getEmail();
            if(projectEmail!=null)
              context.put("senderAddress",projectEmail);
            else
              context.remove("senderAddress");    
          }
          else
            context.remove("senderAddress");    
        }
      }

      // pick up the sender personal (from) as required
      String senderPersonalCfIdStr = (String) context.get("senderPersonalCfId");
      // Same pattern as the sender address, but there is no fallback when no field is set: a
      // configured senderPersonal stays untouched and a null field value removes it.
      long senderPersonalCfId = 0;
      if(null != senderPersonalCfIdStr)
        senderPersonalCfId = Long.valueOf(senderPersonalCfIdStr);
      if (senderPersonalCfId > 0) {
        LOG.debug("Sender Address: using [customfield_" + senderPersonalCfId + "]");
        CustomField senderPersonalCustomField = fCustomFieldManager.getCustomFieldObject(senderPersonalCfId);
        String senderPersonalCustomFieldValue = cfValue(senderPersonalCustomField, issue);
        if (senderPersonalCustomFieldValue == null) {
          LOG.error("Issue " + issue.getKey() + " Sender Personal customfield_" + senderPersonalCfId + " was NULL.  Sent mail will be the system default (action user display name)");
          context.remove("senderPersonal");
        }
        else {
          context.put("senderPersonal", senderPersonalCustomFieldValue.trim());
        }
      }    
      
      // pick up the ReplyTo addres as required
      String replyToAddressFieldCfIdStr = (String) context.get("replyToAddressCfId");
      // A null field value removes both the field id and the address from the context, so later
      // steps see reply-to as not configured at all.
      long replyToAddressFieldCfId = 0;
      if(replyToAddressFieldCfIdStr!=null)
          replyToAddressFieldCfId = Long.valueOf(replyToAddressFieldCfIdStr);
      if(replyToAddressFieldCfId > 0) {
        LOG.debug("ReplyTo Address: using [customfield_" + replyToAddressFieldCfId + "]");
        CustomField replyToCustomField = fCustomFieldManager.getCustomFieldObject(replyToAddressFieldCfId);
        String replyToCustomFieldValue = cfValue(replyToCustomField, issue);
        if (replyToCustomFieldValue == null) {
          LOG.error("Issue " + issue.getKey() + " ReplyTo Address customfield_" + replyToAddressFieldCfId + " was NULL.  Sent mail will be the system default");
          context.remove("replyToAddressCfId");
          context.remove("replyToAddress");
        }
        else {
          context.put("replyToAddress", replyToCustomFieldValue.trim());
        }
      }
      
      // pick up the ReplyTo personal as required
      String replyToPersonalFieldCfIdStr = (String) context.get("replyToPersonalCfId");
      // Mirrors the reply-to address handling, except only the personal name entry is removed when
      // the field has no value.
      long replyToPersonalFieldCfId = 0;
      if(replyToPersonalFieldCfIdStr!=null)
          replyToPersonalFieldCfId = Long.valueOf(replyToPersonalFieldCfIdStr);
      if(replyToPersonalFieldCfId > 0) {
        LOG.debug("ReplyTo Address: using [customfield_" + replyToPersonalFieldCfId + "]");
        CustomField replyToPersonalCustomField = fCustomFieldManager.getCustomFieldObject(replyToPersonalFieldCfId);
        String replyToPersonalCustomFieldValue = cfValue(replyToPersonalCustomField, issue);
        if (replyToPersonalCustomFieldValue == null) {
          LOG.error("Issue " + issue.getKey() + " ReplyTo Personal customfield_" + replyToPersonalFieldCfId + " was NULL.  Sent mail will be the system default");
          context.remove("replyToPersonal");
        }
        else {
          context.put("replyToPersonal", replyToPersonalCustomFieldValue.trim());
        }
      }
      
      // decode the subject override if present
      LOG.debug("Postfunction setting subjectOverride");
      // adHocTemplate is read here as a String; a value above 0 means a stored template set
      // supplies subject and content further down, so the inline subject and content are only
      // decoded when it is absent or 0.
      String templateSetIdStr = (String) context.get("adHocTemplate");
      String rawSubject = (String) context.get("subjectOverride");
      
      // Integer.valueOf is evaluated only when the id string is present, because the null check
      // short-circuits; a non-numeric id throws and ends handle through the outer catch.
      if(rawSubject!=null && (templateSetIdStr == null || Integer.valueOf(templateSetIdStr) == 0)) {
        if(rawSubject.startsWith("base64:")) {
          // The seven characters skipped are the "base64:" prefix; the remainder is decoded as
          // Base64 and read as UTF-8 text.
          String decodedSubject = new String(Base64.decodeBase64(rawSubject.substring(7).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
          // Line breaks in either form are turned into single spaces and the result trimmed, so a
          // subject written over several lines becomes one header line, for example
          // "Order\r\nshipped" becomes "Order shipped".
          decodedSubject = decodedSubject.replaceAll("\r\n|\r|\n", " ").trim();
          context.put("subjectOverride", decodedSubject);
        } else {
          rawSubject = rawSubject.replaceAll("\r\n|\r|\n", " ").trim();
          context.put("subjectOverride", rawSubject);
        }       
      }
      
      // decode the custom content override if present
      LOG.debug("Postfunction setting customContent");
      String rawContent = (String) context.get("contentOverride");
      // Unlike the subject, content keeps its line breaks; only a "base64:" prefix triggers
      // decoding and plain text is stored back unchanged.
      if(rawContent != null  && (templateSetIdStr == null  || Integer.valueOf(templateSetIdStr) == 0)) {
          String contentMarkup = (String) context.get("customContentMarkup");
          LOG.debug("custom content is of markup: " + contentMarkup);
             String decodedContent;
            if (rawContent.startsWith("base64:")) {
              decodedContent = new String(Base64.decodeBase64(rawContent.substring(7).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            } else {
              decodedContent = rawContent;
            }
              context.put("contentOverride", decodedContent);
      }
      
      // find out what content type we wish to show / put
      IJEMHTransportProvider.TransportContentType contentType = null;
      
      // handle any transport module settings
      LOG.debug("Postfunction setting contentType");
      // The String is replaced by the enum constant; when nothing is configured, text is used. An
      // unknown name makes valueOf throw, which ends handle through its catch.
      String contentTypeStr = (String)context.get("contentType");
      if(contentTypeStr != null) {
        contentType = IJEMHTransportProvider.TransportContentType.valueOf(contentTypeStr);
        context.put("contentType", contentType);
      } else {
        contentType = IJEMHTransportProvider.TransportContentType.text;
        context.put("contentType", contentType);
      }
      
      Integer transportConfigId = null;
      LOG.debug("Postfunction setting transportConfigId");
      String transportConfigIdStr = (String)context.get("transportConfigId");
      // 0 means no transport configuration, which later selects the email path; any other value
      // skips email and is passed to the transport item.
      if(transportConfigIdStr != null) {
        transportConfigId = Integer.valueOf(transportConfigIdStr);
      }
      else {
        transportConfigId = 0;
      }
      context.put("transportConfigId",transportConfigId);
      
      // A fresh utility object per run is placed in the context and kept locally, because the
      // email path later reads its inhibit-sending flag after rendering.
      JEMHVelocityContextUtils jemhUtils = new JEMHVelocityContextUtils(fAos,fApiAccessor,null,fJemhDataService,fCacheManager,fAttachmentFixer,fMessageMgrUtils,fContextProvider);
      context.put("jemhUtils", jemhUtils);
      
      Integer templateSetId = null;
      
      // handle the template set as required
      LOG.debug("Postfunction setting templateSetId");
      // With a positive template set id, the cached template overrides any inline subject and
      // content decoded above; otherwise the id is stored as 0.
      if(templateSetIdStr!=null && Integer.valueOf(templateSetIdStr) > 0) {
        templateSetId = Integer.valueOf(templateSetIdStr);
        context.put("adHocTemplate", templateSetId);
        
        // retrieve the template
        JEMHCachedTemplate cachedTemplateSet = fAos.getCachedTemplateSetById(templateSetId);
        // A missing template set ends the whole run with an error, so neither email nor transport
        // is attempted.
        if(cachedTemplateSet!=null) {
        
          // show the subject override 
          String decodedSubject = cachedTemplateSet.getSubject();
          if(decodedSubject!=null)
            decodedSubject = decodedSubject.replaceAll("\r\n|\r|\n", " ").trim();
          else
            decodedSubject = "";
          context.put("subjectOverride", decodedSubject);
          // The CSS style source is stored as a String by concatenation, so a null source becomes
          // the text "null".
          context.put("customStyleId", ""+cachedTemplateSet.getCssStyleSource());
          
          // show the template content override 
          context.put("contentOverride", "velocity");
          // The body chosen follows the content type: html uses the template's HTML part, every
          // other type uses its text part.
          try {
            String  decodedContent = null;          
            if(contentType.equals(IJEMHTransportProvider.TransportContentType.html))
              decodedContent = cachedTemplateSet.getHtml();
            else
              decodedContent = cachedTemplateSet.getText();
            // A blank body is replaced by a fixed sentence so contentOverride is never empty when
            // a template set is used, allowing subject-only templates.
            if (decodedContent == null || decodedContent.trim().length() == 0) {
              LOG.info("The Postfunction TemplateSet #" + templateSetIdStr + " has no [" + contentType.name() + "], its possible subject only notification is intended!");
              context.put("contentOverride", "This email is intentionally blank");   // ensure a value is set as the content override
            } else {
              context.put("contentOverride", decodedContent);
            }
  
          } catch (IndexOutOfBoundsException ioe) {
              // An index failure while reading the template content ends the run without sending
              // anything.
              LOG.error("Postfunction notification failure: Unable to extract content type [" + contentType.name() + "] from templateSet: " + templateSetId);
              return;
          }
        }
        else {
          LOG.error("Postfunction notification failure: Required Template set for postfunction is missing: " + templateSetId);
          return;
        }
      }
      else {
        // Storing 0 keeps adHocTemplate an Integer in every case, which the send paths receive as
        // templateSetId.
        templateSetId = 0;
        context.put("adHocTemplate", templateSetId);
      }
      
      // decode mail header script if present
      String rawScript = (String) context.get("mailHeaderScript");
      if(rawScript!=null) {
        // Drops the first seven characters, the length of "base64:", and decodes the rest as
        // Base64 into UTF-8 text; the script is not decoded otherwise.
        String decodedContent = new String(Base64.decodeBase64(rawScript.substring(7).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        context.put("mailHeaderScript", decodedContent);
      }
      
      // Filled by the recent attachment selection only; both send paths tag these attachments
      // after sending so later runs skip them.
      List<Attachment> attachmentsForTagging = new ArrayList<Attachment>();
      updateContextWithAttachments(issue,userKey,transientVars,context,attachmentsForTagging);
      
      // Email is sent only without a transport configuration, while the transport path runs
      // whenever a transport key exists, so a key with config 0 leads to both being attempted.
      if(transportConfigId == 0)
      {
       renderAndQueueEmailNotifications(transientVars, context, issue,jemhUtils,templateSetId,attachmentsForTagging);       
      }
      
      String transportKeyStr = (String) context.get("transportKey");
      if(transportKeyStr!=null) {
        renderAndQueueTransportNotifications(context,issue,contentType,transportConfigId,templateSetId,attachmentsForTagging);
      }
      
    } catch(Exception e) {
      LOG.error("Unhandled Exception in handle (" + e.getLocalizedMessage() + ") ",e);
    }
    finally {
      LOG.debug("SendByJEMH Postfunction DONE for: " + (issue != null ? issue.getKey() : "null issue") + ", took " + (System.currentTimeMillis()-start) + " mS");
    }
  }

  /**
   * Reads a custom field value as text: for select fields the type's value object is converted
   * with toString, with null kept as null; any other field's value is cast to String, so a
   * non-String value throws and ends the run.
   */
  private static String cfValue(CustomField cf, Issue issue) {
    if (cf == null)
      return null;
    if (cf.getCustomFieldType() instanceof SelectCFType)
      return Objects.toString(cf.getCustomFieldType().getValueFromIssue(cf, issue), null);
    return (String) cf.getValueFromIssue(issue);
  }
  
  
  /**
   * Sends through the first usable provider whose key equals transportKey, building one queue item
   * from the subject and body text. After the loop, attachments collected for tagging are tagged
   * only if an item was queued and they are not already tagged.
   */
  private void renderAndQueueTransportNotifications(
      Map<String, Object> context, Issue issue, IJEMHTransportProvider.TransportContentType contentType, Integer transportConfigId, Integer templateSetId,final List<Attachment> attachmentsForTagging) {
    long start = System.currentTimeMillis();
    LOG.debug("SendByJEMH Postfunction (transport) START for: " + (issue != null ? issue.getKey() : "null issue"));
    try {
      String transportKeyStr = (String)context.get("transportKey");
      // Nothing happens without a key, a config id and an issue; the issue is needed for rendering
      // and for its key and project id.
      if(transportKeyStr!=null && transportConfigId!=null && issue!=null) {
        List<IJEMHTransportProvider> allProviders = fJEMHModuleFactory.getTransportProviders();
        if(allProviders!=null && !allProviders.isEmpty()) {
          boolean matched = false;
          boolean sent = false;
          for(final IJEMHTransportProvider aTransportProvider : allProviders) {
            // Providers with a matching key that are not usable are skipped, and the loop moves on
            // to the next provider.
            if(aTransportProvider.getKey().equals(transportKeyStr)) {
              if(aTransportProvider.isUsable()) {
                matched = true;
                try {
                  LOG.info("Notifying with transport [" + aTransportProvider.getKey() + "] for issue " + issue.getKey());
                  LOG.info("Transport [" + aTransportProvider.getKey() + "] notification complete for issue " + issue.getKey());
                  // Converting via name gives the provider's own enum constant for the chosen
                  // content type.
                  IJEMHTransportProvider.TransportContentType type = IJEMHTransportProvider.TransportContentType.valueOf(contentType.name());
                  
                  // pick up the subject from the template override if present
                  String subjectOverride = (String) context.get("subjectOverride");
                  String contentOverride = (String) context.get("contentOverride");
                  String subjectTemplateText = null;
                  String bodyTemplateText = null;
                  // A non-blank content override becomes the body, and the subject override is
                  // used only if it is non-blank; otherwise the texts come from the template set,
                  // and both stay null when there is neither.
                  if(contentOverride!=null && contentOverride.trim().length()>0){
                    if(subjectOverride!=null && subjectOverride.trim().length() > 0) {
                      //Here it is what subject line we want to see included on the adhoc message
                      subjectTemplateText = subjectOverride;
                    }
                    bodyTemplateText = contentOverride;                   
                  }
                  else {
                    
                    // if we have a template ID, then we render the ID using the context 
                    if(templateSetId > 0) {
                      // Loaded through the template manager rather than the cache used in handle;
                      // a missing set leaves the provider loop with sent still false, so no
                      // attachments are tagged.
                      JEMHTemplateSetEntity ts = fTemplateManager.getTemplateSetById(templateSetId);
                      if(ts==null) {
                        String msg = "The Adhoc templateset referred is missing: " + templateSetId;
                        LOG.error(msg);
                        break;
                      }
                      else {
                        //Here subject line of the email template is loaded
                        subjectTemplateText = ts.getSubject();
                        
                        //Here is content of the email template is loaded, according to desired type
                        if(IJEMHTransportProvider.TransportContentType.html == type)
                          bodyTemplateText = ts.getHtml();
                        else
                          bodyTemplateText = ts.getText();
                      }
                    }
                  }
                  // The subject is always rendered as text regardless of the chosen content type,
                  // while the body uses that type.
                  String subject = fAdhocManager.createTransportMessage(subjectTemplateText, IJEMHTransportProvider.TransportContentType.text.name(), issue);
                  String content = fAdhocManager.createTransportMessage(bodyTemplateText, type.name(), issue);

                  String transportKey = aTransportProvider.getKey();
                  // The scheme id and event id of -1 and the null recipient list mark a direct
                  // send not tied to a notification scheme or issue event, and the item is flagged
                  // to be sent immediately.
                  long notificationSchemeId = -1L;
                  long issueEventId = -1L;
                  String issueKey = issue.getKey();
                  long projectId = issue.getProjectId(); 
                  String[] recipientUserKeys = null;
                  boolean sendImmediately = true;
                  ITransportNotificationItem item = new DefaultTransportNotificationItem(subject,content,type,transportKey,transportConfigId,notificationSchemeId,issueEventId,issueKey,projectId,recipientUserKeys,sendImmediately);
                  fTransportQueue.addItem(item);
                  sent = true;
                } catch(Exception e) {
                  LOG.error("Unhandled Exception in renderAndQueueTransportNotifications (" + e.getLocalizedMessage() + ")",e);
                  continue;
                }
                // Stops after the first successful queue, so at most one item is queued per run.
                break;
              }
            }
          }
          LOG.info("Transport matched: " + matched + ", sent: " + sent);
          // Tagging is guarded by isAttachmentTagged, so running again does not create duplicate
          // tags.
          for(Attachment anAtt : attachmentsForTagging){
            if(sent && !fAos.isAttachmentTagged(anAtt,JEMHAttachmentTagEntity.JEMHAttachmentTagType.POST_FUNCTION)) {
              fAos.createAttachmentTag(anAtt, JEMHAttachmentTagEntity.JEMHAttachmentTagType.POST_FUNCTION);
              LOG.debug("Tagged attachment [" + anAtt.getId() + ", name=" + anAtt.getFilename() + "] as sent by postfunction (wont be resent)");
            }
          }
        }
      }
    }
    finally {
      LOG.debug("SendByJEMH Postfunction (transport) DONE for: " + issue.getKey() + ", took " + (System.currentTimeMillis()-start) + " mS");
    }
  }


  /**
   * Hands rendering and sending to the adhoc message manager, then tags the collected attachments
   * and, unless sending was inhibited during rendering, adds the content as an issue comment when
   * configured. Recipient and unhandled exceptions from sending are logged here, which also skips
   * tagging and the comment.
   */
  private void renderAndQueueEmailNotifications(Map<String, Object> transientVars, Map<String, Object> context,
                                                Issue issue,
                                                JEMHVelocityContextUtils jemhUtils,
                                                Integer templateSetId,
                                                final List<Attachment> jemhPostfuncAttsForTagging) 
  {
    long start = System.currentTimeMillis();
    try {
      LOG.debug("SendByJEMH Postfunction Email calling START for: " + issue.getKey());
      // from here EMH will render and send the message
      fAdhocManager.sendAdHocMessage(templateSetId,transientVars,context);   
      
      // tag the attachments used by the email component as sent during the POST_FUNCTION execution period
      for(Attachment jemhPostfuncAttForTagging : jemhPostfuncAttsForTagging) {
        // Unlike the transport path, tagging here does not check for an existing tag first; the
        // list holds only attachments that were untagged when collected.
        fAos.createAttachmentTag(jemhPostfuncAttForTagging,JEMHAttachmentTagEntity.JEMHAttachmentTagType.POST_FUNCTION);
        LOG.debug("Tagged attachment [" + jemhPostfuncAttForTagging.getId() + ", name=" + jemhPostfuncAttForTagging.getFilename() + "] as sent by postfunction (wont be resent)");
      }
      
      // The inhibit flag is read from the utility object placed in the context before rendering,
      // so the render step can set it to stop the comment as well.
      if(!jemhUtils.isInhibitSending()) {
        String addCommentValue = (String)context.get("addContentAsComment");
         // Both "true" and "on" in any case enable the option; any other value, or none, disables
         // it.
         boolean isAddComment = addCommentValue != null && (addCommentValue.equalsIgnoreCase("true") || addCommentValue.equalsIgnoreCase("on"));
         if(isAddComment) 
         {
           String commentSecurityLevel = (String)context.get("commentSecurityRole");
           String sendCommentEventValue = (String)context.get("sendCommentEvent");
           boolean isSendCommentEvent = sendCommentEventValue != null && (sendCommentEventValue.equalsIgnoreCase("true") || sendCommentEventValue.equalsIgnoreCase("on"));
           //this will prevent occurrence of NullPointer exception
           context.putIfAbsent("adhocAutoCommentTemplate","0");
           // Defaulting to "0" before parsing keeps Integer.parseInt from receiving null; a
           // non-numeric value still throws and is not caught by this method.
           int adhocAutocommentTemplateId = Integer.parseInt((String) context.get("adhocAutoCommentTemplate"));
           
           fCommentBuilder.buildComment(issue,context,adhocAutocommentTemplateId,commentSecurityLevel,isSendCommentEvent);
         }
      }

    } catch (UnhandledException e) {
      // The log call has no exception stack trace for missing recipients, only for the unhandled
      // case.
      LOG.error("Unhandled Exception in renderAndQueueEmailNotifications (" + e.getLocalizedMessage() + ")",e);
    } catch (NoRecipientsException e) {
      LOG.error("NoRecipientsException in renderAndQueueEmailNotifications (" + e.getLocalizedMessage() + ")");
    }
    finally {
      LOG.debug("SendByJEMH Postfunction (email) DONE for: " + issue.getKey() + ", took " + (System.currentTimeMillis()-start) + " mS");
    }
  }


  /**
   * Collects attachment id strings and, unless the method is none, writes them to issueAttachments
   * together with the matching Attachment objects in issueAttachmentsSent. Attachments added
   * during the transition are collected first from the change items, then the selection method
   * adds to or replaces that list.
   */
  @SuppressWarnings("unchecked")
  private void updateContextWithAttachments(Issue issue, String userKey, Map<String, Object> transientVars, Map<String, Object> context, List<Attachment> recentAttsForTagging) 
  {

    // get the attachments if configured
    List<String> jemhTransitionAttIds = new ArrayList<String>();
    
    // The filter string is split on commas and each part trimmed, so a pattern that itself
    // contains a comma is split into separate filters.
    String[] filenameFilterArr = null;
    String attachmentFilenameFilters = (String) context.get("attachmentFilenameFilter");
    if (attachmentFilenameFilters != null && attachmentFilenameFilters.trim().length() > 0) {
      filenameFilterArr = attachmentFilenameFilters.split(",");
      for (int i = 0; i < filenameFilterArr.length; i++) {
        filenameFilterArr[i] = filenameFilterArr[i].trim();
      }
    }
    
    // The unchecked cast relies on the workflow storing a list of ChangeItemBean under this key.
    List<ChangeItemBean> changeItems = (List<ChangeItemBean>)  transientVars.get(CHANGE_ITEMS);     
    if(changeItems!=null) {        
      for (ChangeItemBean cib:changeItems) {
        String cibField = cib.getField();         
        String cibFieldType = cib.getFieldType();
        String cibFieldTo = cib.getTo();
        // Change items of type "jira" for the field "Attachment" carry the new attachment id in
        // their to value, for example "10500", which is looked up to confirm it still exists.
        if(cibFieldType!=null && cibFieldType.equals("jira") && cibField.equals("Attachment")) {
          Attachment theAtt =  fAttachmentManager.getAttachment(Long.valueOf(cibFieldTo));
          if(theAtt!=null) {
            LOG.debug("adding file attached during the transition: " + theAtt.getFilename() + ", #" + theAtt.getId());
            jemhTransitionAttIds.add(""+theAtt.getId());
          } else {
            LOG.debug("transition added attachment not found: " + cibFieldTo);
          }
        }
      }
    }
    else {
      LOG.debug("No change items found during transition on " + issue.getKey());
    }
    
    // are we interested in all of them ?
    String attachmentSelectionMethodStr =(String)context.get("attachmentSelectionMethod");
    
    // Absent means none; an unknown name makes valueOf throw, which handle's catch logs.
    PostFunctionConfigBean.ATTACHMENT_SELECTION_METHOD selectionMethod = PostFunctionConfigBean.ATTACHMENT_SELECTION_METHOD.none;
    if(attachmentSelectionMethodStr!=null)
      selectionMethod = PostFunctionConfigBean.ATTACHMENT_SELECTION_METHOD.valueOf(attachmentSelectionMethodStr);
    boolean isNone = false;
    // none discards the ids collected from change items because isNone skips the final write;
    // transition and recent add to those ids, and all replaces them only if it finds at least one
    // attachment.
    switch(selectionMethod) {
      case none: {
        LOG.debug("ignoring attachment settings");
        isNone = true;
        break;
      }
  
      case transition: {
        processTransitionAttachmentsSelection(issue, userKey, context, jemhTransitionAttIds, changeItems);
        break;
      }
      
      case recent:{
        processRecentAttachmentSelection(issue, context, recentAttsForTagging, jemhTransitionAttIds, filenameFilterArr);  
        break;
      }
      
      case all: {
        LOG.debug("using attachment settings: all");
        
        // get all attachments for context (if any selected), replacing the earlier selection
        LOG.debug("Postfunction setting allAttachments");
        
        // The filename filter applies here and to the recent selection, but not to ids taken from
        // change items or from the transition custom field.
        List<String> allIssueAttachments =  getAllIssueAttachments(issue, filenameFilterArr);  
        if(!allIssueAttachments.isEmpty())
        {
          jemhTransitionAttIds.clear();
          jemhTransitionAttIds.addAll(allIssueAttachments);
        }
        else
        {
          LOG.debug("Looked for ALL attachments on " + issue.getKey() + " but found none, perhaps there arent any");
        }
        break;
      }
      default:{
        LOG.error("Unknown attachmentSelectionMethod: " + selectionMethod.name());
        break;
      }
    }
    
    if(!isNone)
    {
      if(jemhTransitionAttIds != null && !jemhTransitionAttIds.isEmpty()) 
      {
        // Only ids that match an attachment currently on the issue produce Attachment objects,
        // while the id list stored under issueAttachments keeps every collected id as it is.
        List<Attachment> allAttachments = fAttachmentManager.getAttachments(issue);
        List<Attachment> sentAttachments = new ArrayList<Attachment>();
        for (Attachment anAtt:allAttachments) {
          if(jemhTransitionAttIds.contains(""+anAtt.getId())) {
            sentAttachments.add(anAtt);
          }
        }      
        LOG.info("Sent "+sentAttachments.size());
        context.put("issueAttachmentsSent", sentAttachments);
        LOG.info("Adding ids for " + jemhTransitionAttIds.size() + " attachments found.");
        context.put("issueAttachments", jemhTransitionAttIds);
      }
      else
      {
        LOG.info("No attachments found.");
      }
    }
  }


  /**
   * Adds ids of attachments created inside the window that are not yet tagged as sent by a post
   * function, and records those same attachments for tagging after the send.
   */
  private void processRecentAttachmentSelection(Issue issue, Map<String, Object> context,
                                                List<Attachment> recentAttsForTagging, 
                                                List<String> jemhTransitionAttIds,
                                                String[] filenameFilterArr) 
  {
    LOG.debug("using attachment settings: recent");
    try {
      // The window is taken as milliseconds: "60000" means attachments created in the last minute,
      // and a non-numeric value gives 1000 times 60 times 60, 3,600,000 ms, one hour. With no
      // value it stays 0, so only attachments created later than the current time pass.
      String limit  = (String) context.get("recentAttachmentWindow");
       long limitInt = 0L;
       // if the window value is not a number, default to 1 hour
       if(limit != null) {
         try { limitInt = Integer.parseInt(limit); }
         
         catch(NumberFormatException nfe) {
           LOG.error("Unable to get attachment limit window val, not a number?: " + limit);
           limitInt = 1000L * 60L * 60L;
         }
       }
       
       // get the recent attachments
       List<Attachment> recentIssueAttachments =  getRecentIssueAttachments(issue, limitInt,filenameFilterArr);  
       if(recentIssueAttachments!=null&&!recentIssueAttachments.isEmpty()) {
         LOG.debug("Found some attachments: " + jemhTransitionAttIds.size());
         for(Attachment anAtt : recentIssueAttachments) {
           // Skipping tagged attachments keeps an attachment sent by an earlier run from being
           // sent again.
           if(!fAos.isAttachmentTagged(anAtt, JEMHAttachmentTagEntity.JEMHAttachmentTagType.POST_FUNCTION)) {
             jemhTransitionAttIds.add(""+anAtt.getId());
             recentAttsForTagging.add(anAtt);
           }
         }
       }
       else {
         LOG.debug("Looked for attachments on " + issue.getKey() + " but found none");
       }
    }
    catch(NullPointerException npe) {
       // A null pointer anywhere in the selection is logged with a short exception snippet and
       // leaves the ids already added in place.
       LOG.error("Failed to get attachments, please load a bug report by raising a support ticket @ https://support.example/servicedesk/customer/portal/1/group/1/create/4");
       LOG.error("exception: " + EMHStringUtils.getExceptionSnippet(npe));
    }
  }


  /**
   * Finds attachment ids chosen through the transition attachments custom field, preferring the
   * value the transition itself changed and otherwise the field's current value on a reloaded
   * issue. It then clears the field, so the same selection is not reused by a later transition.
   */
  @SuppressWarnings("unchecked")
  private void processTransitionAttachmentsSelection(Issue issue, String userKey, Map<String, Object> context, List<String> jemhTransitionAttIds, List<ChangeItemBean> changeItems) 
  {
    LOG.debug("using attachment settings: transition");
    
    // A blank id string is treated as no field configured, so the method does nothing.
    String transitionAttachmentsCfId = (String)context.get("transitionAttachmentsCf");
    if(transitionAttachmentsCfId!=null&&transitionAttachmentsCfId.trim().length() == 0)
      transitionAttachmentsCfId = null;
    if(transitionAttachmentsCfId!=null) {
      
      
      LOG.debug("Looking up JEMH Transition attachments custom field " + transitionAttachmentsCfId);
      // A non-numeric id makes Long.valueOf throw; this propagates to handle's catch.
      CustomFieldManager cfm = (CustomFieldManager)ComponentAccessor.getCustomFieldManager();
      CustomField transitionAttachmentsCf = cfm.getCustomFieldObject(Long.valueOf(transitionAttachmentsCfId));
      
      if (transitionAttachmentsCf == null) {
        LOG.info("The referred JEMH Transiation Attachment customfield [" + transitionAttachmentsCfId + "] cannot be found");
      }
      
      CustomField matchedCustomField = null;
      if (transitionAttachmentsCf != null) {
        
        /////////////////////////////////////////////////////////////////////////////////////////////////
        // have change items details in the WF execution context, so can look for matching custom field change details
        /////////////////////////////////////////////////////////////////////////////////////////////////
        if(changeItems!=null) {
          // Change item field names can be the translated name shown to the user, so the
          // translation for the current user's locale is looked up once here and compared with
          // each change item.
          Locale userLocale = ComponentAccessor.getJiraAuthenticationContext().getLocale();
          
          String currentUserTranslation = null;
          if (userLocale != null) {
            currentUserTranslation = ComponentAccessor.getTranslationManager().getCustomFieldNameTranslation(transitionAttachmentsCf, userLocale);
            if(currentUserTranslation==null)
              LOG.info("No transition custom field translation found for locale: " + userLocale.toString());
          }
          else
            LOG.debug("No user locale available, no translation lookups possible");
          
          // get the actual change items 
          for (ChangeItemBean cib:changeItems) {
            String cibField = cib.getField();         
            String cibFieldType = cib.getFieldType();
            String cibToString  = cib.getToString();                 
            if (cibFieldType != null && cibField != null) {
              if (cibFieldType.equals("custom")) {
                // Resolves the custom field by the name recorded in the change item; if that
                // fails, a name equal to the user's translation is taken to mean the configured
                // field.
                CustomField actualMatch = cfm.getCustomFieldObjectByName(cibField);
                if(actualMatch == null) {
                  // perhaps the field was edited in the scrren, lets double check user UI language
                  LOG.debug("No match found by direct name lookup: " + cibField);
                  
                  if (userLocale != null) {
                    if (cibField.equals(currentUserTranslation)) {
                      LOG.debug("Found transition custom field through user Locale [" + userLocale.toString() + "] translation [" + currentUserTranslation + "] with field: " + cibField);
                      actualMatch = transitionAttachmentsCf;                 
                    }
                  }                  
                }
                else
                  LOG.debug("Found field by direct name lookup");
                
                if(actualMatch!=null) {                  
                  // just double check we get the right type (!)
                  boolean sameId = transitionAttachmentsCf.getIdAsLong().equals(actualMatch.getIdAsLong());
                  CustomFieldType cfType = actualMatch.getCustomFieldType();
                  if(sameId && (cfType instanceof JEMHTransitionAttachmentsCustomField)) {
                    LOG.debug("Got JEMH field: " + cibFieldType);
                    matchedCustomField = actualMatch;
                    // The change item's display string holds the new list, parsed into ids; if
                    // several change items match, values from each are added.
                    addValuesFromCustomFieldValue(cibToString, jemhTransitionAttIds);                    
                  }
                }
                else {
                  LOG.debug("Unable to locate custom field by name (or current user translation): " + cibField + ", please log a bug report");
                }
              }
            } 
          }
        }
      }
      
      // use the field identified during the WF transition
      if(issue!=null && transitionAttachmentsCf!=null) {
        // The current value is read only when no change item matched; in both cases the field is
        // cleared afterwards, and the clear must follow the read or the values would already be
        // gone.
        if (matchedCustomField == null) {
          // get the transition attachment values from the custom field but remove it afterwards          
          Issue reGotIssue = (Issue) ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
          String currentIssueCFValue = null;
          // A single String value is added as one id and a List is added entry by entry; other
          // value types add nothing.
          Object customFieldValue = transitionAttachmentsCf.getValue(reGotIssue);
          if(customFieldValue instanceof String)
          {
            currentIssueCFValue = (String)customFieldValue;
            jemhTransitionAttIds.add(currentIssueCFValue);
          }
          else if(customFieldValue instanceof List)
          {
            List<String> theValues  = (List<String>)customFieldValue;
            jemhTransitionAttIds.addAll(theValues);
          }
        }
        
        // remove the custom field value once set, dont really know how else to do it without multiple custom fields
        removeJemhTransitionAttachmentValue(issue, userKey, transitionAttachmentsCf);
      }
      else {
        LOG.debug("JEMH transition attachment custom field could not be found for id: " + transitionAttachmentsCfId);
      }
    }
  }


  /**
   * Parses a bracketed list such as "[10500, 10501]" into "10500" and "10501"; text without both
   * brackets adds nothing, and "[]" adds one empty string, which matches no attachment later.
   */
  private void addValuesFromCustomFieldValue(String cibToString, List<String> jemhTransitionAttIds) {
    // it would appear this field must always be a multi select
    if(cibToString!=null && cibToString.startsWith("[") && cibToString.endsWith("]")) {
      String strippedValuesStr = cibToString.substring(1, cibToString.length()-1);
      String[] values = strippedValuesStr.split(",");
      for (String value : values) {
        jemhTransitionAttIds.add(value.trim());
        LOG.debug("Transition cf has value: " + value.trim());
      }
    }
  }


  /**
   * Clears the given custom field on the issue as the acting user, without dispatching an event or
   * sending mail, and logs the validation or update errors when it fails.
   */
  private void removeJemhTransitionAttachmentValue(Issue issue, String userKey, CustomField jemhTransitionAttachmentCustomFieldObj) {
    ApplicationUser changeUser = fUserManager.getUserByKey(userKey);
    IssueInputParameters iip = new IssueInputParametersImpl();
    // Retaining existing values means only the field named below changes; every other field keeps
    // its current value in the update.
    iip.setRetainExistingValuesWhenParameterNotProvided(true);
    
    // A null String array as the value asks for the field to be emptied.
    iip.addCustomFieldValue(jemhTransitionAttachmentCustomFieldObj.getIdAsLong(),(String[])null);
    IssueService.UpdateValidationResult uvr = fIssueService.validateUpdate(changeUser,issue.getId(), iip);  
    if(uvr.isValid())
    {
      // The update runs only after validation passes, using the validated result, so a field the
      // user cannot edit is left unchanged and only logged.
      IssueService.IssueResult ir = fIssueService.update(changeUser, uvr, EventDispatchOption.DO_NOT_DISPATCH, false);
      if(ir.isValid())
      {
        LOG.debug("Removed remaining transition custom field value");
      }
      else
      {
        LOG.debug("Did NOT remove remaining transition custom field value: " + ir);
        StringBuilder sb = new StringBuilder();
        ErrorCollection errors = ir.getErrorCollection();
        // Joins error messages as "1) first, 2) second"; the counter is increased only when
        // another message follows.
        int idx = 1;
        Iterator<String> errorIterator = errors.getErrorMessages().iterator();
        while(errorIterator.hasNext())
        {
          sb.append(idx).append(") ").append(errorIterator.next());
          if(errorIterator.hasNext())
          {
            sb.append(", ");
            ++idx;
          }
        }
        LOG.debug("ChangeUser [" + changeUser.getUsername() + "/" + changeUser.getDisplayName() + "] Failed to remove remaining project [" + issue.getProjectObject().getKey() + "] transition custom field value: " + sb.toString());
      }
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      ErrorCollection errors = uvr.getErrorCollection();
      int idx = 1;
      Iterator<String> errorIterator = errors.getErrorMessages().iterator();
      while(errorIterator.hasNext())
      {
        sb.append(idx).append(") ").append(errorIterator.next());
        if(errorIterator.hasNext())
        {
          sb.append(", ");
          ++idx;
        }
      }
      LOG.debug("ChangeUser [" + changeUser.getUsername() + "/" + changeUser.getDisplayName() + "] Failed to remove remaining project [" + issue.getProjectObject().getKey() + "] transition custom field value: " + sb.toString());
    }
  }
  
  /**
   * Returns true when no filters or no filename are given; otherwise true if the name equals any
   * filter ignoring case, or the lowercased name fully matches the lowercased filter as a regular
   * expression. For example "Report.PDF" passes ".*\.pdf" because "report.pdf" matches it.
   */
  private boolean isPassFilenameFilter(String filename, String[] filenameFilterArr){
    LOG.debug("Checking: " + filename);
    boolean match = true;
    
    if(filename!=null && filenameFilterArr!=null && filenameFilterArr.length > 0) {
      match = false;
      for (int i = 0; i < filenameFilterArr.length; i++) {         
        // matches needs the whole name to fit the pattern, so "pdf" alone does not pass
        // "report.pdf"; an invalid pattern throws and is caught by the caller's exception handler.
        if(filename.equalsIgnoreCase(filenameFilterArr[i]) || filename.toLowerCase().matches(filenameFilterArr[i].toLowerCase())) {
          match = true;
          break;
        }
      }
    }
    
    return match;
  }
  
 
  // returns the issue attachments created within the limit window that pass the filename filter (if any)
  private List<Attachment> getRecentIssueAttachments(Issue issue, long limit, String[] filenameFilterArr)
  {
    // With filters set, an attachment must pass the filter and have a creation date to be
    // considered; without filters, only the creation time is checked.
    LOG.debug("getRecentIssueAttachments()");
    List<Attachment> attKeys = new ArrayList<Attachment>();
    try {
      
        // Attachments strictly newer than now minus the window are kept; with a window of
        // 3,600,000 at 12:00, something created at 11:30 is kept and one from 10:59 is not.
        long createdAfter = System.currentTimeMillis() - (limit);
        List<Attachment> attachments = fAttachmentManager.getAttachments(issue);
        LOG.debug("Looking for files created after: " + SimpleDateFormat.getDateTimeInstance().format(new Date(createdAfter)));
        for (Attachment att : attachments) {
          boolean attPassesFilter = true;
          if (att != null) {
                if(att.getFilename() != null && filenameFilterArr != null) {
                	attPassesFilter = isPassFilenameFilter(att.getFilename(),filenameFilterArr);
	                if (attPassesFilter && att.getCreated() != null) {
	
	                  if (att.getCreated().getTime() > createdAfter) {
	                    LOG.debug("ADDING att: " + att.getFilename() + " created: " + SimpleDateFormat.getDateTimeInstance().format(att.getCreated()));
	                    attKeys.add(att);
	                  }
	                  else {
	                      LOG.debug("IGNORING att: " + att.getFilename() + " created: " + SimpleDateFormat.getDateTimeInstance().format(att.getCreated()));
	                  }
	                } else {
                    LOG.debug("IGNORING att: " + att.getFilename() + " due to filter");
                }
                }else{
                	// This branch calls getCreated without a null check, and any exception is
                	// caught below, ending the scan with the attachments found so far.
                	if (att.getCreated().getTime() > createdAfter) {
                		LOG.debug("no filters, ADDING att: " + att.getFilename() + " due to NO filter, created: " + SimpleDateFormat.getDateTimeInstance().format(att.getCreated()));
                		attKeys.add(att);
	                  }
	                  else {
	                      LOG.debug("no filters, IGNORING att: " + att.getFilename() + " created: " + SimpleDateFormat.getDateTimeInstance().format(att.getCreated()));
	                  }
                }               
          }
        }
  
    }
    catch (Exception e) {
        // On failure the list gathered up to that point is returned rather than an empty one.
        LOG.error("UnhandledException during: getRecentIssueAttachments() on " + issue.getKey());
    }
    return attKeys;
  }
  
  /**
   * Returns the full list of attachments, with or without filter being applied (if any filter defined) 
   */
  private List<String>  getAllIssueAttachments(Issue issue, String[] filenameFilterArr)
  {
    // Returns id strings of every issue attachment that passes the filename filter, with no age
    // check; attachments without a filename pass.
    List<String> attKeys = new ArrayList<String>();
    try {
        List<Attachment> attachments = fAttachmentManager.getAttachments(issue);
        for (Attachment att : attachments) {
          boolean attPassesFilter = true;
          if(att.getFilename() != null && filenameFilterArr != null) {
                attPassesFilter = isPassFilenameFilter(att.getFilename(),filenameFilterArr);
          }
          if(attPassesFilter)
          {
            attKeys.add("" + att.getId());
          }               
        }
    }
    catch (Exception e) {
        // An exception ends the scan and returns the ids collected before it, logged with the
        // issue key only.
        LOG.error("UnhandledException during: getAllIssueAttachments() on " + issue.getKey());
    }
    return attKeys;
  }
}
