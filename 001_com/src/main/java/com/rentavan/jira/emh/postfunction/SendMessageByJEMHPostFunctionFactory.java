/*
 * Builds the settings page of a Jira workflow post function that sends messages, and stores its
 * settings. getDescriptorParams turns submitted form values into workflow descriptor arguments:
 * free text is Base64-encoded behind a prefix, and missing checkbox flags are recorded as "off".
 * getVelocityParamsForEdit and getVelocityParamsForView call update, which reads those arguments
 * back, decodes them and fills a PostFunctionConfigBean. That bean goes into the Velocity context
 * as "config", with the factory itself as "action". The remaining public getters serve that
 * template with transports, template sets, type-filtered custom fields, static resources, and type
 * names and links for the generic context captured at construction.
 */
package com.rentavan.jira.emh.postfunction;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.api.integration.beans.PostFunctionConfigBean;
import com.rentavan.jira.emh.cf.JEMHTransitionAttachmentsCustomField;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIStaticResourceBean;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Defines the {@link SendMessageByJEMHPostFunction}.
 */
public class SendMessageByJEMHPostFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory
{
    /**
     * Written to only by sanitiseCsv, which logs here when normalising a list fails.
     */
    private final static Logger LOG = Logger.getLogger(SendMessageByJEMHPostFunctionFactory.class);

    /**
     * Base for the API documentation links built by getUrlFrom and getJemhApiUrl; the API version
     * from fSystemConfigHelper is appended to it.
     */
    public static final String JEMH_API_BASEURL     = "http://docs.vendor.example/JEMH/";
    /**
     * Each key below names both a submitted form field and the workflow function argument it is
     * saved under. getDescriptorParams writes the arguments and update reads them back, so
     * renaming a key stops saved configurations from loading that value.
     */
    public static final String CONTENT_TYPE         = "contentType";
    public static final String TRANSPORT_KEY        = "transportKey";
    public static final String AD_HOC_TEMPLATE      = "adHocTemplate";
    public static final String SUBJECT_OVERRIDE     = "subjectOverride";
    public static final String CONTENT_OVERRIDE     = "contentOverride";
    public static final String CUSTOM_CONTENT_MARKUP = "customContentMarkup";
    public static final String CUSTOM_CONTENT_STYLE  = "customStyleId";
    public static final String TRANSPORT_CONFIG_ID  = "transportConfigId";
    public static final String RECIPIENTS           = "recipients";
    public static final String ATTACHMENT_SELECTION_METHOD = "attachmentSelectionMethod";
    public static final String TRANSITION_ATTACHMENTS_CF_ID = "transitionAttachmentsCf";
    /**
     * getDescriptorParams stores this when the form sends no window value.
     */
    public static final int DEFAULT_RECENT_ATTACHMENTS_WINDOW_VALUE = 120000; // 2 minutes
    public static final String RECENT_ATTACHMENTS_WINDOW   = "recentAttachmentWindow";
    public static final String ATTACHMENT_FILENAME_FILTERS = "attachmentFilenameFilter";
    public static final String ADD_CONTENT_AS_COMMENT      = "addContentAsComment";
    public static final String COMMENT_SECURITY_ROLE       = "commentSecurityRole";
    public static final String SEND_COMMENT_EVENT          = "sendCommentEvent";
    /**
     * The plain address lists pass through sanitiseCsv on both save and load. The _CF and
     * _ENTITIES variants hold multi-select values that getArrayFormParam joins with commas.
     */
    public static final String TOLIST                       = "tolist";           // Unencoded CSV list of addresses.
    public static final String TOLIST_CF                    = "tolistcf";         // List of custom fields...
    public static final String TOLIST_ENTITIES              = "toListEntities";   // List of IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.
    public static final String CCLIST                       = "cclist";           // Unencoded CSV list of addresses.
    public static final String CCLIST_CF                    = "cclistcf";         // List of custom fields...
    public static final String CCLIST_ENTITIES              = "ccListEntities";   // List of IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.
    public static final String BCCLIST                      = "bcclist";          // Unencoded CSV list of addresses.
    public static final String BCCLIST_CF                   = "bcclistcf";        // List of custom fields...
    public static final String BCCLIST_ENTITIES             = "bccListEntities";  // List of IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.
    public static final String SENDER_PERSONAL              = "senderPersonal";
    /**
     * Every *_CF key holds a custom field id, saved as an Integer that is 0 when absent; update
     * parses it back and treats blank as 0.
     */
    public static final String SENDER_PERSONAL_CF           = "senderPersonalCfId";
    public static final String SENDER_ADDRESS               = "senderAddress";
    public static final String SENDER_ADDRESS_CF            = "senderAddressCfId";
    public static final String REPLY_TO_ADDRESS             = "replyToAddress";
    public static final String REPLY_TO_ADDRESS_CF          = "replyToAddressCfId";
    public static final String REPLY_TO_PERSONAL            = "replyToPersonal";
    public static final String REPLY_TO_PERSONAL_CF         = "replyToPersonalCfId";

    public static final String AD_HOC_NOTIFICATION_TYPE     = "adHocNotificationType";
    public static final String AD_HOC_AUTOCOMMENT_TEMPLATE  = "adhocAutoCommentTemplate";
    public static final String JEMH_AD_HOC_MESSAGE_RENDERED_TEXT = "jemhAdHocMessageRenderedText";
    public static final String JEMH_AD_HOC_SUBJECT_RENDERED_TEXT = "jemhAdHocSubjectRenderedText";
    public static final String JEMH_AD_HOC_MERGED_TO_CSV   = "jemhAdHocMergedToCsv";
    public static final String JEMH_AD_HOC_MERGED_CC_CSV   = "jemhAdHocMergedCcCsv";
    public static final String JEMH_AD_HOC_MERGED_BCC_CSV  = "jemhAdHocMergedBccCsv";
    public static final String JEMH_AD_HOC_WATCHER_USERS   = "jemAdHochWatcherUsers";
    public static final String JEMH_AD_HOC_REQUEST_PARTICIPANT_USERS   = "jemhAdHocRequestParticipantUsers";
    public static final String JEMH_AD_HOC_CUSTOM_FIELD_JIRA_USERS     = "jemhAdHocJiraCustomFieldUsers";
    public static final String JEMH_AD_HOC_CUSTOM_FIELD_NON_JIRA_USERS = "jemhAdHocNonJiraCustomFieldUsers";

    public static final String ADHOC_SESSION_ID             = "adhocSessionId";
    public static final String CONTENT_EDITOR               = "contentEditor";
    public static final String MAIL_HEADER_SCRIPT   = "mailHeaderScript";
    public static final String CUSTOM_HEADERS = "customHeaders";
    /**
     * Initial value of the scripting textarea field.
     */
    private static final String DEFAULT_MAIL_HEADER_TEXT =
        "##\n"
        + "## All headers will be prefixed with: X-JEMHC-PF-\n"
        + "##\n"
        + "## Set mail headers with $jemhUtils.addMailHeader('key', 'value')\n"
        + "##\n"
        + "## ! The render output of this script will not appear in email content.  Use it for debug purposes."
        + "\n## Example Script:"
        + "\n## #set ($theValue = \"$issue.getKey()\")"
        + "\n## Using value $theValue"
        + "\n## $jemhUtils.addMailHeader('PF-issue-key', \"$theValue\")"
        + "\n##"
        + "\n##"
        + "\n## Resulting Header:"
        + "\n## X-JEMH-ADHOC-PF-issue-key: TEST-1\n";
    /**
     * These two flags hold the raw checkbox value, or "off" when unchecked; update treats only
     * "on", in any case, as true.
     */
    public static final String DISABLE_MAIL_THREADING     = "disableMailThreading";
    public static final String EXCLUDE_SUBJECT_PREFIX     = "excludeSubjectPrefix";

