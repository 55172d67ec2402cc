package com.rentavan.jira.emh.ui.action;

import com.atlassian.cache.CacheManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingAdvisoriesBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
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
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Non-GET/POST requests are refused for the whole action, and web sudo is demanded before any of
 * it runs. doView narrows itself further to GET only.
 */
@WebSudoRequired @SupportedMethods( {RequestMethod.GET, RequestMethod.POST})
public class JEMHConfiguration extends JEMHTab {
    // Pins the serialized form. All service references below are transient, so they are skipped by
    // serialization and are null on a deserialized copy.
    private static final long serialVersionUID = -8281967001938161130L;

    @SuppressWarnings( {"unused", "hiding"})
    private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);

    // Ends with a space so the field ID can be appended directly to the message.
    private static final String NO_FIELD_FOUND =
            "No Custom Field found matching ID ";

    private final transient JEMHDataService fDataService;

    private final transient IJEMHActiveObjectService fActiveObjectService;

    private final transient JiraStaticAccessor fJiraStaticAccessor;

    @SuppressWarnings( {"unused", "hiding"})
    private final transient UserManager fUserManager;

    private final transient JiraDataAccessor fJiraDataHelper;

    private final transient IJEMHTemplateManager fTemplateSetManager;

    private final transient CustomFieldManager fCustomFieldManager;
    private final transient IJEMHVelocityManager fVelocityManager;
    private final transient IJEMHGenericContextProvider fContextProvider;
    private final transient JiraAuthenticationContext fAuthContext;
    private final transient ApplicationProperties fJiraApplicationProperties;
    private final transient ProjectManager fProjectManager;
    private final transient APIAccessor fApiAccessor;

    private final transient JEMHModuleFactory fModuleFactory;

    private final transient GroupManager fGroupManager;

    private final transient IJEMHCacheManager fJemhCacheManager;

    private final transient IJEMHScriptEngineManager fScem;

    private final transient IJEMHAuditTrailManager fAuditTrailManager;

    private final transient JqlQueryParser fJqlQueryParser;

    @SuppressWarnings( {"unused", "hiding"})
    private final transient MessageMgrUtils fMessageMgrUtils;
    private final transient IJEMHAttachmentFixer fAttachmentFixer;
    private final transient TemplateHydrationManager fTemplateHydrationManager;
    private final transient IJEMHAdviceManager fAdviceManager;

    // ========================================================================
    //              These are the variables used by the CONFIGURATION
    // ========================================================================
    /** The profile. */
    private transient JEMHProfileEntity fProfile;
    private transient JEMHConfigEntity fConfiguration;
    // These lists start empty rather than null, unlike fAllTasks and fAvailableFieldProcs, which
    // stay null until assigned.
    private transient List<String> fThirdPartyFieldProcEnablement = new ArrayList<String>();
    private transient List<IJEMHMailHeaderPreProcTask> fAllTasks;
    private transient List<String> fCcHandling = new ArrayList<String>();
    private transient List<IJEMHFieldProcessor> fAvailableFieldProcs;
    private transient FieldProcessorConfigIntitialiser fFieldProcInitializer;
    /** Holds the list of advisories that relate specifically to a related Profile. */
    private transient Collection<PieceOfAdvice> fProfileAdvisories;
    // Default condition used until another value is assigned.
    private transient IJEMHDataTypes.CreateUserFromEmailCondition fCreateUsersFromEmailCondition =
            IJEMHDataTypes.CreateUserFromEmailCondition.always;
    /** List of selected message filters per profile. */
    private transient List<String> fSelectedMessageFilters = new ArrayList<String>();
    private int fProfileId = -1;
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
    // Default mode until another value is assigned.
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

    // Default evaluation strategy until another value is assigned.
    private IJEMHDataTypes.ProjectMappingEvalStrategy fProjectMappingEvalStrategy =
            IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins;
    private transient IJEMHDataTypes.ThreadMatchLimitType fThreadMatchLimit;
    private String fThreadMatchNotWithResolutions;
    private Integer fThreadMatchRejectTemplateId;
    private boolean fNotifyThreadMatchReject;
    private IJEMHDataTypes.ThreadMatchRejectFromSource fThreadMatchRejectFromSrc;
    private long fThreadRejectSenderCfId;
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
    // Default fire mode until another value is assigned.
    private IJEMHDataTypes.CustomEventFireMode fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.BOTH;

    private boolean fAddOrgMemberAsReqPart;

    private transient IJEMHDataTypes.UserCreationOption fCreateUsersOption;

    private transient ProfileBean fProfileBean;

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
        // Must run first. The accessor read on the following lines comes from the superclass state
        // this call sets up.
        super(jiraStaticAccessor, dataService, aoService, helper, plm, resourceBundleMessageSourceExtension,
            theVelocityManager);
        this.fActiveObjectService = aoService;
        this.fDataService = dataService;
        this.fTemplateSetManager = templateSetMgr;
        // Taken from the superclass via getAccessor() rather than from the jiraStaticAccessor
        // parameter. The user manager on the next line depends on this assignment having happened.
        this.fJiraStaticAccessor = getAccessor();
        this.fUserManager = this.fJiraStaticAccessor.getUserManager();
        /** The JiraDataHelper used. */
        this.fJiraDataHelper =
                new JiraDataAccessor(this.fJiraStaticAccessor, jMgr, plm, outboundWhitelist);
        // The task/field Processor MFactory.
        this.fModuleFactory = moduleFactory;
        // The field processor list is read from the factory once, here in the constructor. It
        // relies on fModuleFactory having been assigned on the line before.
        this.fAvailableFieldProcs = this.fModuleFactory.getFieldProcessors();
        /** The Group mgr type used. */
        this.fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
        this.fVelocityManager = theVelocityManager;
        this.fContextProvider = contextProvider;

        // jira global info
        this.fAuthContext = ComponentAccessor.getJiraAuthenticationContext();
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
        // Each action instance gets its own hydration manager over the same active-object service.
        this.fTemplateHydrationManager = new TemplateHydrationManager(fActiveObjectService);
        this.fAdviceManager = adviceManager;
        this.fDomainRuleResolver = domainRuleResolver;
    }

    /** {@inheritDoc} */
    @Override
    public String getTabClassAddition(final String theTabName) {
        // Gives the empty string whenever support is disabled, whatever tab name is passed.
        String ret = "";
        if (this.isSupportEnabled()) {

            // Only the "profiles" tab is marked selected. theTabName must not be null here,
            // because equals is called on it.
            ret = theTabName.equals("profiles") ? "aui-nav-selected" : "";
        }

        return ret;

    }

    /** {@inheritDoc} */
    @Override
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doView() {
        // Stays null when testForRedirect() is true, so no view result is returned on that path.
        String ret = null;
        if (!testForRedirect()) {
            // The summary section is set only when no redirect is taken.
            this.setJemhFormSection("summary");
            ret = SUCCESS;
        }
        return ret;
    }

    // Returns the first mapping whose id equals the parsed project ID, or null if none matches.
    // Example: "12" matches a mapping with id 12. A null ID or null list gives null.
    public ProjectMappingItemBean getProjectMappingBean(String theProjId, List<ProjectMappingItemBean> allProjectMappings) {
        ProjectMappingItemBean result = null;

        if (allProjectMappings != null && theProjId != null) {

            // Iterate and compare to each defined profile mapping.
            for (ProjectMappingItemBean theLoopedMapping : allProjectMappings) {
                // The ID is parsed inside the loop. A non-numeric ID throws NumberFormatException
                // only when the list has at least one entry. With an empty list it just returns
                // null.
                if (Integer.parseInt(theProjId) == theLoopedMapping.getId()) {
                    // Here we have found the mapping for the desired project
                    result = theLoopedMapping;
                    break;
                }
            }
        }
        return result;
    }

    // Needs fProfileBean to be set first. The returned list is a fixed-size view over the
    // manager's array, so add or remove throws UnsupportedOperationException. A null array makes
    // Arrays.asList throw NullPointerException.
    public List<AdvisoryBean> getProfileAdvisories(){
        AdvisoryBean[] advisories = fAdviceManager.getProfileAdvice(fProfileBean);
        return Arrays.asList(advisories);
    }

    // Same rules as getProfileAdvisories: a fixed-size view over the returned array, and a null
    // array throws.
    public List<ProjectMappingAdvisoriesBean> getMappingAdvisories() {
        return Arrays.asList(fAdviceManager.getProjectMappingAdvice(fProfileBean));
    }

    // Passes the manager's result through unchanged, including null.
    public ProjectMappingAdvisoriesBean getDefaultMappingAdvisories(){
            return fAdviceManager.getDefaultAdvisory(fProfileBean);
    }

    // Delegates the count to the advice manager. It is not derived from the lists returned by the
    // getters above.
    public int getTotalMappingAdvisories(){
        return fAdviceManager.getTotalAdvisories(fProfileBean);
    }

    // fProfileBean and its configuration must both be non-null. Only a null mapping list is
    // treated as zero mappings.
    public int getProjectMappingsCount(){
        int result = 0;

        List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();

        if (projectMappings != null){
            result =projectMappings.size();
        }
        return result;
    }

    // The ordering is decided entirely by the advice manager. This method adds no sorting of its
    // own.
    public List<ProjectMappingAdvisoriesBean> sortedProjectMappingsWithAdvisories(List<ProjectMappingAdvisoriesBean> projectMappingWithAdvisories) {
        return fAdviceManager.sortedProjectMappingsWithAdvisories(projectMappingWithAdvisories);
    }

}
