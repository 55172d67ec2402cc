/*
 * Serves the admin screens that view and edit one mail-handling profile's configuration. The
 * framework binds request parameters through the many setters: checkbox values become booleans
 * (true only for "on") and blank text becomes null through getNulled. setProfileId or setConfigId
 * must run first, because they load the profile entity, its configuration entity and the cached
 * ProfileBean that every action and getter reads. doUpdate sends the posted form section to a
 * matching validate/update pair; the update copies the bound fields onto JEMHConfigEntity and
 * saves it through the active-object service. The remaining public getters feed the view with enum
 * choices, template sets, advisories, lookups and test results for regexp field mappings.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ContentTypePreference;
import com.rentavan.jira.emh.api.IJEMHDataTypes.CreateUserFromEmailCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBlkQtTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlBoldTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlCodeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHeadingLevel;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHrTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineWikiBreakOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlPreTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlStrikeTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSubTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlSupTagHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTableRendering;
import com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTextColourHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.NonCatchMailHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode;
import com.rentavan.jira.emh.api.IJEMHDataTypes.ThreadMatchLimitType;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserAutoJoinGroupCondition;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserCreationOption;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelIgnoreItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelSubstituteItemBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.LDAPConfigItemBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseSetBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingAdvisoriesBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.FilenameFormatBuilder;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.LdapConfigComparator;
import com.rentavan.jira.emh.engine.support.RegexUtil;
import com.rentavan.jira.emh.engine.support.RegexpFieldProcessorRenderHelper;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JEMHUIUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHColonSuffixFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHEnabledMsgFilterEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPreProcTaskEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPropertyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWebFormConfigEntity;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Every request to this action needs a web-sudo session. GET and POST are allowed at class level,
 * and each do-method narrows this with its own SupportedMethods annotation.
 */
@WebSudoRequired @SupportedMethods( {RequestMethod.GET, RequestMethod.POST})
public class JEMHConfiguration extends JEMHTab {
    private static final long serialVersionUID = -8281967001938161130L;