    public static final String REMOVE_JIRA_FINGERPRINT_HEADER = "removeJiraFingerPrintHeader";

    public static final String TRANSIENT_VARS_KEY = "transientVars";

    public static final String ISSUE_ATTACHMENTS                  = "issueAttachments";
    public static final String NON_ISSUE_ATTACHMENTS_SENT         = "nonIssueAttachmentsSent";
    public static final String STATIC_RESOURCE_ATTACHMENTS_SENT   = "staticResourceAttachmentsSent";

    public static final String ISSUE_ATTACHMENTS_SENT = "issueAttachmentsSent";
    public static final String STATIC_RESOURCES = "staticResources";
    private static final String COMMA_SPACE = ", ";
    /**
     * Marks a descriptor value as Base64 of UTF-8 text. update decodes only values that start with
     * it, and values without it are used as they are.
     */
    public static final String BASE64_PREFIX = "base64:";

    public static final String ACTION_USER_KEY          = "actionUserKey";
    public static final String RECIPIENT_AUTO_UPDATE    = "recipientAutoUpdate";
    public static final String ADDRESSEE_HANDLING = "addresseeHandling";
    public static final String JIRA_USER_RECIPIENT_FIELD = "jiraUserRecipientField";
    public static final String NONJIRA_USER_RECIPIENT_FIELD = "nonjiraUserRecipientField";
    public static final String DISABLED_TO_RECIPIENTS = "disabledToRecipients";
    public static final String DISABLED_CC_RECIPIENTS = "disabledCcRecipients";
    public static final String DISABLED_BCC_RECIPIENTS = "disabledBccRecipients";
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Dependencies
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private JEMHSupport fSupport;
    /**
     * Set by isLicensed when the license lookup throws, and never cleared afterwards; null until
     * the first failure.
     */
    private String fLicenseFailReason;
    private IJEMHActiveObjectService fAos;
    private JEMHModuleFactory fModuleFactory;
    /**
     * Filled lazily by getTransports. An empty result is stored as null, so the next call asks the
     * module factory again.
     */
    private List<IJEMHTransportProvider> fTransportProviders;
    private I18nHelper fI18nHelper;
    private CustomFieldManager fCustomFieldManager;
    /**
     * Ad hoc notification context built once in the constructor and not reassigned. Its keys and
     * values feed getGenericContextKeys, getUrlForContextKey and both getGenericContextValue
     * methods.
     */
    private Map<String, Object> fGenericContext;
    private ApplicationProperties fApplicationProperties;
    private JiraAuthenticationContext fAuthenticationContext;
    /**
     * Supplies the Jira and JEMH API version strings that go into the documentation links.
     */
    private DefaultJEMHSystemConfigHelper fSystemConfigHelper;
    private IJEMHTemplateManager fTemplateManager;



    /**
     * dataService, jiraDataAccessor, plm and velocityManager reach this class only through the
     * JEMHSupport built below. adhocMailManager is used once, to capture the generic context.
     */
    public SendMessageByJEMHPostFunctionFactory(
        IJEMHActiveObjectService aos,
        JEMHDataService dataService,
        JiraDataAccessor jiraDataAccessor,
        IJEMHTemplateManager tsm,
        IJEMHAdhocMessageManager adhocMailManager,
        JEMHModuleFactory moduleFactory,
        I18nHelper i18n,
        CustomFieldManager cfm,
        @ComponentImport JiraAuthenticationContext auth,
        @ComponentImport("salApplicationProperties") ApplicationProperties ap,
        PluginLicenseManager plm,
        IJEMHVelocityManager velocityManager)
    {
        // isLicensed and the system config helper both go through this one support instance.
        fSupport = new JEMHSupport(aos, dataService, jiraDataAccessor,plm, velocityManager);
        fAos = aos;
        fModuleFactory = moduleFactory;
        fI18nHelper = i18n;
        fCustomFieldManager = cfm;
        // The context is requested with two empty maps, giving the objects an ad hoc template can
        // use without any issue data. It is kept only to list those objects on the settings page.
        fGenericContext = adhocMailManager.getContextForAdHocNotification(new HashMap<>(), new HashMap<>());
        fApplicationProperties = ap;
        fAuthenticationContext = auth;
        // Built on the same support instance, so version lookups share its services.
        fSystemConfigHelper = new DefaultJEMHSystemConfigHelper(fSupport);
        fTemplateManager = tsm;
    }

    /**
     * Get the fields which should be saved in the workflow descriptor.
     */
    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
    {
        // update reads every key written here back through getFieldFromDescriptor. A key put with
        // a null value still reaches the map, and reading it returns that method's default.
        Map<String, Object> descriptors = new HashMap<>();

        // getFormParam takes the first element when the form supplies an array, and returns null
        // when the field is missing.
        descriptors.put(TRANSPORT_KEY, getFormParam(TRANSPORT_KEY, formParams));
        descriptors.put(CONTENT_TYPE, getFormParam(CONTENT_TYPE, formParams));
        // Template set ids become Integers, with 0 meaning none chosen. A non-empty, non-numeric
        // value makes getInteger throw NumberFormatException, which aborts the save.
        descriptors.put(AD_HOC_TEMPLATE, getInteger(getFormParam(AD_HOC_TEMPLATE, formParams), 0));
        descriptors.put(AD_HOC_AUTOCOMMENT_TEMPLATE, getInteger(getFormParam(AD_HOC_AUTOCOMMENT_TEMPLATE, formParams), 0));
        // Address lists are normalised before storing; for example " a , b" splits into " a " and
        // " b", is trimmed, and is rejoined as "a, b".
        descriptors.put(TOLIST, sanitiseCsv(getFormParam(TOLIST, formParams)));
        // A multi-select is stored as a single comma-joined string; for example the values
        // {"10","12"} become "10,12".
        descriptors.put(TOLIST_CF, getArrayFormParam(TOLIST_CF, formParams));
        descriptors.put(TOLIST_ENTITIES, getArrayFormParam(TOLIST_ENTITIES, formParams));
        descriptors.put(CCLIST, sanitiseCsv(getFormParam(CCLIST, formParams)));
        descriptors.put(CCLIST_CF, getArrayFormParam(CCLIST_CF, formParams));
        descriptors.put(CCLIST_ENTITIES, getArrayFormParam(CCLIST_ENTITIES, formParams));
        descriptors.put(BCCLIST, sanitiseCsv(getFormParam(BCCLIST, formParams)));
        descriptors.put(BCCLIST_CF, getArrayFormParam(BCCLIST_CF, formParams));
        descriptors.put(BCCLIST_ENTITIES, getArrayFormParam(BCCLIST_ENTITIES, formParams));
        // The recipients value is stored exactly as submitted, with no normalising.
        descriptors.put(RECIPIENTS, getFormParam(RECIPIENTS, formParams));

        descriptors.put(SENDER_PERSONAL, getFormParam(SENDER_PERSONAL, formParams));
        // Each custom field id parses to an Integer, with 0 stored when the field was not sent.
        descriptors.put(SENDER_PERSONAL_CF, getInteger(getFormParam(SENDER_PERSONAL_CF, formParams), 0));
        descriptors.put(SENDER_ADDRESS, getFormParam(SENDER_ADDRESS, formParams));
        descriptors.put(SENDER_ADDRESS_CF, getInteger(getFormParam(SENDER_ADDRESS_CF, formParams), 0));

        descriptors.put(REPLY_TO_PERSONAL, getFormParam(REPLY_TO_PERSONAL, formParams));
        descriptors.put(REPLY_TO_PERSONAL_CF, getInteger(getFormParam(REPLY_TO_PERSONAL_CF, formParams), 0));
        descriptors.put(REPLY_TO_ADDRESS, getFormParam(REPLY_TO_ADDRESS, formParams));
        descriptors.put(REPLY_TO_ADDRESS_CF, getInteger(getFormParam(REPLY_TO_ADDRESS_CF, formParams), 0));
        //
        //////////////////////////////////////////////////////////////////////////////////////////
        //// For any free aka override text fields, we need to encode.
        ////////////////////////////////////////////////////////////////////////////////////////////
        String rawSubject = getFormParam(SUBJECT_OVERRIDE, formParams);
        // Free text is stored as BASE64_PREFIX plus the Base64 of its UTF-8 bytes, so any
        // characters survive in the descriptor. For example, "Hi" is stored as "base64:SGk=".
        if (rawSubject != null)
        {
            String encodedContent = BASE64_PREFIX + new String(Base64.encodeBase64(rawSubject.getBytes(StandardCharsets.UTF_8)));
            descriptors.put(SUBJECT_OVERRIDE, encodedContent);
        }
        else
        {
            // Storing null here makes update fall back to its default subject expression.
            descriptors.put(SUBJECT_OVERRIDE, null);
        }

        String rawContent = getFormParam(CONTENT_OVERRIDE, formParams);
        // Markup and style are saved only together with a content override. Without one, those
        // keys are absent and update uses "velocity" and style 0.
        if (rawContent != null)
        {
            String customContentMarkup = getFormParam(CUSTOM_CONTENT_MARKUP, formParams);
            if (customContentMarkup == null)
            {
                // Content without an explicit markup choice is treated as Velocity.
                descriptors.put(CUSTOM_CONTENT_MARKUP, "velocity");
            }
            else
            {
                descriptors.put(CUSTOM_CONTENT_MARKUP, customContentMarkup);
            }

            // Style 0 means no style chosen; update reads this key with "0" as its fallback.
            Integer customStyleId = getInteger(getFormParam(CUSTOM_CONTENT_STYLE, formParams), 0);
            descriptors.put(CUSTOM_CONTENT_STYLE, customStyleId);
            String encodedContent = BASE64_PREFIX + new String(Base64.encodeBase64(rawContent.getBytes(StandardCharsets.UTF_8)));
            descriptors.put(CONTENT_OVERRIDE, encodedContent);
        }
        else
        {
            descriptors.put(CONTENT_OVERRIDE, null);
        }
        ////////////////////////////////////////////////////////////////////////////////////////////
        // End Content Override
        ////////////////////////////////////////////////////////////////////////////////////////////


        /*
            Attachment Handling
         */
        descriptors.put(COMMENT_SECURITY_ROLE, getFormParam(COMMENT_SECURITY_ROLE, formParams));
        // An unchecked checkbox sends nothing, so its absence is saved as "off". A submitted value
        // is stored unchanged, and update accepts "on" or "true" as enabled.
        String isAddContentAsComment = getFormParam(ADD_CONTENT_AS_COMMENT, formParams);
        if (isAddContentAsComment != null)
        {
            descriptors.put(ADD_CONTENT_AS_COMMENT, getFormParam(ADD_CONTENT_AS_COMMENT, formParams));
        }
        else
        {
            descriptors.put(ADD_CONTENT_AS_COMMENT, "off");
        }

        // Same checkbox handling as the comment flag above: absence is saved as "off".
        String isSendCommentEvent = getFormParam(SEND_COMMENT_EVENT, formParams);
        if (isSendCommentEvent != null)
        {
            descriptors.put(SEND_COMMENT_EVENT, getFormParam(SEND_COMMENT_EVENT, formParams));
        }
        else
        {
            descriptors.put(SEND_COMMENT_EVENT, "off");
        }

        // The selected static resource ids are stored as one comma-joined string, which
        // isStaticResourceSelected later checks against.
        descriptors.put(STATIC_RESOURCES, getArrayFormParam(STATIC_RESOURCES, formParams));
        descriptors.put(ATTACHMENT_SELECTION_METHOD, getFormParam(ATTACHMENT_SELECTION_METHOD, formParams));

        String transitionAttachmentsCf = getFormParam(TRANSITION_ATTACHMENTS_CF_ID, formParams);
        // The key is written only for a non-blank value, so update reads null when no field was
        // picked.
        if (transitionAttachmentsCf != null && transitionAttachmentsCf.trim().length() > 0)
        {
            descriptors.put(TRANSITION_ATTACHMENTS_CF_ID, transitionAttachmentsCf);
        }

        // The window falls back to DEFAULT_RECENT_ATTACHMENTS_WINDOW_VALUE when absent; a
        // non-numeric entry throws.
        descriptors.put(RECENT_ATTACHMENTS_WINDOW, getInteger(getFormParam(RECENT_ATTACHMENTS_WINDOW, formParams), DEFAULT_RECENT_ATTACHMENTS_WINDOW_VALUE));
        descriptors.put(ATTACHMENT_FILENAME_FILTERS, getFormParam(ATTACHMENT_FILENAME_FILTERS, formParams));
        // Config id 0 means no specific transport configuration, and update then skips the
        // description lookup.
        descriptors.put(TRANSPORT_CONFIG_ID, getInteger(getFormParam(TRANSPORT_CONFIG_ID, formParams), 0));


        /*
            Mail Header Script
         */
        String rawScript = getFormParam(MAIL_HEADER_SCRIPT, formParams);

        // Only a non-blank script is encoded. A blank or missing script is replaced by
        // DEFAULT_MAIL_HEADER_TEXT without the prefix, and update then uses that text as it is.
        if (rawScript != null && rawScript.trim().length() > 0)
        {
            String encodedContent = BASE64_PREFIX + new String(Base64.encodeBase64(rawScript.getBytes(StandardCharsets.UTF_8)));
            descriptors.put(MAIL_HEADER_SCRIPT, encodedContent);
        }
        else
        {
            descriptors.put(MAIL_HEADER_SCRIPT, DEFAULT_MAIL_HEADER_TEXT);
        }


        String isDisableMailThreading = getFormParam(DISABLE_MAIL_THREADING, formParams);

        // Absence of the threading checkbox is stored as "off", like the other flags.
        if (isDisableMailThreading != null)
        {
            descriptors.put(DISABLE_MAIL_THREADING, isDisableMailThreading);
        }
        else
        {
            descriptors.put(DISABLE_MAIL_THREADING, "off");
        }

        String isExcludeSubjectPrefix = getFormParam(EXCLUDE_SUBJECT_PREFIX, formParams);

        // Same handling for the subject prefix checkbox.
        if (isExcludeSubjectPrefix != null)
        {
            descriptors.put(EXCLUDE_SUBJECT_PREFIX, isExcludeSubjectPrefix);
        }
        else
        {
            descriptors.put(EXCLUDE_SUBJECT_PREFIX, "off");
        }

        return descriptors;
    }





//////////////////////////////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////////////////////////////
    private void update(Map<String,Object> map, AbstractDescriptor descriptor)
    {

        // Runs before anything is read through fAos during this render.
        fAos.flushAll();

        // The mail queue context parameters go in first, so the "action" and "config" entries put
        // after them replace any keys with the same names.
        Map<String, Object> context = JiraMailQueueUtils.getContextParamsBody(new HashMap<>());
        map.putAll(context);
        // Exposes this factory to the template, which can then call getters such as getTransports
        // or getTemplateSetName.
        map.put("action", this);

        // The bean is put into the map before it is filled; the setters below change the same
        // object the template receives.
        PostFunctionConfigBean config = new PostFunctionConfigBean();
        map.put("config", config);
        // Configurations saved without a transport key are shown with the "default-email"
        // transport.
        config.setTransportKey(getFieldFromDescriptor(descriptor, TRANSPORT_KEY, "default-email"));
        // A blank id falls back to "0". A stored non-numeric value makes Integer.valueOf throw,
        // and the page cannot be built.
        Integer transportConfigId = Integer.valueOf(getFieldFromDescriptor(descriptor, TRANSPORT_CONFIG_ID, "0"));
        config.setTransportConfigId(transportConfigId);

        // Only a positive config id gets a description lookup; otherwise the description stays
        // unset.
        if (transportConfigId > 0)
        {
            config.setTransportConfigDescription(getTransportDescription(config.getTransportKey(), transportConfigId));
        }
        // Content type defaults to the name of the text email format.
        config.setContentType(getFieldFromDescriptor(descriptor, CONTENT_TYPE, IJEMHDataTypes.EmailFormatTypes.text.name()));
        config.setTemplateSetId(Integer.valueOf(getFieldFromDescriptor(descriptor, AD_HOC_TEMPLATE, "0")));
        config.setAdhocAutoCommentTemplate(Integer.valueOf(getFieldFromDescriptor(descriptor, AD_HOC_AUTOCOMMENT_TEMPLATE, "0")));
        // Stored lists are normalised again on read, so values saved in another spacing display as
        // "a, b, c".
        config.setToList(sanitiseCsv(getFieldFromDescriptor(descriptor, TOLIST, null)));
        config.setToListCustomFields(getFieldFromDescriptor(descriptor, TOLIST_CF, null));
        config.setToListEntities(getFieldFromDescriptor(descriptor, TOLIST_ENTITIES, null));
        config.setCcList(sanitiseCsv(getFieldFromDescriptor(descriptor, CCLIST, null)));
        config.setCcListCustomFields(getFieldFromDescriptor(descriptor, CCLIST_CF, null));
        config.setCcListEntities(getFieldFromDescriptor(descriptor, CCLIST_ENTITIES, null));
        config.setBccList(sanitiseCsv(getFieldFromDescriptor(descriptor, BCCLIST, null)));
        config.setBccListCustomFields(getFieldFromDescriptor(descriptor, BCCLIST_CF, null));
        config.setBccListEntities(getFieldFromDescriptor(descriptor, BCCLIST_ENTITIES, null));
        config.setRecipients(getFieldFromDescriptor(descriptor, RECIPIENTS, null));

        // With no stored subject, the default is a Velocity expression built around the issue key.
        String rawSubject = getFieldFromDescriptor(descriptor, SUBJECT_OVERRIDE, "($issue.getKey()) ...");
        // Only prefixed values are decoded, and plain stored text is used as it is. If decoding
        // throws, the stored text, prefix included, is shown so the page still renders.
        if (rawSubject != null && rawSubject.startsWith(BASE64_PREFIX))
        {
            try
            {
                String decodedSubject = new String(Base64.decodeBase64(rawSubject.substring(BASE64_PREFIX.length()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                config.setSubjectOverride(decodedSubject);
            }
            catch (Exception e)
            {
                config.setSubjectOverride(rawSubject);
            }
        }
        else
        {
            config.setSubjectOverride(rawSubject);
        }

        // The content override defaults to null and the markup to "velocity", matching what
        // getDescriptorParams stores for a missing markup choice.
        String rawContent = getFieldFromDescriptor(descriptor, CONTENT_OVERRIDE, null);
        String rawMarkup = getFieldFromDescriptor(descriptor, CUSTOM_CONTENT_MARKUP, "velocity");
        config.setCustomContentMarkup(rawMarkup);

        if (rawContent != null && rawContent.startsWith(BASE64_PREFIX))
        {
            try
            {
                String decodedContent = new String(Base64.decodeBase64(rawContent.substring(BASE64_PREFIX.length()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                config.setContentOverride(decodedContent);
            }
            catch (Exception e)
            {
                config.setContentOverride(rawContent);
            }
        }
        else
        {
            config.setContentOverride(rawContent);
        }
        /// For custom content style, we can just parse the Integer ID.
        ///
        String customStyleIdStr = getFieldFromDescriptor(descriptor, CUSTOM_CONTENT_STYLE, "0");
        // A missing style id reads as "0"; a stored non-numeric value throws here.
        config.setCustomStyleId(Integer.parseInt(customStyleIdStr));


        config.setSenderAddress(getFieldFromDescriptor(descriptor, SENDER_ADDRESS, null));
        String senderAddressCfIdStr = getFieldFromDescriptor(descriptor, SENDER_ADDRESS_CF, null);
        // With a null fallback, getFieldFromDescriptor returns null for a blank value. A null or
        // empty id is therefore normalised to "0" before parsing, so 0 means no custom field.
        if (senderAddressCfIdStr == null || senderAddressCfIdStr.length() == 0)
        {
            senderAddressCfIdStr = "0";
        }
        config.setSenderAddressCfId(Integer.parseInt(senderAddressCfIdStr));

        config.setSenderPersonal(getFieldFromDescriptor(descriptor, SENDER_PERSONAL, null));
        String senderPersonalCfIdStr = getFieldFromDescriptor(descriptor, SENDER_PERSONAL_CF, null);
        // Same blank-to-zero rule for the sender name field id.
        if (senderPersonalCfIdStr == null || senderPersonalCfIdStr.length() == 0)
        {
            senderPersonalCfIdStr = "0";
        }
        config.setSenderPersonalCfId(Integer.parseInt(senderPersonalCfIdStr));

        config.setReplyToAddress(getFieldFromDescriptor(descriptor, REPLY_TO_ADDRESS, null));
        String replyToAddressCfIdStr = getFieldFromDescriptor(descriptor, REPLY_TO_ADDRESS_CF, null);
        // Same blank-to-zero rule for the reply-to address field id.
        if (replyToAddressCfIdStr == null || replyToAddressCfIdStr.length() == 0)
        {
            replyToAddressCfIdStr = "0";
        }
        config.setReplyToAddressCfId(Integer.parseInt(replyToAddressCfIdStr));

        config.setReplyToPersonal(getFieldFromDescriptor(descriptor, REPLY_TO_PERSONAL, null));
        String replyToPersonalCfIdStr = getFieldFromDescriptor(descriptor, REPLY_TO_PERSONAL_CF, null);
        // Same blank-to-zero rule for the reply-to name field id.
        if (replyToPersonalCfIdStr == null || replyToPersonalCfIdStr.length() == 0)
        {
            replyToPersonalCfIdStr = "0";
        }
        config.setReplyToPersonalCfId(Integer.parseInt(replyToPersonalCfIdStr));

        /////////////////////////////////////////////////////////////////////
        // Attachment Handling Set
        /////////////////////////////////////////////////////////////////////
        config.setAttachmentSelectionMethod(getFieldFromDescriptor(descriptor, ATTACHMENT_SELECTION_METHOD, null));
        config.setTransitionAttachmentsCf(getFieldFromDescriptor(descriptor, TRANSITION_ATTACHMENTS_CF_ID, null));
        config.setAttachmentFilenameFilters(getFieldFromDescriptor(descriptor, ATTACHMENT_FILENAME_FILTERS, null));
        config.setStaticResources(getFieldFromDescriptor(descriptor, STATIC_RESOURCES, null));
        config.setCommentSecurityRole(getFieldFromDescriptor(descriptor, COMMENT_SECURITY_ROLE, null));
        // Only "on" or "true", in any case, enables the flag; anything else, including the "off"
        // fallback for a missing value, disables it.
        String addContentAsCommentValue = getFieldFromDescriptor(descriptor, ADD_CONTENT_AS_COMMENT, "off");
        final boolean isAddContentAsComment;
        if (addContentAsCommentValue != null &&
            (addContentAsCommentValue.equalsIgnoreCase("on") || addContentAsCommentValue.equalsIgnoreCase("true")))
        {
            isAddContentAsComment = true;
        }
        else
        {
            isAddContentAsComment = false;
        }
        config.setAddContentAsComment(isAddContentAsComment);

        // Same on/true rule for sending a comment event.
        String sendCommentEventValue = getFieldFromDescriptor(descriptor, SEND_COMMENT_EVENT, "off");
        final boolean isSendCommentEvent;
        if (sendCommentEventValue != null &&
            (sendCommentEventValue.equalsIgnoreCase("on") || sendCommentEventValue.equalsIgnoreCase("true")))
        {
            isSendCommentEvent = true;
        }
        else
        {
            isSendCommentEvent = false;
        }
        config.setSendCommentEvent(isSendCommentEvent);
        // The window is read as a Long, falling back to "5000" when the argument is missing or
        // blank; a non-numeric value throws.
        config.setRecentAttachmentsWindow(Long.valueOf(getFieldFromDescriptor(descriptor, RECENT_ATTACHMENTS_WINDOW, "5000")));
        /////////////////////////////////////////////////////////////////////
        // Attachment Handling Set
        /////////////////////////////////////////////////////////////////////


        String rawScript = getFieldFromDescriptor(descriptor, MAIL_HEADER_SCRIPT, DEFAULT_MAIL_HEADER_TEXT);
        // The script decodes the same way as subject and content. The unprefixed default text and
        // any failed decode pass through as they are.
        if (rawScript != null && rawScript.startsWith(BASE64_PREFIX))
        {
            try
            {
                String decodedScript = new String(Base64.decodeBase64(rawScript.substring(BASE64_PREFIX.length()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                config.setMailHeaderScript(decodedScript);
            }
            catch (Exception e)
            {
                config.setMailHeaderScript(rawScript);
            }
        }
        else
        {
            config.setMailHeaderScript(rawScript);
        }

        String disableMailThreading = getFieldFromDescriptor(descriptor, DISABLE_MAIL_THREADING, null);
        // Both flags are set only when a value is stored, and only "on" counts as true here.
        // Otherwise the bean keeps whatever default it has.
        if (disableMailThreading != null)
        {
            config.setDisableMailThreading("on".equalsIgnoreCase(disableMailThreading));
        }

        String excludeSubjectPrefix = getFieldFromDescriptor(descriptor, EXCLUDE_SUBJECT_PREFIX, null);
        if (excludeSubjectPrefix != null)
        {
            config.setExcludeSubjectPrefix("on".equalsIgnoreCase(excludeSubjectPrefix));
        }

    }



    /**
     * Only null yields defaultVal. An empty or non-numeric string throws NumberFormatException;
     * for example ("7", 0) gives 7 and (null, 0) gives 0.
     */
    private Integer getInteger(String val, int defaultVal)
    {
        int ret = defaultVal;
        if(val != null)
        {
            ret = Integer.parseInt(val);
        }
        return ret;
    }

    /**
     * A form value may arrive as a String or a String[]. This takes the first array element, and
     * returns null for an empty array, a missing key or any other type.
     */
    private String getFormParam(String key, Map<String, Object> formParams)
    {
        String value = null;
        Object rawValue = formParams.get(key);
        if(rawValue instanceof String)
        {
            value = (String) rawValue;
        }
        else if(rawValue instanceof String[])
        {
            String[] arr = (String[]) rawValue;
            if(arr.length > 0)
            {
                value = arr[0];
            }
        }
        return value;
    }

    /**
     * Joins every non-null value with commas; for example {"1","2","3"} becomes "1,2,3". A single
     * String becomes a one-element array, a missing key or other type gives null, and an empty
     * array gives "".
     */
    private String getArrayFormParam(String key, Map<String, Object> formParams)
    {
        String[] ret = null;
        Object rawValue = formParams.get(key);
        if(rawValue instanceof String)
        {
            String value = (String) rawValue;
            ret = new String[]{value};
        }
        else if(rawValue instanceof String[])
        {
            ret = (String[]) rawValue;
        }


        String csv = null; // Yes; I said CSV;-)

        if(ret != null)
        {
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<ret.length; i++)
            {
                if(ret[i] != null)
                {
                    sb.append(ret[i]);
                    // A comma follows each appended value except the one at the last index.
                    if(i + 1 < ret.length)
                    {
                        sb.append(",");
                    }
                }
            }
            csv = sb.toString();
        }
        return csv;
    }

    /**
     * Adding a new post function puts nothing into the context, so neither "config" nor "action"
     * is present for that view.
     */
    protected void getVelocityParamsForInput(Map<String, Object> formParams)
    {
    }

    protected void getVelocityParamsForEdit(Map<String, Object> formParams, AbstractDescriptor descriptor)
    {
        // The edit view shows the saved settings, decoded by update.
        update(formParams, descriptor);
    }

    /**
     * Interface shim.
     */
    protected void getVelocityParamsForView(Map<String, Object> formParams, AbstractDescriptor descriptor)
    {
        // The view also exposes the descriptor id as "workflowDescriptorId" before loading the
        // saved settings.
        int id = descriptor.getId();
        formParams.put("workflowDescriptorId",id);

        update(formParams, descriptor);
    }


    /**
     * getLicenseDetail is called for its exception only. Any exception records its message in
     * fLicenseFailReason and reports unlicensed; otherwise the support-enabled flag decides.
     */
    public final boolean isLicensed()
    {
        try
        {
            fSupport.getLicenseDetail();
            return fSupport.isSupportEnabled();
        }
        catch (Exception e)
        {
            fLicenseFailReason = e.getLocalizedMessage();
            return false;
        }
    }

    /**
     * Returns the message from the most recent failed license check, or null if none has failed.
     */
    public String getLicenseFailReason()
    {
        return fLicenseFailReason;
    }

    /**
     * Returns the cached providers, asking the module factory only while the cache is null.
     * Callers must handle null, which stands for both "none found" and "none returned".
     */
    public List<IJEMHTransportProvider> getTransports()
    {
        if(fTransportProviders == null)
        {
            fTransportProviders = fModuleFactory.getTransportProviders();
        }
        // An empty list is turned into null, so callers test a single condition and the next call
        // queries the factory again.
        if(fTransportProviders != null && fTransportProviders.isEmpty())
        {
            fTransportProviders = null;
        }
        return fTransportProviders;
    }

    /**
     * Wraps each adhoc-type template set from the object service in a UI bean, keeping the order
     * the service returns them in.
     */
    public UITemplateSetBean[] getAdHocTemplateSets()
    {
        List<UITemplateSetBean> templateSetBeans = new ArrayList<>();
        List<JEMHTemplateSetEntity> templateSetEntities = Arrays.asList(fAos.getTemplateSets(null, TemplateSetBean.TemplateSetType.adhoc, 0));
        templateSetEntities.forEach(templateSetEntity -> templateSetBeans.add(new UITemplateSetBean(templateSetEntity)));

        UITemplateSetBean[] templateSetBeanArray = new UITemplateSetBean[templateSetBeans.size()];
        return templateSetBeans.toArray(templateSetBeanArray);
    }

    /**
     * Linear search by provider key that returns the first match. It returns null when there are
     * no providers or no key matches, including for a null transportId.
     */
    public IJEMHTransportProvider getTransport(String transportId)
    {
        IJEMHTransportProvider transport = null;
        List<IJEMHTransportProvider> providers = getTransports();
        if(providers != null)
        {
            for(IJEMHTransportProvider aTransportProvider : providers)
            {
                if(aTransportProvider.getKey().equals(transportId))
                {
                    transport = aTransportProvider;
                    break;
                }
            }
        }

        return transport;
    }

    public I18nHelper getI18n()
    {
        return fI18nHelper;
    }

    public String getText(String arg)
    {
        // Looks up the localised text for a key through the injected I18nHelper, so the template
        // can call action.getText.
        return fI18nHelper.getText(arg);
    }


    @SuppressWarnings("unused") // used in velocity templates
    public String getSnippet(String content)
    {
        String ret = content;
        if(content != null && content.length() > 80)
        {
            ret = content.substring(0, 70) + " ...";
        }
        return ret;
    }


    /**
     * Reads a workflow function argument and rejects any other descriptor type with
     * IllegalArgumentException. A String[] argument is comma-joined, e.g. {"a","b"} becomes "a,b".
     * Any other type, or a blank result, yields defaultVal, so a caller passing null may get null.
     */
    private String getFieldFromDescriptor(AbstractDescriptor descriptor, String field, String defaultVal)
    {
        if(!(descriptor instanceof FunctionDescriptor))
        {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        Object rawValue = functionDescriptor.getArgs().get(field);
        String value = null;
        if(rawValue instanceof String)
        {
            value = (String) rawValue;
        }
        else if(rawValue instanceof String[])
        {
            String[] arr = (String[]) rawValue;
            if(arr.length > 0)
            {
                StringBuilder sb = new StringBuilder();
                for(int i=0; i<arr.length; i++)
                {
                    sb.append(arr[i]);
                    if(i+1 < arr.length)
                    {
                        sb.append(",");
                    }
                }
                if(sb.length() > 0)
                {
                    value = sb.toString();
                }
            }
        }
        // A whitespace-only value counts as missing, so "  " also returns defaultVal.
        if(value == null || value.trim().length() == 0)
        {
            value = defaultVal;
        }
        return value;
    }

    /**
     * Splits on commas, trims each part and rejoins with ", "; for example "a ,b,  c" becomes "a,
     * b, c". A null input gives null. Any exception is logged and null is returned.
     */
    private String sanitiseCsv(String fieldValue)
    {
        String ret = null;
        try
        {
            StringBuilder sb = new StringBuilder();
            if(fieldValue != null)
            {
                String[] arr = fieldValue.split(",");
                for(int i=0; i < arr.length; i++)
                {
                    arr[i] = arr[i].trim();
                    if(arr[i].length() > 0)
                    {
                        sb.append(arr[i]);
                    }
                    if(i + 1 < arr.length)
                    {
                        sb.append(COMMA_SPACE);
                    }
                }
                ret = sb.toString();
            }
        }
        catch (Exception e)
        {
            LOG.error("Unhandled Exception during sanitiseCsv: " + e.getLocalizedMessage(), e);
        }
        return ret;
    }

    /**
     * Returns null for a null key, the built-in "default-email" transport, a non-positive id, an
     * unknown provider, or no config with that id. The loop does not stop at a match, so if
     * several configs share the id, the last one's description is returned.
     */
    private String getTransportDescription(String transportKey, int transportConfigId)
    {
        String description = null;

        if(transportKey != null
           && !transportKey.equals("default-email")
           && transportConfigId > 0)
        {
            IJEMHTransportProvider matchedProvider = null;
            List<IJEMHTransportProvider> itp = getTransports();
            if(itp != null)
            {
                for(IJEMHTransportProvider aTransportProvider : itp)
                {
                    if(aTransportProvider.getKey().equals(transportKey))
                    {
                        matchedProvider = aTransportProvider;
                        break;
                    }
                }
            }

            if(matchedProvider != null)
            {
                List<TransportConfigWrapper> configs = matchedProvider.getAllConfigs();
                for(TransportConfigWrapper configWrapper : configs)
                {
                    if(configWrapper.getConfigId() == transportConfigId)
                    {
                        description = configWrapper.getDescription();
                    }
                }
            }
        }

        return description;
    }

    @SuppressWarnings("unused") // Used in velocity template.
    public String getTemplateSetName(int id)
    {
        // Returns the template set's name, or null when the object service finds no set with that
        // id.
        String name = null;
        JEMHTemplateSetEntity e =fAos.getTemplateSetById(id);
        if(e != null)
        {
            name = e.getName();
        }
        return name;
    }


    @SuppressWarnings("unused") // used in velocity templates
    public List<String> sortKeys(Set<String> set)
    {
        // Sorts a copy in natural String order, so the caller's set is left as it is.
        List<String> sorted = new ArrayList<>(set);
        Collections.sort(sorted);
        return sorted;
    }

    @SuppressWarnings("unused") // Used in velocity template.
    public List<String> splitCsv(String csv)
    {
        List<String> ret = new ArrayList<>();

        if(csv != null)
        {
            String[] split = csv.split(",");
            for(String s : split)
            {
                String filter = s.trim();
                if(filter.length() > 0)
                {
                    ret.add(filter);
                }
            }
        }

        return ret;
    }

    @HtmlSafe
    public List<String> getGenericContextKeys()
    {
        // Returns a sorted copy of the captured context keys, so the page lists them in a stable
        // order.
        List<String> keys = new ArrayList<>(fGenericContext.keySet());
        Collections.sort(keys);
        return keys;
    }

    @HtmlSafe
    public String getUrlForContextKey(String key)
    {
        String ret = null;

        Object rawValue = fGenericContext.get(key);
        if(rawValue != null)
        {
            String asName = rawValue.getClass().getName();
            if(key.equalsIgnoreCase("objectFacade"))
            {
                ret = "https://docs.atlassian.com/insight/8.9.2/";
            }
            else if(asName.startsWith("com.sun.proxy.$Proxy"))
            {
                String clazzStr = rawValue.toString();
                int atIdx = clazzStr.indexOf('@');
                if(atIdx != -1)
                {
                    asName = clazzStr.substring(0, atIdx);
                }
                ret = getUrlFrom(asName);
            }
            else
            {
                ret = getUrlFrom(asName);
            }
        }

        return ret;
    }

    /**
     * Strips everything from the first '$', so "a.B$1" becomes "a.B", and maps one implementation
     * name to its interface. It then picks a base URL by package prefix. The specific
     * com.atlassian prefixes are tested before the general one, so that order must be kept.
     */
    private String getUrlFrom(String name)
    {
        String ret = null;
        if(name != null)
        {
            if(name.indexOf('$') != -1)
            {
                name = name.substring(0, name.indexOf('$'));
            }

            if(name.equals("com.atlassian.jira.datetime.DateTimeFormatterImpl"))
            {
                name = "com.atlassian.jira.datetime.DateTimeFormatter";
            }

            String baseurl = null;

            if(name.equals("com.opensymphony.util.TextUtils"))
            {
                baseurl = "https://code.google.com/p/oscore/source/browse/trunk/src/java";
            }
            else if(name.startsWith("com.atlassian.core."))
            {
                baseurl = "https://docs.atlassian.com/atlassian-core/4.6.11/apidocs/";
            }
            else if(name.startsWith("com.atlassian.plugin."))
            {
                baseurl = "https://docs.atlassian.com/DAC/javadoc/plugins/2.10/reference/";
            }
            else if(name.startsWith("com.atlassian.soy"))
            {
                // Soy classes get no base, so they reach the exact-name cases below instead of the
                // generic Jira branch.
                baseurl = null;
            }
            else if(name.startsWith("com.atlassian."))
            {
                // The generic Jira link depends on the running Jira API version reported by the
                // config helper.
                baseurl = "https://docs.atlassian.com/jira/" + fSystemConfigHelper.getJiraApiVersion() + "/";
            }
            else if(name.startsWith("java."))
            {
                baseurl = "http://docs.oracle.com/javase/8/docs/api/";
            }
            else if(name.startsWith("org.apache.velocity."))
            {
                baseurl = "https://velocity.apache.org/engine/2.0/apidocs/";
            }
            else if(name.startsWith("org.apache.commons.lang3."))
            {
                baseurl = "http://commons.apache.org/proper/commons-lang/apidocs/org/apache/commons/lang3/StringUtils";
            }

            // The path is the base plus the class name with dots turned into slashes, plus
            // ".html": "java.util.HashMap" becomes the base plus "java/util/HashMap.html". The
            // exact-name cases below run only when no prefix matched, and link implementation
            // classes to their interface pages.
            if(baseurl != null)
            {
                ret = baseurl + name.replace('.', '/') + ".html";
            }
            else if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils"))
            {
                String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
                ret = JEMH_API_BASEURL + jemhApiVersion + "/com/rentavan/jira/emh/api/IJEMHVelocityContextUtils.html";
            }
            else if(name.equals("com.atlassian.soy.impl.DefaultSoyTemplateRenderer"))
            {
                ret = "https://packages.atlassian.com/content/repositories/atlassian-public/com/atlassian/soy/soy-template-renderer-api/6.0.0/soy-template-renderer-api-6.0.0-javadoc.jar";
            }
            else if(name.equals("com.rentavan.jira.emh.velocity.JemhDateUtils"))
            {
                String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
                ret = JEMH_API_BASEURL + jemhApiVersion + "/com/rentavan/jira/emh/api/util/IJEMHVelocityDateUtil.html";
            }
            else if(name.equals("com.rentavan.jira.emh.service.security.SafeTextUtils"))
            {
                String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
                ret = JEMH_API_BASEURL + jemhApiVersion + "/com/rentavan/jira/emh/api/util/ISafeTextUtils.html";
            }
            else if(name.equals("com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager"))
            {
                String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
                ret = JEMH_API_BASEURL + jemhApiVersion + "/com/rentavan/jira/emh/api/util/IJEMHDirectiveSetLinkManager.html";
            }
            else if(name.equals("com.rentavan.jira.emh.service.security.SafeGroupManager"))
            {
                ret = "https://docs.atlassian.com/software/jira/docs/api/" + fSystemConfigHelper.getJiraApiVersion() + "/com/atlassian/jira/security/groups/RequestCachingGroupManager.html";
            }
            else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectSchemaFacadeImpl"))
            {
                ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectSchemaFacade.html";
            }
            else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeFacadeImpl"))
            {
                ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeFacade.html";
            }
            else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeAttributeFacadeImpl"))
            {
                ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeAttributeFacade.html";
            }
            else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectFacadeImpl"))
            {
                ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectFacade.html";
            }

        }
        return ret;
    }

    /**
     * Returns the value's canonical class name, or for a proxy the text before '@' in its
     * toString, which is null when no '@' appears after the first character. A missing or null
     * value gives the fixed "(null) really" marker.
     */
    @HtmlSafe
    public String getGenericContextValue(String key)
    {
        String name = null;
        Object rawValue = fGenericContext.get(key);
        if(rawValue != null)
        {
            String nameStr = rawValue.getClass().getCanonicalName();
            if(nameStr.startsWith("com.sun.proxy.$Proxy"))
            {
                String clazzStr = rawValue.toString();
                int atIdx = clazzStr.indexOf('@');
                if(atIdx > 0)
                {
                    name = clazzStr.substring(0, atIdx);
                }
            }
            else
            {
                name = nameStr;
            }

        }
        else
        {
            name = "(null) really";
        }
        return name;
    }


    /**
     * Returns the value's toString cut before the first '@', which removes the default identity
     * hash suffix. Three implementation class names are replaced by their API interface names, and
     * a missing value gives the same null marker.
     */
    @HtmlSafe
    public String getGenericContextValueAsString(String key)
    {
        String name;
        Object rawValue = fGenericContext.get(key);
        if(rawValue != null)
        {
            name = rawValue.toString();
            int atIdx = name.indexOf('@');
            if(atIdx > 0)
            {
                name = name.substring(0, atIdx);
            }

            if(name.startsWith("com.rentavan"))
            {
                if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils"))
                {
                    name = "com.rentavan.jira.emh.api.IJEMHVelocityContextUtils";
                }
                else if(name.equals("com.rentavan.jira.emh.velocity.JemhDateUtils"))
                {
                    name = "com.rentavan.jira.emh.api.util.IJEMHVelocityDateUtil";
                }
                else if(name.equals("com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager"))
                {
                    name = "com.rentavan.jira.emh.api.util.IJEMHDirectiveSetLinkManager";
                }
            }
        }
        else
        {
            name = "(null) really";
        }
        return name;
    }

    public List<CustomField> getFilteredCustomFields()
    {
        // Every custom field, narrowed to the text, user, group and select types that
        // filterValidCustomFields accepts.
        return filterValidCustomFields(getAllCustomFields());
    }

    public UITemplateSetBean[] getAdhocAutoCommentEntities()
    {

        List<UITemplateSetBean> templateSetBeans = new ArrayList<>();
        // Autocomment template sets come from the template manager, while getAdHocTemplateSets
        // reads adhoc sets through the object service.
        List<JEMHTemplateSetEntity> templateSetEntities = Arrays.asList(fTemplateManager.getTemplateSets(TemplateSetBean.TemplateSetType.adhocAutoComment));
        templateSetEntities.forEach(templateSetEntity -> templateSetBeans.add(new UITemplateSetBean(templateSetEntity)));

        UITemplateSetBean[] templateSetBeanArray = new UITemplateSetBean[templateSetBeans.size()];
        return templateSetBeans.toArray(templateSetBeanArray);
    }

    public List<CustomField> getAllCustomFields()
    {
        // Goes through ComponentAccessor, not the injected fCustomFieldManager, and returns the
        // fields in the manager's order.
        return ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
    }

    public List<KeyValueBean> getAllStaticResources()
    {
        List<KeyValueBean> beans = new ArrayList<>();
        JEMHStaticResourceEntity[] allResources = fAos.getAllStaticResources();
        for (JEMHStaticResourceEntity allResource : allResources)
        {
            // The label shows the size in whole kilobytes by integer division, so 2047 bytes shows
            // as "1 Kb".
            KeyValueBean kvb = new KeyValueBean("" + allResource.getID(), allResource.getFilename() + " (" + (allResource.getFilesize() / 1024) + " Kb)");
            beans.add(kvb);
        }

        // Ids are compared as numbers, so "10" sorts after "9" rather than after "1".
        beans.sort(new Comparator<KeyValueBean>()
        {
            @Override
            public int compare(KeyValueBean o1, KeyValueBean o2)
            {
                int id1 = Integer.parseInt(o1.getId());
                int id2 = Integer.parseInt(o2.getId());
                return Integer.compare(id1, id2);
            }
        });

        return beans;
    }

    /**
     * Keeps renderable text, text area, single and multi user, multi group and select field types,
     * in input order.
     */
    private List<CustomField> filterValidCustomFields(List<CustomField> customFieldObjects)
    {
        List<CustomField> filtered = new ArrayList<>();
        for(CustomField aCustomField : customFieldObjects)
        {
            CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();

            if(aCustomFieldType instanceof RenderableTextCFType
               || aCustomFieldType instanceof TextAreaCFType
               || aCustomFieldType instanceof UserCFType
               || aCustomFieldType instanceof MultiUserCFType
               || aCustomFieldType instanceof MultiGroupCFType
               || aCustomFieldType instanceof SelectCFType)
            {
                filtered.add(aCustomField);
            }
        }
        return filtered;
    }

    /**
     * Narrows the valid fields further to plain text fields, single selects and group pickers,
     * matched by both the type class and its exact type key.
     */
    public List<CustomField> getSenderCustomFields()
    {
        List<CustomField> customFieldObjects = filterValidCustomFields(ComponentAccessor.getCustomFieldManager().getCustomFieldObjects());
        List<CustomField> filtered = new ArrayList<>();
        for(CustomField aCustomField : customFieldObjects)
        {
            CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();

            if((aCustomFieldType instanceof RenderableTextCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield"))
                || (aCustomFieldType instanceof SelectCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:select"))
                || (aCustomFieldType instanceof MultiGroupCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker")) )
            {
                filtered.add(aCustomField);
            }
        }
        return filtered;
    }

    /**
     * Narrows the valid fields to those that can supply addressees: text fields, user and
     * multi-user pickers, and single or multi group pickers, again matched by type class and key.
     */
    public List<CustomField> getAddresseeCustomFields()
    {
        List<CustomField> customFieldObjects = filterValidCustomFields(ComponentAccessor.getCustomFieldManager().getCustomFieldObjects());
        List<CustomField> filtered = new ArrayList<>();
        for(CustomField aCustomField : customFieldObjects)
        {
            CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();

            if((aCustomFieldType instanceof RenderableTextCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield"))
                || (aCustomFieldType instanceof UserCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker"))
                || (aCustomFieldType instanceof MultiUserCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker"))
                || (aCustomFieldType instanceof MultiGroupCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker"))
                || (aCustomFieldType instanceof MultiGroupCFType && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker")))
            {
                filtered.add(aCustomField);
            }
        }
        return filtered;
    }

    /**
     * Returns every custom field not in shownCfs, compared by CustomField equality and kept in the
     * manager's order.
     */
    public List<CustomField> getHiddenCustomFields(List<CustomField> shownCfs)
    {
        List<CustomField> customFieldObjects = getAllCustomFields();
        List<CustomField> missing = new ArrayList<>();

        for(CustomField aCustomField : customFieldObjects)
        {
            if(!shownCfs.contains(aCustomField))
            {
                missing.add(aCustomField);
            }
        }
        return missing;
    }

    public List<CustomField> getTransitionAttachmentFields()
    {
        // Only fields whose type is the plugin's transition attachments field can be chosen as the
        // attachment source.
        return filterValidTransitionAttachmentCustomFields(ComponentAccessor.getCustomFieldManager().getCustomFieldObjects());
    }

    private List<CustomField> filterValidTransitionAttachmentCustomFields(List<CustomField> customFieldObjects)
    {
        List<CustomField> filtered = new ArrayList<>();
        for(CustomField aCustomField : customFieldObjects)
        {
            CustomFieldType cfType = aCustomField.getCustomFieldType();

            if(cfType instanceof JEMHTransitionAttachmentsCustomField)
            {
                filtered.add(aCustomField);
            }
        }
        return filtered;
    }

    public IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY[] getEntities()
    {
        // Every notification entity constant, in declaration order, for the To, Cc and Bcc
        // selectors.
        return IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.values();
    }

    /**
     * Returns the name of the field with this numeric id, or null when there is none.
     */
    public String getCustomFieldNameById(Long id)
    {
        String ret = null;
        CustomField cf = fCustomFieldManager.getCustomFieldObject(id);
        if(cf != null)
        {
            ret = cf.getName();
        }
        return ret;
    }

    /**
     * Tries the id as a field key such as "customfield_10010" first, then as a bare number such as
     * "10010". A non-numeric id that matched no key is ignored and yields null.
     */
    public String getCustomFieldName(String id)
    {
        String ret = null;
        CustomField cf = fCustomFieldManager.getCustomFieldObject(id);
        if(cf == null)
        {
            try
            {
                cf = fCustomFieldManager.getCustomFieldObject(Long.valueOf(id));
            }
            catch (NumberFormatException ignored)
            {
                // Do Nothing.
            }
        }
        if(cf != null)
        {
            ret = cf.getName();
        }
        return ret;
    }

    /**
     * Uses the same two-step lookup as getCustomFieldName, but returns the field itself or null.
     */
    public CustomField getCustomField(String id)
    {
        CustomField cf = fCustomFieldManager.getCustomFieldObject(id);
        if(cf == null)
        {
            try
            {
                cf = fCustomFieldManager.getCustomFieldObject(Long.valueOf(id));
            }
            catch (NumberFormatException ignored)
            {
                // Do Nothing.
            }
        }
        return cf;
    }

    public JEMHCachedTemplate getTemplateSet(int templateSetId)
    {
        // Returns the cached template set for the id through the object service.
        return fAos.getCachedTemplateSetById(templateSetId);
    }

    /**
     * Returns the html part only when contentType is exactly "html", and the text part otherwise.
     * A blank part, a null contentType, or an id of 0 or less gives null. A missing template set
     * yields a visible error banner, also logged, so the broken reference shows in the page.
     */
    public String getTemplateSetContent(int templateSetId, String contentType)
    {
        String ret = null;

        if(templateSetId > 0)
        {
            JEMHCachedTemplate cachedTemplate = fAos.getCachedTemplateSetById(templateSetId);
            if(cachedTemplate != null)
            {
                if(contentType != null)
                {
                    if(contentType.equals("html"))
                    {
                        String content = cachedTemplate.getHtml();
                        if(content != null && content.trim().length() > 0)
                        {
                            ret = content;
                        }
                    }
                    else
                    {
                        String content = cachedTemplate.getText();
                        if(content != null && content.trim().length() > 0)
                        {
                            ret = content;
                        }
                    }
                }
            }
            else
            {
                ret = "\n-----------------\n" +
                      "ERROR: TemplateSet referred through PostFunction is not found: " + templateSetId + "" +
                      "\n-----------------\n";

                Logger.getLogger(SendMessageByJEMHPostFunction.class).error(ret);
            }
        }

        return ret;
    }

    /**
     * Matches the entity's enum name case-insensitively against the selected values; a null entity
     * or array gives false.
     */
    public boolean isEntitySelected(IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY entity, String[] selected)
    {
        boolean ret = false;
        if(entity != null && selected != null)
        {
            for(String s : selected)
            {
                if(s != null && s.equalsIgnoreCase(entity.name()))
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * A field counts as selected when a value equals its numeric id or "customfield_" plus that
     * id, because both forms can be stored.
     */
    public boolean isSelected(CustomField cf, String[] selected)
    {
        boolean ret = false;
        if(cf != null && selected != null)
        {
            long cfId = cf.getIdAsLong();
            for (String s : selected)
            {
                if(s.equals("" + cfId) || s.equals("customfield_" + cfId))
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Case-insensitive match of a resource id against the selection, skipping null entries; a null
     * or empty selection gives false.
     */
    public boolean isStaticResourceSelected(String srId, String[] selectedSrIds)
    {
        boolean ret = false;
        if(srId != null && selectedSrIds != null && selectedSrIds.length > 0)
        {
            for (String selectedSrId : selectedSrIds)
            {
                if(selectedSrId != null)
                {
                    if(selectedSrId.equalsIgnoreCase(srId))
                    {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    public String getBaseUrl()
    {
        // Absolute base URL of the running instance, for building full links in the template.
        return fApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public ApplicationUser getLoggedInUser()
    {
        return fAuthenticationContext.getLoggedInUser();
    }

    public String getJemhApiUrl()
    {
        // Unlike getJiraApiUrl, this result has no trailing slash.
        return JEMH_API_BASEURL + fSystemConfigHelper.getJemhApiVersion();
    }

    public String getJiraApiUrl()
    {
        return "https://docs.atlassian.com/jira/" + fSystemConfigHelper.getJiraApiVersion() + "/";
    }

    public UIStaticResourceBean getStaticResource(int strId)
    {
        UIStaticResourceBean ret = null;
        JEMHStaticResourceEntity entity = fAos.getStaticResourceEntity(strId);
        if(entity != null)
        {
            ret = new UIStaticResourceBean(entity);
        }
        return ret;
    }

    public UIStaticResourceBean getStaticResource(String strId)
    {
        UIStaticResourceBean ret = null;
        // The id is parsed as an int, so a non-numeric id throws NumberFormatException; an unknown
        // id returns null.
        JEMHStaticResourceEntity entity = fAos.getStaticResourceEntity(Integer.parseInt(strId));
        if(entity != null)
        {
            ret = new UIStaticResourceBean(entity);
        }
        return ret;
    }
}