    @SuppressWarnings( {"unused", "hiding"})
    private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);

    private static final String NO_FIELD_FOUND =
            "No Custom Field found matching ID ";

    // Only used when building the runtime configuration for a regexp script test in
    // isRegexpFieldMappingValid.
    private final transient JEMHDataService fDataService;

    // Persistence gateway for every entity this action loads, creates, deletes or saves: profiles,
    // configurations, template sets, processors, filters, tasks and LDAP configs.
    private final transient IJEMHActiveObjectService fActiveObjectService;

    // Taken from the parent's getAccessor() in the constructor rather than from the constructor
    // argument, so it is whatever accessor the parent stored.
    private final transient JiraStaticAccessor fJiraStaticAccessor;

    // Resolves typed user names to ApplicationUser objects, both to validate them and to turn them
    // into user keys before they are stored.
    @SuppressWarnings( {"unused", "hiding"})
    private final transient UserManager fUserManager;

    // Built in the constructor over the static accessor, cache manager, license manager and
    // outbound whitelist. It answers lookups for security levels, link types, worklog roles and
    // groups, icons and projects.
    private final transient JiraDataAccessor fJiraDataHelper;

    // Lists template sets by type for the template select boxes built in getTemplateBeans.
    private final transient IJEMHTemplateManager fTemplateSetManager;

    // Looks up custom fields by ID string or by numeric ID when validating the email section and
    // for getCustomField.
    private final transient CustomFieldManager fCustomFieldManager;
    // Renders Velocity in renderVelocity and is passed to the regexp script test helpers.
    private final transient IJEMHVelocityManager fVelocityManager;
    // Supplies the generic Velocity context for the logged-in user and is shared with the regexp
    // test runtime configuration.
    private final transient IJEMHGenericContextProvider fContextProvider;
    private final transient JiraAuthenticationContext fAuthContext;
    // Read for the Jira text-field character limit when validating the comment maximum, and for
    // the base URL when rendering Velocity.
    private final transient ApplicationProperties fJiraApplicationProperties;
    private final transient ProjectManager fProjectManager;
    // Gives access to the service-desk API, which validateEmailConfig checks for when
    // request-participant CC handling is chosen.
    private final transient APIAccessor fApiAccessor;

    // Source of the installed field processors, pre-processing tasks, message filters, attachment
    // filters, ID providers and transport providers.
    private final transient JEMHModuleFactory fModuleFactory;

    // Checks that each group named in the directive groups CSV exists.
    private final transient GroupManager fGroupManager;

    // Holds the cached ProfileBean that the view and the advisory calls read, keyed by profile ID.
    private final transient IJEMHCacheManager fJemhCacheManager;

    // Script engine manager handed to the processor initialiser and to the regexp script renderer.
    private final transient IJEMHScriptEngineManager fScem;

    private final transient IJEMHAuditTrailManager fAuditTrailManager;

    // Parses the thread-match JQL only to validate it; the parsed query is discarded.
    private final transient JqlQueryParser fJqlQueryParser;

    @SuppressWarnings( {"unused", "hiding"})
    private final transient MessageMgrUtils fMessageMgrUtils;
    // Passed to the runtime configuration built for regexp script tests.
    private final transient IJEMHAttachmentFixer fAttachmentFixer;
    // Fills UI template-set beans from their entities; created here over the active-object
    // service.
    private final transient TemplateHydrationManager fTemplateHydrationManager;
    // Computes profile and project-mapping advisories from fProfileBean.
    private final transient IJEMHAdviceManager fAdviceManager;

    // ========================================================================
    //              These are the variables used by the CONFIGURATION
    // ========================================================================
    /** The profile. */
    private transient JEMHProfileEntity fProfile;
    // Configuration entity of the loaded profile. Every update method writes bound fields onto it
    // and then saves it together with fProfile.
    private transient JEMHConfigEntity fConfiguration;
    // Collects third-party processor keys, one per call of setThirdPartyFieldProcEnablement, so
    // repeated form values build up the list.
    private transient List<String> fThirdPartyFieldProcEnablement = new ArrayList<String>();
    // Lazy cache of all pre-processing tasks, filled on the first getAllPreProcTasks call.
    private transient List<IJEMHMailHeaderPreProcTask> fAllTasks;
    // Starts as an empty list that setCcHandling appends to; a null parameter turns it into null,
    // which updateEmailConfig stores as no CC handling.
    private transient List<String> fCcHandling = new ArrayList<String>();
    // Read once in the constructor. createProcessor looks up processors to create in this list,
    // and getThirdPartyFieldProcessors filters it.
    private transient List<IJEMHFieldProcessor> fAvailableFieldProcs;
    // Created on the first createProcessor call and reused, so it keeps the user and configuration
    // it was built with.
    private transient FieldProcessorConfigIntitialiser fFieldProcInitializer;
    /** Holds the list of advisories that relate specifically to a related Profile. */
    private transient Collection<PieceOfAdvice> fProfileAdvisories;
    // Defaults to "always" when no condition is posted.
    private transient IJEMHDataTypes.CreateUserFromEmailCondition fCreateUsersFromEmailCondition =
            IJEMHDataTypes.CreateUserFromEmailCondition.always;
    /** List of selected message filters per profile. */
    private transient List<String> fSelectedMessageFilters = new ArrayList<String>();
    // -1 until setProfileId or setConfigId runs. doEdit and doUpdate only load the config section
    // when it is positive.
    private int fProfileId = -1;
    // Set by doEdit and by failed or invalid updates so the view reopens the edit form.
    private boolean fIsEditAction;
    private String fReporterUserName;
    private boolean fReporterOverridesDerived;
    private boolean fUseEmailSenderForSecurity;
    private boolean fProjectAutoAssign;
    private String fSummary;
    private String fIssueLinkType;
    private String fWorklogSecurityRole;
    private String fWorklogSecurityGroup;
    private String fDateFormats;
    private String fDateTimeFormats;
    private String fIssueCommentLimit;
    private String fIssueCommentMaxChars;
    private String fIssueCommentLimitAction;
    private String fCreateUsersFrom;
    private boolean fEnableAutoIssueAssignee;
    private boolean fCreateUsers;
    private boolean fNotifyUsers;
    private String fForceUserIdCase;
    private String fAutoJoinGroups;
    private boolean fDebugPrintEmail;
    private int fEatEmptyBodyLinesMax;
    private boolean fIndicateActiveProcessor;
    private boolean fStripQuotes;
    private String fCustomEmailFromAddress;
    private String fCustomEmailFromName;
    private String fAssignNonJiraUserEmailAddressCF;
    private String fAssignJiraUserEmailAddressCF;
    private String fAssignJiraUserNameCF;
    private boolean fAutoFlushMailQueue;
    private String fCCHandlingJiraUsersCF;
    private String fCCHandlingNonJiraUsersCF;
    private boolean fIssueAttachmentsEnabled;
    private String fBulkHandlingAction;
    private String fCreateUsersEmailWhitelist;
    private String fCreateUsersEmailBlacklist;
    private String fBlacklistRecipients;
    private String fBlacklistSenders;
    private String fWhitelistSenders;
    private String fOverrideHintOgramEmailAddress;
    private String fForwardEmail;
    private boolean fUseGenericEventEnabled;
    private boolean fUpdateWithCommentsAreUpdates;
    private boolean fBasicProcessorEnabled;
    private boolean fAtPrefixProcessorEnabled;
    private boolean fColonSuffixProcessorEnabled;
    private boolean fSubjectProcessorEnabled;
    private boolean fXmlProcessorEnabled;
    private boolean fCsvProcessorEnabled;
    private boolean fNagiosProcessorEnabled;
    private boolean fWufooProcessorEnabled;
    private boolean fScriptProcessorEnabled;
    private String fBlacklistedAttachmentTypes;
    private boolean fCommentVisibilityForGroups;
    private String fDirectiveProcessingBehaviour;
    private int fConfigId;
    private String fPrivilegedUser;
    private String fCommentVisibility;
    private boolean fUseSubAddresses;
    // Stays null unless its setter receives a non-empty value other than "Default". A null ID
    // clears the stored template reference on save.
    private Integer fSourcedByEmailTemplateId = null;
    private Integer fHintogramTemplateId;
    private boolean fHintogramEnabled;
    private boolean fNotifyOfAllIssueCreationFailure;
    private boolean fSenderAsWatcher;
    private String fForwardUser;
    private boolean fProjLeadForForward;
    private Integer fForwardTemplateId;
    private String fIssueSecurityLevel;
    private String fHtmlExtractMethod;
    private boolean fAssigneeIsFirstValidUser;
    private String fSubjectCleanupRegexps;
    private String fBodyCleanupRegexps;
    private boolean fNormaliseNewlines;
    private String fAssignNonJiraUserEmailNameCF;
    private boolean fXheaderProcessorEnabled;
    private String fSubjectIssueKeyRegexp;
    private boolean fIsPreValidateCustomFieldValues;
    private boolean fAllowAnonymousCommenting;
    private boolean fHideHtmlLinks;
    private boolean fRemoveNbsp;
    private boolean fIgnoreSubjectIssueKeys;
    private boolean fRegexpProcessorEnabled;
    private boolean fWebFormsProcessorEnabled;
    private String fProjectAutoAssignFromFieldRegexp;
    private String fNonJiraIssueFormat;
    private int fEmailCommentFireEvent;
    private String fBodyFormatPreference;
    private Integer fAutoLabellingMaxChars;
    private Integer fAutoLabellingMinChars;
    private boolean fAutoLabellingEnabled;
    private IJEMHDataTypes.AutoLabelCaptureMode fAutoLabellingCaptureMode;
    private boolean fAutoLabellingAddSuggestions;
    private boolean fAutoLabellingAddUniqueOriginals;
    private String fAutoLabellingDelimiter;
    private boolean fAutoLabellingCanCreate;
    private int fEmailCreateFireEvent;
    private boolean fAddAttachmentImageWikiLinks;
    private boolean fAddAttachmentFileWikiLinks;
    private String fAlternateUserIdProviderKey;
    private String fEmailSentDateCF;
    private String fLdapConfigIds = null;
    private String fSpamFlagHandling;
    private String fNonCatchmailMatchAction;
    private String fNoIssOnCommentAction;
    private IJEMHDataTypes.AttachEmailToIssueCondition fAddEmailToIssueCond;
    private boolean fThreadCheckDisabled;
    private IJEMHDataTypes.AddOrigBodyToIssueCondition fAddOrigBodyToIssue;
    private String fNoCommentHeaderAddresses;
    private IJEMHDataTypes.UserAutoJoinGroupCondition fAutoJoinCondition;
    private String fHtmlImageHandlingAttributes;
    private boolean fIsUseProvidedHtmlImageAttributes;
    private String fHtmlImageHandling;
    private String fHtmlLinkHandling;
    private String fDefaultDueDateDays;
    private String fHtmlSpanTagHandling;
    private String fHtmlDivTagHandling;
    private String fWhitelistedAttachmentTypes;
    private boolean fThirdPartyCfGenericHandling;
    private String fOnCommentEventBehaviour;
    private String fHtmlTableTagHandling;
    private String fHtmlImgTagHandling;
    private String fHtmlParaTagHandling;
    private String fHtmlBreakTagHandling;
    private String fHtmlHeadingLevel;
    private String fHtmlHrTagHandling;
    private String fHtmlPreTagHandling;
    private String fHtmlBlkQtTagHandling;
    private String fHtmlCodeTagHandling;
    private boolean fCreateUserSignupEmail;
    private Integer fUserSignupTemplateId;
    private IJEMHDataTypes.BlacklistOutcomeHandling fBlacklistHandling;
    private String fBlacklistDirectives;
    private String fWhitelistDirectives;
    private boolean fUseReprocessedMessage;
    private boolean fFlexibleReporter;
    private String fUnprivReporterAction;
    private String fUnprivReporterCondition;
    private String fPreProcTasks;
    private String fUserDirectoryForCreate;
    private String fCatchEmailHeaders;
    private String fComment;
    private IJEMHDataTypes.CommentHeaderCondition fCommentHeaderCondition;
    private String fHtmlBoldTagHandling;
    private String fHtmlItalicTagHandling;
    private String fHtmlOrderedListTagHandling;
    private String fHtmlUnorderedListTagHandling;
    private String fHtmlUnderlineTagHandling;
    private String fHtmlTableRendering;
    private String fHtmlTextColourHandling;
    private String fHtmlSubTagHandling;
    private String fHtmlSupTagHandling;
    private String fHtmlStrikeTagHandling;
    private String fAutoLabellingAddSenderDomainWhitelist;
    private String fAutoLabellingAddSenderDomainBlacklist;
    private boolean fAutoLabellingAddSenderDomain;
    private String fAutoLabellingAddSenderDomainCf;
    private IJEMHDataTypes.AutoLabelSenderStorage fAutoLabelSenderStorage;
    private String fCcEmailAddressesCf;
    private String fBlacklistedAttMimeTypes;
    private String fForwardSubjectPrefixes;
    private boolean fEmbeddedAttsEnabled;
    // Default mode when setOperatingMode receives a name that matches no OperatingMode constant.
    private IJEMHDataTypes.OperatingMode fOperatingMode = IJEMHDataTypes.OperatingMode.createAndComment;
    private String fDirectiveGroups;
    private boolean fUseXPriorityHeader;
    private String fCustomEmailReplyToAddress;
    private String fCustomEmailReplyToName;
    private String fNonRenamedAttCsvRegexp;

    private boolean fMergeResentMessages;

    private IJEMHDataTypes.FromAddressParseOrder fFromAddressParseOrder;
    private boolean fUseTranslatedFieldNames;
    /** With JSD Request Participant mapping */
    private IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER fJsdReqParticFilter = null;

    // Defaults to first-match-wins. The setter keeps the current value when given an unknown name.
    private IJEMHDataTypes.ProjectMappingEvalStrategy fProjectMappingEvalStrategy =
            IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins;
    // Null unless posted; updateEmailConfig then stores the "none" limit.
    private transient IJEMHDataTypes.ThreadMatchLimitType fThreadMatchLimit;
    private String fThreadMatchNotWithResolutions;
    private Integer fThreadMatchRejectTemplateId;
    private boolean fNotifyThreadMatchReject;
    private IJEMHDataTypes.ThreadMatchRejectFromSource fThreadMatchRejectFromSrc;
    // Zero means no custom field; validateEmailConfig only checks IDs greater than zero.
    private long fThreadRejectSenderCfId;
    // Zero unless setDlLdapConfigId receives a value; stored as-is by updateEmailConfig.
    private int fDistListLdapId = 0;

    private boolean fSenderMustHaveAcct;
    private String fCreateEmailNameFormat;
    private String fCommentEmailNameFormat;
    private boolean fDisableAttZipWrapper;
    private boolean fAddIssueEntityProps;
    private boolean fJsdExternalCommentsEnabled;
    private IJEMHDataTypes.FingerprintHandlingActions fFingerprintHandlingAction;
    private int fProcessingThrottle;
    private boolean fCommentVisOptional;
    private String fHtmlEmTagHandling;
    private String fHtmlCiteTagHandling;

    private String fThreadMatchJqlQuery;

    private boolean fThreadRejectEnforced;
    // Defaults to BOTH so updateNotificationsConfig always has a name to store.
    private IJEMHDataTypes.CustomEventFireMode fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.BOTH;

    private boolean fAddOrgMemberAsReqPart;

    // Null unless posted, in which case updateUserConfig stores null.
    private transient IJEMHDataTypes.UserCreationOption fCreateUsersOption;

    // Cached view of the profile, fetched from the cache manager by profile ID. getConfiguration,
    // the advisory calls and the mapping getters all read it.
    private transient ProfileBean fProfileBean;

    // Passed to the runtime configuration used for regexp script tests.
    private transient IJEMHDomainRuleResolver fDomainRuleResolver;

    // ========================================================================
    //                                 METHODS
    // ========================================================================

    public JEMHConfiguration(final JiraStaticAccessor jiraStaticAccessor, final JEMHDataService dataService,
        final IJEMHActiveObjectService aoService, final IJEMHTemplateManager templateSetMgr,
        final JiraDataAccessor helper, final IJEMHVelocityManager theVelocityManager,
        final JEMHModuleFactory moduleFactory, final IJEMHAuditTrailManager auditTrailMgr,
        final IJEMHGenericContextProvider contextProvider, final APIAccessor apiAccessor,
        final IJEMHCacheManager theCacheManager, final IJEMHScriptEngineManager scem,
        final @ComponentImport CacheManager jMgr, final @ComponentImport PluginLicenseManager plm,
        final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
        final IJEMHAttachmentFixer attachFixer,
        final @ComponentImport JqlQueryParser jqlQueryParser,
        final @ComponentImport OutboundWhitelist outboundWhitelist, final MessageMgrUtils messageMgrUtils,
        final IJEMHAdviceManager adviceManager, final IJEMHDomainRuleResolver domainRuleResolver) {
        // The parent keeps the shared services; the rest are held here. Several managers are
        // fetched from ComponentAccessor rather than injected.
        super(jiraStaticAccessor, dataService, aoService, helper, plm, resourceBundleMessageSourceExtension,
            theVelocityManager);
        this.fActiveObjectService = aoService;
        this.fDataService = dataService;
        this.fTemplateSetManager = templateSetMgr;
        // Reads the accessor back from the parent, so the user manager below comes from the same
        // instance the parent holds.
        this.fJiraStaticAccessor = getAccessor();
        this.fUserManager = this.fJiraStaticAccessor.getUserManager();
        /** The JiraDataHelper used. */
        this.fJiraDataHelper =
                new JiraDataAccessor(this.fJiraStaticAccessor, jMgr, plm, outboundWhitelist);
        // The task/field Processor MFactory.
        this.fModuleFactory = moduleFactory;
        // Field processors are read once here. Later lookups in createProcessor and
        // getThirdPartyFieldProcessors use this list.
        this.fAvailableFieldProcs = this.fModuleFactory.getFieldProcessors();
        /** The Group mgr type used. */
        this.fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
        this.fVelocityManager = theVelocityManager;
        this.fContextProvider = contextProvider;

        // jira global info
        this.fAuthContext = ComponentAccessor.getJiraAuthenticationContext();
        // Jira application properties, read later for the text-field limit and the base URL.
        this.fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();

        this.fAuditTrailManager = auditTrailMgr;
        this.fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
        this.fProjectManager = ComponentAccessor.getProjectManager();
        this.fApiAccessor = apiAccessor;
        this.fJemhCacheManager = theCacheManager;

        this.fScem = scem;

        this.fAttachmentFixer = attachFixer;
        this.fJqlQueryParser = jqlQueryParser;
        this.fMessageMgrUtils = messageMgrUtils;
        // Created per action instance over the same active-object service used for saving.
        this.fTemplateHydrationManager = new TemplateHydrationManager(fActiveObjectService);
        this.fAdviceManager = adviceManager;
        this.fDomainRuleResolver = domainRuleResolver;
    }

    /** {@inheritDoc} */
    @Override
    public String getTabClassAddition(final String theTabName) {
        // Returns the selected-tab style only when support is enabled and the tab is "profiles";
        // every other case gives an empty string.
        String ret = "";
        if (this.isSupportEnabled()) {

            ret = theTabName.equals("profiles") ? "aui-nav-selected" : "";
        }

        return ret;

    }

    /** {@inheritDoc} */
    @Override
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doView() {
        // Returns null when testForRedirect() reports true; otherwise it selects the summary
        // section and returns SUCCESS.
        String ret = null;
        if (!testForRedirect()) {
            this.setJemhFormSection("summary");
            ret = SUCCESS;
        }
        return ret;
    }

    // Finds the mapping whose ID equals the numeric form of theProjId. For example, "12" selects
    // the mapping with ID 12. It matches the mapping ID, not a project ID.
    public ProjectMappingItemBean getProjectMappingBean(String theProjId, List<ProjectMappingItemBean> allProjectMappings) {
        ProjectMappingItemBean result = null;

        if (allProjectMappings != null && theProjId != null) {

            // Iterate and compare to each defined profile mapping.
            for (ProjectMappingItemBean theLoopedMapping : allProjectMappings) {
                // Parsed inside the loop, so a non-numeric ID throws NumberFormatException on the
                // first mapping. The first equal ID wins.
                if (Integer.parseInt(theProjId) == theLoopedMapping.getId()) {
                    // Here we have found the mapping for the desired project
                    result = theLoopedMapping;
                    break;
                }
            }
        }
        return result;
    }

    public List<AdvisoryBean> getProfileAdvisories(){
        // Advice is computed from the cached profile bean, so fProfileBean must have been loaded
        // through setProfileId or setConfigId.
        AdvisoryBean[] advisories = fAdviceManager.getProfileAdvice(fProfileBean);
        // Arrays.asList gives a fixed-size list backed by the returned array.
        return Arrays.asList(advisories);
    }

    public List<ProjectMappingAdvisoriesBean> getMappingAdvisories() {
        // Per-mapping advisories for the same cached profile bean.
        return Arrays.asList(fAdviceManager.getProjectMappingAdvice(fProfileBean));
    }

    public ProjectMappingAdvisoriesBean getDefaultMappingAdvisories(){
            // Advisory entry for the default mapping, taken from the advice manager.
            return fAdviceManager.getDefaultAdvisory(fProfileBean);
    }

    public int getTotalMappingAdvisories(){
        // Total advisories across mappings, as counted by the advice manager.
        return fAdviceManager.getTotalAdvisories(fProfileBean);
    }

    // Counts the cached bean's project mappings and gives 0 when the list is null. fProfileBean
    // itself must already be loaded.
    public int getProjectMappingsCount(){
        int result = 0;

        List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();

        if (projectMappings != null){
            result =projectMappings.size();
        }
        return result;
    }

    public List<ProjectMappingAdvisoriesBean> sortedProjectMappingsWithAdvisories(List<ProjectMappingAdvisoriesBean> projectMappingWithAdvisories) {
        // Ordering is done entirely by the advice manager; the input list is passed straight
        // through.
        return fAdviceManager.sortedProjectMappingsWithAdvisories(projectMappingWithAdvisories);
    }

	public List<AdvisoryBean> getSpecificProjectMappingsAdvisories(final int aMappingIdToCheck)
	{
		// Advisories for one mapping ID within the loaded profile bean.
		return fAdviceManager.getSpecificMappingsAdvisories(aMappingIdToCheck, fProfileBean);
	}
	
    // Binds the profileId parameter. A non-numeric value throws NumberFormatException. When no
    // profile has that ID, fConfiguration stays unset and doEdit reports the missing profile.
    public void setProfileId(final String aProjectId)
    {
    	fProfileId = Integer.parseInt(aProjectId);
    	fProfile = fActiveObjectService.getProfileById(fProfileId);
    	// The cached bean is fetched even when the entity lookup fails, so the two can disagree
    	// for a deleted profile.
    	fProfileBean = fJemhCacheManager.getProfile(fProfileId);
    	if (fProfile != null)
    	{
    		fConfiguration = fProfile.getConfiguration();
    		fConfigId = fConfiguration.getID();
    		// Fetches the cached bean again for the same ID after the configuration has been
    		// bound.
    		updateProfileBean();
    	}
    }
    
	// Binds the configId parameter and derives the profile from the configuration. A missing
	// configuration makes the profile lookup fail with a NullPointerException, so the ID must
	// exist.
	public void setConfigId(final String aConfigId)
	{
		fConfigId = Integer.parseInt(aConfigId);
		fConfiguration = fActiveObjectService.getConfigurationById(fConfigId);
		fProfile = fConfiguration.getJEMHProfileEntity();
		fProfileId = fProfile.getID();
		fProfileBean = fJemhCacheManager.getProfile(fProfileId);
		updateProfileBean();
	}
    
    
	// Opens the edit form. When a profile ID is bound it prepares the config section and re-reads
	// the configuration from the profile. It throws if the profile could not be loaded.
	@SupportedMethods(RequestMethod.GET)
	public String doEdit() throws Exception
	{
		String ret = null;
		if (!testForRedirect())
		{
			// Set before the profile checks so the view renders edit mode even when no profile ID
			// is bound.
			fIsEditAction = true;
			if (fProfileId > 0)
			{
				setupConfigSection();
				if (fProfile == null)
				{
					// A bound but unknown profile ID aborts the action with this exception rather
					// than showing an empty form.
					throw new Exception("Unable to find profile with ID " + fProfileId);
				}
				fConfiguration = fProfile.getConfiguration();
			}
			// The literal "success" selects the same view as SUCCESS and is returned both for edit
			// and for view.
			ret = "success";
		}
		return ret;
	}

	// UPDATE/SAVE
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdate()
	{
		// Saves one form section. ret stays null after a successful redirect. It becomes
		// "success", with edit mode, when validation fails or the save throws, so the form is
		// shown again with errors.
		String ret = null;
		if (!testForRedirect())
		{
			if (fProfileId > 0)
			{
				// Loads the section data before applying the update, mirroring doEdit.
				setupConfigSection();
			}
			// A failure caught here is held back and rethrown inside the next try, so one catch
			// block both redirects on success and recovers on failure.
			UndeclaredThrowableException saveFailure = null;
			try
			{
				this.applySectionUpdate();
			}
			catch (final UndeclaredThrowableException ut)
			{
				// UndeclaredThrowableException is what a Java proxy throws when the invoked code
				// raises a checked exception that the interface does not declare.
				saveFailure = ut;
			}
			// Enters when the save failed or when no validation errors were recorded. Validation
			// errors without a failure go to the final else and redisplay the form.
			if (saveFailure != null || !getHasErrors())
			{
				try
				{
					if (saveFailure != null)
					{
						// Rethrowing sends control straight to the recovery catch below.
						throw saveFailure;
					}
					// The form section decides the redirect target: the project-mapping list
					// returns to the mapping view by configuration ID, and every other section
					// goes back to the profile view. Both URLs carry the form token.
					final String formSection = getJemhFormSection();
					if (formSection != null)
					{
						switch (formSection)
						{

							case "project-mapping-list":
								this
										.getRedirect("/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?configId="
												+ this.fConfigId + "&atl_token=" + this.getFormToken());
								break;
							// Every other named section returns to the profile view.
							default:
								this.getRedirect("/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId="
										+ this.fProfileId + "&atl_token=" + this.getFormToken());
						}
					}
					else
					{
						// Without a section the default is the profile view.
						this.getRedirect("/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId="
								+ this.fProfileId + "&atl_token=" + this.getFormToken());
					}
				}
				catch (final UndeclaredThrowableException ut)
				{
					// at this point, the config object is corrupted, must regenerate
					final int id = this.fConfiguration.getID();
					// After a failed save the in-memory entity may hold values the database
					// rejected. Flushing and re-reading by ID discards them before the page is
					// redisplayed.
					this.fActiveObjectService.flush(this.fConfiguration);
					this.fConfiguration = this.fActiveObjectService.getConfigurationById(id);
					// The cached bean is fetched again so the view shows the stored state rather
					// than the rejected edit.
					updateProfileBean(); // refresh 'other fields' after the set is reset.
					final Throwable t = ut.getUndeclaredThrowable();
					if (t != null)
					{
						// The message combines the exception class and its localized text, and is
						// shown to the user as a field-less error.
						final String msg = t.getClass().getName() + " : " + t.getLocalizedMessage();
						// A snippet of the stack trace is added in pre tags so it keeps its layout
						// in the error box.
						final String ex = EMHStringUtils.getExceptionSnippet(t);
						addError("Save Fail Cause", msg);
						addError("Save Fail Exception", "<pre>" + ex + "</pre>");
						LOG.warn("Save Failed : " + msg);
						LOG.warn("Save Failed Ex: " + ex);

						String hint = null;
						// When the failure text contains "255", a hint about a field-length limit
						// is added. No other text produces a hint.
						if (msg.contains("255"))
						{
							hint = "Possible 255char fieldlength exceeded, the change has been cleared to maintain integrity of the data, please re-edit fields, possibly raise a support request to get the field enlarged.  For established JEMH users, there may be local schema changes you can make, please also see: <A HREF=\"http://tinyurl.com/d8qpvws\">This common problem</A>";
						}
						else
						{
							LOG.info("more hints to be added");
						}
						if (hint != null)
						{
							LOG.warn("Save Failed Hint : " + hint);
							addError("Save Failed Hint", hint);
						}
					}
					// Returns to the form in edit mode so the user can re-enter the cleared
					// values.
					ret = "success"; // go to view screen again
					this.fIsEditAction = true;
				}
			}
			else
			{
				// Validation errors leave the entity unsaved; the form is shown again in edit mode
				// with the errors.
				this.fIsEditAction = true;
				ret = "success";
			}
		}
		else
		{
			// When testForRedirect reports true, "success" is returned without running the update.
			ret = "success";
		}
		return ret;
	}

	private void applySectionUpdate()
	{
		// Runs the validate/update pair for the posted section. Each update runs only when
		// getHasErrors is false after its validation. A null section fails at the switch, and an
		// unknown section throws IllegalStateException, which doUpdate does not catch.
		final String section = getJemhFormSection();
		switch (section)
		{
			case "security":

				// Validation adds field errors; the update below only runs if none were recorded.
				this.validateSecurityConfig();
				if (!getHasErrors())
				{
					this.updateSecurityConfig();
				}
				break;
			case "project":
				// Project validation adds no errors, so the project update always runs.
				this.validateProjectConfig();
				if (!getHasErrors())
				{
					this.updateProjectConfig();
				}
				break;

			case "issue":
				this.validateIssueConfig();
				if (!getHasErrors())
				{
					this.updateIssueConfig();
				}
				break;

			case "user":
				this.validateUserConfig();
				if (!getHasErrors())
				{
					this.updateUserConfig();
				}
				break;

			case "email":
				this.validateEmailConfig();
				if (!getHasErrors())
				{
					this.updateEmailConfig();
				}
				break;

			case "msgfilters":
				// Message-filter validation is empty, so the filter update always runs.
				this.validateMsgFilters();
				if (!getHasErrors())
				{
					this.updateMsgFilters();
				}
				break;

			case "whitelist":
				this.validateWhitelistConfig();
				if (!getHasErrors())
				{
					this.updateWhitelistConfig();
				}
				break;

			case "notifications":
				this.validateNotificationsConfig();
				if (!getHasErrors())
				{
					this.updateNotificationsConfig();
				}
				break;

			case "directives":
				this.validateDirectivesConfig();
				if (!getHasErrors())
				{
					this.updateDirectivesConfig();
				}
				break;

			case "development":
				this.validateDevelopmentConfig();
				if (!getHasErrors())
				{
					this.updateDevelopmentConfig();
				}
				break;

			case "processors":
				this.validateFieldProcessorEnablement();
				if (!getHasErrors())
				{
					this.updateFieldProcessorEnablementConfig();
				}
				break;
				
			// The mapping-list form carries only the evaluation strategy. It has no validation
			// step and falls back to first-match-wins when the field is null.
			case "project-mapping-list":
				if (fProjectMappingEvalStrategy != null)
				{
					fConfiguration.setProjectMappingEvalStrategy(fProjectMappingEvalStrategy.name());
					fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
				}
				else
				{
					fConfiguration.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name());
					fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
				}
				break;

			default:
				LOG.info("Not done yet: " + section);
				// Thrown for any section without a case. doUpdate catches only
				// UndeclaredThrowableException, so this propagates to the framework.
				throw new IllegalStateException("Section not implemented yet:" + section);
		}
	}


	// Reconciles enabled message filters with the posted selection. Stored keys not selected are
	// deleted, and selected keys not stored are created. For example, stored {A,B} with selection
	// {B,C} deletes A and creates C.
	private void updateMsgFilters()
	{
		// A new key is persisted only if an installed provider has that key, so selections for
		// providers that are no longer installed are ignored.
		final List<IJEMHMessageFilterProvider> allFilterProviders = fModuleFactory.getMessageFilterProviders();
		// Snapshot taken before any change. Both the add and delete passes compare against it, so
		// neither pass sees the other's changes.
		final JEMHEnabledMsgFilterEntity[] previouslySelectedMessageFilters = fConfiguration.getMessageFilters();
		final List<String> toDelete = new ArrayList<>();
		final List<String> toAdd = new ArrayList<>();
		
		// delete ?
		for (final JEMHEnabledMsgFilterEntity previouslySelectedMessageFilter : previouslySelectedMessageFilters)
		{
			final String previouslySelectedFilterKey = previouslySelectedMessageFilter.getMsgFilterKey();
			boolean wasPreviouslySelected = false;
			// Keys match with exact, case-sensitive equality. The selection was trimmed when
			// bound.
			for (final String aSelectedFilterKey : fSelectedMessageFilters)
			{
				if (previouslySelectedFilterKey.equals(aSelectedFilterKey))
				{
					wasPreviouslySelected = true;
					break;
				}
			}
			if (!wasPreviouslySelected)
			{
				toDelete.add(previouslySelectedFilterKey);
			}
		}
		
		// add ?
		for (final String aSelectedFilterKey : fSelectedMessageFilters)
		{
			boolean existsAlready = false;
			for (final JEMHEnabledMsgFilterEntity previouslySelectedMessageFilter : previouslySelectedMessageFilters)
			{
				if (previouslySelectedMessageFilter.getMsgFilterKey().equals(aSelectedFilterKey))
				{
					existsAlready = true;
					break;
				}
			}
			if (!existsAlready)
			{
				toAdd.add(aSelectedFilterKey);
			}
		}

		if (!toAdd.isEmpty())
		{
			for (final String toBeAddedKey : toAdd)
			{
				for (final IJEMHMessageFilterProvider aDiscoveredFilter : allFilterProviders)
				{
					if (aDiscoveredFilter.getKey().equals(toBeAddedKey))
					{
						this.fActiveObjectService.createMessageFilter(this.fConfiguration, toBeAddedKey);
						break;
					}
				}
			}
		}

		if (!toDelete.isEmpty())
		{
			for (final String toBeDeletedKey : toDelete)
			{
				// The entity is deleted through the snapshot object that carries the key.
				for (final JEMHEnabledMsgFilterEntity previouslySelectedMessageFilter : previouslySelectedMessageFilters)
				{
					if (previouslySelectedMessageFilter.getMsgFilterKey().equals(toBeDeletedKey))
					{
						this.fActiveObjectService.delete(previouslySelectedMessageFilter);
						break;
					}
				}
			}
		}

		// The configuration is saved after the filter rows change, whether or not any did.
		this.fActiveObjectService.saveJEMHConfigEntity(this.fConfiguration, this.fProfile);
	}

	private void validateMsgFilters()
	{
		// noop
	}

	// Reconciles persisted field-processor entities with the posted checkboxes and third-party
	// keys. It first deletes unwanted entities, then creates the enabled built-in processors that
	// are missing, then the third-party ones, and finally saves the configuration.
	private void updateFieldProcessorEnablementConfig()
	{
		// Snapshot of persisted processors; the create checks below are made against this array,
		// not the database state after deletion.
		final JEMHFieldProcessorEntity[] procs = fConfiguration.getEnabledFieldProcessors();
		final IJEMHFieldProcessor[] thirdPartyProcs = getThirdPartyFieldProcessors();
		

		// The "indicate active processor" flag is saved from this section even though it is not a
		// processor entity.
		this.fConfiguration.setIndicateActiveProcessor(this.fIndicateActiveProcessor);
		
		
		/////////////////////////
		// loop through existing ones, do we need to delete any ?
		/////////////////////////
		if (procs != null && procs.length > 0)
		{
			// Holds the entity to delete for the current iteration; it is reset after each
			// deletion.
			JEMHFieldProcessorEntity match = null;
			for (final JEMHFieldProcessorEntity proc : procs)
			{
				// Older entries may have no key, so the name stands in for the key in every
				// comparison that follows.
				final String fieldProcKey = (proc.getKey()!= null) ? proc.getKey() : proc.getName();
				// A built-in entity is marked for deletion only when its checkbox is off. An
				// enabled built-in falls through to the third-party branch, where nothing happens
				// as long as no third-party processor shares its key.
				if (!this.fBasicProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name()))
				{
					match = proc;
				}
				else if (!this.fAtPrefixProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name()))
				{
					match = proc;
				}
				else if (!this.fColonSuffixProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name()))
				{
					match = proc;
				}
				else if (!this.fSubjectProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.subject.name()))
				{
					match = proc;
				}
				else if (!this.fRegexpProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name()))
				{
					match = proc;
				}
				else if (!this.fXmlProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.xml.name()))
				{
					match = proc;
				}
				else if (!this.fCsvProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.csv.name()))
				{
					match = proc;
				}
				else if (!this.fXheaderProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name()))
				{
					match = proc;
				}
				else if (!this.fNagiosProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name()))
				{
					match = proc;
				}
				else if (!this.fWebFormsProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name()))
				{
					match = proc;
				}
				else if (!this.fScriptProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name()))
				{
					match = proc;
				}
				else
				{
					// 3rd party
					for (final IJEMHFieldProcessor aFieldProc : thirdPartyProcs)
					{
						// Only persisted entries that belong to an installed third-party processor
						// are checked here. Entries with no installed processor are left alone.
						if (aFieldProc.getKey().equals(fieldProcKey))
						{
							boolean isAlreadyEnabled = false;
						    /////////////////////////
						    // match on the key where the persisted entry has one, otherwise on its name
						    /////////////////////////
							final String targetKey = proc.getKey();
							final String targetName = proc.getName();
							for (final String thirdPartyFieldProc : this.fThirdPartyFieldProcEnablement)
							{
								if (targetKey != null)
								{
									
									// Compares the stored key with each enabled key and stops at
									// the first match. For example, enabled keys ["x"] and a
									// stored key "y" leave isAlreadyEnabled false, so "y" is
									// deleted.
									isAlreadyEnabled = targetKey.equals(thirdPartyFieldProc);
								}
								else
								{
									// Entries without a key are matched by name, using exact case.
									if (targetName.equals(thirdPartyFieldProc))
									{
										isAlreadyEnabled = true;
									}
								}
								if (isAlreadyEnabled)
								{
									break;
								}
							}
							// A third-party processor that is not in the posted enablement list is
							// removed.
							if (!isAlreadyEnabled)
							{
								match = proc;
							}
						}
					}
				}
				// a processor no longer enabled is removed here
				if (match != null)
				{
					// Dependent default configuration is removed before the processor entity
					// itself.
					this.hookRelatedRemoval(match);
					this.fActiveObjectService.delete(match);
					match = null;
				}
			}
		}

		/////////////////////////
		// now loop through the web inputs, check what's on the persisted field set, if it doesn't exist,
		// create it
		/////////////////////////
		if (procs != null)
		{
			// Each enabled built-in is created only if no persisted entity has its name. This
			// block is skipped entirely when the configuration returned no processor array.
			if (fBasicProcessorEnabled
				  && !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.basic))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name());
			}
			if (this.fAtPrefixProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.atprefix))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name());
			}
			if (this.fColonSuffixProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name());
			}
			if (this.fSubjectProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.subject))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.subject.name());
			}
			if (this.fRegexpProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.regexp))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name());
			}
			if (this.fXmlProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.xml))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.xml.name());
			}
			if (this.fCsvProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.csv))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.csv.name());
			}
			if (this.fXheaderProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.xheader))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name());
			}
			if (this.fNagiosProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.nagios))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name());
			}
			if (this.fWebFormsProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.webform))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name());
			}
			if (this.fScriptProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.script))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.script.name());
			}
		}


		/////////////////////////
		// 3rd party
		// ensure all enabled field processors have a saved entry in the db
		/////////////////////////
		for (final String fpToBeEnabled : this.fThirdPartyFieldProcEnablement)
		{
			// isFieldProcessorEnabled re-reads the configuration's processors and returns "true"
			// or null, matching on key or, for keyless entries, on name, ignoring case.
			final String matchStr = this.isFieldProcessorEnabled(fpToBeEnabled);
			if (matchStr == null)
			{
				// hasn't been enabled yet, check if class still exists
				for (final IJEMHFieldProcessor thirdPartyProc : thirdPartyProcs)
				{
					// Creation happens only when an installed third-party processor still provides
					// the key; every processor with that key is created.
					if (thirdPartyProc.getKey().equals(fpToBeEnabled))
					{
						createProcessor(thirdPartyProc.getKey());
					}
				}
			}
		}


		// A single save at the end persists the flag and the relation changes.
		this.fActiveObjectService.saveJEMHConfigEntity(this.fConfiguration, this.fProfile);
	}
	
	// Creates the entity and default configuration for one processor through a shared initialiser.
	// It throws IllegalStateException when no available processor matches the key.
	private void createProcessor(final String processorKey)
	{
		if (this.fFieldProcInitializer == null)
		{
			// Built lazily, on the first creation request, with the logged-in user and the
			// configuration as they were at that moment.
			this.fFieldProcInitializer =
					new FieldProcessorConfigIntitialiser(this.fActiveObjectService, this.fJiraDataHelper, this.getLoggedInUser(),
							this.fConfiguration, this.fScem);
		}
		IJEMHFieldProcessor match = null;
		for (final IJEMHFieldProcessor aFieldProc : this.fAvailableFieldProcs)
		{
			final String aKey = aFieldProc.getKey();
			boolean brk = false;
			// Processors without a key are matched by name. This mirrors how keyless persisted
			// entries are matched during deletion.
			if (aKey != null)
			{
				if (aKey.equals(processorKey))
				{
					match = aFieldProc;
					brk = true;
				}
			}
			else
			{
				// processor has no key, fall back to its name
				if (aFieldProc.getName().equals(processorKey))
				{
					match = aFieldProc;
					brk = true;
				}
			}
			if (brk)
			{
				break;
			}
		}
		if (match == null)
		{
			throw new IllegalStateException("Unable to find processorKey: " + processorKey);
		}
		// The initialiser builds the persisted entity and any default configuration for the
		// matched processor.
		this.fFieldProcInitializer.createProcessor(match);
	}

    /**
     * Deletes the default configuration that belongs to the given field processor, if there is one.
     */
    private void hookRelatedRemoval(JEMHFieldProcessorEntity aProcessor) {
        // Matches on the processor name and runs at most one branch, deleting the
        // processor-specific configuration the configuration holds: web form, colon suffix, regexp
        // rows, Nagios or script. Other processors have nothing to remove.
        if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name()) &&
                (fConfiguration.getWebFormConfiguration() != null)) {
            deleteWebFormProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name()) &&
                (fConfiguration.getColonSuffixProcConfig() != null)) {
            deleteColonSuffixProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name()) &&
                (fConfiguration.getRegexpProcConfig() != null)) {
            deleteRegexpProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name()) &&
                (fConfiguration.getNagiosConfiguration() != null)) {
            deleteNagiosProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name()) &&
                (fConfiguration.getScriptConfiguration() != null)) {
            deleteScriptProcessorDefaultConfig();
        }
    }

    private void deleteScriptProcessorDefaultConfig() {
        JEMHScriptFPEntity scriptConfig = fConfiguration.getScriptConfiguration();
        // No null check here; the only caller first checks that the script configuration exists.
        fActiveObjectService.delete(scriptConfig);
    }

    private void deleteColonSuffixProcessorDefaultConfig() {
        JEMHColonSuffixFPEntity colonSuffixConfig = fConfiguration.getColonSuffixProcConfig();
        if (colonSuffixConfig != null) {
            fActiveObjectService.delete(colonSuffixConfig);
        }
    }

    private void deleteWebFormProcessorDefaultConfig() {
        JEMHWebFormConfigEntity webformConfig = fConfiguration.getWebFormConfiguration();
        if (webformConfig != null) {
            fActiveObjectService.delete(webformConfig);
        }
    }

    private void deleteRegexpProcessorDefaultConfig() {
        // The regexp processor owns several configuration rows, and each is deleted on its own.
        JEMHRegexpConfigurationEntity[] regexpConfig = fConfiguration.getRegexpProcConfig();
        if (regexpConfig != null) {
            for (JEMHRegexpConfigurationEntity jemhRegexpConfigurationEntity : regexpConfig) {
                fActiveObjectService.delete(jemhRegexpConfigurationEntity);
            }
        }
    }

    private void deleteNagiosProcessorDefaultConfig() {
        JEMHNagiosConfigurationEntity nagiosConfig = fConfiguration.getNagiosConfiguration();
        if (nagiosConfig != null) {
            fActiveObjectService.delete(nagiosConfig);
        }
    }

    /**
     * Returns true if the field processor is enabled
     */
    private boolean isProcessorEnabled(JEMHFieldProcessorEntity[] procs, IJEMHFieldProcessorKeys.AvailableProcessors aProc) {
        // Matches by name only, exactly. Entities whose name differs from the enum name count as
        // absent and would be created again.
        boolean isEnabled = false;
        for (JEMHFieldProcessorEntity proc : procs) {
            if (proc.getName().equals(aProc.name())) {
                isEnabled = true;
                break;
            }
        }
        return isEnabled;
    }

    private void validateFieldProcessorEnablement() {
        // Adds an error only when every processor checkbox is off and no third-party key was
        // posted. The message names basic, but any one processor satisfies the rule, including the
        // Wufoo flag, which is not used when creating processors.
        boolean hasThirdParty = (!fThirdPartyFieldProcEnablement.isEmpty()) ? true : false;
        if (!(hasThirdParty) && !(fBasicProcessorEnabled) &&
                !(fAtPrefixProcessorEnabled) &&
                !(fColonSuffixProcessorEnabled) &&
                !(fSubjectProcessorEnabled) &&
                !(fRegexpProcessorEnabled) &&
                !(fXmlProcessorEnabled) &&
                !(fCsvProcessorEnabled) &&
                !(fNagiosProcessorEnabled) &&
                !(fWufooProcessorEnabled) &&
                !(fWebFormsProcessorEnabled) &&
                !(fScriptProcessorEnabled) &&
                !(fXheaderProcessorEnabled)) {
            addError("basicProcessorEnabled", "The basic field processor must be enabled at the least.");
        }
    }

    // Copies the directive options onto the configuration and saves. The values were checked by
    // validateDirectivesConfig.
    private void updateDirectivesConfig() {
        fConfiguration.setDirectiveProcessingBehaviour(fDirectiveProcessingBehaviour);
        fConfiguration.setUseTranslatedFieldNames(fUseTranslatedFieldNames);
        fConfiguration.setBlacklistDirectives(fBlacklistDirectives);
        fConfiguration.setWhitelistDirectives(fWhitelistDirectives);
        fConfiguration.setDirectiveGroups(fDirectiveGroups);
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    private void validateDirectivesConfig() {
        // The behaviour must match one of the allowed values, ignoring case. The value is stored
        // as typed, so "ALL" and "all" both pass if either spelling is an option.
        if (fDirectiveProcessingBehaviour != null) {
            boolean match = false;
            String [] arr = IJEMHDataTypes.KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR_OPTIONS.VALUES;
            for (String s : arr) {
                if (fDirectiveProcessingBehaviour.equalsIgnoreCase(s)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                addError("defaultDirectiveProcessingBehaviour", "The value '" +
                    fDirectiveProcessingBehaviour + "' is invalid, choices: " + EMHStringUtils.toCSV(arr));
            }
        }
        if (fDirectiveGroups != null) {
            // Each comma-separated name is trimmed before the group lookup. An empty entry, as in
            // "a,,b", is looked up as an empty group name and reported.
            String[] values = fDirectiveGroups.split(",");
            for (String value : values) {
                if (!fGroupManager.groupExists(value.trim())) {
                    addError("directiveGroups", "The group '" + value.trim() + "' cannot be found.");
                }
            }
        }
    }

    private void updateDevelopmentConfig() {
        // Only the debug-print flag belongs to the development section.
        fConfiguration.setDebugPrintEmail(fDebugPrintEmail);
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }


    private void validateDevelopmentConfig() {
        // nothing to validate
    }

    // Stores the notification options. Forward user names are converted to user keys, and names
    // with no account are dropped. For example, "u1,u2" becomes "key1,key2" when both exist.
    private void updateNotificationsConfig() {
        fConfiguration.setProjLeadForForward(fProjLeadForForward);
        // convert the user names to user keys
        List<String> allUsers = new ArrayList<String>();
        String allUserKeys = null;
        // Validation reports a null forward user as an error, so in practice this branch always
        // runs. The forward email is written only inside it.
        if (fForwardUser != null) {
            String[] split = fForwardUser.split(",");
            for (String s : split) {
                String userName = s.trim();
                ApplicationUser user = fUserManager.getUserByName(userName);
                if (user != null) {
                    allUsers.add(user.getKey());
                }
            }
            // Names that did not resolve leave no entry, so the joined list can be shorter than
            // the input.
            allUserKeys = String.join(",", allUsers);
            fConfiguration.setForwardEmail(fForwardEmail);
        }
        fConfiguration.setForwardUser(allUserKeys);
        fConfiguration.setHintogramEnabled(fHintogramEnabled);
        fConfiguration.setOverrideHintEmlAddress(fOverrideHintOgramEmailAddress);

        fConfiguration.setNotifyOfCreationFailure(fNotifyOfAllIssueCreationFailure);
        fConfiguration.setUseGenericEventEnabled(fUseGenericEventEnabled);
        fConfiguration.setUpdateWithCommentsAreUpd(fUpdateWithCommentsAreUpdates);
        fConfiguration.setOnCommentEventBehaviour(fOnCommentEventBehaviour);
        fConfiguration.setCustomEventOnComment(fEmailCommentFireEvent);
        fConfiguration.setCustomEventOnCreate(fEmailCreateFireEvent);
        // fCustomEventFireMode starts as BOTH, so it has a name even when the form omits it.
        fConfiguration.setCustomEventFireMode(fCustomEventFireMode.name());
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    private void validateNotificationsConfig() {
        // forward user
        if (fForwardUser == null) {
            // A forward user is mandatory; leaving it blank blocks the whole notifications save.
            addError("forwardUser", "The forwardUser must be set.");
        } else if (fForwardUser != null) {
            // test if the user exists
            String[] splits = fForwardUser.split(",");
            // Each comma-separated name must resolve to a user; each missing name gets its own
            // error.
            for (String split : splits) {
                String aUserName = split.trim();
                ApplicationUser u = fUserManager.getUserByName(aUserName);
                if (u == null) {
                    addError("forwardUser", "The forwardUser (" + aUserName + ") could not be found.");
                }
            }
        }
       if (fForwardEmail != null) {
           // Each comma-separated address must parse and pass InternetAddress.validate. It must
           // also not equal a plain catch address (ignoring case) or fully match a regex catch
           // address.
           String[] forwardEmails = fForwardEmail.split(",");
           for (String forwardEmail : forwardEmails) {
               try {
                   InternetAddress emailAddr = new InternetAddress(forwardEmail);
                   emailAddr.validate();
               } catch (AddressException ae) {
                   // not a valid email address
                   addError("forwardEmail", "The forwardEmail (" + forwardEmail.trim() + ") is not a valid email");
               }
               // check if the email address matches a catch address
               if (fConfiguration.getCatchAddressValues() != null) {
                   JEMHCatchAddressEntity[] catchAddresses = fConfiguration.getCatchAddressValues();
                   boolean match = false;
                   for (JEMHCatchAddressEntity ent : catchAddresses) {
                       // Plain catch addresses compare ignoring case. Regex catch addresses use
                       // String.matches, which must match the whole address.
                       if (ent.isPlain() && ent.getValue().equalsIgnoreCase(forwardEmail)) {
                           match = true;
                       } else if (ent.isRegex() && forwardEmail.matches(ent.getValue())) {
                           match = true;
                       }
                   }
                   if (match) {
                       addError("forwardEmail", "The forwardEmail (" + forwardEmail.trim() + ") matches a Catch Email Address");
                       // The loop stops at the first address that matches a catch address, so the
                       // addresses after it are not checked.
                       break;
                   }
               }
           }
       }
       // InternetAddress.parse accepts a comma-separated list, so several override addresses pass
       // as long as each one parses.
       if (fOverrideHintOgramEmailAddress != null) {
           try {
               InternetAddress.parse(fOverrideHintOgramEmailAddress);
           } catch (AddressException ae) {
               addError("overrideHintOgramEmailAddress", "The overrideHintOgramEmailAddress ["+
                   fOverrideHintOgramEmailAddress+"] is not a valid address: "+ae.getLocalizedMessage());
           }
       }
       if (fOverrideHintOgramEmailAddress != null) {
           try {
               InternetAddress.parse(fOverrideHintOgramEmailAddress);
           } catch (AddressException ae) {
               addError("overrideHintOgramEmailAddress", "The overrideHintOgramEmailAddress ["+
                   fOverrideHintOgramEmailAddress+"] is not a valid address: "+ae.getLocalizedMessage());
           }
       }
    }

    // Stores sender and recipient filtering. setBlacklistHandling must have been called, because
    // its enum name is taken without a null check.
    private void updateWhitelistConfig() {
        fConfiguration.setSenderMustHaveAcct(fSenderMustHaveAcct);
        fConfiguration.setWhitelistSenders(fWhitelistSenders);
        fConfiguration.setBlacklistHandling(fBlacklistHandling.name());
        fConfiguration.setBlacklistRecipients(fBlacklistRecipients);
        fConfiguration.setBlacklistSenders(fBlacklistSenders);
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    private void validateWhitelistConfig() {
        if (fWhitelistSenders != null) {
            // Each comma-separated entry must compile as a regular expression. Entries are not
            // trimmed, so "a.*, b" compiles the second pattern as " b", with the leading space.
            String[] whitelistAddresses = fWhitelistSenders.split(",");
            for (String whitelistAddress : whitelistAddresses) {
                try {
                    Pattern.compile(whitelistAddress);
                } catch (PatternSyntaxException pse) {
                    addError("whitelistSenders", "The whitelist sender ["+whitelistAddress+"] is not a valid regexp: "
                        +pse.getLocalizedMessage());
                }
            }
        }
        if (fBlacklistSenders != null) {
            String[] blacklistSenders = fBlacklistSenders.split(",");
            for (String blacklistSender : blacklistSenders) {
                try {
                    Pattern.compile(blacklistSender);
                } catch (PatternSyntaxException pse) {
                    addError("blacklistSenders", "The blacklist sender ["+blacklistSender+"] is not a valid regexp: "
                        +pse.getLocalizedMessage());
                }
            }
        }
        if (fBlacklistRecipients != null) {
            String[] blacklistRecipients = fBlacklistRecipients.split(",");
            for (String blacklistRecipient : blacklistRecipients) {
                try {
                    Pattern.compile(blacklistRecipient);
                } catch (PatternSyntaxException pse) {
                    addError("blacklistRecipients", "The blacklist recipient ["+blacklistRecipient+"] is not a valid regexp: "
                        +pse.getLocalizedMessage());
                }
            }
        }
    }

    // Stores the whole email section, then saves once at the end. Several values rely on their
    // setters having run; the comment-header condition and the from-address parse order are taken
    // with name() and no null check.
    private void updateEmailConfig() {
        // The operating mode is stored by ordinal, so reordering the OperatingMode constants
        // changes what stored values mean. getOperatingModeText reads them back the same way.
        fConfiguration.setOperatingMode(fOperatingMode.ordinal());
        fConfiguration.setBulkHandlingAction(fBulkHandlingAction);
        // A missing fingerprint action is stored as forward.
        fConfiguration.setFingerprintHandling(fFingerprintHandlingAction != null
                ? fFingerprintHandlingAction.name()
                : IJEMHDataTypes.FingerprintHandlingActions.forward.name());
        fConfiguration.setCatchEmailHeaders(fCatchEmailHeaders);
        fConfiguration.setNonCatchmailMatchAction(fNonCatchmailMatchAction);
        fConfiguration.setNoIssOnCommentAction(fNoIssOnCommentAction);
        fConfiguration.setXspamFlagHandling(fSpamFlagHandling);
        fConfiguration.setSubjectIssueKeyRegexp(fSubjectIssueKeyRegexp);
        fConfiguration.setForwardSubjectPrefixes(fForwardSubjectPrefixes);
        fConfiguration.setUseReprocessedMessage(fUseReprocessedMessage);
        // Pre-processing tasks are reconciled before the remaining fields; that method creates and
        // deletes its own rows.
        updatePreProcTasks();
        // Thread matching.
        fConfiguration.setThreadCheckDisabled(fThreadCheckDisabled);
        fConfiguration.setMergeResentMessages(fMergeResentMessages);
        // A missing thread-match limit is stored as "none".
        final String threadMatchLimit = fThreadMatchLimit != null
                                      ? fThreadMatchLimit.name()
                                      : IJEMHDataTypes.ThreadMatchLimitType.none.name();
        fConfiguration.setThreadMatchLimit(threadMatchLimit);
        fConfiguration.setThreadMatchRejectEnforced(fThreadRejectEnforced);
        fConfiguration.setThreadMatchJql(fThreadMatchJqlQuery);
        // A blank resolution list is stored as null, the same as not set.
        if (fThreadMatchNotWithResolutions != null
                && fThreadMatchNotWithResolutions.trim().length() == 0) {
            fThreadMatchNotWithResolutions = null;
        }
        fConfiguration.setThreadMatchNotwithResl(fThreadMatchNotWithResolutions);
        fConfiguration.setNotifyThreadMatchReject(fNotifyThreadMatchReject);
        // A missing reject source leaves the stored value unchanged rather than clearing it.
        if (fThreadMatchRejectFromSrc != null) {
            fConfiguration.setThreadMatchRejectFromSrc(
                    fThreadMatchRejectFromSrc.name());
        }
        fConfiguration.setThreadRejectSenderCfId(fThreadRejectSenderCfId);
        fConfiguration.setBodyFormatPreference(fBodyFormatPreference);
        // setFromAddressParseOrder defaults blank input to reply-to-then-from, so a value exists
        // once that setter has run.
        fConfiguration.setFromAddressParseOrder(fFromAddressParseOrder.name());
        fConfiguration.setIgnoreSubjectIssueKeys(fIgnoreSubjectIssueKeys);
        fConfiguration.setSubjectCleanupRegexps(fSubjectCleanupRegexps);
        fConfiguration.setBodyCleanupRegexps(fBodyCleanupRegexps);
        fConfiguration.setNormaliseNewlines(fNormaliseNewlines);
        fConfiguration.setHtmlExtractMethod(fHtmlExtractMethod);
        fConfiguration.setHideHtmlLinks(fHideHtmlLinks);
        fConfiguration.setRemoveNbsp(fRemoveNbsp);
        fConfiguration.setHtmlImageHandling(fHtmlImageHandling);
        fConfiguration.setHtmlImageAttributes(fHtmlImageHandlingAttributes);
        fConfiguration.setUseProvidedImgAttr(fIsUseProvidedHtmlImageAttributes);
        fConfiguration.setHtmlTableRendering(fHtmlTableRendering);
        fConfiguration.setHtmlLinkHandling(fHtmlLinkHandling);
        fConfiguration.setHtmlSpanTagHandling(fHtmlSpanTagHandling);
        fConfiguration.setHtmlDivTagHandling(fHtmlDivTagHandling);
        fConfiguration.setHtmlTableTagHandling(fHtmlTableTagHandling);
        fConfiguration.setHtmlImgTagHandling(fHtmlImgTagHandling);
        fConfiguration.setHtmlParaTagHandling(fHtmlParaTagHandling);
        fConfiguration.setHtmlBreakTagHandling(fHtmlBreakTagHandling);
        fConfiguration.setHtmlHeadingLevel(fHtmlHeadingLevel);
        fConfiguration.setHtmlHrTagHandling(fHtmlHrTagHandling);
        fConfiguration.setHtmlPreTagHandling(fHtmlPreTagHandling);
        fConfiguration.setHtmlBlkqtTagHandling(fHtmlBlkQtTagHandling);
        fConfiguration.setHtmlCodeTagHandling(fHtmlCodeTagHandling);
        fConfiguration.setHtmlTextColourHandling(fHtmlTextColourHandling);
        fConfiguration.setHtmlBoldTagHandling(fHtmlBoldTagHandling);
        fConfiguration.setHtmlStrikeTagHandling(fHtmlStrikeTagHandling);
        fConfiguration.setHtmlItalicTagHandling(fHtmlItalicTagHandling);
        fConfiguration.setHtmlSupTagHandling(fHtmlSupTagHandling);
        fConfiguration.setHtmlSubTagHandling(fHtmlSubTagHandling);
        fConfiguration.setHtmlUnderlineTagHandling(fHtmlUnderlineTagHandling);
        fConfiguration.setHtmlOlTagHandling(fHtmlOrderedListTagHandling);
        fConfiguration.setHtmlUlTagHandling(fHtmlUnorderedListTagHandling);
        fConfiguration.setHtmlEmTagHandling(fHtmlEmTagHandling);
        fConfiguration.setHtmlCiteTagHandling(fHtmlCiteTagHandling);

        fConfiguration.setEatEmptyBodyLinesMax(fEatEmptyBodyLinesMax);
        fConfiguration.setCommentHeaderCondition(fCommentHeaderCondition.name());
        fConfiguration.setNoCommentHdrAddresses(fNoCommentHeaderAddresses);
        fConfiguration.setPreValidateCfValues(fIsPreValidateCustomFieldValues);
        // Auto-label configuration.
        JEMHAutoLabelConfigEntity alc = fConfiguration.getAutoLabelConfig();
        if (alc == null) {
            alc = fActiveObjectService.createAutoLabelConfigEntity();
            alc.setConfiguration(fConfiguration);
            alc.save();
        }
        alc.setEnabled(fAutoLabellingEnabled);
        // A null capture mode is stored as null.
        if (fAutoLabellingCaptureMode != null) {
            alc.setCaptureMode(fAutoLabellingCaptureMode.name());
        } else {
            alc.setCaptureMode(null);
        }
        alc.setMaxChars(fAutoLabellingMaxChars);
        alc.setMinChars(fAutoLabellingMinChars);
        alc.setCanCreate(fAutoLabellingCanCreate);
        // A blank delimiter falls back to "++".
        if (fAutoLabellingDelimiter == null
                || fAutoLabellingDelimiter.length() == 0) {
            alc.setSubjectDelimiter("++");
        } else {
            alc.setSubjectDelimiter(fAutoLabellingDelimiter);
        }
        alc.setAddSuggestions(fAutoLabellingAddSuggestions);
        alc.setAddUniqueOriginals(fAutoLabellingAddUniqueOriginals);
        alc.setAutoLabelSenderStorage(fAutoLabelSenderStorage.name());
        alc.setAddSenderDomain(fAutoLabellingAddSenderDomain);
        alc.setSenderWhitelist(fAutoLabellingAddSenderDomainWhitelist);
        alc.setSenderBlacklist(fAutoLabellingAddSenderDomainBlacklist);
        alc.setSenderDomainCf(fAutoLabellingAddSenderDomainCf);
        alc.save();
        fConfiguration.setDlLdapConfigId(fDistListLdapId);
        // An unknown format name makes valueOf throw IllegalArgumentException, which leaves
        // doUpdate uncaught. A null format is stored as text.
        if (fNonJiraIssueFormat != null) {
            IJEMHDataTypes.EmailFormatTypes selectedFormatValue = IJEMHDataTypes.EmailFormatTypes.valueOf(
                    fNonJiraIssueFormat);
            if (selectedFormatValue != null) {
                fConfiguration.setNonJiraIssueFormat(selectedFormatValue.name());
            }
        } else {
            fConfiguration.setNonJiraIssueFormat(IJEMHDataTypes.EmailFormatTypes.text.name());
        }
        // Each template ID is re-read; an ID that no longer resolves is stored as null. The
        // sourced-by, hintogram and forward IDs were checked during validation. The signup and
        // thread-reject IDs are only resolved here.
        if (fSourcedByEmailTemplateId == null) {
            fConfiguration.setSourcedByTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fSourcedByEmailTemplateId);
            if (templateSet != null) {
                fConfiguration.setSourcedByTmplId(templateSet.getID());
            } else {
                fConfiguration.setSourcedByTmplId(null);
            }
        }
        // Issue Hintogram notify templates.
        if (fHintogramTemplateId == null) {
            fConfiguration.setHintogramTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fHintogramTemplateId);
            if (templateSet != null) {
                fConfiguration.setHintogramTmplId(templateSet.getID());
            } else {
                fConfiguration.setHintogramTmplId(null);
            }
        }
        // Forward templates.
        if (fForwardTemplateId == null) {
            fConfiguration.setForwardTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fForwardTemplateId);
            if (templateSet != null) {
                fConfiguration.setForwardTmplId(templateSet.getID());
            } else {
                fConfiguration.setForwardTmplId(null);
            }
        }
        // User signup notification templates.
        if (fUserSignupTemplateId == null) {
            fConfiguration.setUserCreateTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fUserSignupTemplateId);
            if (templateSet != null) {
                fConfiguration.setUserCreateTmplId(templateSet.getID());
            } else {
                fConfiguration.setUserCreateTmplId(null);
            }
        }
        // Thread match reject templates.
        if (fThreadMatchRejectTemplateId == null) {
            fConfiguration.setThreadRejectTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fThreadMatchRejectTemplateId);
            if (templateSet != null) {
                fConfiguration.setThreadRejectTmplId(templateSet.getID());
            } else {
                fConfiguration.setThreadRejectTmplId(null);
            }
        }
        fConfiguration.setStripQuotes(fStripQuotes);
        fConfiguration.setIssueAttachmentsEnabled(fIssueAttachmentsEnabled);
        // A null condition is stored as null.
        String addBodyToIssueCond = null;
        if (fAddOrigBodyToIssue != null) {
            addBodyToIssueCond = fAddOrigBodyToIssue.name();
        }
        fConfiguration.setAddOrigEmailBodyToIssue(addBodyToIssueCond);
        fConfiguration.setBlacklistedAttachmentTypes(fBlacklistedAttachmentTypes);
        fConfiguration.setBlacklistedAttMimeTypes(fBlacklistedAttMimeTypes);
        fConfiguration.setWhitelistedAttachmentTypes(fWhitelistedAttachmentTypes);
        fConfiguration.setNonRenamedAtts(fNonRenamedAttCsvRegexp);
        fConfiguration.setDisableAttZipWrapper(fDisableAttZipWrapper);
        fConfiguration.setCreateEmailNameFormat(fCreateEmailNameFormat);
        fConfiguration.setCommentEmailNameFormat(fCommentEmailNameFormat);
        // A missing attach-email condition is stored as onCreateAndComment.
        if (fAddEmailToIssueCond != null) {
            fConfiguration.setAddEmailToIssueCond(fAddEmailToIssueCond.name());
        } else {
            fConfiguration.setAddEmailToIssueCond(
                    IJEMHDataTypes.AttachEmailToIssueCondition.onCreateAndComment.name());
        }
        fConfiguration.setEmbeddedAttsEnabled(fEmbeddedAttsEnabled);
        fConfiguration.setAddAttachImgLinks(fAddAttachmentImageWikiLinks);
        fConfiguration.setAddAttachFileLinks(fAddAttachmentFileWikiLinks);
        fConfiguration.setCustomEmailFromAddress(fCustomEmailFromAddress);
        fConfiguration.setCustomEmailFromName(fCustomEmailFromName);
        fConfiguration.setCustomEmailReplyToAddress(fCustomEmailReplyToAddress);
        fConfiguration.setCustomEmailReplyToName(fCustomEmailReplyToName);
        fConfiguration.setAssignJiraUserNameCF(fAssignJiraUserNameCF);
        fConfiguration.setAssignJiraUserEmailCF(fAssignJiraUserEmailAddressCF);
        fConfiguration.setAddOrgMemberAsReqPart(fAddOrgMemberAsReqPart);
        fConfiguration.setAssignNonJiraUserNameCF(fAssignNonJiraUserEmailNameCF);
        fConfiguration.setAssignNonJiraUserEmailCF(fAssignNonJiraUserEmailAddressCF);
        fConfiguration.setCCEmailAddressesCF(fCcEmailAddressesCf);
        fConfiguration.setAssigneeFirstValidUser(fAssigneeIsFirstValidUser);
        // Selected CC handling methods are stored as one CSV; none, or a null list, is stored as
        // null.
        if (fCcHandling != null && !fCcHandling.isEmpty()) {
            fConfiguration.setCCHandling(EMHStringUtils.toCSV(fCcHandling));
        } else {
            fConfiguration.setCCHandling(null);
        }
        // The service-desk participant filter defaults to "none" when not posted.
        fConfiguration.setJsdReqParticFilter(fJsdReqParticFilter != null
                ? fJsdReqParticFilter.name()
                : IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.none.name());
        fConfiguration.setCCHandlingJiraUsersCF(fCCHandlingJiraUsersCF);
        fConfiguration.setCCHandlingNonJiraUsersCF(fCCHandlingNonJiraUsersCF);
        fConfiguration.setEmailSentDateCF(fEmailSentDateCF);
        fConfiguration.setAutoFlushMailQueue(fAutoFlushMailQueue);
        fConfiguration.setProcessingThrottle(fProcessingThrottle);
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    // Reconciles stored pre-processing tasks with the posted CSV of task keys. For example, stored
    // {a,b} and posted "b,c" delete a and add c. A null CSV deletes every stored task.
    private void updatePreProcTasks() {
        final String[] currentTasks = fPreProcTasks != null
                                      ? fPreProcTasks.split(",")
                                      : null;
        final JEMHPreProcTaskEntity[] previousTasks = fConfiguration
                .getPreProcTasks();
        // Find previous task that has been removed.
        if (previousTasks != null) {
            LOG.info("delete");
            for (final JEMHPreProcTaskEntity previousTask : previousTasks) {
                final String prevTaskKey = previousTask.getKey();
                boolean match = false;
                if (currentTasks != null) {
                    for (final String currentTask : currentTasks) {
                        if (prevTaskKey.equals(currentTask)) {
                            match = true;
                            break;
                        }
                    }
                }
                // Removal matches keys with exact equality against the split CSV.
                if (!match) { // Delete from previous list.
                    fActiveObjectService.delete(previousTask);
                }
            }
        }
        // Find new task that has been added.
        if (currentTasks != null) {
            LOG.info("add");
            for (final String currentTask : currentTasks) {
                boolean match = false;
                if (previousTasks != null) {
                    for (final JEMHPreProcTaskEntity previousTask : previousTasks) {
                        if (currentTask.equals(previousTask.getKey())) {
                            match = true;
                            break;
                        }
                    }
                }
                // A new task is stored together with its default configuration fields.
                if (!match) { // Add to list.
                    addPreProcTask(currentTask);
                }
            }
        }
    }
	
	// Creates a stored task with the task's default configuration. getPreProcTask returns null for
	// a key no installed task provides, so the key must belong to an installed task.
	private void addPreProcTask(String pKey) {
		LOG.info("Adding preProcTask config for: " + pKey);
		IJEMHMailHeaderPreProcTask aTask = getPreProcTask(pKey);
		List<ConfigField> fields;
		// Only the task with this key receives the profile ID when building its default
		// configuration; all other tasks use the no-argument form.
		if(pKey.equals("jemh-mh-script-task")) {
			fields = aTask.getDefaultConfig(fProfileId);	
		} else {
			fields = aTask.getDefaultConfig();
		}	
		fActiveObjectService.createPreProcTask(fConfiguration, pKey, fields);
	}
	
	// Checks the email section. For three action fields it also fills in defaults when they are
	// null. Those defaults exist only because validation runs before updateEmailConfig.
	private void validateEmailConfig() {
		
		//Validate Regex for subject lines
		if(fSubjectIssueKeyRegexp != null) {
			// All regexps are compiled, but the first bad one ends the loop, and the error lists
			// every entry.
			String[] splitRegExps = fSubjectIssueKeyRegexp.split(",");
			try {
				for(String regExp : splitRegExps) {
					Pattern.compile(regExp);
				}
			} catch(PatternSyntaxException pse) {
				addError("subjectIssueKeyRegexp", "One of the supplied comma seperated regexps were not valid: [" + Arrays.toString(splitRegExps) +"] : " + pse.getLocalizedMessage());
			}
		}
		
		if(fNonCatchmailMatchAction == null) {
			// A null non-catchmail action becomes "forward" here, so the update stores a value.
			// Other values must name a NonCatchMailHandling constant.
			fNonCatchmailMatchAction = IJEMHDataTypes.NonCatchMailHandling.forward.name();
		} else {
			try {
				IJEMHDataTypes.NonCatchMailHandling.valueOf(fNonCatchmailMatchAction);
			} catch(IllegalArgumentException e) {
				addError("nonCatchmailMatchAction", "The Non Catchmail Match Action: " + fNonCatchmailMatchAction + " is unknown");
			}
		}
		
		if(fNoIssOnCommentAction == null) {
			// A null comment-only-mode action falls back to a default. Only a non-null value is
			// checked against NoIssueDuringCommentOnlyModeHandling.
			fNoIssOnCommentAction = IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling.drop.name();
		} else {
			try {
				IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling.valueOf(fNoIssOnCommentAction);
			} catch(IllegalArgumentException e) {
				addError("noIssueOnCommentAction", "The NoIssueDuringCommentOnlyModeHandling Action: " + fNoIssOnCommentAction + " is unknown");
			}
		}
		
		if(fSpamFlagHandling == null) {
			// A missing spam-flag action defaults to forward; otherwise the value must name a
			// SpamHandling constant.
			fSpamFlagHandling = IJEMHDataTypes.SpamHandling.forward.name();
		} else {
			try {
				IJEMHDataTypes.SpamHandling.valueOf(fSpamFlagHandling);
			} catch(IllegalArgumentException e) {
				addError("xSpamHandlingAction", "The X-Spam-Flag action:" + fSpamFlagHandling + " is unknown.");
			}
		}
		
		// Template IDs are checked only when set; a missing template set adds an error.
		if(fSourcedByEmailTemplateId != null) {
			JEMHTemplateSetEntity ts = fActiveObjectService.getTemplateSetById(fSourcedByEmailTemplateId);
			if(ts == null) {
				addError("sourcedByEmailTmplId", "The SourcedByEmail TemplateSet ID " + fSourcedByEmailTemplateId + " could not be found");
			}
		}
		
		if(fHintogramTemplateId != null) {
			JEMHTemplateSetEntity ts = fActiveObjectService.getTemplateSetById(fHintogramTemplateId);
			if(ts == null) {
				addError("hintogreamTemplateId", "The Hintogram TemplateSet with ID " + fHintogramTemplateId + " could not be found");
			}
		}
		
		if(fForwardTemplateId != null) {
			JEMHTemplateSetEntity ts = fActiveObjectService.getTemplateSetById(fForwardTemplateId);
			if(ts == null) {
				addError("forwardTemplateId", "The Hintogram TemplateSet with ID " + fForwardTemplateId + " could not be found");
			}
		}
		
		//Check supplied not with resolution CSV
		if(fThreadMatchNotWithResolutions != null) {
			ConstantsManager cm = ComponentAccessor.getConstantsManager();
			// Each listed resolution is trimmed and must equal an existing resolution name,
			// ignoring case. Each unknown name gets its own error, which lists all valid names.
			Collection<Resolution> allResolutions = cm.getResolutions();
			String[] notWithResolutions = fThreadMatchNotWithResolutions.split(",");
			for(String notWithResolution : notWithResolutions) {
				Resolution matchedResolution = null;
				String target = notWithResolution.trim();
				for(Resolution aResolution : allResolutions) {
					String aResolutionName = aResolution.getName();
					if(aResolutionName.equalsIgnoreCase(target)) {
						matchedResolution = aResolution;
						break;
					}
				}
				if(matchedResolution == null) {
					addError("threadMatchNotWithResolutions", "The given resolution cannot be found: " + notWithResolution + ".  Valid Resolutions are: " + EMHStringUtils.toCSV(allResolutions));
				}
			}
		}
		
		if(fCustomEmailFromAddress != null) {
			try {
				// With a name given, only the encoding of the personal name is checked. With no
				// name, the address is parsed with InternetAddress.parse.
				if(fCustomEmailFromName != null) {
					new InternetAddress(fCustomEmailFromAddress, fCustomEmailFromName);
				} else {
					InternetAddress.parse(fCustomEmailFromAddress);
				}
			} catch(AddressException ae) {
				addError("customEmailFromAddress", "The customEmailFromAddress value  (" + fCustomEmailFromAddress + ") is not a valid address: " + ae.getLocalizedMessage());
			} catch (UnsupportedEncodingException uee) {
				addError("customEmailFromAddress", "There appears to be an character encoding problem: " + uee.getLocalizedMessage());
			}
		}
		
		if(fEmailSentDateCF != null) {
			CustomField matchedCustomField = fCustomFieldManager.getCustomFieldObject(fEmailSentDateCF);
			if(matchedCustomField != null) {
				// The sent-date field must be a date-time custom field; other types are rejected
				// by name.
				if(!(matchedCustomField.getCustomFieldType() instanceof DateTimeCFType)) {
					addError("emailSentDateCF", "The selected custom field [" + matchedCustomField.getName() + "] is not of the required type [" + DateTimeCFType.class.getName() + "]");
				}
			} else {
				addError("emailSentDateCF", "No Custom Field found matching ID [" + fEmailSentDateCF + "]. Check if it has been removed.");
			}
		}
		
		
		
		
		// Only a positive value above MAX_PROCESSING_THROTTLE is rejected; zero and negative
		// values pass.
		if(fProcessingThrottle > 0 && fProcessingThrottle > JEMHConfigEntity.MAX_PROCESSING_THROTTLE) {
			addError("processingThrottle", this.getText("jemh.configuration.field.processingThrottle.exceedsLimit", Integer.valueOf(15)));
		}
		
		// Zero means unset; any positive ID must resolve to a custom field.
		if(fThreadRejectSenderCfId > 0) {
			if(fCustomFieldManager.getCustomFieldObject(Long.valueOf(fThreadRejectSenderCfId)) == null) {
				addError("threadRejectSenderCfId", "No Custom Field found matching ID [" + fThreadRejectSenderCfId + "]");
			}
		}
		
		// These custom-field settings are only checked for existence, not for type.
		if(fAssignNonJiraUserEmailAddressCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignNonJiraUserEmailAddressCF) == null) {
				addError("assignNonJiraUsersEmailAddressToCF", "No Custom Field found matching ID [" + fAssignNonJiraUserEmailAddressCF + "]");
			}	
		}
		if(fAssignNonJiraUserEmailNameCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignNonJiraUserEmailNameCF) == null) {
				addError("assignNonJiraUserEmailNameCF", "No Custom Field found matching ID [" + fAssignNonJiraUserEmailNameCF + "]");
			}
		}
		if(fAssignJiraUserEmailAddressCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignJiraUserEmailAddressCF) == null) {
				addError("assignJiraUserEmailCF", "No Custom Field found matching ID [" + fAssignJiraUserEmailAddressCF + "]");
			}
		}
		if(fAssignJiraUserNameCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignJiraUserNameCF) == null) {
				addError("assignJiraUserNameCF", "No Custom Field found matching ID [" + fAssignJiraUserNameCF + "]");
			}
		}
		if(fCCHandlingJiraUsersCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fCCHandlingJiraUsersCF) == null) {
				addError("ccHandlingJiraUsersCustomFieldName", "No Custom Field found matching ID [" + fCCHandlingJiraUsersCF + "]");
			}
		}
		if(fCCHandlingNonJiraUsersCF != null) {
			CustomField cf = fCustomFieldManager.getCustomFieldObject(fCCHandlingNonJiraUsersCF);
			if(cf != null) {
				CustomFieldType<?,?> cft = cf.getCustomFieldType();
				// The non-Jira CC field must be a text-area or renderable text field; anything
				// else is rejected with its class name.
				if(cft instanceof TextAreaCFType || cft instanceof RenderableTextCFType) {
					//All good
				} else {
					addError("ccHandlingNonJiraUsersCustomFieldName", "The nominated custom field " + fCCHandlingNonJiraUsersCF + " must be a Text compatible type, its of type: " + cft.getClass().getSimpleName());
				}
			} else {
				addError("ccHandlingNonJiraUsersCustomFieldName", "No Custom Field found matching ID [" + fCCHandlingNonJiraUsersCF + "]");
			}
		}
		
		if(fAutoLabellingAddSenderDomain) {
			if(fAutoLabellingAddSenderDomainWhitelist != null && fAutoLabellingAddSenderDomainWhitelist.trim().length() > 0 ) {
				String[] regexps = fAutoLabellingAddSenderDomainWhitelist.split(",");
				for(String regexp : regexps) {
					if(regexp.indexOf('@') != -1) {
						addError("autoLabellingAddSenderDomainWhitelist", "The value ["+regexp+"] appears to be an email address, it should ONLY consist of the email domain, for example, from <user@domain.com> you would use: domain.com, regexps are also possible, .*.domain.com");
					} else {
						try {
							Pattern.compile(regexp);
						} catch(PatternSyntaxException pse) {
							addError("autoLabellingAddSenderDomainWhitelist", "The regexp [" + regexp + "] is not valid: " + pse.getLocalizedMessage());
						}
					}
				}
			}
			if(fAutoLabellingAddSenderDomainBlacklist != null && fAutoLabellingAddSenderDomainBlacklist.trim().length() > 0 ) {
				String[] regexps = fAutoLabellingAddSenderDomainBlacklist.split(",");
				for(String regexp : regexps) {
					if(regexp.indexOf('@') != -1) {
						addError("autoLabellingAddSenderDomainBlacklist", "The value ["+regexp+"] appears to be an email address, it should ONLY consist of the email domain, for example, from <user@domain.com> you would use: domain.com, regexps are also possible, .*.domain.com");
					} else {
						try {
							Pattern.compile(regexp);
						} catch(PatternSyntaxException pse) {
							addError("autoLabellingAddSenderDomainBlacklist", "The regexp [" + regexp + "] is not valid: " + pse.getLocalizedMessage());
						}
					}
				}
			}
		}
		
		// Choosing the request-participant CC method requires the service-desk API to be present
		// and a field of the request-participant type to exist.
		if(fCcHandling != null) {
			boolean hasJSD = false;
			for (String aMethod : fCcHandling) {
				if(aMethod.equals("toJSDRequestParticipants")) {
					hasJSD = true;
					break;
				}
			}
			if(hasJSD) {
				CustomField requestParticipantsCF = null;
				IJemhJsdApi api = fApiAccessor.getJsdApi(); 
				if(api != null) {
					requestParticipantsCF = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
				}
				if(requestParticipantsCF == null) {
					addError("ccHandling", "Jira Service Management doesnt appear to be installed, the required custom field 'Request Participants' of type [com.atlassian.servicedesk:sd-request-participants] cannot be found");
				}
			}
		}
		
		if(fThreadMatchJqlQuery != null) {
			try {
				// Parsing only checks the JQL syntax; the query is stored unchanged.
				fJqlQueryParser.parseQuery(fThreadMatchJqlQuery);
			} catch (JqlParseException e) {
				addError("threadMatchJqlQuery", "Provided JQL query is invalid: " + e.getMessage());
			}
		}
	}
		
	
	// Stores the user-creation settings. A reporter name that resolves is stored as its user key;
	// otherwise the name itself, or null, is stored.
	private void updateUserConfig() {
		ApplicationUser user = fUserManager.getUserByName(fReporterUserName);
		String reporterKey;
		if(user != null) {
			reporterKey = user.getKey();
		} else {
			reporterKey = fReporterUserName;
		}
		fConfiguration.setReporterUserName(reporterKey);
		fConfiguration.setEnableAutoIssueAssignee(fEnableAutoIssueAssignee);
		fConfiguration.setCreateUsers(fCreateUsers);
		fConfiguration.setUserDirectoryForCreate(fUserDirectoryForCreate);
		fConfiguration.setCreateUserSignupEmail(fCreateUserSignupEmail);
		
		
		fConfiguration.setCreateUsersIDFrom(fCreateUsersFrom);
		fConfiguration.setAlternateIdProviderKey(fAlternateUserIdProviderKey);
		
		fConfiguration.setCreateUsersEmailCond(fCreateUsersFromEmailCondition.name());
		
		fConfiguration.setCreateUsersEmailWhitelist(fCreateUsersEmailWhitelist);
		fConfiguration.setCreateUsersEmailBlacklist(fCreateUsersEmailBlacklist);
		fConfiguration.setNotifyUsers(fNotifyUsers);
		fConfiguration.setForceUserIdCase(fForceUserIdCase);
		fConfiguration.setAutoJoinGroups(fAutoJoinGroups);
		// setAutoJoinGroupCond must have run, since the condition is taken with name() and no null
		// check.
		fConfiguration.setAutoJoinGroupCond(fAutoJoinCondition.name());
		// The CSV built by setLdapConfigIds holds only numbers, or is null when nothing was
		// selected.
		fConfiguration.setLdapConfigs(fLdapConfigIds);
		
		fConfiguration.setCreateUsersOption(fCreateUsersOption != null ? fCreateUsersOption.name() : null);
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}
	
	private void validateUserConfig() {
		// The default reporter must be an existing user name.
		if(fReporterUserName != null) {
			ApplicationUser u = fUserManager.getUserByName(fReporterUserName);
			if(u == null) {
				addError("reporter", "The default reporter  (" + fReporterUserName + ") cannot be found.");
			}
		}
		
		if(fAutoJoinGroups != null) {
			// splitCSV comes from the parent; each group must exist in the user manager.
			String[] groups = splitCSV(fAutoJoinGroups);
			for (String aGroupName : groups) {
				Group g = fUserManager.getGroup(aGroupName);
				if(g == null) {
					addError("autoJoinGroup", "The autoJoinGroup  (" + aGroupName + ") cannot be found.");
				}
			}
		}
		
		// Only the provider key "rentavan-ldap" counts as LDAP. Any non-null LDAP ID string
		// counts as a selected config.
		boolean ldapProviderSelected = (fAlternateUserIdProviderKey != null && fAlternateUserIdProviderKey.equals("rentavan-ldap"));
		// LDAP configs and the LDAP ID provider must be chosen together: configs without the
		// provider, or the provider without configs, add an error. With both, user IDs must be
		// created from the alternate source.
		boolean ldapConfigSelected = (fLdapConfigIds != null);
		if(!ldapProviderSelected && ldapConfigSelected) {
			addError("alternateIdProviderKey", "An LDAP Configuration is selected, please deselect if a non LDAP based ID provider is required");
		} else if(ldapProviderSelected && !ldapConfigSelected) {
			addError("ldapConfigId", "No LDAP Configuration is selected, lookup by LDAP ID provider will not work without one");
		} else if(ldapProviderSelected && fCreateUsersFrom != null && !fCreateUsersFrom.equals("alternate")) {
			addError("createUsersIDFrom", "When the LDAP AlternateID provider is used, 'createUsersIDFrom' must be set to alternate as well.");
		}
		
		// Every selected LDAP config ID must still exist. The IDs parse because setLdapConfigIds
		// keeps only integers.
		if(ldapProviderSelected && ldapConfigSelected) {
			String[] arr = fLdapConfigIds.split(",");
			for(String s:arr) {
				JEMHLDAPConfigEntity obj = fActiveObjectService.getLdapConfigById(Integer.parseInt(s));
				if(obj == null) {
					addError("ldapConfigId", "LDAP Configuration selected could not be found by ID: " + s);
				}
			}
		}
	}
	
	//SECTION 11: VALIDATION
	
	/*
	 * Validation. 
	 */
	
	/**
	 * Validate security configuration.
	 */
	private void validateSecurityConfig() {
		
		// VALIDATE: if the privileged user is set, then they should have the JIRA level of Admin
		if (fPrivilegedUser != null) {
		
			//SECTION 2: Check the privileged user - yes/no?
			ApplicationUser u = fUserManager.getUserByName(fPrivilegedUser);
			
			// The privileged user must exist and hold the global ADMINISTER permission.
			if (u == null) {
				
				addError("privilegedUser",
						"The privileged user [" + fPrivilegedUser + "] could not be found.");
			}
			else {
				
				boolean isAdmin = ComponentAccessor.getGlobalPermissionManager().hasPermission(
						GlobalPermissionKey.ADMINISTER, u);
				if (!isAdmin) {
					
					addError("privilegedUser",
							"The privileged user [" + fPrivilegedUser + "] requires that ADMINISTER privilege.");
				}
			}
		}
		
		// VALIDATE: check that the issue security level exists if it is non-null
		if (fIssueSecurityLevel != null) {
		
			// The issue security level is matched by name, ignoring case, among the levels the
			// data helper lists.
			IssueSecurityLevel match = null;
			
			List<IssueSecurityLevel> allSecurityLevels = fJiraDataHelper.getIssueSecurityLevels();
			for (IssueSecurityLevel issueSecurityLevel : allSecurityLevels) {
				if (issueSecurityLevel.getName().equalsIgnoreCase(fIssueSecurityLevel)) {
					
					match = issueSecurityLevel;
					break;
				}
			}
			
			if (match == null) {
				addError("issueSecurityLevel",
						"No Issue Security Level found called [" + fIssueSecurityLevel + "], choices: "
						+ EMHStringUtils.toCSV(allSecurityLevels));
			}
		}
	}

	/**
	 * Validate project configuration.
	 */
	private void validateProjectConfig() {
	}
	
	/**
	 * Validate the issue configuration options.
	 */
	@SuppressWarnings("unused")
	private void validateIssueConfig() {

		// VALIDATE: check the link type is in fact, valid - if provided
		if (fIssueLinkType != null) {

			// The link type may be given by name or by ID; the error lists all link types.
			IssueLinkType ilt = fJiraDataHelper.getIssueLinkTypeByNameOrId(fIssueLinkType);
			if (ilt == null) {
				
				String choices = EMHStringUtils.toCSV(
						fJiraStaticAccessor.getIssueLinkTypeManager().getIssueLinkTypes());
				addError("issueLinkType",
						"issueLinkType (" + fIssueLinkType + ") is not a valid issueLinkType (ID or Name), choices: "
						+ choices);
			}
		}
		
		// VALIDATE: check the ID of the role used to allow only certain worklog reading
		if (fWorklogSecurityRole != null) {

			// The worklog role must resolve through the data helper; the error lists all project
			// roles.
			ProjectRole role = fJiraDataHelper.getDefaultWorklogSecurityRole(fWorklogSecurityRole);
			if (role == null) {
				
				String choices = EMHStringUtils.toCSV(
						fJiraStaticAccessor.getProjectRoleManager().getProjectRoles());
				addError("worklogSecurityRole",
						"worklogSecurityRole (" + fWorklogSecurityRole
						+ ") is not a valid issueLinkType (ID or Name), choices: "
						+ choices);
			}
		}
		
		// VALIDATE: check the group exists.
		if (fWorklogSecurityGroup != null) {
			
			Group group = fJiraDataHelper.getWorklogSecurityGroup(fWorklogSecurityGroup);
			if (group == null) {
				
				addError("worklogSecurityGroup",
						"The group (" + fWorklogSecurityGroup + ") could not be found, try jira-users etc.");
			}
		}
		
		// VALIDATE: check the date formats are legal
		if (fDateFormats != null) {
			
			// Each comma-separated format must build a SimpleDateFormat and format the current
			// time. The first bad pattern stops the loop and is named in the error. For example,
			// "yyyy/qq" fails on the unknown letter q.
			String lastTested = null;
			
			try {
				
				String[] asArr = fDateFormats.split(",");
				for (String s : asArr) {
					
					lastTested = s;
					SimpleDateFormat sdf = new SimpleDateFormat(lastTested);
					sdf.format(new Date(System.currentTimeMillis()));
				}
			}
			catch (IllegalArgumentException iae) {
				
				addError("dateFormats",
						"The dateFormats given (" + lastTested + ") is not a legal SimpleDateFormat ("
						+ iae.getLocalizedMessage() + "), try: yyyy/MM/dd (NOT YYYY!)");
			}
		}
		
		// VALIDATE: check the date-time formats are legal
		if (fDateTimeFormats != null) {
			
			String lastTested = null;
			
			try {
				
				String[] asArr = fDateTimeFormats.split(",");
				for (String s : asArr) {
					
					lastTested = s;
					SimpleDateFormat sdf = new SimpleDateFormat(lastTested);
					sdf.format(new Date(System.currentTimeMillis()));
				}
			}
			catch (IllegalArgumentException iae) {
				
				addError("dateTimeFormats",
						"The dateTimeFormats given (" + lastTested + ") is not a legal SimpleDateFormat ("
						+ iae.getLocalizedMessage() + "), try: yyyy/MM/dd (NOT YYYY!)");
			}
		}
		
		
		// Any integer, including a negative one, is accepted as the default due-date offset.
		if (fDefaultDueDateDays != null) {
			try {
				Integer.parseInt(fDefaultDueDateDays);
			}
			catch (NumberFormatException nfe) {

				addError("defaultDueDateDays",
						"The DefaultDueDateDays field given (" + fDefaultDueDateDays + ") is not an integer");
			}
		}
		
		// VALIDATE: check that the issue comment limit is a valid number
		if (fIssueCommentLimit != null) {
			
			// The comment limit must be a non-negative integer.
			try {
				
				int i = Integer.parseInt(fIssueCommentLimit);
				if (i < 0) {
					
					addError("issueCommentLimit", "The issue comment limit provided ("
							+ fIssueCommentLimit + ") must be 0 or greater (the default is 50)");
				}
			}
			catch (NumberFormatException nfe) {
				
				addError("issueCommentLimit", "The issue comment limit provided ("
						+ fIssueCommentLimit + ") is not a valid number (the default is 50)");
			}
		}
		else {
			
			// A blank limit becomes "0" so updateIssueConfig's parseInt always has a number.
			fIssueCommentLimit = String.valueOf(0);
		}
		
		// VALIDATE: check that the Issue Comment Max Chars is a valid number
		if (fIssueCommentMaxChars != null) {
			
			try {

				// The Jira text-field limit is read as a number. A value of 0 turns the upper
				// bound off. For example, with a limit of 32767, an entry of 40000 is rejected and
				// 100 passes.
				String str = fJiraApplicationProperties.getDefaultBackedString("jira.text.field.character.limit");
				int jiraTextFieldCharacterLimit = Integer.parseInt(str);

				Long l = Long.parseLong(fIssueCommentMaxChars);
				if (l < 0) {

					addError("issueCommentMaxChars", getText("validation.common.number.lessThanZero", l));
				}

				// Don't validate against the system text field limit if it is turned off (0)
				if (jiraTextFieldCharacterLimit != 0 && l > jiraTextFieldCharacterLimit) {

					addError("issueCommentMaxChars", getText("validation.characterLimit.greaterThanJiraLimit", fIssueCommentMaxChars, str));
				}
			}
			catch (NumberFormatException nfe) {
				
				addError("issueCommentMaxChars", getText("validation.common.number.notValid", fIssueCommentMaxChars));
			}
		}
		else {
			
			// A blank maximum takes the Jira text-field limit, so the stored value follows the
			// system setting at save time.
			fIssueCommentMaxChars = fJiraApplicationProperties.getDefaultBackedString("jira.text.field.character.limit");
		}

		// SECTION 3: check that we have a valid issue comment limit action. 
		if (fIssueCommentLimitAction != null) {
			
			String match = null;
			
			// The action must equal one of the CommentLimitActions values, ignoring case; it is
			// stored as typed.
			for (int i=0; i<IJEMHDataTypes.CommentLimitActions.VALUES.length; i++) {
				
				if (fIssueCommentLimitAction.equalsIgnoreCase(IJEMHDataTypes.CommentLimitActions.VALUES[i])) {
					
					match = IJEMHDataTypes.CommentLimitActions.VALUES[i];
					break;
				}
			}
			
			if (match == null) {
				
				addError("issueCommentLimitAction", "The issueCommentLimitAction ("
						+ fIssueCommentLimitAction + ") is not valid, choices: "
						+ EMHStringUtils.toCSV(IJEMHDataTypes.CommentLimitActions.VALUES));
			}
		}  
	}
	
	//SECTION 12: UPDATE ENTITY
	
	/*
	 * Update the entity - always call validate before this.						
	 */
	
	private void updateSecurityConfig() {
		
		// Stores the security settings. A privileged user name that resolves is stored as its user
		// key; otherwise the raw name, or null, is stored.
		ApplicationUser user = fUserManager.getUserByName(fPrivilegedUser);
		String privUserKey = user != null ? user.getKey() : fPrivilegedUser;
		fConfiguration.setPrivilegedUser(privUserKey);
		
		fConfiguration.setReporterOverridesDerived(fReporterOverridesDerived);
		fConfiguration.setUseEmailSenderForSecurity(fUseEmailSenderForSecurity);
		fConfiguration.setAllowAnonymousCommenting(fAllowAnonymousCommenting);
		
		fConfiguration.setTreatUnprivAsNonJira(fFlexibleReporter);
		fConfiguration.setUnprivReporterAction(fUnprivReporterAction);
		fConfiguration.setUnprivReporterCondition(fUnprivReporterCondition);
		
		fConfiguration.setIssueSecurityLevel(fIssueSecurityLevel);
		fConfiguration.setCommentVisibilityForGroups(fCommentVisibilityForGroups);
		fConfiguration.setCommentVisibility(fCommentVisibility);
		fConfiguration.setCommentVisOptional(fCommentVisOptional);
	
		//JSD: save the JSD config options.
		fConfiguration.setJsdExternalCommentsEnabled(fJsdExternalCommentsEnabled);
		
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}

	// Project validation is empty, so these three values are saved without checks.
	private void updateProjectConfig() {
		
		fConfiguration.setProjectAutoAssign(fProjectAutoAssign);
		fConfiguration.setProjAssignFromSubj(fProjectAutoAssignFromFieldRegexp);
		fConfiguration.setUseSubAddresses(fUseSubAddresses);
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}

	private void updateIssueConfig() {
		
		fConfiguration.setUseXpriorityHeader(fUseXPriorityHeader);
		fConfiguration.setSummary(fSummary);
		fConfiguration.setComment(fComment);
		fConfiguration.setAddSenderAsWatcher(fSenderAsWatcher);
		fConfiguration.setIssueLinkType(fIssueLinkType);
		fConfiguration.setWorklogSecurityRole(fWorklogSecurityRole);
		fConfiguration.setWorklogSecurityGroup(fWorklogSecurityGroup);
		fConfiguration.setAddIssueEntityProps(fAddIssueEntityProps);
		fConfiguration.setDateFormats(fDateFormats);
		fConfiguration.setDateTimeFormats(fDateTimeFormats);
		fConfiguration.setDefaultDueDateDays(fDefaultDueDateDays);
		
		// The parseInt calls rely on validateIssueConfig having replaced blank values and rejected
		// non-numbers. The character maximum is passed to setIssueCommentMaxKb.
		fConfiguration.setIssueCommentLimit(Integer.parseInt(fIssueCommentLimit));
		fConfiguration.setIssueCommentMaxKb(Integer.parseInt(fIssueCommentMaxChars));
		fConfiguration.setIssueCommentLimitAction(fIssueCommentLimitAction);
		
		fConfiguration.setThrdPtyCfGenHndl(fThirdPartyCfGenericHandling);
		
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}

	/**
	 * Returns the readable name of the readiness value loaded from the profile.
	 * @return Returns the readable name of the readiness.
	 */
	public String getReadinessName() {
		
		// Needs fProfile to be loaded; the readiness code is turned into a display name by
		// JEMHUIUtils.
		return JEMHUIUtils.lookupReadinessName(fProfile.getReadiness());
	}
	
	/**
	 * Return a representation of the whole bean so that it can be easily
	 * dumped as JSON/YAML etc.
	 * @return Returns the profile bean.
	 */
	public ProfileBean getProfileBean() {
		return fProfileBean;
	}
	
	/**
	 * Returns the configuration object wrapped beneath the profile bean. If the
	 * support is disabled then null is returned;
	 * @return Return the configuration bean.
	 */
	public ConfigurationBean getConfiguration() {
		
		// Reads from the cached profile bean, not from the entity being edited.
		if (isSupportEnabled()) {
			
			return fProfileBean.getConfiguration();
		}
		else {
			
			return null;
		}
	}

	/**
	 * Return the length of the object array, or null if null is given (can then use this with
	 * a comparison test).
	 * @param l The object array.
	 * @return Returns null or the length of the object array.
	 */
	public String getLength(Object[] l) {
		
		// Returns the length as a string so templates can compare it, or null when the array is
		// null.
		String len = null;
		if (l != null) {
			len = String.valueOf(l.length);
		}
		
		return len;
	}
	
	/**
	 * @return Returns true if the user clicked on edit and false otherwise. 
	 */
	public boolean isEditAction() {
		return fIsEditAction;
	}
	
	/**
	 * Get the icon URI for the priority.
	 * @param pNameOrId The name (or id) of the priority.
	 * @return Returns the icon URI.
	 */
	public String getPriorityIconUri(String pNameOrId) {

		// Delegates to the data helper, which accepts either a priority name or an ID.
		return fJiraDataHelper.getPriorityIconUri(pNameOrId);
	}

	/**
	 * Safe call to get project by name or key.
	 * @param nameOrKey The name or key.
	 * @return Return the project, or null if nameOrKey is null.
	 */
	public Project getProjectByNameOrKey(String nameOrKey) {

		Project p = null;
		
		// Null input short-circuits to null instead of reaching the lookup.
		if (nameOrKey != null) {
			
			p = fJiraDataHelper.getProjectByNameOrKey(nameOrKey);
		}
		
		return p;
	}

	/**
	 * Safe call to get a project by key, ignoring case.
	 * @param key The project key.
	 * @return Return the project, or null if key is null.
	 */
	@Override
	public Project getProjectByKey(String key) {

		Project p = null;

		if (key != null) {

			// The lookup ignores case, so "abc" finds project key "ABC".
			p = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(key);
		}

		return p;
	}
	
	/**
	 * Get the URI to the project avatar.
	 * @param key The project key.
	 * @return Return the URI of the project avatar.
	 */
	public URI getProjectAvatarUri(String key) {
		return fJiraDataHelper.getProjectAvatarUri(key);
	}

	/**
	 * Get the issue type icon URI.
	 * @param issueTypeNameOrId The name or id of the issue type.
	 * @return Returns the icon URI.
	 */
	public String getIssueTypeIconUri(String issueTypeNameOrId) {
		return fJiraDataHelper.getIssueTypeIconUri(issueTypeNameOrId);
	}
	
	/**
	 * Enables the enumeration of limit actions, see {@link IJEMHDataTypes.CommentLimitActions}.
	 * @return Returns the array of limit actions.
	 */
	public String[] getCommentLimitActions() {
		
		return IJEMHDataTypes.CommentLimitActions.VALUES;
	}

	/**
	 * CSV conversion of objects.
	 * @param values The array to convert.
	 * @return Returns a CSV value.
	 */
	public String formatCSV(Object[] values) {

		return EMHStringUtils.toCSV(values);
	}
	
	/**
	 * Get the component ID for the project KEY or ID and the component name or ID.
	 * 
	 * @param projectKeyOrID The project key or ID.
	 * @param componentNameOrID The component name or ID.
	 * @return Return the component ID.
	 */
	public String getComponentId(String projectKeyOrID, String componentNameOrID) {
		
		// The component name is trimmed before the lookup, so a null name throws.
		return fJiraDataHelper.getComponentId(projectKeyOrID, componentNameOrID.trim());
	}

	/**
	 * Get the projects that use the given issue security scheme.
	 * 
	 * @param scheme The issue security scheme.
	 * @return Return the list of projects using that scheme.
	 */
	public List<Project> getProjectsWithIssueSecurityScheme(Scheme scheme) {
		
		return fJiraDataHelper.getProjectsWithIssueSecurityScheme(scheme);
	}
	
	/**
	 * Get the issue security schemes that define the given security level.
	 * 
	 * @param levelName The name of the issue security level.
	 * @return Return the list with any issue security schemes which have that security level defined within them.
	 */
	public List<Scheme> getIssueSecuritySchemesWithLevel(String levelName) { 
		
		return fJiraDataHelper.getIssueSecuritySchemesWithLevel(levelName);
	}

	/*
	 * SECTION 15: GETTERS AND SETTERS FOR JIRA FORM FIELDS
	 */

	/**
	 * @param privilegedUser the privilegedUser to set
	 */
	public void setPrivilegedUser(String privilegedUser) {
		// getNulled, from the parent, turns an empty form value into null. Every validator's null
		// check therefore means "not given".
		fPrivilegedUser = getNulled(privilegedUser);
	}

	public void setReporterOverridesDerived(String value) {
		// Checkbox setters treat only "on", in any case, as true. A null value throws, so these
		// rely on the form sending a value.
		fReporterOverridesDerived = value.equalsIgnoreCase("on");
	}

	public void setUseEmailSenderForSecurity(String value) {
		fUseEmailSenderForSecurity = value.equalsIgnoreCase("on");
	}

	public void setAllowAnonymousCommenting(String value) {
		fAllowAnonymousCommenting = value.equalsIgnoreCase("on");
	}
	
	/**
	 * Used to update the fFlexibleReporter variable, used at update time.
	 * @param value Whether to set it to true or false.
	 */
	public void setFlexibleReporter(String value) {
		fFlexibleReporter = value.equalsIgnoreCase("on");
	}

	/**
	 * This is used to update the fUnprivReporterAction. It is used at
	 * update time.
	 * @param value The enum to set.
	 */
	public void setUnprivReporterAction(String value) {
		// valueOf throws IllegalArgumentException for a name that is not an
		// UnprivilegedReporterAction constant; the name is then stored as a string.
		fUnprivReporterAction = IJEMHDataTypes.UnprivilegedReporterAction.valueOf(value).name();
	}

	/**
	 * This is used to update the fUnprivReporterCondition. It is used at
	 * update time.
	 * 
	 * @param value The name of the condition enum to set.
	 */
	public void setUnprivReporterCondition(String value) {
		// Same conversion as the action setter, using UnprivilegedReporterCondition.
		fUnprivReporterCondition = IJEMHDataTypes.UnprivilegedReporterCondition.valueOf(value).name();
	}
	
	/**
	 * @param level the issueSecurityLevel to set
	 */
	public void setIssueSecurityLevel(String level) {
		fIssueSecurityLevel = getNulled(level);
	}
	
	/**
	 * @param value the comment visibility for group to set
	 */
	public void setCommentVisibilityForGroups(String value) {
		fCommentVisibilityForGroups = value.equalsIgnoreCase("on");
	}
	
	/**
	 * @param visibility the commentVisibility to set
	 */
	public void setCommentVisibility(String visibility) {
		// Stored without getNulled, so an empty string is kept as empty rather than null.
		fCommentVisibility = visibility;
	}

	/**
	 * Whether comment visibility should be optional.
	 * @param value If this is null or false, commentVisOptional will be false. It will
	 * be true if value is "on".
	 */
	public void setCommentVisOptional(String value) {
		// Comparing from the constant side makes a null value give false instead of throwing.
		fCommentVisOptional = "on".equalsIgnoreCase(value);
	}

	/**
	 * The project mapping evaluation strategy. Defaults to 'first match wins'.
	 * @param projectMappingEvalStrategy The strategy. If not a value of the strategy enum then
	 * an error is logged and the current strategy is kept.
	 */
	public void setProjectMappingEvalStrategy(String projectMappingEvalStrategy) {

		// An unknown name is logged and the previous strategy is kept, so the field never becomes
		// null from here.
		try {
			fProjectMappingEvalStrategy = IJEMHDataTypes.ProjectMappingEvalStrategy.valueOf(projectMappingEvalStrategy);
		}
		catch (Exception e) {
			LOG.error("Unable to set ProjectMappingEvalStrategy: " + e.getLocalizedMessage(), e);
		}
	}
	
	public IJEMHDataTypes.ProjectMappingEvalStrategy[] getProjectMappingEvalStrategies() {
		
		return IJEMHDataTypes.ProjectMappingEvalStrategy.values();
	}
	
	public void setProjectAutoAssign(String value) {
		fProjectAutoAssign = value.equalsIgnoreCase("on");
	}

	public void setProjectAutoAssignFromFieldRegexp(String value) {
		fProjectAutoAssignFromFieldRegexp = getNulled(value);
	}

	public void setUseSubAddresses(String value) {
		fUseSubAddresses = value.equalsIgnoreCase("on");
	}

	/**
	 * Checks whether the given component name is among the selected values, ignoring case.
	 * @param csv The selected values.
	 * @param componentName The single name to match against.
	 * @return Returns true if a value matches componentName and false otherwise. 
	 */
	public boolean hasComponentSelected(String[] csv, String componentName) {
		
		// Returns true when any entry equals componentName ignoring case; null arguments give
		// false.
		boolean ret = false;
	
		if (csv != null && componentName != null) {
			for (String s : csv) {
				if (s.equalsIgnoreCase(componentName)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Checks whether the mapping has any script, domain, group or keyword rules.
	 * @param bean The bean to check.
	 * @return True if the bean has at least one such rule.
	 */
	public boolean hasMappingGotRules(ProjectMappingItemBean bean) {
		
		// True when any of the script, domain, group or keyword mapping lists is non-null and
		// non-empty.
		return (bean.getProjectScriptMappings() != null && bean.getProjectScriptMappings().isEmpty() == false) || 
				(bean.getProjectDomainMappings() != null && bean.getProjectDomainMappings().isEmpty() == false) || 
				(bean.getProjectGroupMappings() != null && bean.getProjectGroupMappings().isEmpty() == false) || 
				(bean.getProjectKeywordMappings() != null && bean.getProjectKeywordMappings().isEmpty() == false);
	}
	
	/**
	 * Safe getter for the length of array. If the array is null the 0 is returned.
	 * 
	 * @param arr The array to test.
	 * @return Returns 0 or the length of array.
	 */
	public int getArraySize(Object[] arr) {
		if (arr != null) {
			return arr.length;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Safe getter for the sort methods. Returns the same list passed in.
	 * @param items The list of project mappings.
	 * @return Returns the same list passed in.
	 */
	public List<ProjectMappingItemBean> sort(List<ProjectMappingItemBean> items) {
		
		// SECTION 2: make sure we do not call the ProjectMappingSorter with a null list.
		if (items != null) {
		
			// Sorts the given list in place and returns the same instance; a null list is returned
			// untouched.
			ProjectMappingSorter.sortProjectMappings(items);
		}
	
		return items;
	}

	public String getSystemDateFormat() {
		// Date and date-time picker formats come from Jira's application properties, with their
		// defaults when unset.
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.date.picker.java.format");
	}

	public String getSystemDateTimeFormat() {
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.date.time.picker.java.format");
	}
	
	public void setUseXpriorityHeader(String value) {
		fUseXPriorityHeader = value.equalsIgnoreCase("on");
	}

	public void setSummary(String summary) {
		fSummary = getNulled(summary);
	}
	
	/**
	 * Used at update time to set the comment. Use getNulled to convert any zero length strings into null values.
	 * @param comment The comment to set.
	 */
	public void setComment(String comment) {
		fComment = getNulled(comment);
	}
	
	public void setAddSenderAsWatcher(String value) {
		fSenderAsWatcher = value.equalsIgnoreCase("on");
	}

	public void setThirdPartyCfGenericHandling(String value) {
		fThirdPartyCfGenericHandling = value.equalsIgnoreCase("on");
	}
	
	public void setIssueLinkType(String linkType) {
		fIssueLinkType = getNulled(linkType);
	}
	
	public void setWorklogSecurityRole(String role) {
		fWorklogSecurityRole = getNulled(role);
	}

	public void setWorklogSecurityGroup(String group) {
		fWorklogSecurityGroup = getNulled(group);
	}

	public void setDateFormats(String format) {
		fDateFormats = getNulled(format);
	}

	public void setDateTimeFormats(String format) {
		fDateTimeFormats = getNulled(format);
	}

	public void setDefaultDueDateDays(String days) {
		fDefaultDueDateDays = getNulled(days);
	}
    
    public void setIssueCommentLimit(final String number)
    {
        this.fIssueCommentLimit = getNulled(number);
    }
    
    
    public void setIssueCommentMaxChars(final String number)
    {
        this.fIssueCommentMaxChars = getNulled(number);
    }
    
    public void setIssueCommentLimitAction(final String action)
    {
        this.fIssueCommentLimitAction = getNulled(action);
    }
    
    
    public List<Directory> getUserDirectories()
    {
    	// Lists every user directory for the directory-for-create choice.
    	final DirectoryManager dm = com.atlassian.jira.component.ComponentAccessor.getComponent(DirectoryManager.class);
    	return dm.findAllDirectories();
    }
    
    public void setUserDirectoryForCreate(final String create)
    {
    	this.fUserDirectoryForCreate = getNulled(create);
    }
    
    public void setReporterUserName(final String reporterUserName)
    {
        this.fReporterUserName = getNulled(reporterUserName);
    }
    
    public void setEnableAutoIssueAssignee(final String value)
    {
        this.fEnableAutoIssueAssignee = value.equalsIgnoreCase("on");
    }
    
    public void setCreateUsers(final String value)
    {
        this.fCreateUsers = value.equalsIgnoreCase("on");
    }
    
    public void setCreateUserSignupEmail(final String value)
    {
        this.fCreateUserSignupEmail = value.equalsIgnoreCase("on");
    }
    
    public void setNotifyUsers(final String value)
    {
        this.fNotifyUsers = value.equalsIgnoreCase("on");
    }
    
    public String[] getCreateUsersFromOptions()
    {
        return IJEMHRuntimeConfig.CREATE_USERS_ID_FROM_VALUES;
    }
    
    
    public CreateUserFromEmailCondition[] getCreateUsersFromEmailConditionOptions()
    {
        return CreateUserFromEmailCondition.values();
    }

    
    public void setCreateUsersIDFromEmailCond(final String value)
    {
        // valueOf throws IllegalArgumentException for a name that is not a
        // CreateUserFromEmailCondition constant.
        this.fCreateUsersFromEmailCondition = CreateUserFromEmailCondition.valueOf(value);
    }

	public void setCreateUsersIDFrom(final String createUsersFrom)
    {
        this.fCreateUsersFrom = getNulled(createUsersFrom);
    }
    
    public void setCreateUsersOption(final String createUsersOption)
    {
        // The option name must match a UserCreationOption constant; a null value throws.
        this.fCreateUsersOption = UserCreationOption.valueOf(createUsersOption);
    }
    
    public void setCreateUsersEmailWhitelist(final String whitelistDomains)
    {
        this.fCreateUsersEmailWhitelist = getNulled(whitelistDomains);
    }
    
    public void setCreateUsersEmailBlacklist(final String blacklistDomains)
    {
        this.fCreateUsersEmailBlacklist = getNulled(blacklistDomains);
    }
    
    public void setForceUserIdCase(final String force)
    {
        this.fForceUserIdCase = getNulled(force);
    }
    
    public void setAutoJoinGroups(final String group)
    {
        this.fAutoJoinGroups = getNulled(group);
    }
    
    public void setAutoJoinGroupCond(final String cond)
    {
    	// valueOf throws for a name that is not a UserAutoJoinGroupCondition constant.
    	this.fAutoJoinCondition = UserAutoJoinGroupCondition.valueOf(cond);
    	if(fAutoJoinCondition == null)
    		this.fAutoJoinCondition = UserAutoJoinGroupCondition.onUserCreation;
    }
    
    public UserAutoJoinGroupCondition[] getAutoJoinGroupCondOptions()
    {
        return UserAutoJoinGroupCondition.values();
    }
    
    public void setLdapConfigIds(final String[] idVals)
    {
        // Rebuilds a CSV of numeric IDs and logs and drops non-numeric entries. The comma depends
        // on the index, so ["3","x"] gives "3," while ["3","x","5"] gives "3,5". An empty array
        // clears the value; all-invalid input leaves the previous value.
        final StringBuilder sb = new StringBuilder();
        if(idVals.length > 0)
        {
            for(int i = 0; i < idVals.length; i++)
            {
                try
                {
                    final Integer intVal = Integer.valueOf(idVals[i]);
                    sb.append(intVal);
                    if(i + 1 < idVals.length)
                        sb.append(",");
                }
                catch (final NumberFormatException nfe)
                {
                    LOG.error("Invalid LDAP configID : " + idVals[i], nfe);
                }
            }
            
            if(sb.length() > 0)
                fLdapConfigIds = sb.toString();
        } 
        else
        {
            fLdapConfigIds = null;
        }
    }
    
    public OperatingMode[] getOperatingModes()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode.values();
    }
    
    public void setOperatingMode(final String mode)
    {
    	// Exact, case-sensitive name match; an unknown or null mode leaves the current mode.
    	for(final OperatingMode operatingMode : com.rentavan.jira.emh.api.IJEMHDataTypes.OperatingMode.values())
        {
            if(operatingMode.name().equals(mode))
            {
            	fOperatingMode = operatingMode;
            	break;
            }
        }
    }
    
    
    public NonCatchMailHandling[] getNonCatchmailMatchActions()
    {
        return NonCatchMailHandling.values();
    }
    
    
    public NoIssueDuringCommentOnlyModeHandling[] getNoIssueDuringCommentOnlyActions()
    {
        return NoIssueDuringCommentOnlyModeHandling.values();
    }
    
    
    // Removes newlines and any "to" entry, ignoring case, from the catch-header CSV. For example,
    // "From, To, Cc" becomes "From,Cc". Entries are trimmed only when a "to" entry was removed.
    public void setCatchEmailHeaders(final String headers)
    {
        this.fCatchEmailHeaders = getNulled(headers);
        
        /* The 'To' header is removed from the list if present. */
        if(this.fCatchEmailHeaders != null)
        {
            // remove newlines
            this.fCatchEmailHeaders = this.fCatchEmailHeaders.replaceAll("\n", "");
            
            final String[] split = this.fCatchEmailHeaders.split(",");
            boolean removed = false;
            for (int i = 0; i < split.length; i++)
            {
                if(split[i].trim().equalsIgnoreCase("to"))
                {
                    removed = true;
                    split[i] = null;
                }
            }
            
            if(removed)
            {
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < split.length; i++)
                {
                    if(split[i] != null)
                    {
                        if(sb.length() > 0)
                            sb.append(',');
                        sb.append(split[i].trim());
                    }
                }
                this.fCatchEmailHeaders = sb.toString();
            }
        }
    }

    
    public void setNonCatchmailMatchAction(final String action)
    {
        this.fNonCatchmailMatchAction = getNulled(action);
    }
    
    
    public void setNoIssueOnCommentAction(final String action)
    {
        this.fNoIssOnCommentAction = getNulled(action);
    }

    
    
    public ThreadMatchLimitType[] getThreadMatchLimitPreferences()
    {
        return ThreadMatchLimitType.values();
    }
    
    public void setThreadMatchLimit(final String value)
    {
    	// Unknown names throw IllegalArgumentException from valueOf.
    	this.fThreadMatchLimit = ThreadMatchLimitType.valueOf(value);
    }
    
    public void setThreadMatchNotWithResolutions(final String value)
    {
    	this.fThreadMatchNotWithResolutions = getNulled(value);
    }
    
    public void setNotifyThreadMatchReject(final String value)
    {
    	this.fNotifyThreadMatchReject = value.equalsIgnoreCase("on");
    }
    
    
    // An unknown preference name is logged and the previous value kept; a blank value clears it.
    public void setBodyFormatPreference(final String value)
    {
        final String nulledStr = getNulled(value);
        
        if(nulledStr == null)
        {
            this.fBodyFormatPreference = null;
        }
        else
        {
            try
            {
                final ContentTypePreference type = ContentTypePreference.valueOf(nulledStr);
                
                /* If we get here, we found a match. Use the matching name. */
                this.fBodyFormatPreference = type.name();
            }
            catch(final IllegalArgumentException e)
            {
                LOG.error("No body format preference found with name: " + nulledStr);
            }
        }
    }
    
    
    public ContentTypePreference[] getBodyFormatPreferences()
    {
        return ContentTypePreference.values();
    }
    
    
    public void setUseReprocessedMessage(final String value)
    {
        this.fUseReprocessedMessage = value.equalsIgnoreCase("on");
    }
    
    
    // Reads the stored tasks of the configuration, so fConfiguration must be loaded and the result
    // reflects the saved state.
    public boolean isPreProcTaskSelected(final String taskKey)
    {
        boolean isSelected = false;
        
        final JEMHPreProcTaskEntity[] existingConfig = fConfiguration.getPreProcTasks();
        
        for (final JEMHPreProcTaskEntity jemhPreProcTaskEntity : existingConfig)
        {
            if(jemhPreProcTaskEntity.getKey().equals(taskKey))
            {
                isSelected = true;
                break;
            }
        }
        
        return isSelected;
    }
    
    
    /**
     * Simple test of whether any properties are given.
     */
    public boolean hasProperties(final JEMHPropertyEntity[] properties)
    {
        // False for null or empty arrays.
        boolean has = false;
        
        if(properties != null && properties.length > 0)
            has = true;
        
        return has;
    }
    
    // Throws for a null key; returns null when no installed task has the key.
    public IJEMHMailHeaderPreProcTask getPreProcTask(final String key)
    {
        if(key == null)
            throw new IllegalStateException("getPreProcTask() key was null");
        
        IJEMHMailHeaderPreProcTask task = null;
        
        for(final IJEMHMailHeaderPreProcTask ijemhMailHeaderPreProcTask : getAllPreProcTasks())
        {
            if(ijemhMailHeaderPreProcTask.getKey().equals(key))
            {
                task = ijemhMailHeaderPreProcTask;
                break;
            }
        }
        
        return task;
    }
    
    public List<IJEMHMailHeaderPreProcTask> getAllPreProcTasks()
    {
        // Loaded on first call and reused for the rest of the request.
        if(fAllTasks == null)
            fAllTasks = fModuleFactory.getMailHeaderPreProcTasks();
        
        return fAllTasks;
    }
    
    public void setPreProcTasks(final String[] preProcTasks)
    {
        // Tasks arrive as a multi-value parameter and are joined into one CSV; none selected means
        // null.
        if(preProcTasks == null || preProcTasks.length == 0)
            fPreProcTasks = null;
        else
            fPreProcTasks = EMHStringUtils.toCSV(preProcTasks);
    }
    
    
    public void setThreadCheckDisabled(final String value)
    {
        fThreadCheckDisabled = value.equalsIgnoreCase("on");
    }
    
    
    public void setMergeResentMessages(final String value)
    {
        fMergeResentMessages = value.equalsIgnoreCase("on");
    }
    
    
    public void setIgnoreSubjectIssueKeys(final String value)
    {
        fIgnoreSubjectIssueKeys = value.equalsIgnoreCase("on");
    }
    
    public void setSubjectIssueKeyRegexp(final String regexp)
    {
        fSubjectIssueKeyRegexp = getNulled(regexp);
    }
    
    public void setForwardSubjectPrefixes(final String csv)
    {
        this.fForwardSubjectPrefixes = getNulled(csv);
    }
    
    public void setSubjectCleanupRegexps(final String regexp)
    {
        fSubjectCleanupRegexps = getNulled(regexp);
    }
    
    public void setBodyCleanupRegexps(final String regexp)
    {
        fBodyCleanupRegexps = getNulled(regexp);
    }
    
    public void setNormaliseNewlines(final String value)
    {
        fNormaliseNewlines = value.equalsIgnoreCase("on");
    }
    
    
    public void setHtmlExtractMethod(final String method)
    {
        fHtmlExtractMethod = getNulled(method);
    }
    
    public void setHideHtmlLinks(final String value)
    {
        fHideHtmlLinks = value.equalsIgnoreCase("on");
    }
    
    public void setRemoveNbsp(final String value)
    {
        this.fRemoveNbsp = value.equalsIgnoreCase("on");
    }
    
    
    public void setHtmlImageHandling(final String value)
    {
        this.fHtmlImageHandling = getNulled(value);
    }
    
    
    public void setHtmlImageHandlingAttributes(final String value)
    {
        this.fHtmlImageHandlingAttributes = getNulled(value);
    }
    
    public void setIsUseProvidedHtmlImageAttributes(final String value)
    {
        this.fIsUseProvidedHtmlImageAttributes = value.equalsIgnoreCase("on");
    }
    
    
    public void setHtmlLinkHandling(final String value)
    {
        this.fHtmlLinkHandling = getNulled(value);
    }
    
    
    public void setHtmlSpanTagHandling(final String value)
    {
        this.fHtmlSpanTagHandling = getNulled(value);
    }
    
    
    public void setHtmlDivTagHandling(final String value)
    {
        this.fHtmlDivTagHandling = getNulled(value);
    }
    
    
    public void setHtmlTableTagHandling(final String handling)
    {
        this.fHtmlTableTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlImgTagHandling(final String handling)
    {
        this.fHtmlImgTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlParaTagHandling(final String handling)
    {
        this.fHtmlParaTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlBreakTagHandling(final String handling)
    {
        this.fHtmlBreakTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlHeadingLevel(final String level)
    {
        this.fHtmlHeadingLevel = getNulled(level);
    }
    
    
    public void setHtmlHrTagHandling(final String handling)
    {
        this.fHtmlHrTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlPreTagHandling(final String handling)
    {
        this.fHtmlPreTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlBlkQtTagHandling(final String handling)
    {
        this.fHtmlBlkQtTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlCodeTagHandling(final String handling)
    {
        this.fHtmlCodeTagHandling = getNulled(handling);
    }
    
    
    
    
    public void setHtmlTextColourHandling(final String handling)
    {
        this.fHtmlTextColourHandling = getNulled(handling);
    }

    public void setHtmlSubTagHandling(final String handling)
    {
        this.fHtmlSubTagHandling = getNulled(handling);
    }

    
    public void setHtmlSupTagHandling(final String handling)
    {
        this.fHtmlSupTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlEmTagHandling(final String handling)
    {
        this.fHtmlEmTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlCiteTagHandling(final String handling)
    {
        this.fHtmlCiteTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlBoldTagHandling(final String handling)
    {
        this.fHtmlBoldTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlStrikeTagHandling(final String handling)
    {
        this.fHtmlStrikeTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlItalicTagHandling(final String handling)
    {
        this.fHtmlItalicTagHandling = getNulled(handling);
    }

    
    public void setHtmlUnderlineTagHandling(final String handling)
    {
        this.fHtmlUnderlineTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlOrderedListTagHandling(final String handling)
    {
        this.fHtmlOrderedListTagHandling = getNulled(handling);
    }
    

    public void setHtmlUnorderedListTagHandling(final String handling)
    {
        this.fHtmlUnorderedListTagHandling = getNulled(handling);
    }
    
    
    public void setHtmlTableRendering(final String handling)
    {
        this.fHtmlTableRendering = getNulled(handling);
    }
    
    
   //============================================
   //     ENUM METHODS
   //============================================

    public HtmlTableRendering[] getHtmlTableRenderingOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlTableRendering.values();
    }
    
    public HtmlHrTagHandling[] getHtmlHrTagHandlingOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHrTagHandling.values();
    }
    
    public HtmlHeadingLevel[] getHtmlHeadingLevelOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlHeadingLevel.values();
    }
    
    public HtmlNewlineWikiBreakOption[] getHtmlTagNewlineBreakOptionsMethods()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineWikiBreakOption.values();
    }
    
    public HtmlNewlineOption[] getHtmlTagNewlineOptionsMethods()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlNewlineOption.values();
    }
    
    public HtmlPreTagHandling[] getHtmlPreTagHandlingOptions()
    {
        return com.rentavan.jira.emh.api.IJEMHDataTypes.HtmlPreTagHandling.values();
    }
    
    public HtmlBlkQtTagHandling[] getHtmlBlkQtTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlBlkQtTagHandling.values();
    }
    
    public HtmlCodeTagHandling[] getHtmlCodeTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlCodeTagHandling.values();
    }
    
    public HtmlBoldTagHandling[] getHtmlBoldTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlBoldTagHandling.values();
    }
    
    public HtmlTextColourHandling[] getHtmlTextColourOptions()
    {
        return IJEMHDataTypes.HtmlTextColourHandling.values();
    }
    
    public HtmlSubTagHandling[] getHtmlSubTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlSubTagHandling.values();
    }
    
    public HtmlSupTagHandling[] getHtmlSupTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlSupTagHandling.values();
    }
    
    public HtmlStrikeTagHandling[] getHtmlStrikeTagHandlingOptions()
    {
        return IJEMHDataTypes.HtmlStrikeTagHandling.values();
    }

	public IJEMHDataTypes.HtmlItalicTagHandling[] getHtmlItalicTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlItalicTagHandling.values();
	}

	public IJEMHDataTypes.HtmlUnderlineTagHandling[] getHtmlUnderlineTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlUnderlineTagHandling.values();
	}

	public IJEMHDataTypes.HtmlOrderedListTagHandling[] getHtmlOrderedListTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlOrderedListTagHandling.values();
	}

	public IJEMHDataTypes.HtmlUnorderedListTagHandling[] getHtmlUnorderedListTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlUnorderedListTagHandling.values();
	}

	public IJEMHDataTypes.HtmlEmTagHandling[] getHtmlEmTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlEmTagHandling.values();
	}

	public IJEMHDataTypes.HtmlCiteTagHandling[] getHtmlCiteTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlCiteTagHandling.values();
	}

	public IJEMHDataTypes.UserCreationOption[] getUserCreationOptionMethods()
	{
		return IJEMHDataTypes.UserCreationOption.values();
	}

	// Bound as an int by the framework, with no range check.
	public void setEatEmptyBodyLinesMax(int eat)
	{
		fEatEmptyBodyLinesMax = eat;
	}

	public void setCommentHeaderCondition(String value)
	{
		// Name must match a CommentHeaderCondition constant or valueOf throws.
		fCommentHeaderCondition = IJEMHDataTypes.CommentHeaderCondition.valueOf(value);
	}

	public IJEMHDataTypes.CommentHeaderCondition[] getCommentHeaderConditionOptions()
	{
		return IJEMHDataTypes.CommentHeaderCondition.values();
	}

	public void setNoCommentHeaderAddresses(String value)
	{
		fNoCommentHeaderAddresses = getNulled(value);
	}

	public void setPreValidateCustomFieldValues(String value)
	{
		fIsPreValidateCustomFieldValues = value.equalsIgnoreCase("on");
	}

	public void setEmailSentDateCF(String value)
	{
		fEmailSentDateCF = getNulled(value);
	}

	public void setAutoLabellingEnabled(String value)
	{
		fAutoLabellingEnabled = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingCaptureMode(String mode)
	{
		// An unknown capture mode throws; only updateEmailConfig handles a null mode.
		fAutoLabellingCaptureMode = IJEMHDataTypes.AutoLabelCaptureMode.valueOf(mode);
	}

	public void setAutoLabellingMaxChars(String value)
	{
		// Integer.valueOf throws NumberFormatException for blank or non-numeric input.
		fAutoLabellingMaxChars = Integer.valueOf(value);
	}

	public void setAutoLabellingCanCreate(String value)
	{
		fAutoLabellingCanCreate = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingMinChars(String value)
	{
		fAutoLabellingMinChars = Integer.valueOf(value);
	}

	public void setAutoLabellingDelimiter(String value)
	{
		fAutoLabellingDelimiter = getNulled(value);
	}

	public void setAutoLabellingAddUniqueOriginals(String value)
	{
		fAutoLabellingAddUniqueOriginals = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingAddSuggestions(String value)
	{
		fAutoLabellingAddSuggestions = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingAddSenderDomain(String value)
	{
		fAutoLabellingAddSenderDomain = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingAddSenderDomainWhitelist(String value)
	{
		// Lowercased so later domain comparisons do not depend on the case typed.
		fAutoLabellingAddSenderDomainWhitelist = getNulled(value);

		if (fAutoLabellingAddSenderDomainWhitelist != null)
		{
			fAutoLabellingAddSenderDomainWhitelist = fAutoLabellingAddSenderDomainWhitelist.toLowerCase();
		}
	}

	public void setAutoLabellingAddSenderDomainBlacklist(String value)
	{
		// Lowercased for the same reason as the whitelist.
		fAutoLabellingAddSenderDomainBlacklist = getNulled(value);

		if (fAutoLabellingAddSenderDomainBlacklist != null)
		{
			fAutoLabellingAddSenderDomainBlacklist = fAutoLabellingAddSenderDomainBlacklist.toLowerCase();
		}
	}

	public void setAutoLabellingAddSenderDomainCf(String value)
	{
		fAutoLabellingAddSenderDomainCf = getNulled(value);
	}

	public void setAutoLabelSenderStorage(String value)
	{
		// Name must match an AutoLabelSenderStorage constant or valueOf throws.
		fAutoLabelSenderStorage = IJEMHDataTypes.AutoLabelSenderStorage.valueOf(value);
	}

	public IJEMHDataTypes.AutoLabelSenderStorage[] getAutoLabelSenderStorageValues()
	{
		return IJEMHDataTypes.AutoLabelSenderStorage.values();
	}

	public void setSourcedByEmailTemplateId(String value)
	{
		// An empty value or "Default" leaves the ID unchanged, which is null unless set earlier,
		// so the template reference is cleared on save. Other values must be numeric.
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fSourcedByEmailTemplateId = Integer.valueOf(value);
		}
	}

	public void setNonJiraIssueFormat(String value)
	{
		fNonJiraIssueFormat = getNulled(value);
	}

	public void setHintogramTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fHintogramTemplateId = Integer.valueOf(value);
		}
	}

	public void setForwardTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fForwardTemplateId = Integer.valueOf(value);
		}
	}

	public void setUserSignupTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fUserSignupTemplateId = Integer.valueOf(value);
		}
	}

	public void setThreadMatchRejectTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fThreadMatchRejectTemplateId = Integer.valueOf(value);
		}
	}

	public void setIndicateActiveProcessor(String value)
	{
		fIndicateActiveProcessor = value.equalsIgnoreCase("on");
	}

	public void setStripQuotes(String value)
	{
		fStripQuotes = value.equalsIgnoreCase("on");
	}

	public void setCustomEmailFromAddress(String address)
	{
		fCustomEmailFromAddress = getNulled(address);
	}

	public void setCustomEmailFromName(String name)
	{
		fCustomEmailFromName = getNulled(name);
	}

	public void setCustomEmailReplyToAddress(String address)
	{
		fCustomEmailReplyToAddress = getNulled(address);
	}

	public void setCustomEmailReplyToName(String name)
	{
		fCustomEmailReplyToName = getNulled(name);
	}

	public void setIssueAttachmentsEnabled(String value)
	{
		fIssueAttachmentsEnabled = value.equalsIgnoreCase("on");
	}

	public void setBlacklistedAttachmentTypes(String value)
	{
		fBlacklistedAttachmentTypes = getNulled(value);
	}

	public void setBlacklistedAttMimeTypes(String value)
	{
		fBlacklistedAttMimeTypes = getNulled(value);
	}

	public void setWhitelistedAttachmentTypes(String value)
	{
		fWhitelistedAttachmentTypes = getNulled(value);
	}

	public void setNonRenamedAtts(String value)
	{
		fNonRenamedAttCsvRegexp = getNulled(value);
	}

	public void setAddEmailToIssueCond(String condition)
	{
		// Name must match an AttachEmailToIssueCondition constant.
		fAddEmailToIssueCond = IJEMHDataTypes.AttachEmailToIssueCondition.valueOf(condition);
	}

	public void setAddOrigEmailBodyToIssue(String condition)
	{
		// Name must match an AddOrigBodyToIssueCondition constant.
		fAddOrigBodyToIssue = IJEMHDataTypes.AddOrigBodyToIssueCondition.valueOf(condition);
	}

	public IJEMHDataTypes.AttachEmailToIssueCondition[] getAddEmailToIssueHandlingOptions()
	{
		return IJEMHDataTypes.AttachEmailToIssueCondition.values();
	}

	public IJEMHDataTypes.AddOrigBodyToIssueCondition[] getAddOrigEmailBodyToIssueHandlingOptions()
	{
		return IJEMHDataTypes.AddOrigBodyToIssueCondition.values();
	}

	public void setEmbeddedAttsEnabled(String value)
	{
		fEmbeddedAttsEnabled = value.equalsIgnoreCase("on");
	}

	public void setAddAttachmentImageWikiLinks(String value)
	{
		fAddAttachmentImageWikiLinks = value.equalsIgnoreCase("on");
	}

	public void setAddAttachmentFileWikiLinks(String value)
	{
		fAddAttachmentFileWikiLinks = value.equalsIgnoreCase("on");
	}

	public void setAssignNonJiraUserEmailCF(String cf)
	{
		fAssignNonJiraUserEmailAddressCF = getNulled(cf);
	}

	public void setAssignNonJiraUserNameCF(String cf)
	{
		fAssignNonJiraUserEmailNameCF = getNulled(cf);
	}

	public void setAssignJiraUserEmailCF(String cf)
	{
		fAssignJiraUserEmailAddressCF = getNulled(cf);
	}

	public void setAssignJiraUserNameCF(String cf)
	{
		fAssignJiraUserNameCF = getNulled(cf);
	}

	public void setAddOrgMemberAsReqPart(String value)
	{
		fAddOrgMemberAsReqPart = value.equalsIgnoreCase("on");
	}
	

	public String[] getCCHandlingOptions()
	{
		return IJEMHDataTypes.KEY_CC_HANDLING_VALUES.ALL_VALUES;
	}

	public void setAssigneeIsFirstValidUser(String val)
	{
		fAssigneeIsFirstValidUser = val.equalsIgnoreCase("on");
	}

	public void setCcHandling(String[] handling)
	{
		if (handling != null)
		{
			// Appends to the existing list, so values accumulate across calls; null resets the
			// list to null.
			fCcHandling.addAll(Arrays.asList(handling));
		}
		else
		{
			fCcHandling = null;
		}
	}

	public void setCcHandlingNonJiraUsersCF(String cf)
	{
		fCCHandlingNonJiraUsersCF = getNulled(cf);
	}

	public void setCcHandlingJiraUsersCF(String cf)
	{
		fCCHandlingJiraUsersCF = getNulled(cf);
	}

	public void setCcEmailAddressesCf(String cf)
	{
		fCcEmailAddressesCf = getNulled(cf);
	}

	public void setUseTranslatedFieldNames(String value)
	{
		fUseTranslatedFieldNames = value.equalsIgnoreCase("on");
	}

	public String getDirectiveProcessingBehaviour()
	{
		// Returns the stored behaviour, not the value bound from the form.
		return fConfiguration.getDirectiveProcessingBehaviour();
	}

	public void setDirectiveProcessingBehaviour(String value)
	{
		fDirectiveProcessingBehaviour = getNulled(value);
	}

	public void setDirectiveGroups(String value)
	{
		fDirectiveGroups = getNulled(value);
	}

	public void setBlacklistDirectives(String value)
	{
		fBlacklistDirectives = getNulled(value);
	}

	public void setWhitelistDirectives(String value)
	{
		fWhitelistDirectives = getNulled(value);
	}

	public String[] getDirectiveProcessingBehaviourOptions()
	{
		return IJEMHDataTypes.KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR_OPTIONS.VALUES;
	}

	public void setAutoFlushMailQueue(String value)
	{
		fAutoFlushMailQueue = value.equalsIgnoreCase("on");
	}

	public String getMaskedPassword(String raw)
	{
		// Returns one asterisk per character, so "abc" becomes "***"; null gives an empty string.
		StringBuilder out = new StringBuilder();

		if (raw != null)
		{
			for (int i = 0, len = raw.length(); i < len; i++)
			{
				out.append("*");
			}

		}

		return out.toString();
	}

	public void setWhitelistSenders(String senders)
	{
		fWhitelistSenders = getNulled(senders);
	}

	public void setBlacklistSenders(String senders)
	{
		fBlacklistSenders = getNulled(senders);
	}

	public void setBlacklistRecipients(String recipients)
	{
		fBlacklistRecipients = getNulled(recipients);
	}

	public void setBlacklistHandling(String value)
	{
		fBlacklistHandling = IJEMHDataTypes.BlacklistOutcomeHandling.valueOf(value);
	}

	public String[] getBlacklistHandlingOptions()
	{
		// Enum names as plain strings for the select box.
		IJEMHDataTypes.BlacklistOutcomeHandling[] methods = IJEMHDataTypes.BlacklistOutcomeHandling.values();
		String[] out = new String[methods.length];

		for (int m = 0; m < out.length; m++)
		{
			out[m] = methods[m].name();
		}

		return out;
	}

	public void setProjLeadForForward(String value)
	{
		fProjLeadForForward = value.equalsIgnoreCase("on");
	}

	public void setForwardUser(String userid)
	{
		// Trims each comma-separated user, so " u1 , u2" becomes "u1,u2"; blank input becomes
		// null.
		fForwardUser = getNulled(userid);

		if (fForwardUser != null)
		{
			// strip whitespace around each comma separated user
			StringBuilder sb = new StringBuilder("");
			String[] splits = fForwardUser.split(",");
			for (int i = 0; i < splits.length; i++)
			{
				sb.append(splits[i].trim());

				if (i + 1 < splits.length)
				{
					sb.append(",");
				}

			}

			fForwardUser = sb.toString();
		}
	}

	public void setForwardEmail(String email)
	{
		fForwardEmail = getNulled(email);
	}

	public void setHintogramEnabled(String value)
	{
		fHintogramEnabled = value.equalsIgnoreCase("on");
	}

	public void setOverrideHintEmailAddress(String overrideAddress)
	{
		fOverrideHintOgramEmailAddress = getNulled(overrideAddress);
	}

	public void setNotifyOfAllFailure(String value)
	{
		fNotifyOfAllIssueCreationFailure = value.equalsIgnoreCase("on");
	}

	public void setUseGenericEvents(String value)
	{
		fUseGenericEventEnabled = value.equalsIgnoreCase("on");
	}

	@Deprecated
	public void setUpdateWithCommentsAreUpdates(String value)
	{
		fUpdateWithCommentsAreUpdates = value.equalsIgnoreCase("on");
	}
	
	public void setOnCommentEventBehaviour(String value)
	{
		fOnCommentEventBehaviour = getNulled(value);
	}
	
	public IJEMHDataTypes.OnCommentEventBehaviour[] getOnCommentEventBehaviourOptions()
	{
		return IJEMHDataTypes.OnCommentEventBehaviour.values();
	}

	public KeyValueBean[] getEventTypes()
	{
		// Builds ID/name pairs for every event type, then sorts by numeric ID, so ID 10 comes
		// after 2 rather than after 1.
		List<KeyValueBean> kvb = new ArrayList<KeyValueBean>();
		Set<Long> idsWeHave = new HashSet<Long>();

		EventTypeManager etm = ComponentAccessor.getEventTypeManager();

		Collection<EventType> eventTypes = etm.getEventTypes();

		for (EventType eventType : eventTypes)
		{
			if (!idsWeHave.contains(eventType.getId()))
			{
				KeyValueBean aBean = new KeyValueBean(eventType.getId().toString(), eventType.getName());
				kvb.add(aBean);
			}
		}

		kvb.sort(new Comparator<KeyValueBean>()
		{
			@Override
			public int compare(KeyValueBean o1, KeyValueBean o2)
			{
				// IDs are parsed back to integers because the beans store them as strings.
				return Integer.compare(Integer.parseInt(o1.getId()), Integer.parseInt(o2.getId()));
			}
		});

		KeyValueBean[] ret = new KeyValueBean[kvb.size()];
		ret = kvb.toArray(ret);
		return ret;
	}

	public KeyValueBean getEventType(int id)
	{
		// Rebuilds and sorts the full event list on every call and returns null when no ID
		// matches.
		KeyValueBean ret = null;

		KeyValueBean[] types = getEventTypes();
		for (KeyValueBean type : types)
		{
			if (Integer.parseInt(type.getId()) == id)
			{
				ret = type;
				break;
			}
		}

		return ret;
	}

	public void setEmailCommentsFireEvent(String event)
	{
		// A blank value leaves the previous event ID; a non-numeric value throws
		// NumberFormatException.
		String s = getNulled(event);

		if (s != null)
		{
			fEmailCommentFireEvent = Integer.parseInt(s);
		}
	}

	public void setEmailCreateFireEvent(String event)
	{
		String s = getNulled(event);

		if (s != null)
		{
			fEmailCreateFireEvent = Integer.parseInt(s);
		}
	}

	public IJEMHDataTypes.CustomEventFireMode[] getFireEventTypes()
	{
		return IJEMHDataTypes.CustomEventFireMode.values();
	}

	public void setDebugPrintEmail(String value)
	{
		fDebugPrintEmail = value.equalsIgnoreCase("on");
	}

    /**
     * Indicates whether field processor with that name is enabled or not.
     * 
     * @param val processor name
     * @return "true" if enabled
     */
    public String isFieldProcessorEnabled(final String val)
    {
        // Returns the string "true" or null for the view. It compares the key, or the name for
        // entries with no key, ignoring case.
        String match = null;
        final JEMHFieldProcessorEntity[] procs = fConfiguration.getEnabledFieldProcessors();
        for (final JEMHFieldProcessorEntity proc : procs)
        {
            final String name = proc.getName();
            final String key = proc.getKey();
            if (key == null)
            {
                if (name.equalsIgnoreCase(val))
                {
                    match = "true";
                    break;
                }
            }
            else
            {
                if (key.equalsIgnoreCase(val))
                {
                    match = "true";
                    break;
                }
            }
        }
        return match;
    }
    
    public void setBasicProcessorEnabled(final String value)
    {
        fBasicProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setAtPrefixProcessorEnabled(final String value)
    {
        fAtPrefixProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setColonSuffixProcessorEnabled(final String value)
    {
        fColonSuffixProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setSubjectProcessorEnabled(final String value)
    {
        fSubjectProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setRegexpProcessorEnabled(final String value)
    {
    	fRegexpProcessorEnabled = value.equalsIgnoreCase("on");
    }    
    
    public void setXmlProcessorEnabled(final String value)
    {
        fXmlProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setCsvProcessorEnabled(final String value)
    {
        fCsvProcessorEnabled = value.equalsIgnoreCase("on");
    }

	public void setXheaderProcessorEnabled(final String value)
	{
		fXheaderProcessorEnabled = value.equalsIgnoreCase("on");
	}
        
    public void setNagiosProcessorEnabled(final String value)
    {
        fNagiosProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setWufooProcessorEnabled(final String value)
    {
        fWufooProcessorEnabled = value.equalsIgnoreCase("on");
    }

    public void setWebFormsProcessorEnabled(final String value)
    {
        fWebFormsProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setScriptProcessorEnabled(final String value)
    {
        fScriptProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setThirdPartyFieldProcEnablement(final String value)
    {
        // One value per call; empty strings are ignored, so an unchecked box adds nothing.
        if (value.length() > 0)
        {
            fThirdPartyFieldProcEnablement.add(value);
        }
    }
    
    // Built-in processor names offered by the view; webform is not among them.
    final static String[] CutDownFP = {
    	IJEMHFieldProcessorKeys.AvailableProcessors.basic.name(),
    	IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name(),
    	IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name(), 
    	IJEMHFieldProcessorKeys.AvailableProcessors.subject.name(), 
    	IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name(),
        IJEMHFieldProcessorKeys.AvailableProcessors.xml.name(), 
        IJEMHFieldProcessorKeys.AvailableProcessors.csv.name(), 
    	IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name(),
        IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name(), 
        IJEMHFieldProcessorKeys.AvailableProcessors.script.name()
    };
    
    public String[] getInternalFieldProcessors()
    {
    	return CutDownFP;
    }

    /**
     * Get third party field processors from collection of involved processors.
     * 
     * @return third party field processors
     */
    public IJEMHFieldProcessor[] getThirdPartyFieldProcessors()
    {
        // Any available processor that is not marked with InternalModuleMarker counts as third
        // party.
        final List<IJEMHFieldProcessor> thirdPartyProcs = new ArrayList<>();
        for (final IJEMHFieldProcessor aFieldProcessor : fAvailableFieldProcs)
        {
            if (!(aFieldProcessor instanceof InternalModuleMarker))
            {
                thirdPartyProcs.add(aFieldProcessor); 
            }
        }
        final IJEMHFieldProcessor[] ar = new IJEMHFieldProcessor[thirdPartyProcs.size()];
        thirdPartyProcs.toArray(ar);
        return ar;
    }
    
    /**
     * Indicates whether an internal field processor is enabled or not.
     * 
     * @param procName processor to check
     * @return true if enabled
     */
    public boolean isInternalFieldProcessorEnabled(final String procName)
    {
        // Exact name match against the stored processors; false when there are none.
        boolean match = false;
        final JEMHFieldProcessorEntity[] procs = fConfiguration.getEnabledFieldProcessors();
        if (procs != null && procs.length > 0)
        {
            for (final JEMHFieldProcessorEntity proc : procs)
            {
                final String aProcName = proc.getName();
                if (procName.equals(aProcName))
                {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Builds the UI template beans of the given type, hydrated by the template hydration manager.
     * @param type the template set type
     * @return the list of templates for the given type.
     */
	private UITemplateSetBean[] getTemplateBeans(final TemplateSetBean.TemplateSetType type)
	{
		// Non-event template types are queried with issue event 0.
		return getTemplateBeans(type, 0);
	}
	
	private UITemplateSetBean[] getTemplateBeans(final TemplateSetBean.TemplateSetType type, final int issueEvent)
	{
		// Fetches all template sets of the type for the given event. Each one is wrapped in a UI
		// bean and hydrated before being returned.
		final JEMHTemplateSetEntity[] e = fTemplateSetManager.getTemplateSets(null, type, issueEvent);
		final UITemplateSetBean[] beans = new UITemplateSetBean[e.length];
		for (int i = 0; i < e.length; i++)
    	{
    		final UITemplateSetBean bean = new UITemplateSetBean(e[i]);
    		fTemplateHydrationManager.updateSerializableTemplateSet(e[i], bean);
    		beans[i] = bean;
    	}
		return beans;
	}
    
    public UITemplateSetBean[] getSourcedByEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.commentHeader);
    }

    public UITemplateSetBean[] getIssueCreatedEmailOptions()
    {
    	// Issue-event templates are filtered by an event number, here 1.
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.issueevent, 1);
    }
    
    public UITemplateSetBean[] getHintogramEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.hintNotification);
    }

    public UITemplateSetBean[] getForwardEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.forward);
    }

	public UITemplateSetBean[] getUserSignupEmailOptions() 
	{
		return getTemplateBeans(TemplateSetBean.TemplateSetType.userSignup);
	}
	
	public UITemplateSetBean[] getThreadMatchRejectOptions()
	{
		return getTemplateBeans(TemplateSetBean.TemplateSetType.threadMatchReject);
	}

    public int getNagiosPhraseSetCount()
    {
        // Requires a Nagios configuration to exist; the count is the number of related phrase
        // sets.
        final JEMHNagiosPhraseSetEntity[] entities = fConfiguration.getNagiosConfiguration()
            .getRelatedPhraseSets();
        return entities.length;
    }
    
    /**
     * Extract OK phrases from phrase set.
     * 
     * @param phraseSet phrase set to extract from
     * @return phrases marked as OK phrases
     */
    public List<NagiosPhraseBean> getOKPhrases(final NagiosPhraseSetBean phraseSet)
    {
        // OK phrases and related phrases split one phrase set into two disjoint lists by
        // isOkPhrase.
        final List<NagiosPhraseBean> ok = new ArrayList<>();
        final List<NagiosPhraseBean> all = phraseSet.getPhrases();
        for (final NagiosPhraseBean aPhrase : all)
        {
            if (aPhrase.isOkPhrase())
            {
                ok.add(aPhrase);
            }
        }
        return ok;
    }
    
    /**
     * Extract related phrases from phrase set. Related phrases are phrases
     * not marked as OK phrases.
     * 
     * @param phraseSet phrase set to get phrases from
     * @return related phrases
     */
    public List<NagiosPhraseBean> getRelatedPhrases(final NagiosPhraseSetBean phraseSet)
    {
        final List<NagiosPhraseBean> related = new ArrayList<>();
        final List<NagiosPhraseBean> all = phraseSet.getPhrases();
        for (final NagiosPhraseBean aPhrase : all)
        {
            if (!aPhrase.isOkPhrase())
            {
                related.add(aPhrase);
            }
        }
        return related;
    }

    /**
     * Decorate spaces in string with spans to facilitate visual inspection of spaces.
     * 
     * @param s string to decorate
     * @return decorated string
     */
    public String highlightSpaces(final String s)
    {
        if (s != null)
        {
            // Each space becomes a highlighted underscore span, so "a b" renders as "a", a span
            // holding "_", then "b".
            return s.replaceAll(" ", "<span class='jemh-nagios-highlight-spaces'>_</span>");
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get template set bean by its id.
     * 
     * @param id set id
     * @return bean for set
     */
    public UITemplateSetBean getTemplateSetBean(final Integer id)
    {
    	// A null ID gives null. A zero or negative ID still yields a bean, built over a null
    	// entity.
    	UITemplateSetBean tsb = null;
		if (id != null)
    	{
    		JEMHTemplateSetEntity e = null;
	    	if (id != null && id > 0)
	    	{
	    		e = fActiveObjectService.getTemplateSetById(id);
	    	}
	    	tsb = new UITemplateSetBean(e);
    		fTemplateHydrationManager.updateSerializableTemplateSet(e, tsb);
    	}
    	
        return tsb;
    }

	/**
	 * @return the names of the available HTML conversion methods
	 */
	public String[] getHtmlExtractMethods()
	{
		// Names of the HTML converter constants for the extract-method select box.
		final HTMLConversionManager.HTML_Converter[] values = HTMLConversionManager.HTML_Converter.values();
		final String[] methods = new String[values.length];
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = values[i].name();
		}
		return methods;
	}

	/**
	 * @return the set of possible image handling options
	 */
	public String[] getHtmlImageHandlingMethods()
	{
		final IJEMHDataTypes.HtmlImageHandling[] handlingValues = IJEMHDataTypes.HtmlImageHandling.values();
		final String[] methods = new String[handlingValues.length];
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = handlingValues[i].name();
		}
		return methods;
	}

	/**
	 * @return the set of possible link handling options
	 */
	public String[] getHtmlLinkHandlingMethods()
	{
		final IJEMHDataTypes.HtmlLinkHandling[] handlingValues = IJEMHDataTypes.HtmlLinkHandling.values();
		final String[] methods = new String[handlingValues.length];
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = handlingValues[i].name();
		}
		return methods;
	}

	/**
	 * Check if an array has a given option
	 * @param handlingOptions the array of Strings
	 * @param anOption the option to test
	 * @return true or false
	 */
	public boolean hasOption(String[] handlingOptions, String anOption)
	{
		// Exact match; a null array throws.
		boolean b = false;
		for (String handlingOption : handlingOptions)
		{
			if (handlingOption.equals(anOption))
			{
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Run a regexp configuration against the stored test case (and scripts as needed)
	 * and check if result is equal to stored result.
	 * 
	 * @param aConfig regexp configuration to test
	 * @return true if test result matches stored result
	 */
	public boolean isRegexpFieldMappingValid(final RegexpProcConfigBean aConfig)
	{
		// Counts mappings whose current result equals their stored expectation; all of them must
		// pass. With no mappings the count trivially passes. For example, 3 mappings with 2
		// matches give false.
		int yesCount = 0;
		final List<RegexpFieldProcMappingBean> mappings = aConfig.getFieldMappings();
		for (final RegexpFieldProcMappingBean mapping_ : mappings)
		{
			final String result = getFieldMatchResult(aConfig, mapping_);
			if (result != null)
			{
				final int resultLen = result.length();
				final String expectedValue = mapping_.getTestCaseExpects();
				if (expectedValue != null)
				{
					final int expectedLen = expectedValue.length();
					if (resultLen == expectedLen && result.equals(expectedValue))
					{
						yesCount++;
					}
				}
			}
		}
		
		boolean ret = false;
		final boolean mappedFieldsValid = yesCount == mappings.size();
		// The value check runs only when a test email and a value regexp or script are both
		// stored; otherwise the mapping result alone decides.
		if (mappedFieldsValid
				&& aConfig.getTestCaseEmail() != null
				&& (aConfig.getValueRegexp() != null || aConfig.getValueScript() != null))
		{
			// The stored value type decides between a plain regexp match and script evaluation.
			if (JEMHRegexpConfigurationEntity.ValueType.valueOf(aConfig.getValueType())
					== JEMHRegexpConfigurationEntity.ValueType.regexp)
			{
				// The regexp is applied to the raw test email, with match-many taken from the
				// configuration.
				final String matchResult = RegexUtil
					.getRegexpMatchResult(aConfig.isMatchMany(), aConfig.getTestCaseEmail(),
							aConfig.getValueRegexp());
				if (matchResult != null)
				{
					final String expected = aConfig.getExpectedValue();
					ret = mappedFieldsValid && matchResult.equals(expected);
				}
			}
			else
			{
				Message message = null;
				String emailBody = null;
				String emailSubject = null;
				try
				{
					String retStr = null;
					final String expected = aConfig.getExpectedValue();
					// The test email text is parsed as a MIME message from its UTF-8 bytes.
					message = getMessage(aConfig.getTestCaseEmail().getBytes(StandardCharsets.UTF_8));
					if (message != null)
					{
						final IJEMHInboundReport report = new InboundMailProcessingReport();
						// A full runtime configuration and mail utility are built just to extract
						// the body the same way the real handler would.
						IJEMHRuntimeConfig runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager,
								fApiAccessor, fDataService, fContextProvider, fModuleFactory, fJemhCacheManager, 
								getSupport(), fActiveObjectService, fAttachmentFixer, fMessageMgrUtils, 
								report, fProfileBean, fVelocityManager, fDomainRuleResolver);
						// A stub audit event lets initialisation run without recording anything.
						runtimeConfig.initWith(message, new AuditEventStub());
						final EMHMailAndUserUtils mailUtils = 
							new EMHMailAndUserUtils(runtimeConfig, report, 
									fMessageMgrUtils, fJemhCacheManager, fActiveObjectService, fApiAccessor, fContextProvider);
						emailBody = mailUtils.getBody(message, null);
						emailSubject = message.getSubject();
					}
					// The script sees either the subject or the body, depending on the
					// configuration.
					if (aConfig.isSearchInSubject())
					{
						ret = isRet(aConfig, message, emailSubject, retStr, expected);
					}
					else
					{
						ret = isRet(aConfig, message, emailBody, retStr, expected);
					}
				}
				catch (final Exception e)
				{
					// Any parse or processing failure is logged and the result stays false.
					LOG.error("Testcase content is not valid to parse as an email. some fields "
							+"will not be available ($message, $subject)", e);
				}
			}
		}
		else
		{
			ret = mappedFieldsValid;
		}
		return ret;
	}

	// Runs the stored value script against the text and compares its match to the expected value.
	// A null or velocity script type renders with Velocity; any other type runs through the script
	// engine, and only when a message was parsed.
	private boolean isRet(final RegexpProcConfigBean aConfig, final Message message, final String emailBody,
			String retStr, final String expected)
	{
		boolean ret = false;
		RegexpFieldProcessorRenderHelper regexpScriptRenderer = new RegexpFieldProcessorRenderHelper(fScem, fContextProvider, fVelocityManager);
		final ApplicationUser contextUser = ComponentAccessor.getJiraAuthenticationContext()
				.getLoggedInUser();
		if (aConfig.getScriptType() != null && 
				(!(aConfig.getScriptType().equals(JEMHRegexpConfigurationEntity.ScriptType.velocity.name()))))
		{
			if (message != null)
			{
				try
				{
					final RegexpScriptResult scriptResult = new RegexpScriptResult();
					regexpScriptRenderer.executeRegexpScript(aConfig.getValueScript(), message, emailBody, 
								contextUser, aConfig.getScriptEngine(), aConfig.getScriptLanguage(), scriptResult);
					retStr = scriptResult.getMatch();
					// A null script match throws here, which the generic catch logs, leaving
					// false.
					ret = retStr.equals(expected);
				}
				catch (final ScriptException se)
				{
					LOG.error("Script Exception:\n\n" + EMHStringUtils.getExceptionSnippet(se)
							+ "\n\n---\n" + retStr + "\n---\n", se);	
				}
				catch (final Exception e)
				{
					LOG.error("Exception:\n\n" + EMHStringUtils.getExceptionSnippet(e)
							+ "\n\n---\n" + retStr + "\n---\n", e);					
				}
			}
		}
		else
		{
			try
			{
				// The Velocity branch renders even when message is null, passing the null message
				// on.
				retStr = regexpScriptRenderer.renderRegexpVelocityScript(aConfig.getValueScript(), 
						message, emailBody, contextUser);
				ret = retStr.equals(expected);
			}
			catch (final VelocityException e)
			{
				LOG.error("Rendering Failure:\n\n" + EMHStringUtils.getExceptionSnippet(e)
						+ "\n\n---\n" + retStr + "\n---\n", e);
			}
		}
		return ret;
	}

    /**
     * Gets the match result for field and configuration.
     * @param aConfig config to use for test
     * @param mapping_ actual mapping to test
     * @return the result of executing mapping_'s regexp
     */
    public String getFieldMatchResult(final RegexpProcConfigBean aConfig,
            final RegexpFieldProcMappingBean mapping_) 
    {
    	// Delegates to RegexUtil for one mapping's match.
    	return RegexUtil.getFieldMatchResult(aConfig, mapping_);
    }  
    
    public List<AutoLabelIgnoreItemBean> getSortedIgnores(final List<AutoLabelIgnoreItemBean> ignores)
    {
    	// Sorting is done by the shared sorter; these exist so templates can call them.
    	return ProjectMappingSorter.getSortedIgnores(ignores);
    }
    
    public List<AutoLabelSubstituteItemBean> getSortedSubsts(final List<AutoLabelSubstituteItemBean> substs)
    {
    	return ProjectMappingSorter.getSortedSubsts(substs);
    }

    /**
     * @return the available auto labelling capture modes
     */
	public IJEMHDataTypes.AutoLabelCaptureMode[] getAutoLabellingCaptureOptions(){
		return IJEMHDataTypes.AutoLabelCaptureMode.values();
	}

    public IJEMHAlternateIdProvider[] getAlternateIdProviders() {
        List<IJEMHAlternateIdProvider> idProviders = fModuleFactory.getAlternateIdProviders();
        // Converted to an array for the view.
        return idProviders.toArray(new IJEMHAlternateIdProvider[] {});
    }

    public IJEMHTransportProvider[] getTransportProviders() {
        List<IJEMHTransportProvider> transportProviders = fModuleFactory.getTransportProviders();
        return transportProviders.toArray(new IJEMHTransportProvider[] {});
    }

    public void setAlternateIdProviderKey(String providerKey) {
        this.fAlternateUserIdProviderKey = getNulled(providerKey);
    }

    public UILDAPConfigBean getLdapConfig(int id) {
        UILDAPConfigBean ret = null;
        // Non-positive IDs and unknown IDs both give null.
        if (id > 0) {
            final JEMHLDAPConfigEntity o = fActiveObjectService.getLdapConfigById(id);
            if (o != null) {
              ret = new UILDAPConfigBean(o);
            }
        }
        return ret;
    }

    /* Get all LDAP configs, sorted */
    public List<UILDAPConfigBean> getAllLdapConfigs() {
        // Wraps every stored LDAP config and sorts with LdapConfigComparator.
        final JEMHLDAPConfigEntity[] allConfigEntities = fActiveObjectService.getAllLdapConfigs();
        final List<UILDAPConfigBean> ret = new ArrayList<UILDAPConfigBean>();
        for (int i = 0; i < allConfigEntities.length; i++) {
            ret.add(new UILDAPConfigBean(allConfigEntities[i]));
        }
      
        // sort before returning:
        ret.sort(new LdapConfigComparator());
        return ret;
    }

    public IJEMHMessageFilterProvider[] getAllMessageFilters() {
        List<IJEMHMessageFilterProvider> asList = fModuleFactory.getMessageFilterProviders();
        IJEMHMessageFilterProvider[] ret = new IJEMHMessageFilterProvider[asList.size()];
        asList.toArray(ret);
        return ret;
    }

    public boolean isMessageFilterEnabled(String key) {
        boolean matched = false;
        // Reads the stored filters, so it reflects the saved state rather than the posted
        // selection.
        JEMHEnabledMsgFilterEntity[] enabledFilterKeys = fConfiguration.getMessageFilters();
        for (JEMHEnabledMsgFilterEntity keyItem : enabledFilterKeys) {
            if (key.equals(keyItem.getMsgFilterKey())) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    public void setEnabledMessageFilter(String[] keys) {

        // Empty strings are skipped and others trimmed. The length check comes before trimming, so
        // "  " is added as an empty key.
        for (String key : keys) {
            if (key.length() > 0) {
                this.fSelectedMessageFilters.add(key.trim());
            }
        }
    }

    /**
     * Renders the provided string/text as Velocity using the generic context of the logged in user.
     * 
     * @param contentToRender
     *            the raw, unrendered text.
     * @return the rendered and presentable text.
     */
    @HtmlSafe
    public String renderVelocity(String contentToRender) {
        // Renders with the logged-in user's generic context and the Jira base URL. Any exception
        // becomes text starting "EXCEPTION:". The HtmlSafe mark makes the view insert the result
        // without escaping.
        String renderedText = "";
        try {
            Map<String, Object> contextParameters = fContextProvider.getGenericContext(fAuthContext.getLoggedInUser());
            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
            renderedText = fVelocityManager.getEncodedBodyForContent(contentToRender, baseUrl, contextParameters).trim();
        } catch (Exception e) {
            renderedText = "EXCEPTION: " + (e.getLocalizedMessage());
        }
        return renderedText;
    }

    public IJEMHDataTypes.FromAddressParseOrder[] getFromAddressParseOrderOptions() {
        return IJEMHDataTypes.FromAddressParseOrder.values();
    }

    public void setFromAddressParseOrder(String value) {
        // A blank value selects reply-to-then-from; other names must match a constant or valueOf
        // throws.
        String parseOrderName = getNulled(value);
        if (parseOrderName == null) {
            this.fFromAddressParseOrder = IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom;
        } else {
            this.fFromAddressParseOrder = IJEMHDataTypes.FromAddressParseOrder.valueOf(parseOrderName);
        }
    }

    public String getJsdRequestParticipantFilter() {
        // Gives "none" unless the filter is set and its name is among the listed values.
        String result = "none";
        if (fJsdReqParticFilter != null && IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.getValues().contains(this.fJsdReqParticFilter.name())) {
            result = this.fJsdReqParticFilter.name();
        }
        return result;
    }

    public void setJsdReqParticFilter(String value) {
        // Blank input selects "none"; unknown names throw.
        String filterName = getNulled(value);
        if (filterName != null) {
            this.fJsdReqParticFilter = IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.valueOf(filterName);
        } else {
            this.fJsdReqParticFilter = IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.none;
        }
    }

    public String[] getJSDRequestParticFilterOptions() {
        return IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.getValues().toArray(new String[0]);
    }

    public IJEMHDataTypes.BodyCleanupOrder[] getBodyCleanupOrderOptions() {
        return IJEMHDataTypes.BodyCleanupOrder.values();
    }

    public IJEMHDataTypes.ThreadMatchRejectFromSource[] getThreadMatchRejectFromSourceOptions() {
        return IJEMHDataTypes.ThreadMatchRejectFromSource.values();
    }

    public void setThreadMatchRejectFromSrc(String source) {
        // Only a non-blank source is converted; blank input leaves the previous source.
        String sourceStr = getNulled(source);
        if (sourceStr != null) {
            this.fThreadMatchRejectFromSrc = IJEMHDataTypes.ThreadMatchRejectFromSource.valueOf(source);
        }
    }

    public void setThreadRejectSenderCfId(String id) {
        // Null or empty input leaves the previous ID; non-numeric input throws
        // NumberFormatException.
        if (id != null && id.length() > 0) {
            this.fThreadRejectSenderCfId = Long.parseLong(id);
        }
    }

    public void setDlLdapConfigId(String id) {
        // A blank value leaves the previous ID, zero by default.
        String val = getNulled(id);
        if (val != null) {
            this.fDistListLdapId = Integer.parseInt(val);
        }
    }

    public boolean isProjectKeyCurrent(String projectKey) {
        boolean ret = false;
        // Checks against current project keys, ignoring case, so a key that is no longer current
        // gives false.
        Project existingProject = this.fProjectManager.getProjectByCurrentKeyIgnoreCase(projectKey);
        if (existingProject != null) {
            ret = true;
        }
        return ret;
    }

    public void setSenderMustHaveAcct(String value) {
        this.fSenderMustHaveAcct = value.equalsIgnoreCase("on");
    }

    public void setCreateEmailNameFormat(String value) {
        this.fCreateEmailNameFormat = getNulled(value);
    }

    public void setCommentEmailNameFormat(String value) {
        this.fCommentEmailNameFormat = getNulled(value);
    }

    public void setDisableAttZipWrapper(String value) {
        this.fDisableAttZipWrapper = value.equalsIgnoreCase("on");
    }

    // Renders a sample file name from the format using the stored parse order and no message. Any
    // error message is returned as the text.
    public String renderEmailNameFormat(String format) {
        String ret = "";
        FilenameFormatBuilder ffb = new FilenameFormatBuilder();
        try {
            String orderStr = this.fConfiguration.getFromAddressParseOrder();
            IJEMHDataTypes.FromAddressParseOrder parseOrder = IJEMHDataTypes.FromAddressParseOrder.valueOf(orderStr);
            ret = ffb.getFilename(null, format, parseOrder);
        } catch (Exception e) {
            ret = e.getLocalizedMessage();
        }
        return ret;
    }

    public String getDefaultCreateEmailNameFormat() {
        // Default create and comment formats shown when none is stored.
        return "create-%Y-%T-%P";
    }

    public String getDefaultCommentEmailNameFormat() {
        return "comment-%Y-%T-%P";
    }

    public void setAddIssueEntityProps(String value) {
        this.fAddIssueEntityProps = value.equalsIgnoreCase("on");
    }

    /**
     * Gets the actual attachment filter instances based on the given CSV of AO keys.
     * 
     * @param csv
     *            a Comma Separated Values String of Attachment Filter keys.
     * @return the list of matched attachment filters.
     */
    public List<IJEMHAttachmentFilterProvider> getAttFiltersFor(String csv) {
        // Returns null when csv is null or no attachment filters are installed. Keys are not
        // trimmed, unknown keys are skipped, and the result follows CSV order.
        List<IJEMHAttachmentFilterProvider> ret = null;
        if (csv != null) {
            List<IJEMHAttachmentFilterProvider> allFilters = fModuleFactory.getAttachmentFilterProviders();
            if (allFilters != null && !allFilters.isEmpty()) {
                String[] keys = csv.split(",");
                ret = new ArrayList<IJEMHAttachmentFilterProvider>(keys.length);
                for (String key : keys) {
                    for (IJEMHAttachmentFilterProvider aFilterProvider : allFilters) {
                        if (aFilterProvider.getKey().equals(key)) {
                            ret.add(aFilterProvider);
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    // Returns the filters of the configuration's default mapping, or null when there is none.
    public List<IJEMHAttachmentFilterProvider> getInheritedAttFiltersFor(JEMHProjectMappingEntity e) {
        List<IJEMHAttachmentFilterProvider> ret = null;
        JEMHProjectMappingEntity defaultMapping = null;
        JEMHProjectMappingEntity[] allMappings = e.getConfiguration().getProjectMappings();
        for (JEMHProjectMappingEntity aMapping : allMappings) {
            if (aMapping.isDefault()) {
                defaultMapping = aMapping;
                break;
            }
        }
        if (defaultMapping != null) {
            ret = getAttFiltersFor(defaultMapping.getAttFilters());
        }
        return ret;
    }

    // True when any saved config has the given ID; null or empty lists give false.
    public boolean isLdapConfigSelected(List<LDAPConfigItemBean> configsSaved, int fLdapConfigId) {
        boolean ret = false;
        if (configsSaved != null && !configsSaved.isEmpty()) {
            for(LDAPConfigItemBean ldapConfigItemBean : configsSaved) {
                if (ldapConfigItemBean.getId() == fLdapConfigId) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    // Looks up each ID in the CSV, skips IDs that do not resolve, and sorts the rest. A
    // non-numeric entry throws NumberFormatException.
    public List<UILDAPConfigBean> getLdapConfigs(String csv) {
        List<UILDAPConfigBean> confs = new ArrayList<UILDAPConfigBean>();
        if (csv != null && !csv.isEmpty()) {
            String[] arr = csv.split(",");
            for (String s : arr) {
                int id = Integer.parseInt(s);
                final JEMHLDAPConfigEntity o = fActiveObjectService.getLdapConfigById(id);

                if (o != null) {
                    confs.add(new UILDAPConfigBean(o));
                }
            }
        }
        if (!confs.isEmpty()) {
            confs.sort(new LdapConfigComparator());
        }
        return confs;
    }
    

    public void setJsdExternalCommentsEnabled(String value) {
        this.fJsdExternalCommentsEnabled = value.equalsIgnoreCase("on");
    }


    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doViewProjectMappings() {
        // Selects the mapping section and the mapping-list view when no redirect is pending.
        String ret = null;
        if (!testForRedirect()) {
            setJemhFormSection("project-mappings");
            setCustomViewType("project-mapping-list");
            ret = "success";
        }
        return ret;
    }

    /*
     * Gets the internal JEMHProjectMapping AO config id for a given `projectKey`, or 0 if there is none.
     */
    public int getProjectMappingConfigId(String projectKey) {
        // First mapping whose project key equals the given key exactly, with case; 0 when none
        // matches.
        int projectMappingConfigId = 0;
        List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
        for(ProjectMappingItemBean pm : projectMappings) {
            String currentProjectKey = pm.getProjectKey();
            if (null != currentProjectKey && currentProjectKey.equals(projectKey)) {
                projectMappingConfigId = pm.getId();
                break;
            }
        }
        return projectMappingConfigId;
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doViewAdvisories() {
        // Switches the view to the profile advisories when no redirect is pending.
        String ret = null;
        if (!testForRedirect()) {
            setCustomViewType("profile-advisories");
            ret = "success";
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doDeleteEmptyProjectMappings() {
        // When the profile is missing, an advisory is queued. Otherwise it deletes each
        // non-default mapping that has no script, domain, keyword or group sub-mappings and whose
        // project key is null or no longer resolves. In both cases it redirects to the mapping
        // list.
        if (!testForRedirect()) {
            if (this.fProfile == null) {
                // add a note that the profile isn't loading, in case it was deleted while the admin was using this user interface.
                this.fProfileAdvisories = new ArrayList<PieceOfAdvice>();
                PieceOfAdvice advice = new PieceOfAdvice();
                advice.setPriority(1);
                advice.setSummary("The Profile " + this.fProfileId + " cannot be found, perhaps it was deleted?");
                advice.setSection("Profile");
                advice.setImpact("The configuration shown cannot be saved, updated or used");
                advice.setNextSteps("Its gone.  Recent JIRA XML Backups are the only thing to contain this Profile, which can be restored to another test instance, exported individually, and re-imported here - but all TemplateSet references will need to be manually reset...");
                this.fProfileAdvisories.add(advice);
            } else {
                // delete non-default mappings without any sub-mappings whose project is missing
                boolean hasUpdated = false;
                JEMHProjectMappingEntity[] allProjectMappings = this.fProfile.getConfiguration().getProjectMappings();
                for (int i = 0; i < allProjectMappings.length; i++) {
                    // Default mappings and mappings with any sub-mapping are always kept.
                    if (!allProjectMappings[i].isDefault() && allProjectMappings[i].getProjectScriptMappings().length == 0 && allProjectMappings[i].getProjectDomainMappings().length == 0
                            && allProjectMappings[i].getProjectKeywordMappings().length == 0 && allProjectMappings[i].getProjectGroupMappings().length == 0) {
                        String projectKey = allProjectMappings[i].getProjectKey();
                        if (projectKey == null) {
                            this.fActiveObjectService.delete(allProjectMappings[i]);
                            hasUpdated = true;
                        } else {
                            final Project project = this.fProjectManager.getProjectObjByKey(projectKey);
                            if (project == null) {
                                this.fActiveObjectService.delete(allProjectMappings[i]);
                                hasUpdated = true;
                            }
                        }
                    }
                }
                if (hasUpdated) {
                    // The profile is saved once after deletions, passing null for the
                    // configuration.
                    this.fActiveObjectService.saveJEMHConfigEntity(null, this.fProfile);
                }
            }
            getRedirect("/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?configId=" + (this.fConfigId) + "&atl_token=" + getFormToken());
        }
        // Returns null in every case; the redirect or the advisory drives what follows.
        return null;
    }

    private void updateProfileBean() {
        // Fetches the cached bean for the current profile ID so the view matches stored state.
        this.fProfileBean = this.fJemhCacheManager.getProfile(this.fProfileId);
    }

    public void setProcessingThrottle(int processingThrottle) {
        fProcessingThrottle = processingThrottle;
    }

    public void setThreadRejectEnforce(String value) {
        this.fThreadRejectEnforced = value.equalsIgnoreCase("on");
    }

    public void setThreadMatchJqlQuery(String query) {
        // Stored without getNulled, so an empty query is kept as empty and still parsed during
        // validation.
        this.fThreadMatchJqlQuery = query;
    }

    public void setCustomEventFireMode(String type) {
        // Name must match a CustomEventFireMode constant or valueOf throws.
        this.fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.valueOf(type);
    }

    public CustomField getCustomField(String key) {
        return this.fCustomFieldManager.getCustomFieldObject(key);
    }

    // Joins the user names in the set's iteration order; null or empty sets give null.
    public String swapCsvKeyToCsvUsername(Set<JEMHUserBean> users) {
        if(users != null && !users.isEmpty()) {
            List<String> userNames = new ArrayList<String>();
            for(JEMHUserBean aUser : users) {
                userNames.add(aUser.getName());
            }
            return String.join(",", userNames);
        }
        return null;
    }
    
    public String getOperatingModeText(String operatingModeKey) {
        // Uses the ordinal as the message-key suffix, matching how updateEmailConfig stores the
        // mode.
        int idx = IJEMHDataTypes.OperatingMode.valueOf(operatingModeKey).ordinal();
        return getText("jemh.configuration.field.operatingMode.option."+idx);
    }
    
    
    // Binds the posted section name that applySectionUpdate and the doUpdate redirect read.
    public void setSection(String section) {
        setJemhFormSection(section);
    }

}
