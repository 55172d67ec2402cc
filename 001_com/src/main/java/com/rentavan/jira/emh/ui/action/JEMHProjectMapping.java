package com.rentavan.jira.emh.ui.action;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectEmailConfigBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.EnhancedWorkflowRuleBean;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.JiraCompatibilityService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.IJEMHMetaProjectMappingRule;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectBodyDelimiterRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCleanupRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;
import com.rentavan.jira.emh.ui.ao.bean.UICustomFieldDefaultBean;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SupportedMethods(value = {RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab
{
    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);
    private static final long serialVersionUID = 4170450774261004351L;
    private static final boolean IS_FOR_UI_CONFIG = true;
    private static final String REPORTER = "reporter";
    // Collaborators and cached entities are marked transient, so serializing this Serializable
    // action skips them and keeps only the request-level values.
    private final transient JiraStaticAccessor fAccessor;
    private final transient IJEMHActiveObjectService fAos;
    private final transient JiraDataAccessor fJiraDataHelper;
    private final transient JiraAuthenticationContext fAuthContext;
    private final transient IJEMHVelocityManager fVelocityManager;
    private final transient ApplicationProperties fJiraApplicationProperties;
    private final transient IJEMHGenericContextProvider fContextProvider;
    private final transient CustomFieldManager fCustomFieldManager;
    private final transient JEMHModuleFactory fModuleFactory;
    private final transient ScriptEngineManager fScriptManager;
    private final transient IJEMHScriptEngineManager fScriptEngineManager;
    private final transient DefaultJEMHSystemConfigHelper fSystemConfigHelper;
    private final transient APIAccessor fApiAccessor;
    private final transient ProjectManager fProjectManager;
    private final transient JiraCompatibilityService fJiraCompatService;
    private final transient UserManager fUserManager;
    // Built once in the constructor for the user logged in at that moment. renderVelocity hands
    // this map to the Velocity manager, and getGenericScriptContextKeys adds entries to this same
    // map, so the later getters for context values on the same action also see those entries.
    private final transient Map<String, Object> fGenericContext;
    private final transient IJEMHCacheManager fJemhCacheManager;
    private final transient IJEMHAdviceManager fAdviceManager;
    // Resolved from the resource bundle once, when the action is constructed. initRuleIds,
    // checkRuleNameDoesntExist and validateUpdate reuse it whenever a domain rule has no regexp.
    private final transient String fProjectDomainMappingErrorMessage = getText("jemh.mappingrules.projectdomainmapping.errormessage");
    // action params
    private static final String PROJECT_DOMAIN_MAPPING_ERROR = "projectDomainMapping";
    private static final String PROJECT_GROUP_MAPPING_ERROR = "projectGroupMapping";
    private static final String PROJECT_KEYWORD_MAPPING_ERROR = "projectKeywordMapping";
    private static final String NONE_OPTION = "(none)";
    // Id of the project mapping being edited, with 0 meaning none was given. setProjConfigId sets
    // it together with the mapping entity, configuration, profile entity, profile id and both
    // beans. doUpdateWorkflowRule and doUpdateCFDefault overwrite it with the owner of the stored
    // rule or default.
    private int fProjectConfigId;
    private int fProfileId;
    // Ids of the nested rule being worked on, each 0 when absent. The actions test these ids in
    // different orders, so when several are positive, the first one in that action's order decides
    // the branch and the redirect.
    private int fProjGroupRuleId;
    private int fProjDomainRuleId;
    private int fProjKeywordRuleId;
    private int fProjScriptRuleId;
    // Returned by isEditAction. It is set whenever a form is to be drawn in edit mode, including
    // every path where validation failed and the action returns "success" instead of redirecting.
    private boolean fIsEdit;
    //Mapping fields
    private String fProjectKey;
    private String fComponent;
    private String fReporter;
    private String fAssignee;
    private boolean fJoinGroupFromDomain;
    private String fAddGroupToRole;
    private String fJoinGroupToCustomField;
    private String fProjectGroupMapping;
    private String fProjectDomainMapping;
    private boolean fAddressee = false;
    private String fIssueType;
    private String fPriority;
    private String fAffectsVersion;
    private String fFixForVersion;
    private String fLabels;
    private String fWatchers;
    private String fViewableBy;
    private String fSecurityLevel;
    private String fKeywords;
    private boolean fIncludeBodyInKeywordScan;
    private String fSortMethod;
    private String fSortIndex;
    private String fAutoJoinGroups;
    private String fAutoJoinGroupsCondition;
    private String fAutoJoinGroupsAudience;
    private String fIncludeAutoCreatedUsers;
    // Kept as raw text. The rule update helpers parse it with a fallback of 0, and validateUpdate
    // rejects text that is not a number and values below 0.
    private String fRulePriorityStr;
    private boolean fIsDefaultMapping;
    private String fRuleProperties;
    private String fRuleRunAsUserKey;
    private String fRuleTransitions;
    private String fRuleStatuses;
    // Set only by setDuring, which has no default. doUpdateWorkflowRule stores its name without a
    // null check, so the form must post it.
    private IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION fRuleDuring;
    private String fRuleWorkflowName;
    private String fRuleDescription;
    // Defaults used when no run-as option or run condition is posted. The two setters restore
    // these same values when they receive nothing.
    private IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS fRunAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;
    private IJEMHDataTypes.RUN_WORKFLOW_CONDITION fRunWorkflowCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
    private String fWorkflowIssueTypes;
    private int fWorkflowRuleId;
    private int fCFDefaultId;
    private String fCustomFieldId;
    private String fCustomFieldValueStr;
    private IJEMHDataTypes.CustomFieldValueTypes fCustomFieldValueType;
    private String fCustomFieldApplyRule;
    private IJEMHDataTypes.DEFAULT_LABEL_HANDLING fDefaultLabelHandling;
    // Filled by setEnabledAttachmentFilter with trimmed keys. An empty list makes
    // updateAttachments store null, not an empty CSV.
    private List<String> fAttachmentFilters = new ArrayList<String>();
    private String fPrecedenceBulkAction;
    private String fPrecedenceJunkAction;
    private String fPrecedenceListAction;
    private String fFingerPrintAction;
    private String fXSpamAction;
    private String fForwardActionCustomHeaders;
    private String fDropActionCustomHeaders;
    private String fDropGroupActionCustomHeaders;
    private String fScript;
    private String fScriptLanguage;
    private String fScriptEngine;
    private String fAutolinkName;
    // Raw rows from the pre-processing form. Each row is URL-encoded text of the form
    // "id,attributes|regexp", and null or an empty array means every stored row of that kind is
    // deleted.
    private String[] fCleanupRegexps = null;
    private String[] fDelimiterRegexps = null;
    private String fRuleType;
    private String fArchivedIssueAction;
    private IJEMHDataTypes.JsdCommentVisibilityType fAgentCommentVisibility;
    private IJEMHDataTypes.JsdCommentVisibilityType fCollabCommentVisibility;
    private boolean fAddUninvolvedSenders;
    // constants
    private final String EDIT_PROJECT_MAPPING_PATH = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?";
    private final String VIEW_PROJECT_MAPPING_PATH = "/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?";
    // others
    private transient Collection<IssueType> fIssueTypeObjects;
    // Owning profile entity, set by setProjConfigId, setConfigId or doCreate. It is passed to
    // saveJEMHConfigEntity and read by validateUpdate, so both depend on one of those having run.
    private transient JEMHProfileEntity fProfile;
    private transient JEMHProjectMappingEntity fProjectConfigEntityForEdit;
    private transient JEMHConfigEntity fConfiguration;
    private transient JEMHDataService fJEMHDataService;
    private transient ProfileBean fProfileBean;
    // Bean of the mapping under edit. It is taken from the cached profile, or built from the
    // entity when the cache lacks it. The duplicate checks and the advisory lookup read it without
    // a null check.
    private transient ProjectMappingItemBean fProjectConfigBeanForEdit;
    private transient UICustomFieldDefaultBean fCustomFieldDefaultforEdit;
    private transient ProjectScriptMappingBean fProjectScriptMappingBeanForEdit;
    private transient ProjectGroupMappingBean fProjectGroupMappingBeanForEdit;
    private transient ProjectDomainMappingBean fProjectDomainMappingBeanForEdit;
    private transient ProjectKeywordMappingBean fProjectKeywordMappingBeanForEdit;
    private transient EnhancedWorkflowRuleBean fWorkflowRuleForEdit;
    // Sub-section of a nested rule being edited. Null means the rule's own settings; "issue" and
    // "email" select its issue defaults and its email config; validation of domain regexps runs
    // only when it is null.
    private String fMappingRuleSection;

    // Stores the injected services and takes the Jira singletons from ComponentAccessor. The
    // custom edit type starts as project-mapping, and the action methods or initRuleIds switch it
    // to workflow-rule or projmapcf when those forms are needed.
    public JEMHProjectMapping(final JiraStaticAccessor accessor, JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            final IJEMHGenericContextProvider contextProvider,
            final JEMHModuleFactory moduleFactory, APIAccessor apiAccessor,
            final IJEMHScriptEngineManager scriptEngineManager,
            @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final JiraCompatibilityService jiraCompatibilityService,
            final IJEMHVelocityManager velocityManager,
            final IJEMHCacheManager jemhCacheManager, final IJEMHAdviceManager adviceManager)
    {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        // Plain JSR-223 manager, separate from the injected script engine manager.
        // getDefaultLanguage asks it for the installed engine factories when a script rule is
        // created.
        fScriptManager = new ScriptEngineManager();
        fAccessor = accessor;
        fAos = aos;
        fJiraDataHelper = jiraDataAccessor;
        setCustomEditType("project-mapping");
        fAuthContext = ComponentAccessor.getJiraAuthenticationContext();
        fContextProvider = contextProvider;
        fVelocityManager = velocityManager;
        fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
        fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
        fModuleFactory = moduleFactory;
        fApiAccessor = apiAccessor;
        fProjectManager = ComponentAccessor.getProjectManager();
        fScriptEngineManager = scriptEngineManager;
        fGenericContext = fContextProvider.getGenericContext(fAuthContext.getLoggedInUser());
        fSystemConfigHelper = new DefaultJEMHSystemConfigHelper(getSupport());
        fJiraCompatService = jiraCompatibilityService;
        fUserManager = fAccessor.getUserManager();
        fJemhCacheManager = jemhCacheManager;
        fAdviceManager = adviceManager;
        fJEMHDataService = dataService;
    }

    /**
     * @return mapping bean of the default mapping
     */
    public ProjectMappingItemBean getDefaultProjectMapping()
    {
        // Linear scan over the cached profile's mappings. The first mapping flagged as default
        // wins, and null is returned when none is flagged; getProfileBean throws when no profile
        // id was set.
        ProjectMappingItemBean defMapping = null;
        ProfileBean profile = getProfileBean();
        final List<ProjectMappingItemBean> allMappings = profile.getConfiguration().getProjectMappings();        
        for (ProjectMappingItemBean aMapping : allMappings)
        {
            if (aMapping.isDefault())
            {
                defMapping = aMapping;
                break;
            }
        }
        return defMapping;
    }

    // Loads the profile bean from the cache manager on first use and keeps it, so later calls on
    // the same action return the same object without another lookup. The method fails fast with
    // IllegalArgumentException when the id is 0 or negative or when the cache has no profile for
    // it. setProjConfigId and setConfigId fill the field directly, and this getter then simply
    // returns what they loaded.
    public ProfileBean getProfileBean()
    {
        if (fProfileBean == null)
        {
            if (fProfileId <= 0)
            {
                throw new IllegalArgumentException("ProfileId must be defined");
            }

            fProfileBean = fJemhCacheManager.getProfile(fProfileId);
            if (fProfileBean == null)
            {
                // No profile has been found for profile Id.
                throw new IllegalArgumentException("Profile #" + fProfileId + " not found");
            }
        }

        return fProfileBean;
    }

    /**
     * @return The project mapping for editing. If the project mapping is not found then it will
     *         return null
     */
    public ProjectMappingItemBean getProjectConfigForEdit()
    {
        // Reads fProfileBean directly instead of calling getProfileBean, so the bean must already
        // be loaded. The match is kept, so only the first call searches; when no mapping has the
        // id, null is returned and setProjConfigId then builds the bean from the entity.
        if (fProjectConfigBeanForEdit == null)
        {
            final List<ProjectMappingItemBean> allMappings = fProfileBean.getConfiguration().getProjectMappings();
            for (ProjectMappingItemBean aMapping : allMappings)
            {
                if (aMapping.getId() == fProjectConfigId)
                {
                    fProjectConfigBeanForEdit = aMapping;
                    break;
                }
            }
        }
        return fProjectConfigBeanForEdit;
    }

    /**
     * @return the CF default for editing. If it is not found then will return null
     */
    public UICustomFieldDefaultBean getCustomFieldDefaultForEdit()
    {
        // Built once from the stored default and kept. A stored field id that is null, or that
        // names a field which no longer exists, yields a bean whose CustomField is null. Nothing
        // is loaded when no default id was given, and null is returned.
        if (fCustomFieldDefaultforEdit == null && fCFDefaultId > 0)
        {
            JEMHProjectCfDefault entity = fAos.getCustomFieldDefault(fCFDefaultId);
            if (entity != null)
            {
                String cfId = entity.getCustomFieldId();
                CustomField cfObject = cfId != null ? fCustomFieldManager.getCustomFieldObject(cfId) : null;
                fCustomFieldDefaultforEdit = new UICustomFieldDefaultBean(entity, cfObject);
            }
        }

        return fCustomFieldDefaultforEdit;
    }
    
    /**
     * @return Custom field script default for editing
     */
    public String getScriptCustomFieldDefaultValue()
    {
        // Returns an empty string unless getCustomFieldDefaultForEdit has already filled the bean
        // for a positive default id and the stored entity still exists. In that case the result is
        // the data service's ECMAScript text, not the value stored on the default.
        String cfDefault = "";
        if (fCustomFieldDefaultforEdit != null && fCFDefaultId > 0)
        {
            JEMHProjectCfDefault entity = fAos.getCustomFieldDefault(fCFDefaultId);
            if (entity != null)
            {
                cfDefault = fJEMHDataService.getScriptCFDefaultEcma();
            }
        }
        return cfDefault;
    }

    /**
     * @return Project mapping rule Ecma script
     */
    public String getScriptPMRuleEcma()
    {
        return fJEMHDataService.getScriptPMRuleEcma();
    }
    
    /**
     * @return Project mapping rule Groovy script
     */
    public String getScriptPMRuleGroovy()
    {
        return fJEMHDataService.getScriptPMRuleGroovy();
    }

    /**
     * @return the workflow rule for editing. If it is not found then will return null
     */
    public EnhancedWorkflowRuleBean getWorkflowRuleForEdit()
    {
        return fWorkflowRuleForEdit;
    }

    /**
     * @return the workflow rule ID for editing. Default is 0
     */
    public int getRuleIdForEdit()
    {
        return fWorkflowRuleId;
    }
    
    /**
     * @return the project script mapping bean for editing.
     */
    public ProjectScriptMappingBean getProjectScriptMappingRuleForEdit()
    {
        return fProjectScriptMappingBeanForEdit;
    }
    
    /**
     * @return the project group mapping bean for editing.
     */
    public ProjectGroupMappingBean getProjectGroupMappingRuleForEdit()
    {
        return fProjectGroupMappingBeanForEdit;
    }
    
    /**
     * @return the project domain mapping bean for editing.
     */
    public ProjectDomainMappingBean getProjectDomainMappingRuleForEdit()
    {
        return fProjectDomainMappingBeanForEdit;
    }
    
    /**
     * @return the project keyword mapping bean for editing.
     */
    public ProjectKeywordMappingBean getProjectKeywordMappingRuleForEdit()
    {
        return fProjectKeywordMappingBeanForEdit;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = {RequestMethod.GET})
    public String doCopyWorkflowRule()
    {
        // Runs only when testForRedirect returns false, as every do* action here does. The service
        // copies the rule, the copy is then bound to the source rule's own project mapping and
        // saved with the profile, and the redirect opens that mapping's workflow section.
        if (!testForRedirect())
        {
            JEMHWorkflowRuleEntity rule = fAos.getWorkflowRuleById(fWorkflowRuleId);
            JEMHWorkflowRuleEntity copiedRule = fAos.copyWorkflowRule(fWorkflowRuleId);
            JEMHProjectMappingEntity projectMapping = rule.getProjectConfig();
            copiedRule.setProjectConfig(projectMapping);
            fAos.saveJEMHConfigEntity(copiedRule, fProfile);
            String url = EDIT_PROJECT_MAPPING_PATH + "projConfigId=" + projectMapping.getID() + "&section=workflow&atl_token=" + getFormToken();
            getRedirect(url);
        }
        return null;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = {RequestMethod.GET})
    public String doCopyCFDefault()
    {
        // Copies one custom field default within its project mapping. The copy is attached to the
        // first positive rule id in the order script, domain, group, keyword, or to the mapping
        // itself when none is set. Apply rule and value type are stored as enum names and turned
        // back with valueOf, so a stored name that the enums do not know throws
        // IllegalArgumentException. Each branch redirects to the project-mapping section, keeping
        // the rule id in the URL.
        if (!testForRedirect())
        {
            JEMHProjectCfDefault cfd = fAos.getCustomFieldDefault(Integer.valueOf(fCFDefaultId));
            JEMHProjectMappingEntity projectMapping = cfd.getProjectMapping();
            String url = "";
            if(fProjScriptRuleId > 0)
            {
                JEMHProjectScriptMappingEntity scriptMapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
                JEMHProjectCfDefault copiedCfDefault = fAos.createProjectCustomField(projectMapping, scriptMapping, cfd.getCustomFieldId(), cfd.getCustomFieldDefault(), IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfd.getApplyRule()), IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfd.getCustomFieldValueType()), cfd.getScriptLanguage(), cfd.getScriptEngine());
                fAos.saveJEMHConfigEntity(copiedCfDefault, fProfile);
                url = EDIT_PROJECT_MAPPING_PATH + "projScriptMapId=" + fProjScriptRuleId + "&projConfigId=" + projectMapping.getID() + "&section=project-mapping&atl_token=" + getFormToken();
            }
            else if(fProjDomainRuleId > 0)
            {
                JEMHProjectDomainMappingEntity domainMapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);
                JEMHProjectCfDefault copiedCfDefault = fAos.createProjectCustomField(projectMapping, domainMapping, cfd.getCustomFieldId(), cfd.getCustomFieldDefault(), IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfd.getApplyRule()), IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfd.getCustomFieldValueType()), cfd.getScriptLanguage(), cfd.getScriptEngine());
                fAos.saveJEMHConfigEntity(copiedCfDefault, fProfile);
                url = EDIT_PROJECT_MAPPING_PATH + "projDomainMapId=" + fProjDomainRuleId + "&projConfigId=" + projectMapping.getID() + "&section=project-mapping&atl_token=" + getFormToken();
            }
            else if(fProjGroupRuleId > 0)
            {
                JEMHProjectGroupMappingEntity groupMapping = fAos.getProjectGroupMappingById(fProjGroupRuleId);
                JEMHProjectCfDefault copiedCfDefault = fAos.createProjectCustomField(projectMapping, groupMapping, cfd.getCustomFieldId(), cfd.getCustomFieldDefault(), IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfd.getApplyRule()), IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfd.getCustomFieldValueType()), cfd.getScriptLanguage(), cfd.getScriptEngine());
                fAos.saveJEMHConfigEntity(copiedCfDefault, fProfile);
                url = EDIT_PROJECT_MAPPING_PATH + "projGroupMapId=" + fProjGroupRuleId + "&projConfigId=" + projectMapping.getID() + "&section=project-mapping&atl_token=" + getFormToken();
            }
            else if(fProjKeywordRuleId > 0)
            {
                JEMHProjectKeywordMappingEntity keywordMapping = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
                JEMHProjectCfDefault copiedCfDefault = fAos.createProjectCustomField(projectMapping, keywordMapping, cfd.getCustomFieldId(), cfd.getCustomFieldDefault(), IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfd.getApplyRule()), IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfd.getCustomFieldValueType()), cfd.getScriptLanguage(), cfd.getScriptEngine());
                fAos.saveJEMHConfigEntity(copiedCfDefault, fProfile);
                url = EDIT_PROJECT_MAPPING_PATH + "projKeywordMapId=" + fProjKeywordRuleId + "&projConfigId=" + projectMapping.getID() + "&section=project-mapping&atl_token=" + getFormToken();
            }
            else
            {
                JEMHProjectCfDefault copiedCfDefault = fAos.createProjectCustomField(projectMapping, cfd.getCustomFieldId(), cfd.getCustomFieldDefault(), IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfd.getApplyRule()), IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfd.getCustomFieldValueType()), cfd.getScriptEngine(), cfd.getScriptLanguage());
                fAos.saveJEMHConfigEntity(copiedCfDefault, fProfile);
                url = EDIT_PROJECT_MAPPING_PATH + "projConfigId=" + projectMapping.getID() + "&section=project-mapping&atl_token=" + getFormToken();
            }
            getRedirect(url);

        }
        return null;
    }

    public void setRunWorkflowCondition(final String condition)
    {
        // When getNulled returns null, the condition falls back to forNonAssignee. Any other text
        // must be the exact name of a constant, or valueOf throws IllegalArgumentException.
        final String name = getNulled(condition);
        if (name != null)
        {
            fRunWorkflowCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.valueOf(name);
        }
        else
        {
            // default when no condition is given
            fRunWorkflowCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
        }
    }



    /**
     * create new workflow rule action impl
     *
     * @return null - avoid returning Alternative View, or "success" to show the form with an error
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.GET })
    public String doCreateWorkflowRule() {
        // Creates a placeholder workflow rule that the user is expected to edit: used during
        // comments, run for non-assignees, with no from-statuses or transitions, run as the email
        // sender, with the current user recorded, one sample property and a sample description. A
        // missing profile id or mapping id throws IllegalStateException instead of redirecting.
        if (!testForRedirect()) {
            if (fProfileId == 0) {
                throw new IllegalStateException("need url param for Profile id=x");
            }
            if (fProjectConfigId == 0) {
                throw new IllegalStateException("need url param for ProjectMappingConfig projConfigId=x");
            }

            final JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
            // Checked here because projectConfig is used again to build the redirect.
            if (projectConfig == null) {
                throw new IllegalStateException("ProjectMappingConfig  id=" + fProjectConfigId + " not found");
            }
            final IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION during = IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.comment;
            final IJEMHDataTypes.RUN_WORKFLOW_CONDITION runCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
            final Project project =
                    ComponentAccessor.getProjectManager().getProjectObjByKey(projectConfig.getProjectKey());
            final long[] fromStatuses = {};
            final int[] advanceSteps = {};
            final IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS runAsOption = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;
            final ApplicationUser runAsUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            final String properties = "key1=value1";
            final String description = "changeme!";
            JEMHWorkflowRuleEntity rule;
            try {
                String workflowName;
                // Without a resolvable project, the instance's default workflow is named. With
                // one, getDefaultSchemeName picks a workflow from the project's scheme.
                if (project == null) {
                    workflowName = ComponentAccessor.getWorkflowManager().getDefaultWorkflow().getName();
                } else {
                    workflowName = getDefaultSchemeName(project);
                }
                rule = fAos.createWorkflowRule(during, workflowName, runCondition, fromStatuses, advanceSteps,
                        runAsOption, runAsUser, properties, description, null);
                rule.setProjectConfig(projectConfig);
                fAos.saveJEMHConfigEntity(rule, fProfile);
            } catch (Exception e) {
                final String msg = e.getLocalizedMessage();
                LOG.error("EX: " + msg);
                addErrorMessage("Unable to create the workflow rule: " + msg);
                setJemhFormSection("workflow");
                fIsEdit = true;
                return "success";
            }

            // redirect back to the workflow section of the project mapping:
            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                    + projectConfig.getID() + "&section=workflow&atl_token=" + getFormToken();
            getRedirect(url);
        }

        return null;
    }

    /**
     * create new CFDefault action impl
     *
     * @return null - avoid returning Alternative View
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.GET })
    public String doCreateCustomFieldDefault() {
        // Creates an empty default carrying the submitted script language and engine. It is bound
        // to the first positive rule id in the order script, domain, group, keyword, or to the
        // mapping itself, and saved with the profile. Missing profile or mapping ids throw
        // IllegalStateException.
        if (!testForRedirect()) {
            if (fProfileId == 0) {
                throw new IllegalStateException("need url param for Profile id=x");
            }
            if (fProjectConfigId == 0) {
                throw new IllegalStateException("need url param for ProjectMappingConfig projConfigId=x");
            }

            final JEMHProjectMappingEntity mappingEntity = fAos.getProjectConfigById(fProjectConfigId);

            final JEMHProjectCfDefault cfDefault;

            // If a Script Id is passed
            if (fProjScriptRuleId > 0) {
                final JEMHProjectScriptMappingEntity scriptMapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
                cfDefault = fAos.createProjectCustomField(mappingEntity, scriptMapping, fScriptLanguage, fScriptEngine);
                fAos.saveJEMHConfigEntity(cfDefault, fProfile);
            } else if (fProjDomainRuleId > 0) {
                final JEMHProjectDomainMappingEntity domainMapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);
                cfDefault = fAos.createProjectCustomField(mappingEntity, domainMapping, fScriptLanguage, fScriptEngine);
                fAos.saveJEMHConfigEntity(cfDefault, fProfile);
            } else if (fProjGroupRuleId > 0) {
                final JEMHProjectGroupMappingEntity groupMapping = fAos.getProjectGroupMappingById(fProjGroupRuleId);
                cfDefault = fAos.createProjectCustomField(mappingEntity, groupMapping, fScriptLanguage, fScriptEngine);
                fAos.saveJEMHConfigEntity(cfDefault, fProfile);
            } else if (fProjKeywordRuleId > 0) {
                final JEMHProjectKeywordMappingEntity keywordMapping = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
                cfDefault = fAos.createProjectCustomField(mappingEntity, keywordMapping, fScriptLanguage, fScriptEngine);
                fAos.saveJEMHConfigEntity(cfDefault, fProfile);
            } else {
                cfDefault = fAos.createProjectCustomField(mappingEntity, fScriptLanguage, fScriptEngine);
                fAos.saveJEMHConfigEntity(cfDefault, fProfile);
            }
            LOG.debug("Created CFdefault #" + cfDefault.getID());

            // redirect back to the custom field defaults of the edited rule or project mapping:
            final String url;
            // The redirect uses the same order as the creation above, so it lands on the
            // cfDefaults sub-section of the rule just used. For example, projConfigId 3 with
            // projGroupMapId 9 goes to section rules, ruleSec cfDefaults, projGroupMapId 9; with
            // no rule id it goes to the mapping's own cfDefaults section.
            if (fProjScriptRuleId > 0) {
                url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + fProjectConfigId + "&projScriptMapId=" + fProjScriptRuleId
                        + "&section=rules&ruleSec=cfDefaults&atl_token=" + getFormToken();
            } else if (fProjDomainRuleId > 0) {
                url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + fProjectConfigId + "&projDomainMapId=" + fProjDomainRuleId
                        + "&section=rules&ruleSec=cfDefaults&atl_token=" + getFormToken();
            } else if (fProjGroupRuleId > 0) {
                url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + fProjectConfigId + "&projGroupMapId=" + fProjGroupRuleId
                        + "&section=rules&ruleSec=cfDefaults&atl_token=" + getFormToken();
            } else if (fProjKeywordRuleId > 0) {
                url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + fProjectConfigId + "&projKeywordMapId=" + fProjKeywordRuleId
                        + "&section=rules&ruleSec=cfDefaults&atl_token=" + getFormToken();
            } else {
                url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + fProjectConfigId + "&section=cfDefaults&atl_token=" + getFormToken();
            }
            getRedirect(url);
        }
        return null;
    }

    /**
     * Delete workflow-rule action impl
     *
     * @return string "success" or null for detail page
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.GET })
    public String doDeleteWorkflowRule() {
        // Deletes one workflow rule and redirects to the workflow section of its mapping. Without
        // a rule id, "success" is returned and the form is shown.
        String ret = null;
        if (!testForRedirect()) {
            if (fWorkflowRuleId > 0) {
                // we need to find the project-config and redirect to via that ID
                final JEMHWorkflowRuleEntity rule = fAos.getWorkflowRuleById(fWorkflowRuleId);
                // The mapping id is read before the delete, so the redirect does not depend on the
                // deleted entity.
                final int projectConfigId = rule.getProjectConfig().getID();
                fAos.delete(rule);
                // Called with a null entity after a delete, as every delete path in this action
                // does, so the profile is still passed to the save step.
                fAos.saveJEMHConfigEntity(null, fProfile);
                final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + projectConfigId + "&section=workflow&atl_token=" + getFormToken();
                getRedirect(url);
            } else {
                ret = "success";
            }
        }
        return ret;
    }

    /**
     * Delete Custom Field Default action impl
     *
     * @return string "success" or null for detail page
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.GET })
    public String doDeleteCFDefault() {
        // Deletes one custom field default. The owning mapping id is read first so the redirect
        // can still be built after the delete.
        String ret = null;
        if (!testForRedirect()) {
            if (fCFDefaultId > 0) {
                // we need to find the project-config and redirect to via that ID
                final JEMHProjectCfDefault cfDefault = fAos.getCustomFieldDefault(fCFDefaultId);
                final int projectConfigId = cfDefault.getProjectMapping().getID();
                fAos.delete(cfDefault);

                final String url;
                // Redirect order here is domain, script, group, keyword, unlike the creation
                // order, and each URL also carries ruleType so the matching rule tab opens. With
                // no rule id the mapping's own cfDefaults section is shown.
                if (fProjDomainRuleId > 0) {
                    url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                            + projectConfigId + "&section=rules&ruleType=domain&ruleSec=cfDefaults"
                            + "&projDomainMapId=" + fProjDomainRuleId + "&atl_token=" + getFormToken();
                } else if (fProjScriptRuleId > 0) {
                    url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                            + projectConfigId + "&section=rules&ruleType=script&ruleSec=cfDefaults"
                            + "&projScriptMapId=" + fProjScriptRuleId + "&atl_token=" + getFormToken();
                } else if (fProjGroupRuleId > 0) {
                    url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                            + projectConfigId + "&section=rules&ruleType=group&ruleSec=cfDefaults"
                            + "&projGroupMapId=" + fProjGroupRuleId + "&atl_token=" + getFormToken();
                } else if (fProjKeywordRuleId > 0) {
                    url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                            + projectConfigId + "&section=rules&ruleType=keyword&ruleSec=cfDefaults"
                            + "&projKeywordMapId=" + fProjKeywordRuleId + "&atl_token=" + getFormToken();
                } else {
                    url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                            + projectConfigId + "&section=cfDefaults&atl_token=" + getFormToken();
                }

                fAos.saveJEMHConfigEntity(null, fProfile);
                getRedirect(url);
            } else {
                ret = "success";
            }
        }
        return ret;
    }

    /**
     * Look up an issue type by its ID
     *
     * @param typeId
     *            the internal JIRA issue type ID
     * @return The Issue Type object given by typeId, or null if none matches
     */
    public IssueType getIssueType(final long typeId) {
        // Issue types are fetched once per action and cached. The id is compared as a string; for
        // example, typeId 10002 matches the issue type whose getId() is "10002", and null is
        // returned when nothing matches.
        IssueType issueType = null;
        if (fIssueTypeObjects == null) {
            fIssueTypeObjects = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
        }
        for (final IssueType anIssueType : fIssueTypeObjects) {
            if (anIssueType.getId().equals("" + typeId)) {
                issueType = anIssueType;
                break;
            }
        }
        return issueType;
    }

    // ------------------------------------------------------------------------------------------- Helpers

    /**
     * If we're searching for an detail page item by ID.... prefetch it!
     */
    private void initRuleIds() {
        // Prepares the beans for whichever detail page is requested. A workflow rule id wins, then
        // domain, script, keyword and group rule ids, each building its bean from the stored
        // entity through ProfileExporter. When no rule sub-section is open, the domain, keyword
        // and group branches also validate the stored rule and record field errors. fProfileBean
        // and fProjectConfigBeanForEdit must already be loaded, normally by setProjConfigId.
        if (fWorkflowRuleId > 0) {
            this.setCustomEditType("workflow-rule");
            // The search is nested: first the mapping is found by fProjectConfigId, then the rule
            // within that mapping. A rule id that belongs to another mapping is therefore not
            // found and throws IllegalArgumentException below.
            final List<ProjectMappingItemBean> listOfMappings
                    = fProfileBean.getConfiguration().getProjectMappings();
            for (final ProjectMappingItemBean aProjectMappingItemBean : listOfMappings) {
                if (aProjectMappingItemBean.getId() == fProjectConfigId) {
                    final List<WorkflowRuleBean> projectWorkflowRules = aProjectMappingItemBean.getWorkflowRules();
                    for (final WorkflowRuleBean aRuleBean : projectWorkflowRules) {
                        if (aRuleBean.getId() == fWorkflowRuleId) {
                            fWorkflowRuleForEdit = new EnhancedWorkflowRuleBean(aRuleBean);
                            break;
                        }
                    }
                    break;
                }
            }
            if (fWorkflowRuleForEdit == null) {
                throw new IllegalArgumentException("Workflow rule not found: " + fWorkflowRuleId);
            }
        } else if (fProjDomainRuleId > 0) {
            this.setCustomEditType("project-mapping");
            final JEMHProjectDomainMappingEntity entity = fAos.getProjectDomainMappingById(fProjDomainRuleId);
            fProjectDomainMappingBeanForEdit = ProfileExporter.buildProjectDomainMappingRule(true, entity, fAos);
            // Null section means the rule's main settings page; the issue and email sub-sections
            // skip these checks.
            if (this.fMappingRuleSection == null) {
                // validate domain regexp:
                if (fProjectDomainMappingBeanForEdit.getDomainRegexp() == null
                        || fProjectDomainMappingBeanForEdit.getDomainRegexp().isEmpty()) {
                    // An empty stored regexp is an error. Otherwise the duplicate check runs only
                    // when the request also carried a domain regexp to compare.
                    addError("projectDomainMapping", this.fProjectDomainMappingErrorMessage);
                } else if (fProjectDomainMapping != null && !fProjectDomainMapping.isEmpty()) {
                    // check that the rule name is unique:
                    this.checkRuleNameDoesntExist();
                }
            }
        } else if (fProjScriptRuleId > 0) {
            this.setCustomEditType("project-mapping");
            final JEMHProjectScriptMappingEntity entity = fAos.getProjectScriptMappingById(fProjScriptRuleId);
            fProjectScriptMappingBeanForEdit = ProfileExporter.buildProjectScriptMappingRule(true, entity, fAos);
        } else if (fProjKeywordRuleId > 0) {
            this.setCustomEditType("project-mapping");
            final JEMHProjectKeywordMappingEntity entity = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
            fProjectKeywordMappingBeanForEdit = ProfileExporter.buildProjectKeywordMappingRule(true, entity, fAos);
            if (this.fMappingRuleSection == null) {
                // validate keywords:
                if (fProjectKeywordMappingBeanForEdit.getKeywords() == null
                        || fProjectKeywordMappingBeanForEdit.getKeywords().equals("")) {
                    addError("projectKeywordMapping", "The Keywords are empty");
                } else {
                    // check for dups by iterating over the keyword mappings of this project mapping
                    final List<ProjectKeywordMappingBean> allKeywordBeans = fProjectConfigBeanForEdit.getProjectKeywordMappings();
                    for (final ProjectKeywordMappingBean thisKeywordBean : allKeywordBeans) {
                        if (thisKeywordBean.getKeywords().equals(fProjectKeywordMappingBeanForEdit.getKeywords())) {
                            if (thisKeywordBean.getRuleId() != fProjectKeywordMappingBeanForEdit.getRuleId()) {
                                addError("projectKeywordMapping", "There is already a Keyword Mapping with the same Keywords: \"" + fProjectKeywordMappingBeanForEdit.getKeywords() + "\"");
                                return;
                            }
                        }
                    }
                }
            }
        } else if (fProjGroupRuleId > 0) {
            this.setCustomEditType("project-mapping");
            final JEMHProjectGroupMappingEntity entity = fAos.getProjectGroupMappingById(fProjGroupRuleId);
            fProjectGroupMappingBeanForEdit = ProfileExporter.buildProjectGroupMappingRule(true, entity, fAos);
            if (this.fMappingRuleSection == null) {
                // validate group:
                if (fProjectGroupMappingBeanForEdit.getGroup() == null || fProjectGroupMappingBeanForEdit.getGroup().equals("")) {
                    addError("projectGroupMapping", "The Group is empty");
                } else {
                    // check for dups by iterating over the group mappings of this project mapping:
                    final List<ProjectGroupMappingBean> allGroupBeans = fProjectConfigBeanForEdit.getProjectGroupMappings();
                    // Only the first clash is reported, because the method returns right after
                    // adding its error.
                    for (final ProjectGroupMappingBean thisGroupBean : allGroupBeans) {
                        if (thisGroupBean.getGroup().equals(fProjectGroupMappingBeanForEdit.getGroup())) {
                            // must ensure that this is not the one we are actually editing
                            if (thisGroupBean.getRuleId() != fProjectGroupMappingBeanForEdit.getRuleId()) {
                                addError("projectGroupMapping", "There is already a Group Mapping with the same Group: \"" + fProjectGroupMappingBeanForEdit.getGroup() + "\"");
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Save the workflow rule
     *
     * @return string "success" to display form, null for redirect
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.POST })
    public String doUpdateWorkflowRule() {
        // Writes only when a profile is loaded and a rule id is given; otherwise the workflow-rule
        // form is drawn again in edit mode. fRuleDuring must have been set by setDuring, since its
        // name is stored without a null check.
        String ret = null;
        if (fProfile != null && fWorkflowRuleId > 0) {
            final JEMHWorkflowRuleEntity ruleForUpdate = fAos.getWorkflowRuleById(fWorkflowRuleId);

            // The mapping id is recomputed from the rule, so the redirect reaches the right
            // mapping even when the request did not name it. It is 0 when the rule has no parent
            // that getProjectConfigForRule checks.
            fProjectConfigId = getProjectConfigForRule(ruleForUpdate);

            ruleForUpdate.setWorkflow(fRuleWorkflowName);
            ruleForUpdate.setDescription(fRuleDescription);
            ruleForUpdate.setUseDuring(fRuleDuring.name());
            ruleForUpdate.setFromStatuses(fRuleStatuses);
            ruleForUpdate.setTransitions(fRuleTransitions);
            ruleForUpdate.setProperties(fRuleProperties);
            ruleForUpdate.setRunWhenIssueTypes(fWorkflowIssueTypes);
            ruleForUpdate.setRunCondition(fRunWorkflowCondition.name());
            ruleForUpdate.setRunAsCondition(fRunAsCondition.name());
            // A run-as user is stored only for nominatedUserOnly. A key that does not resolve is
            // logged and cleared instead of failing the save, and every other run-as option clears
            // the user.
            if (fRunAsCondition == IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.nominatedUserOnly) {
                // lookup rule user:
                final ApplicationUser runAsUser = this.fUserManager.getUserByKey(fRuleRunAsUserKey);
                if (runAsUser != null) {
                    ruleForUpdate.setRunAs(runAsUser.getKey());
                } else {
                    LOG.error("User not found by key: " + fRuleRunAsUserKey + ", clearing runAs user");
                    ruleForUpdate.setRunAs(null);
                }
            } else {
                ruleForUpdate.setRunAs(null);
            }
            ruleForUpdate.setUpdated(new Timestamp(System.currentTimeMillis()));
            ruleForUpdate.setUpdatedBy(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
            fAos.saveJEMHConfigEntity(ruleForUpdate, fProfile);

            // redirect back to the workflow section of the project mapping:
            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                    + fProjectConfigId + "&section=workflow&atl_token=" + getFormToken();
            getRedirect(url);
        } else {
            this.setCustomEditType("workflow-rule");
            fIsEdit = true;
            ret = "success";
        }
        return ret;
    }


    public IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS[] getRunAsOptions() {
        return IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.values();
    }

    /**
     * Returns whether the specified <code>projectConfig</code> object has no script, domain,
     * group or keyword rule definitions.
     */
    public boolean hasNoRules(ProjectMappingItemBean projectConfig) {
        // True only when all four rule lists are null. An empty but non-null list counts as having
        // rules.
        return ((projectConfig.getProjectScriptMappings() == null) &&
                (projectConfig.getProjectDomainMappings() == null) &&
                (projectConfig.getProjectGroupMappings() == null) &&
                (projectConfig.getProjectKeywordMappings() == null));
    }

    /**
     * Returns the project config ID value for the specified <em>ruleForUpdate</em> object.
     * @return The ID value of the project config object the specified <em>ruleForUpdate</em>
     *  object is bound to, directly or through its domain, keyword or group rule, and 0 if it
     *  is bound to none of them.
     */
    private int getProjectConfigForRule(JEMHWorkflowRuleEntity ruleForUpdate) {
        // Precedence is the direct mapping, then the domain, keyword and group rule parents, each
        // used only when every earlier link is null.
        int ret = 0;
        if (ruleForUpdate.getProjectConfig() != null) {
            ret = ruleForUpdate.getProjectConfig().getID();
        } else if (ruleForUpdate.getDomainRule() != null) {
            ret = ruleForUpdate.getDomainRule().getProjectConfig().getID();
        } else if (ruleForUpdate.getKeywordRule() != null) {
            ret = ruleForUpdate.getKeywordRule().getProjectConfig().getID();
        }
        else if (ruleForUpdate.getGroupRule() != null) {
            ret = ruleForUpdate.getGroupRule().getProjectConfig().getID();
        }
        return ret;
    }

    public void setRunAsCondition(String val) {
        // Same pattern as setRunWorkflowCondition: nothing given restores emailSenderUserOnly, and
        // other text must be an exact constant name or valueOf throws.
        String str = this.getNulled(val);
        if(str != null){
            this.fRunAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.valueOf(str);
        }
        else{
            this.fRunAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;           
        }
    }
    
    /**
     * Sets the description for a workflow rule.
     * @param desc The description text for a workflow rule.
     */
    public void setDescription(String desc) {
        this.fRuleDescription = this.getNulled(desc);
    }

    /**
     * Sets the workflow name for a workflow rule.
     * @param ruleWorkflow The name text for a workflow rule.
     */
    public void setWorkflowName(String ruleWorkflow) {
        fRuleWorkflowName = this.getNulled(ruleWorkflow);
    }

	public void setWorkflowIssueTypes(String[] workflowIssueTypes) {
		// The selected issue types are joined into one CSV string with toCSV and then passed
		// through getNulled, like the other text fields.
		this.fWorkflowIssueTypes = this.getNulled(EMHStringUtils.toCSV(workflowIssueTypes));
    }
	
	public List<IssueType> getWorkflowIssueTypesAsList(EnhancedWorkflowRuleBean wre) {

		// Returns an empty list when the rule names no workflow. Otherwise the mapping is read by
		// fProjectConfigId, which must exist. With a resolvable project only the issue types that
		// the project maps to that workflow are offered; when its key does not resolve, every
		// issue type from the data accessor is offered.
		String workflowName = wre.getWorkflowName();
		
		List<IssueType> validIssueTypesList = new ArrayList<>();
		if (workflowName != null) {
			JEMHProjectMappingEntity projectConfig = this.fAos.getProjectConfigById(fProjectConfigId);
			Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectConfig.getProjectKey());
			if (project != null) {
				validIssueTypesList = new ArrayList<IssueType>(
						fAccessor.getJiraDataAccessor().getIssueTypesFromWorkflowMap(project, workflowName).values());
			} else {
				validIssueTypesList = new ArrayList<IssueType>(fAccessor.getJiraDataAccessor().getIssueTypes());
			}
		}

		return validIssueTypesList;
	}
	
	public String getWorkflowIssueTypeName(String issueTypeName, String workflowName) {
		// Returns the given issue type name when it is valid and null otherwise; both arguments
		// must be non-empty. For a resolvable project, the name must be a key of the workflow's
		// issue type map with a non-null value. Without a project it is checked against the names
		// of all issue types on the instance.
		String name = null;
		
		if (((workflowName != null) && (!workflowName.isEmpty()))
				&&
			((issueTypeName != null) && (!issueTypeName.isEmpty()))
		   )
		{
			// User may enter a mix of issue type IDs/names here depending on whether a
			// workflow is selected or not. In order to validate the entered issue type
			// values, we need to perform this possible translation across an issue type
			// list that matches the entered contents.
			HashMap<String, IssueType> validIssueTypesMap = null;
			JEMHProjectMappingEntity projectConfig = this.fAos.getProjectConfigById(fProjectConfigId);
			Project project = fAccessor.getProjectManager().getProjectObjByKey(projectConfig.getProjectKey());
			if (project != null) {
				validIssueTypesMap = fAccessor.getJiraDataAccessor().getIssueTypesFromWorkflowMap(project, workflowName);
				if ((validIssueTypesMap.containsKey(issueTypeName)) && (validIssueTypesMap.get(issueTypeName) != null)) {
					name = issueTypeName;
				}
			} else {
				// Special, fast validation where we don't have a project maps (so no niked name issue)
				Collection<IssueType> allIssueTypesOnInstance = fAccessor.getIssueTypeManager().getIssueTypes();
				Set<String> issueTypeNames = allIssueTypesOnInstance.stream()
						.map(IssueConstant::getName).collect(Collectors.toSet());
				if (issueTypeNames.contains(issueTypeName)) {
					name = issueTypeName;
				}
			}
		}
		
		return name;
	}

    /**
     * Sets the duringValue state for a workflow rule.
     * @param during `During` if true, `At the start of` otherwise for a workflow rule.
     */
    public void setDuring(String during) {
        // Has no null handling: a null or unknown value throws from valueOf, so the form must
        // always post a constant name.
        fRuleDuring = IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.valueOf(during);
    }

    /**
     * Sets the workflow status list for a workflow rule.
     * @param statuses The list of status names for a workflow rule.
     */
    public void setStatuses(String[] statuses) {
        // Joined to CSV. isStatusSelected later splits the stored text on commas and trims each id
        // before comparing.
        fRuleStatuses = this.getNulled(EMHStringUtils.toCSV(statuses));
    }

    /**
     * Sets the workflow transition list for a workflow rule.
     * @param transitions The list of transition names for a workflow rule.
     */
    public void setTransitions(String[] transitions) {
        fRuleTransitions = this.getNulled(EMHStringUtils.toCSV(transitions));
    }

    /**
     * Sets the properties definition for a script rule.
     * @param properties The script properties string.
     */
    public void setProperties(String properties) {
        fRuleProperties = this.getNulled(properties);
    }

    /**
     * Sets the username from which to execute a script rule.
     * @param runAsUser The username for running a script rule.
     */
    public void setRunAsUser(String runAsUser) {
        // The username is resolved to a user key. When no user is found for the name, the key
        // field is left unchanged, and doUpdateWorkflowRule later logs and clears a key that does
        // not resolve.
        String username = this.getNulled(runAsUser);
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(username);
        if(user != null){
            fRuleRunAsUserKey = user.getKey();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Custom Field Default setter methods
    // //////////////////////////////////////////////////////////////////////////////////////
    public void setWorkflowRuleId(String id) {
        // A workflow rule id also sets the form section to workflow-rule and the rule type to
        // workflow. Text that is not a number throws NumberFormatException.
        String obj = this.getNulled(id);
        if (obj != null) {
            fWorkflowRuleId = Integer.parseInt(obj);
            setJemhFormSection("workflow-rule");
            setRuleType("workflow");
        }
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.GET })
    public String doEditCFDefault() {
        // Edit mode and initRuleIds run first so the rule beans are ready for the page. Setting
        // the edit type to projmapcf afterwards replaces whatever type initRuleIds chose.
        fIsEdit = true;
        initRuleIds();
        this.setCustomEditType("projmapcf");
        return "success";
    }

    /**
     * Setter for the Custom Field name to set a default value for.
     * @param name The name of the custom field to set a default value for.
     */
    public void setCustomFieldId(String name) {
        this.fCustomFieldId = this.getNulled(name);
    }

    /**
     * Sets the value type for the custom field's default value setting.
     * @param customFieldValueType
     */
    public void setCustomFieldValueType(String customFieldValueType) {
        // Falls back to Text when nothing is given; otherwise the value must be an exact constant
        // name of the enum.
        String str = this.getNulled(customFieldValueType);
        if (str != null) {
            fCustomFieldValueType = IJEMHDataTypes.CustomFieldValueTypes.valueOf(customFieldValueType);
        } else {
            fCustomFieldValueType = IJEMHDataTypes.CustomFieldValueTypes.Text;
        }
    }

    /**
     * Setter for the default value for a selected custom field.
     * @param value The default value for a custom field being set to.
     */
    public void setCustomFieldValue(String value) {
        this.fCustomFieldValueStr = this.getNulled(value);
    }

    /**
     * Setter for the rule describing when the custom field should have a value set.
     * @param rule The rule text.
     */
    public void setCustomFieldApplyRule(String rule) {
        // Stored as given, without getNulled, and written unchanged by doUpdateCFDefault.
        this.fCustomFieldApplyRule = rule;
    }

    /**
     * Renders in the velocity of velocity content appropriate to the JIRA host environment in which this plugin is
     * running.
     * @param contentToRender The velocity content to render.
     * @return The rendered velocity content.
     */
    @HtmlSafe
    public String renderVelocity(String contentToRender) {

        // If fContentToRender has velocity content, then we will render this here. This is called from our engine as it
        // processes velocity. This method renders in the velocity of velocity content appropriate to the JIRA host
        // environment in which this plugin is running. We do this so that the same contextual values are made available
        // to the velocity engine.
        String renderedText = "";
        if ((contentToRender != null) && (contentToRender.length() > 0)) {
            try {
                // The instance base URL is read from the application properties on every call and
                // passed to the velocity manager together with the generic context. The rendered
                // output is trimmed.
                String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
                renderedText = fVelocityManager.getEncodedBodyForContent(contentToRender, baseUrl, fGenericContext).trim();
            } catch (Exception e) {
                // Display exception message. Also note that if any inner JEMH exception is thrown, that text will show up here
                // too.
                renderedText = "EXCEPTION: " + e.getLocalizedMessage();
            }
        }
        return renderedText;
    }
    

    /**
     * Called by the browser to update an existing custom field default for a project.
     * @see #validateCFDefaultUpdate(). This method validates that:
     * <ol>
     * <li>There is only one default per field assignable on a project mapping</li>
     * </ol>
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.POST })
    public String doUpdateCFDefault() {
        String ret = null;
        // Writes only when a profile and a default id are present and validateCFDefaultUpdate
        // passes. Otherwise the projmapcf form is drawn again in edit mode with whatever errors
        // validation added.
        if (((fProfile != null) && (fCFDefaultId > 0)) && (validateCFDefaultUpdate())) {
            // Save the metadata
            JEMHProjectCfDefault cfDefForUpdate = this.fAos.getCustomFieldDefault(fCFDefaultId);
            // The mapping id comes from the stored default, so the redirect targets its owner
            // whatever the request carried.
            fProjectConfigId = cfDefForUpdate.getProjectMapping().getID();
            cfDefForUpdate.setCustomFieldId(this.fCustomFieldId);
            // setCustomFieldValueType must have run, because the value type's name is taken
            // without a null check.
            cfDefForUpdate.setCustomFieldValueType(this.fCustomFieldValueType.name());
            cfDefForUpdate.setCustomFieldDefault(this.fCustomFieldValueStr);
            cfDefForUpdate.setApplyRule(this.fCustomFieldApplyRule);
            cfDefForUpdate.setScriptLanguage(this.fScriptLanguage);
            cfDefForUpdate.setScriptEngine(this.fScriptEngine);
            cfDefForUpdate.setUpdated(new Timestamp(System.currentTimeMillis()));
            cfDefForUpdate.setUpdatedBy(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
            this.fAos.saveJEMHConfigEntity(cfDefForUpdate, fProfile);
            // Redirect to browser
            String url;
            // Redirect precedence is domain, then script, then group, then keyword, then the
            // top-level cfDefaults section. For example, with projConfigId 3 and projDomainMapId 7
            // the target is
            // "...projConfigId=3&section=rules&ruleType=domain&ruleSec=cfDefaults&projDomainMapId=7&atl_token=...".
            if (fProjDomainRuleId > 0) {
            	url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
                    + "&section=rules&ruleType=domain&ruleSec=cfDefaults&projDomainMapId=" + fProjDomainRuleId
                    + "&atl_token=" + this.getFormToken();
            } else if (fProjScriptRuleId > 0) {
            	url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
                    + "&section=rules&ruleType=script&ruleSec=cfDefaults&projScriptMapId=" + fProjScriptRuleId
                    + "&atl_token=" + this.getFormToken();
            } else if (fProjGroupRuleId > 0) {
            	url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
                    + "&section=rules&ruleType=group&ruleSec=cfDefaults&projGroupMapId=" + fProjGroupRuleId
                    + "&atl_token=" + this.getFormToken();
            } else if (fProjKeywordRuleId > 0) {
            	url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
            			+ "&section=rules&ruleType=keyword&ruleSec=cfDefaults&projKeywordMapId=" + fProjKeywordRuleId
            			+ "&atl_token=" + this.getFormToken();
            } else {
            	url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
                        	+ "&section=cfDefaults"
                        	+ "&atl_token=" + this.getFormToken();
            }

            this.getRedirect(url);
        }
        else{
            this.setCustomEditType("projmapcf");
            fIsEdit = true;
            ret = "success";
        }
        return ret;
    }


    /**
     * This method validates that the custom field default update is valid given its specification context such as whether
     * or not it is applied at top-level or to a rule. Rules:
     *  1) Only one default may be specified for a custom field per project mapping.
     *  2) At world-level, 1) must be enforced.
     *  3) At nested rule level, 1) must still be enforced to prevent custom field
     *     default conflicts.
     * 
     * @return Returns <code>true</code> if the target custom field default has distinct configuration relative to all rules
     *  (including its parent project mapping rules) or <code> false</code> if a duplicate custom field configuration already exists.
     */
    private boolean validateCFDefaultUpdate() {

        // Missing-parameter errors do not return at once; they end validation at the first stored
        // default that has a field id. A duplicate also returns at once, so at most one duplicate
        // error is added.
        boolean isValid = true;

        /* 0. Ensure essential managed data state */
        if (fProfile == null) {
            // If profile wasn't found, it wouldn't have been set from primary editCFDefaults caller method
            // (so we check both this and custom field default ID for a prematurely terminated request).
            if (fCFDefaultId < 1) {
                // Without a profile, a default id below 1 means the request cannot identify
                // anything to validate.
                return false;
            }
        }

        // Top-level means the request names no rule, that is all four rule ids are 0, so the
        // default belongs to the mapping itself.
        boolean validationTargetIsTopLevel = fProjScriptRuleId < 1
                && fProjDomainRuleId < 1
                && fProjGroupRuleId < 1
                && fProjKeywordRuleId < 1;

        // 1. Check that essential parameters are present:
        if (fCustomFieldId == null) {
            // Custom field must be supplied
            String msg = "During custom field default validation: Found target custom field system ID is not set";
            LOG.error(msg);
            addErrorMessage(msg, ErrorCollection.Reason.VALIDATION_FAILED);
            isValid = false;
        }
        if (fCFDefaultId < 1) {
            String msg = "During custom field default validation: Found target custom field entity ID is not set";
            LOG.error(msg);
            addErrorMessage(msg, ErrorCollection.Reason.VALIDATION_FAILED);
            isValid = false;
        }

        // 2. Scan through existing custom field default entries for duplicates
        JEMHProjectMappingEntity projectMapping = fAos.getCustomFieldDefault(fCFDefaultId).getProjectMapping();
        JEMHProjectCfDefault[] cfDefs = projectMapping.getProjectCustomFields();

        for (JEMHProjectCfDefault cfDef : cfDefs) {

            boolean duplicateCheckCandidateIsTopLevel = cfDef.getScriptRule() == null
                    && cfDef.getDomainRule() == null
                    && cfDef.getGroupRule() == null
                    && cfDef.getKeywordRule() == null;

            // Only check items that are actually set up:
            if (!StringUtils.isEmpty(cfDef.getCustomFieldId())) {

                if (cfDef.getID() < 1) {
                    // Shouldn't happen
                    String msg = "During custom field default validation: Found a pre-existing custom field default entity with no ID set";
                    LOG.error(msg);
                    addErrorMessage(msg, ErrorCollection.Reason.VALIDATION_FAILED);
                    isValid = false;
                }
                // Errors from the parameter checks above end validation here, before any duplicate
                // test is run.
                if (!isValid) {
                    return isValid;
                }

                // 2.1 check if existing def is being bypassed
                if (cfDef.getCustomFieldId().equals(fCustomFieldId) && (cfDef.getID() != fCFDefaultId)) {
                	// Duplicate condition is only invalid for same rules, not between one rule and a sibling rule
                	if (validationTargetIsTopLevel && duplicateCheckCandidateIsTopLevel) {
	                    // Both are top-level. For example, editing default 5 to use
	                    // customfield_10010 while default 8 on the same mapping, also top-level,
	                    // already uses customfield_10010 fails here.
	                    addError("customFieldId",
	                            "Default already exists for custom field [" + this.getCustomFieldNameById(this.fCustomFieldId) + "] on current project mapping",
	                            ErrorCollection.Reason.VALIDATION_FAILED);
	                    isValid = false;
	                    return isValid;
                	} else if (!validationTargetIsTopLevel && !duplicateCheckCandidateIsTopLevel &&
                			      ((cfDef.getScriptRule() != null && cfDef.getScriptRule().getID() == fProjScriptRuleId)
                			    		  || 
                			    	(cfDef.getDomainRule() != null && cfDef.getDomainRule().getID() == fProjDomainRuleId)
                			    		  ||
                			    	(cfDef.getGroupRule() != null && cfDef.getGroupRule().getID() == fProjGroupRuleId)
	                			    	  ||
	              			    	(cfDef.getKeywordRule() != null && cfDef.getKeywordRule().getID() == fProjKeywordRuleId)   			    	  
                			    )
                		      ) // end if
                	{
	                    // Both sit on rules. A clash counts only when the other default sits on
	                    // the same rule id as this request, so a top-level default and a rule
	                    // default, or defaults on two different rules, may share a field.
	                    addError("customFieldId",
	                            "Default already exists for custom field [" + this.getCustomFieldNameById(this.fCustomFieldId) + "] on current mapping rule",
	                            ErrorCollection.Reason.VALIDATION_FAILED);
	                    isValid = false;
	                    return isValid;
                	}
                }

            }
        } // end for(cfDef...)

        return isValid;
    }

    /**
     * Provides velocity access to custom field names.
     * @param customFieldId The string ID of a custom field.
     * @return The custom field name.
     */
    public String getCustomFieldNameById(String customFieldId) {
        // Null when the id does not resolve; the error messages above then show "null" as the
        // field name.
        String cfName = null;
        CustomField cfObject = this.fCustomFieldManager.getCustomFieldObject(customFieldId);
        if (cfObject != null) {
            cfName = cfObject.getFieldName();
        }
        return cfName;
    }

    /**
     * Gets all supported custom field value input types for the UI.
     * @return The supported (Java) custom field typed input conditions.
     */
    public IJEMHDataTypes.CustomFieldValueTypes[] getCFValueTypes(){
        return IJEMHDataTypes.CustomFieldValueTypes.values();
    }

    /**
     * Gets all custom field value apply rules to pass to the UI.
     * @return The supported rules.
     */
    public IJEMHDataTypes.CustomFieldDefaultApplyRule[] getCFValueApplyRules(){
        return IJEMHDataTypes.CustomFieldDefaultApplyRule.values();
    }

    /**
     * Provides velocity access to a project's custom fields.
     * @param projectKey The unique key identifying a project.
     * @return The project's list of custom fields.
     */
    public List<CustomField> getAllCustomFieldsForProjectKey(String projectKey) {
        // Empty when the key or name does not resolve. Otherwise the result holds global fields
        // plus fields whose context lists this project, in the order the manager returns them.
        List<CustomField> customFields = new ArrayList<>();

        Project project = getProjectByNameOrKey(projectKey);
        if (project != null) {
            List<CustomField> allCustomFields = fCustomFieldManager.getCustomFieldObjects();
            for (CustomField customField : allCustomFields) {
                if (customField.isAllProjects() || customField.getAssociatedProjectObjects().contains(project))
                    customFields.add(customField);
            }

        }

        return customFields;
    }

    public int getCustomFieldCount(IJEMHMetaProjectMappingRule rule) {
        // Dispatches on the concrete entity type because the service has one overload per rule
        // type. Any other rule type counts as 0.
        int count = 0;

        if (rule instanceof JEMHProjectGroupMappingEntity) {
            count = this.fAos.getCustomFieldDefaultsForRule(((JEMHProjectGroupMappingEntity) rule)).length;
        } else if (rule instanceof JEMHProjectDomainMappingEntity) {
            count = this.fAos.getCustomFieldDefaultsForRule(((JEMHProjectDomainMappingEntity) rule)).length;
        } else if (rule instanceof JEMHProjectKeywordMappingEntity) {
            count = this.fAos.getCustomFieldDefaultsForRule(((JEMHProjectKeywordMappingEntity) rule)).length;
        } else if (rule instanceof JEMHProjectScriptMappingEntity) {
            count = this.fAos.getCustomFieldDefaultsForRule(((JEMHProjectScriptMappingEntity) rule)).length;
        }

        return count;
    }

    /**
     * Provides velocity access to all of a JIRA instance's custom fields.
     * @return A list containing all of the JIRA instance's custom fields.
     */
    public List<CustomField> getAllCustomFields() {
        return fCustomFieldManager.getCustomFieldObjects();
    }

    /**
     * Provides velocity access to the system ID for the first Customer Request Type field found.
     * @return The ID of the first custom field of type {@code com.atlassian.servicedesk:vp-origin}
     * or {@code null} if one was not found.
     */
    public String getCustomerRequestTypeFieldId() {
        CustomField foundCf = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:vp-origin");
        return ((foundCf != null) ? foundCf.getId() : null);
    }

    public List<RequestTypeBean> getRequestTypes(String projectKey) {
        // Empty when the service desk API is not available. An unknown project key falls back to
        // all request types rather than none.
        IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
        List<RequestTypeBean> types;
        
        if (jsdApi != null) {
	        Project p = fProjectManager.getProjectObjByKey(projectKey);
	        if (p != null) {
	            types = jsdApi.getRequestTypesForProject(p);
	        } else {
	            types = jsdApi.getAllRequestTypes();
	        }      	
        } else {
        	types = new ArrayList<>();
        }
        
        return types;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Update methods
    // ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Called by the browser to update the Project Mapping main- and sub-tab data.
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.POST })
    public String doUpdate() {
        // Routes a POST to one section updater by the form section name; an unknown section only
        // returns "success". After any known or unknown section the mapping entity is saved with
        // the profile, and the updaters change it only when validation passed.
        String retVal = null;
        if (fProjectConfigId > 0) {
            setupConfigSection();
        }
        // When no mapping exists for the id, null is returned and nothing is saved.
        JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
        if (projectConfig != null) {
            switch (getJemhFormSection()) {
                case "issue":
                    retVal = this.updateIssue(projectConfig);
                    break;
                case "pre-processing":
                    retVal = this.updatePreProcessing(projectConfig);
                    break;
                case "comments":
                    retVal = this.updateComments(projectConfig);
                    break;
                case "email":
                    retVal = this.updateEmail(projectConfig);
                    break;
                case "attachment-filters":
                    retVal = this.updateAttachments(projectConfig);
                    break;
                case "rules-config":
                    retVal = this.updateRulesConfig(projectConfig);
                    break;
                default:
                    retVal = "success";
                    break;
            }

            fAos.saveJEMHConfigEntity(projectConfig, fProfile);
        }

        return retVal;
    }


    private String updateAttachments(JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        // 1. Validate first in case of required field failures
        this.validateUpdate(fProjectKey);

        // 2. Do we update bean state?
        if (!this.getHasErrors()) {

            // An empty selection clears the filters to null instead of storing an empty CSV. The
            // keys come from setEnabledAttachmentFilter.
            if (fAttachmentFilters.isEmpty())
                projectConfig.setAttFilters(null);
            else
                projectConfig.setAttFilters(EMHStringUtils.toCSV(this.fAttachmentFilters.toArray()));

            String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section=" + getJemhFormSection() + "&projConfigId=" + projectConfig.getID()
                    + "&atl_token=" + this.getFormToken();
            this.getRedirect(url);

        } else {
            fIsEdit = true;
            retVal = "success";
        }

        return retVal;
    }

    private String updateRulesConfig(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            // Without a submitted sort method the mapping falls back to byIndex; doCreate starts
            // new mappings at byKey.
            if (fSortMethod != null) {
                projectConfig.setSortMethod(fSortMethod);
            } else {
                projectConfig.setSortMethod(IJEMHDataTypes.ProjectMappingSortMethods.byIndex
                        .name());
            }

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                    + projectConfig.getID()
                    + "&section=rules&ruleType=config&atl_token="
                    + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updateIssue(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        // Convert the "(none)" back to null.
        if (fProjectKey != null && fProjectKey.equalsIgnoreCase("(none)")) {
            fProjectKey = null;
        }

        // Validation runs against the submitted key, so a change of project is checked before
        // anything is written.
        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            projectConfig.setComponent(cleanUpComponentCSV(fComponent));
            projectConfig.setProjectKey(fProjectKey);
            // Making this mapping the default untags any other default after borrowing its missing
            // filter settings, fills still-missing filter actions with forward, and deletes all of
            // this mapping's domain, group, keyword and script rules. These writes happen before
            // doUpdate saves the mapping itself.
            if (fIsDefaultMapping) {
                clearAnyOtherDefaultMappingExcept(projectConfig);
                assignDefaultPrecedenceActionsIfNotSet(projectConfig);
                deleteAllRulesFrom(projectConfig);
            }
            projectConfig.setDefault(fIsDefaultMapping);

            projectConfig.setIssueType(fIssueType);
            projectConfig.setPriority(fPriority);
            projectConfig.setAffectsVersion(fAffectsVersion);
            projectConfig.setFixForVersion(fFixForVersion);
            projectConfig.setLabels(fLabels);
            if (fDefaultLabelHandling != null) {
                projectConfig.setDefaultLabelHandling(fDefaultLabelHandling.name());
            }
            projectConfig.setJoinGroupFromDomain(fJoinGroupFromDomain);
            projectConfig.setAddGroupToRole(fAddGroupToRole);
            projectConfig.setJoinGroupToCustomField(fJoinGroupToCustomField);
            projectConfig.setAutoJoinGroups(fAutoJoinGroups);
            projectConfig.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
            projectConfig.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);
            projectConfig.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);

            projectConfig.setSecurityLevel(fSecurityLevel);

            // Reporter and assignee are stored as user keys. A name that does not resolve leaves
            // the stored key as it was, and only an empty submission clears it.
            final ApplicationUser repUser = fUserManager.getUserByName(fReporter);
            if (repUser != null) {
                projectConfig.setReporter(repUser.getKey());
            } else if (fReporter == null) {
                // ... and allow the reporter to be cleared when none was given
                projectConfig.setReporter(null);
            }

            final ApplicationUser user = fUserManager.getUserByName(fAssignee);
            if (user != null) {
                projectConfig.setAssignee(user.getKey());
            } else if (fAssignee == null) {
                // ... and allow the assignee to be cleared when none was given
                projectConfig.setAssignee(null);
            }

            // Each trimmed name is resolved to a key and the keys are joined again with commas.
            // validateUpdate has already rejected unknown names, and no submission stores null.
            final List<String> allWatchers = new ArrayList<>();
            String allWatcherKeys = null;
            if (fWatchers != null) {
                final String[] split = fWatchers.split(",");
                for (final String s : split) {
                    final String watcher = s.trim();
                    final ApplicationUser watcherUser = fUserManager
                            .getUserByName(watcher);
                    if (watcherUser != null) {
                        allWatchers.add(watcherUser.getKey());
                    }
                }

                allWatcherKeys = String.join(",", allWatchers);
            }
            projectConfig.setWatchers(allWatcherKeys);

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updateEmail(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            // An existing email config is updated in place. Otherwise one is created, linked to
            // the mapping and given the default filter actions before the submitted values are
            // written over it.
            if (projectConfig.getEmailConfig() != null) {
                updateEmailConfig(projectConfig.getEmailConfig());
            } else {
                JEMHProjectEmailConfEntity emailConfig = fAos
                        .createPMEmailConfig();
                emailConfig.setProjectMapping(projectConfig);

                // Default mappings start with archived-issue mail rejected, while other mappings
                // inherit the setting; both branches set the same default filter actions.
                if (projectConfig.isDefault()) {
                    fAos.setDefaultPMFilterActions(emailConfig);
                    emailConfig
                            .setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT
                                    .name());
                } else {
                    fAos.setDefaultPMFilterActions(emailConfig);
                    emailConfig
                            .setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.INHERIT
                                    .name());
                }

                updateEmailConfig(emailConfig);
            }

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updatePreProcessing(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            // The cleanup list and the delimiter list are each reconciled against the stored rows;
            // see updateCleanups.
            updateCleanups(projectConfig);
            updateDelimiters(projectConfig);

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updateComments(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            projectConfig.setViewableBy(fViewableBy);
            // The visibility enums are stored by name, and an unset value clears the stored one.
            projectConfig.setAgentCommentVisibility(fAgentCommentVisibility != null ? fAgentCommentVisibility.name() : null);
            projectConfig.setCollabCommentVisibility(fCollabCommentVisibility != null ? fCollabCommentVisibility.name() : null);
            projectConfig.setAddUninvolvedSenders(fAddUninvolvedSenders);

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    /**
     * From the submitted values, creates new cleanup regexps, updates existing, and deletes those no longer needed.
     */
    private void updateCleanups(JEMHProjectMappingEntity projectConfig) {
        // Iterate through the existing regexps, if any, and update them
        // accordingly.
        JEMHProjectCleanupRegexpEntity[] existingCleanupRegexps = projectConfig.getCleanupRegexps();

        if (fCleanupRegexps == null || fCleanupRegexps.length == 0) {
            // new config with no cleanup regexps or existing config with all regexps deleted from the client
            for (JEMHProjectCleanupRegexpEntity existingCleanupRegexp : existingCleanupRegexps) {
                fAos.delete(existingCleanupRegexp);
            }
        } else {
            // track the ids of submitted entities so the rest can be deleted
            Set<Integer> savedEntities = new HashSet<>();

            // Each row is URL-decoded and split at the first '|'. For example, "12,T|^>.*" with T
            // a CleanupType name gives id 12, type T and regexp "^>.*"; only the part before the
            // first '|' is split on commas, so the regexp may itself contain '|' or ','. A row
            // without '|' makes substring throw StringIndexOutOfBoundsException.
            for (String fCleanupRegexp : fCleanupRegexps) {
                // id,type|regexp
                String working = decode(fCleanupRegexp);
                int attribEndIdx = working.indexOf('|');
                String[] attribs = working.substring(0, attribEndIdx).split(",");
                String regexp = working.substring(attribEndIdx + 1);
                String id = attribs[0];
                IJEMHDataTypes.CleanupType type = IJEMHDataTypes.CleanupType.valueOf(attribs[1]);

                JEMHProjectCleanupRegexpEntity entity;

                if (id.startsWith("unsaved-")) {
                    // new regexp created client side, not yet persisted
                    entity = fAos.createProjectMappingCleanupRegexp(regexp, type);
                    entity.setProjectMapping(projectConfig);
                    entity.save();
                } else {
                    // find existing entity, update and save
                    boolean changed = false;
                    entity = fAos.getProjectMappingCleanupRegexpById(Integer.valueOf(id));
                    // A blank regexp on a stored row deletes that row. Its id still joins the kept
                    // set below, so the sweep at the end does not delete it a second time.
                    if (regexp.trim().length() == 0) {
                        // Empty regexp - delete it
                        LOG.debug("Deleting empty cleanup regexp #" + id);
                        fAos.delete(entity);
                    } else {
                        // A save happens only when something changed. The regexp text is compared
                        // directly, and the stored type name is compared as an enum, so a missing
                        // stored type always counts as a change.
                        if (entity.getRegexp() == null || !entity.getRegexp().equals(regexp)) {
                            changed = true;
                            entity.setRegexp(regexp);
                        }
                        if (entity.getCleanupType() == null || IJEMHDataTypes.CleanupType.valueOf(entity.getCleanupType()) != type) {
                            changed = true;
                            entity.setCleanupType(type.name());
                        }
                        if (changed) {
                            entity.save();
                        }
                    }
                }
                savedEntities.add(entity.getID());
            }
            // find any existing entity that was not submitted, delete it
            for (JEMHProjectCleanupRegexpEntity existingCleanupRegexp : existingCleanupRegexps) {
                if (!savedEntities.contains(existingCleanupRegexp.getID())) {
                    LOG.debug("Deleting unreferred cleanup exp: " + existingCleanupRegexp.getID());
                    fAos.delete(existingCleanupRegexp);
                }
            }
        }
    }

    // Same reconciliation as updateCleanups, but for body delimiter rows of the form
    // "id,useOnCreate,useOnComment|regexp". For example, "unsaved-3,true,false|^--$" creates a new
    // regexp used on create but not on comment. The flags are parsed with Boolean.parseBoolean, so
    // anything except "true" in any case reads as false.
    private void updateDelimiters(JEMHProjectMappingEntity projectConfig) {
        // Iterate through the existing regexps, if any, and update them
        // accordingly.
        JEMHProjectBodyDelimiterRegexpEntity[] existingDelimiterRegexps = projectConfig.getBodyDelimiterRegexps();

        if (fDelimiterRegexps == null || fDelimiterRegexps.length == 0) {
            // new config with no delimiter regexps or existing config with all regexps deleted from the client
            for (JEMHProjectBodyDelimiterRegexpEntity existingDelimiterRegexp : existingDelimiterRegexps) {
                fAos.delete(existingDelimiterRegexp);
            }
        } else {
            // track the ids of submitted entities so the rest can be deleted
            Set<Integer> savedEntities = new HashSet<>();

            for (String fDelimiterRegexp : fDelimiterRegexps) {
                // id,useOnCreate,useOnComment|regexp
                String working = decode(fDelimiterRegexp);
                int attribEndIdx = working.indexOf('|');
                String[] attribs = working.substring(0, attribEndIdx).split(",");
                String regexp = working.substring(attribEndIdx + 1);
                String id = attribs[0];
                boolean useOnCreate = Boolean.parseBoolean(attribs[1]);
                boolean useOnComment = Boolean.parseBoolean(attribs[2]);
                JEMHProjectBodyDelimiterRegexpEntity entity;
                if (id.startsWith("unsaved-")) {
                    // new regexp created client side
                    entity = fAos.createProjectMappingBodyDelimiterRegexp(regexp, useOnCreate, useOnComment);
                    entity.setProjectMapping(projectConfig);
                    entity.save();
                    savedEntities.add(entity.getID());
                } else {
                    // find existing entity
                    boolean changed = false;
                    entity = fAos.getProjectMappingBodyDelimiterRegexpById(Integer.valueOf(id));
                    if (regexp.trim().length() == 0) {
                        // Empty regexp - delete it
                        LOG.debug("Deleting empty delimited regexp #" + id);
                        fAos.delete(entity);
                    } else {
                        if (entity.getRegexp() == null || !entity.getRegexp().equals(regexp)) {
                            changed = true;
                            entity.setRegexp(regexp);
                        }
                        if (entity.isUseOnCreate() != useOnCreate) {
                            changed = true;
                            entity.setUseOnCreate(useOnCreate);
                        }
                        if (entity.isUseOnComment() != useOnComment) {
                            changed = true;
                            entity.setUseOnComment(useOnComment);
                        }
                        if (changed) {
                            entity.save();
                        }
                        savedEntities.add(entity.getID());
                    }
                }
            }
            // find any existing entity that was not submitted, delete it
            for (JEMHProjectBodyDelimiterRegexpEntity existingDelimiterRegexp : existingDelimiterRegexps) {
                if (!savedEntities.contains(existingDelimiterRegexp.getID())) {
                    LOG.debug("Deleting unreferred cleanup exp: " + existingDelimiterRegexp.getID());
                    fAos.delete(existingDelimiterRegexp);
                }
            }
        }
    }

    // Turns '+' into a space and %XX escapes into characters, so a literal plus sign in a regexp
    // survives only if the browser encoded it as %2B. UTF-8 is a charset every Java runtime must
    // support, and a malformed escape still throws IllegalArgumentException to the caller.
    private String decode(String escaped) {
        String unescaped = escaped;
        try {
            unescaped = URLDecoder.decode(escaped, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("Unsupported encoding: " + e.getLocalizedMessage(), e);
        }
        return unescaped;
    }

    private void updateEmailConfig(JEMHProjectEmailConfEntity emailConfig) {
        // Builds the precedence CSV from only the actions that were set. For example, bulk A and
        // list B with junk unset give "bulk=A,list=B", and nothing set stores null. The other
        // filter actions and header lists are copied as submitted, nulls included, and the entity
        // is saved directly rather than through the profile save.
        List<String> precedenceActions = new ArrayList<>();

        if (fPrecedenceBulkAction != null) {
            precedenceActions.add("bulk=" + fPrecedenceBulkAction);
        }

        if (fPrecedenceJunkAction != null) {
            precedenceActions.add("junk=" + fPrecedenceJunkAction);
        }

        if (fPrecedenceListAction != null) {
            precedenceActions.add("list=" + fPrecedenceListAction);
        }

        if (!precedenceActions.isEmpty()) {
            emailConfig.setPrecedenceActions(String.join(",", precedenceActions));
        } else {
            // Set the value to null explicitly if it's empty
            emailConfig.setPrecedenceActions(null);
        }

        emailConfig.setFingerprintAction(fFingerPrintAction);
        emailConfig.setXspamFlagAction(fXSpamAction);
        emailConfig.setArchivedIssueAction(fArchivedIssueAction);
        emailConfig.setForwardActionCustomHeaders(fForwardActionCustomHeaders);
        emailConfig.setDropActionCustomHeaders(fDropActionCustomHeaders);
        emailConfig.setDropGroupActionHeaders(fDropGroupActionCustomHeaders);
        emailConfig.setUpdated(new Timestamp(System.currentTimeMillis()));
        // Needs a logged-in user, whose key is recorded as the last editor.
        emailConfig.setUpdatedBy(this.getLoggedInUser().getKey());
        emailConfig.save();
    }

    private void clearAnyOtherDefaultMappingExcept(
            final JEMHProjectMappingEntity projectConfig) {
        // Any existing default should be untagged (not deleted)
        final JEMHProjectMappingEntity[] allProjectMappings = projectConfig
                .getConfiguration().getProjectMappings();
        // For every other mapping still flagged as default, its settings first fill the gaps in
        // the new default's email config. Then its default flag is removed and it is saved.
        for (final JEMHProjectMappingEntity aDefaultProjectMapping : allProjectMappings) {
            if (aDefaultProjectMapping.isDefault()
                    && (aDefaultProjectMapping.getID() != projectConfig.getID())) {
                final JEMHProjectMappingEntity oldDefaultProjectMapping = aDefaultProjectMapping;

                transferMissingFilterActions(projectConfig.getEmailConfig(),
                        oldDefaultProjectMapping.getEmailConfig());

                // If another mapping uses the old default's project key, the old default loses its
                // key. This keeps one non-default mapping per project key, which validateUpdate
                // also enforces.
                for (final JEMHProjectMappingEntity aProjectMapping : allProjectMappings) {
                    if (isProjectKeyEqual(oldDefaultProjectMapping,
                            aProjectMapping)) {
                        oldDefaultProjectMapping.setProjectKey(null);
                        break;
                    }
                }

                LOG.debug("Removing existing default tag from ProjectMapping "
                        + oldDefaultProjectMapping.getID());
                oldDefaultProjectMapping.setDefault(false);
                oldDefaultProjectMapping.save();
            }
        }
    }

    private void assignDefaultPrecedenceActionsIfNotSet(
            final JEMHProjectMappingEntity projectConfig) {
        // Makes sure the default mapping has every filter action set. Missing entries, or entries
        // stored as the text "null", become forward; for example "bulk=A" becomes
        // "bulk=A,junk=forward,list=forward". Without an email config, a new one is created with
        // every action set to forward.
        JEMHProjectEmailConfEntity emailConfig = projectConfig.getEmailConfig();

        if (emailConfig != null) {
            final String precedenceActions = emailConfig
                    .getPrecedenceActions();
            String precedenceBulkAction = EMHStringUtils
                    .getValueFromCSVKeyValue(precedenceActions, "bulk");
            String precedenceJunkAction = EMHStringUtils
                    .getValueFromCSVKeyValue(precedenceActions, "junk");
            String precedenceListAction = EMHStringUtils
                    .getValueFromCSVKeyValue(precedenceActions, "list");

            if (precedenceBulkAction == null || precedenceBulkAction.equalsIgnoreCase("null")) {
                precedenceBulkAction = "forward";
            }
            if (precedenceJunkAction == null || precedenceJunkAction.equalsIgnoreCase("null")) {
                precedenceJunkAction = "forward";
            }
            if (precedenceListAction == null || precedenceListAction.equalsIgnoreCase("null")) {
                precedenceListAction = "forward";
            }
            emailConfig.setPrecedenceActions(String.join(",", "bulk=" + precedenceBulkAction, "junk=" + precedenceJunkAction, "list=" + precedenceListAction));

            String fingerprintAction = emailConfig.getFingerprintAction();
            if (fingerprintAction == null || fingerprintAction.equalsIgnoreCase("null")) {
                fingerprintAction = IJEMHDataTypes.FingerprintHandlingActions.forward.name();
            }
            emailConfig.setFingerprintAction(fingerprintAction);

            String xspamFlagAction = emailConfig.getXspamFlagAction();
            if (xspamFlagAction == null || xspamFlagAction.equalsIgnoreCase("null")) {
                xspamFlagAction = IJEMHDataTypes.SpamHandling.forward.name();
            }
            emailConfig.setXspamFlagAction(xspamFlagAction);
        } else {
            emailConfig = fAos.createPMEmailConfig();
            emailConfig.setProjectMapping(projectConfig);
            emailConfig.setPrecedenceActions(String.join(",", "bulk=forward", "junk=forward", "list=forward"));
            emailConfig.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
            emailConfig.setXspamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
        }
        emailConfig.save();
    }

    private boolean isProjectKeyEqual(
            final JEMHProjectMappingEntity projectMapping1,
            final JEMHProjectMappingEntity projectMapping2) {

        // False for the same mapping or when either key is null. The comparison is case-sensitive,
        // unlike the duplicate-project check in validateUpdate.
        boolean result = false;
        if ((projectMapping1.getProjectKey() != null)
                && (projectMapping2.getProjectKey() != null)
                && (projectMapping1.getID() != projectMapping2.getID())
                && projectMapping1.getProjectKey().equals(
                projectMapping2.getProjectKey())) {

            result = true;
        }
        return result;
    }

    private void transferMissingFilterActions(JEMHProjectEmailConfEntity newDefConf, JEMHProjectEmailConfEntity oldDefConf) {
        // Does nothing unless both configs exist. Each precedence action keeps the new default's
        // value and takes the old one only when missing. For example, new "bulk=A" and old
        // "bulk=B,junk=C" give "bulk=A,junk=C,list=null", and
        // assignDefaultPrecedenceActionsIfNotSet, which updateIssue runs next, turns that "null"
        // into forward.
        if ((newDefConf != null) && (oldDefConf != null)) {

            final String newPrecedenceBulkAction = (this.getPrecedenceAction(newDefConf, "bulk") != null)
                    ? this.getPrecedenceAction(newDefConf, "bulk")
                    : this.getPrecedenceAction(oldDefConf, "bulk");
            final String newPrecedenceJunkAction = (this.getPrecedenceAction(newDefConf, "junk") != null)
                    ? this.getPrecedenceAction(newDefConf, "junk")
                    : this.getPrecedenceAction(oldDefConf, "junk");
            final String newPrecedenceListAction = (this.getPrecedenceAction(newDefConf, "list") != null)
                    ? this.getPrecedenceAction(newDefConf, "list")
                    : this.getPrecedenceAction(oldDefConf, "list");

            newDefConf.setPrecedenceActions(String.join(",",
                    "bulk="+newPrecedenceBulkAction,
                    "junk="+newPrecedenceJunkAction,
                    "list="+newPrecedenceListAction));

            // The spam flag, fingerprint and header settings follow the same rule: the new
            // default's value is kept, and the old one is taken only when the new one is null.
            newDefConf.setXspamFlagAction((newDefConf.getXspamFlagAction() != null) ? newDefConf.getXspamFlagAction() : oldDefConf.getXspamFlagAction());
            newDefConf.setFingerprintAction((newDefConf.getFingerprintAction() != null) ? newDefConf.getFingerprintAction() : oldDefConf.getFingerprintAction());
            newDefConf.setForwardActionCustomHeaders((newDefConf.getForwardActionCustomHeaders() != null) ? newDefConf.getForwardActionCustomHeaders() : oldDefConf.getForwardActionCustomHeaders());

            // dropAction
            newDefConf.setDropActionCustomHeaders((newDefConf.getDropActionCustomHeaders() != null) ? newDefConf.getDropActionCustomHeaders() : oldDefConf.getDropActionCustomHeaders());
            newDefConf.setDropGroupActionHeaders((newDefConf.getDropGroupActionHeaders() != null) ? newDefConf.getDropGroupActionHeaders() : oldDefConf.getDropGroupActionHeaders());

            newDefConf.save();
        }
    }

    public IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION[] getDuringOptions() {
        return IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.values();
    }

    // ------------------------------------------------------------------------
    // Rules proper
    // ------------------------------------------------------------------------

    private void deleteAllRulesFrom(JEMHProjectMappingEntity projectConfig) {
        // Removes every domain, group, keyword and script rule of the mapping when it becomes the
        // default. Workflow rules and custom field defaults attached directly to the mapping are
        // not touched here.
        final JEMHProjectGroupMappingEntity[] groupMappings = projectConfig.getProjectGroupMappings();
        final JEMHProjectDomainMappingEntity[] domainMappings = projectConfig.getProjectDomainMappings();
        final JEMHProjectKeywordMappingEntity[] keywordMappings = projectConfig.getProjectKeywordMappings();
        final JEMHProjectScriptMappingEntity[] scriptMappings = projectConfig.getProjectScriptMappings();

        for (final JEMHProjectGroupMappingEntity mapping : groupMappings) {
            this.fAos.delete(mapping);
        }
        for (final JEMHProjectDomainMappingEntity mapping : domainMappings) {
            this.fAos.delete(mapping);
        }
        for (final JEMHProjectKeywordMappingEntity mapping : keywordMappings) {
            this.fAos.delete(mapping);
        }
        for (final JEMHProjectScriptMappingEntity mapping : scriptMappings) {
            this.fAos.delete(mapping);
        }
    }

    private String cleanUpComponentCSV(String component) {
        // Returns null for blank input. Entries that extractMultipleValuesFrom yields as blank are
        // dropped; when none were dropped the original text is kept unchanged, otherwise the
        // remaining entries are joined again with toCSV.
        String ret = null;
        if ((component != null) && (component.trim().length() > 0)) {
            final String[] data = EMHStringUtils.extractMultipleValuesFrom(component);
            final List<String> validValues = new ArrayList<String>();
            for (final String datum : data) {
                if (datum.trim().length() > 0) {
                    validValues.add(datum);
                }
            }
            if (validValues.size() == data.length) {
                ret = component;
            } else {
                ret = EMHStringUtils.toCSV(validValues);
            }
        }
        return ret;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateGroupRule() {
        String retVal = null;

        // A group rule id is required. Validation runs against the project key of the rule's own
        // mapping, not the submitted key.
        if (this.fProjGroupRuleId == 0) {
            throw new IllegalStateException("projGroupRuleId not set");
        }

        final JEMHProjectGroupMappingEntity groupMapping = this.fAos.getProjectGroupMappingById(this.fProjGroupRuleId);
        final String targetProjectKey = groupMapping.getProjectConfig().getProjectKey();

        // Fall back to the stored group when none was submitted
        this.fProjectGroupMapping = (this.fProjectGroupMapping != null) ? this.fProjectGroupMapping : groupMapping.getGroup();
        this.validateUpdate(targetProjectKey);

        boolean hasErrors = this.getHasErrors();
        if (!hasErrors) {
            // A null section saves the rule's own settings, "issue" its issue defaults, and
            // "email" its email config, which is created first when missing.
            if (this.fMappingRuleSection == null) {
                retVal = this.updateGroupRuleConfiguration(groupMapping);

            } else if (this.fMappingRuleSection.contentEquals("issue")) {
                retVal = this.updateRuleIssue(groupMapping);

            } else if (this.fMappingRuleSection.contentEquals("email")) {
                final JEMHProjectEmailConfEntity ruleEmailConfig = groupMapping.getEmailConfig();

                if (ruleEmailConfig == null) {
                    final JEMHProjectEmailConfEntity emailConfig = this.fAos.createPMEmailConfig();
                    emailConfig.setGroupRule(groupMapping);
                    this.fAos.saveJEMHConfigEntity(emailConfig, this.fProfile);
                }

                retVal = this.updateRuleEmail(groupMapping);
            }

            // The section update may have added errors
            hasErrors = this.getHasErrors();
            if (!hasErrors) {
                groupMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                groupMapping.setUpdatedBy(this.getLoggedInUser().getKey());

                this.fAos.saveJEMHConfigEntity(groupMapping, this.fProfile);
            }
        }

        // On errors the rule beans are rebuilt so they can be shown again. The redirect below is
        // requested in both outcomes, and only the return value differs.
        if (hasErrors) {
            this.initRuleIds();
            this.fIsEdit = true;

            retVal = "success";
        }

        final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + this.fProjectConfigId
                + "&section=rules&ruleType=group" + ((this.fMappingRuleSection != null) ? "&ruleSec=" + this.fMappingRuleSection : "")
                + "&projGroupMapId=" + this.fProjGroupRuleId
                + "&atl_token=" + this.getFormToken();
        this.getRedirect(url);

        return retVal;
    }

    private String updateGroupRuleConfiguration(JEMHProjectGroupMappingEntity groupMapping) {
        // Rejects a missing or unknown group with a field error. Otherwise priority and sort index
        // are parsed with 0 as the fallback, so "abc" is logged and stored as 0, and the rule is
        // saved. Always returns "success", and callers check for errors again.
        boolean doContinue = true;
        if (this.fProjectGroupMapping == null) {
            this.addError("projectGroupMapping", "Field cannot be empty");
            doContinue = false;

        } else if (this.getUserManager().getGroup(this.fProjectGroupMapping) == null) {
            this.addError("projectGroupMapping", "The group (" + this.fProjectGroupMapping + ") could not be found");
            doContinue = false;
        }

        if (doContinue) {
            int rulePriority = 0;
            if (this.fRulePriorityStr != null) {
                try {
                    rulePriority = Integer.parseInt(this.fRulePriorityStr);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            groupMapping.setRulePriority(rulePriority);

            int sortIndex = 0;
            if (this.fSortIndex != null) {
                try {
                    sortIndex = Integer.parseInt(this.fSortIndex);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            groupMapping.setSortIndex(sortIndex);

            groupMapping.setSortIndex(sortIndex);

            groupMapping.setDescription(this.fRuleDescription);

            groupMapping.setGroup(this.fProjectGroupMapping);

            groupMapping.save();
        }

        return "success";
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateKeywordRule() {
        String retVal = null;

        // A keyword rule id is required, and validation uses the project key of the rule's own
        // mapping.
        if (this.fProjKeywordRuleId == 0) {
            throw new IllegalStateException("projKeywordRuleId not set");
        }

        final JEMHProjectKeywordMappingEntity mapping = this.fAos.getProjectKeywordMappingById(this.fProjKeywordRuleId);
        final String targetProjectKey = mapping.getProjectConfig().getProjectKey();
        this.validateUpdate(targetProjectKey);

        boolean hasErrors = this.getHasErrors();

        if (!hasErrors) {
            // The rule is loaded a second time for the writes; both objects come from the same id.
            final JEMHProjectKeywordMappingEntity keywordMapping = this.fAos.getProjectKeywordMappingById(this.fProjKeywordRuleId);

            if (this.fMappingRuleSection == null) {
                retVal = this.updateKeywordRuleConfiguration(keywordMapping);

            } else if (this.fMappingRuleSection.contentEquals("issue")) {
                retVal = this.updateRuleIssue(keywordMapping);

            } else if (this.fMappingRuleSection.contentEquals("email")) {
                final JEMHProjectEmailConfEntity ruleEmailConfig = mapping.getEmailConfig();

                if (ruleEmailConfig == null) {
                    final JEMHProjectEmailConfEntity emailConfig = this.fAos.createPMEmailConfig();
                    emailConfig.setKeywordRule(keywordMapping);
                    this.fAos.saveJEMHConfigEntity(emailConfig, this.fProfile);
                }

                retVal = this.updateRuleEmail(keywordMapping);
            }

            // The section update may have added errors
            hasErrors = this.getHasErrors();
            if (!hasErrors) {
                keywordMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                keywordMapping.setUpdatedBy(this.getLoggedInUser().getKey());

                this.fAos.saveJEMHConfigEntity(keywordMapping, this.fProfile);
            }
        }

        if (hasErrors) {
            this.initRuleIds();
            this.fIsEdit = true;

            retVal = "success";
        }

        final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + this.fProjectConfigId
                + "&section=rules&ruleType=keyword" + ((this.fMappingRuleSection != null) ? "&ruleSec=" + this.fMappingRuleSection : "")
                + "&projKeywordMapId=" + this.fProjKeywordRuleId
                + "&atl_token=" + this.getFormToken();
        this.getRedirect(url);

        return retVal;
    }

    private String updateKeywordRuleConfiguration(JEMHProjectKeywordMappingEntity keywordMapping) {
        // Keywords arrive lower-cased from setProjectKeywordMapping. When they are missing an
        // error is added and nothing is saved; priority and sort index fall back to 0 when they do
        // not parse.
        if (this.fKeywords == null) {
            this.addError("projectKeywordMapping", "Keywords field cannot be empty");

        } else {
            int rulePriority = 0;
            if (this.fRulePriorityStr != null) {
                try {
                    rulePriority = Integer.parseInt(this.fRulePriorityStr);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            keywordMapping.setRulePriority(rulePriority);

            int sortIndex = 0;
            if (this.fSortIndex != null) {
                try {
                    sortIndex = Integer.parseInt(this.fSortIndex);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            keywordMapping.setSortIndex(sortIndex);

            keywordMapping.setDescription(this.fRuleDescription);

            keywordMapping.setIncludeBody(this.fIncludeBodyInKeywordScan);
            keywordMapping.setKeywords(this.fKeywords);

            keywordMapping.save();
        }

        return "success";
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({RequestMethod.GET})
    public String doMoveUp() {
        // Moves one rule a step up within its own type by swapping sort indexes with the rule just
        // before it in ProjectMappingSorter order; for example, indexes 20 and 30 become 30 and
        // 20. When both share an index, the earlier rule is set to 10 if both were 0, otherwise
        // this rule gets its index plus 10. A rule already first is reset to 0.
        int configId = 0;
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                + "&section=project-mapping" + "&atl_token=" + this.getFormToken();

        boolean hasUpdated = false;
        if (this.fProjScriptRuleId > 0) {
            final JEMHProjectScriptMappingEntity mapping = this.fAos.getProjectScriptMappingById(this.fProjScriptRuleId);
            configId = mapping.getProjectConfig().getID();
            // Siblings come from the rule's own mapping, sorted by ProjectMappingSorter, so the
            // entry at i-1 is this rule's neighbour in that order.
            final JEMHProjectScriptMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectScriptMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=script"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjScriptRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();

                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }

                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }

        } else if (this.fProjDomainRuleId > 0) {
            final JEMHProjectDomainMappingEntity mapping = this.fAos.getProjectDomainMappingById(this.fProjDomainRuleId);
            configId = mapping.getProjectConfig().getID();
            final JEMHProjectDomainMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectDomainMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=domain"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjDomainRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();
                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }
                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        } else if (this.fProjGroupRuleId > 0) {
            final JEMHProjectGroupMappingEntity mapping = this.fAos.getProjectGroupMappingById(this.fProjGroupRuleId);
            configId = mapping.getProjectConfig().getID();
            final JEMHProjectGroupMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectGroupMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=group"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjGroupRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();
                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }
                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        } else if (this.fProjKeywordRuleId > 0) {
            final JEMHProjectKeywordMappingEntity mapping = this.fAos.getProjectKeywordMappingById(this.fProjKeywordRuleId);
            configId = mapping.getProjectConfig().getID();
            final JEMHProjectKeywordMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectKeywordMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=keyword"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjKeywordRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();
                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }
                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }

        // The profile-level save runs only when an index changed; the redirect happens either way,
        // using the fallback URL when no rule id was set.
        if (hasUpdated) {
            this.fAos.saveJEMHConfigEntity(null, this.fProfile);
        }
        this.getRedirect(url);

        return null;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({ RequestMethod.GET })
    public String doMoveDown()
    {
        // /////////////
        // Move down only ever looks at one kind of rule. Afterwards,
        // redirect back to the rule list

        // Fallback redirect when no rule id is set
        int configId = 0;
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                + "&section=project-mapping&atl_token=" + getFormToken();
        boolean hasUpdated = false;

        // Mirror of doMoveUp towards the next rule. Distinct indexes are swapped, equal zero
        // indexes give this rule 10, equal non-zero ones give it its index plus 10, and the last
        // rule gains 1000, so a last rule at 40 goes to 1040.
        if (fProjScriptRuleId > 0)
        {
            // Move the script rule down
            JEMHProjectScriptMappingEntity mapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectScriptMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectScriptMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=script&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++)
            {
                if (allMappings[i].getID() == fProjScriptRuleId)
                {
                    if ((i + 1) < allMappings.length)
                    {
                        int upIndex = allMappings[i + 1].getSortIndex();
                        int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex)
                        {
                            // Potential conflict; sort-index values are not
                            // unique
                            if (upIndex == 0)
                            {
                                // Both at zero: give this rule a non-zero index
                                mapping.setSortIndex(10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            else
                            {
                                // Push this rule below its neighbour
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            // Leaves the scan as soon as the tie is resolved, which skips the swap
                            // below.
                            break;
                        }

                        allMappings[i + 1].setSortIndex(nowIndex);
                        allMappings[i + 1].save();
                        mapping.setSortIndex(upIndex);
                        mapping.save();
                        hasUpdated = true;
                        break;
                    }
                    else
                    {
                        // Last rule: push it further down
                        mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }
        else if (fProjDomainRuleId > 0)
        {
            // Move the domain rule down
            JEMHProjectDomainMappingEntity mapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectDomainMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectDomainMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=domain&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++)
            {
                if (allMappings[i].getID() == fProjDomainRuleId)
                {
                    if ((i + 1) < allMappings.length)
                    {
                        int upIndex = allMappings[i + 1].getSortIndex();
                        int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex)
                        {
                            // Potential conflict; sort-index values are not
                            // unique
                            if (upIndex == 0)
                            {
                                // Both at zero: give this rule a non-zero index
                                mapping.setSortIndex(10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            else
                            {
                                // Push this rule below its neighbour
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            break;
                        }

                        allMappings[i + 1].setSortIndex(nowIndex);
                        allMappings[i + 1].save();
                        mapping.setSortIndex(upIndex);
                        mapping.save();
                        hasUpdated = true;
                        break;
                    }
                    else
                    {
                        // Last rule: push it further down
                        mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }
        else if (fProjGroupRuleId > 0)
        {
            JEMHProjectGroupMappingEntity mapping = fAos
                    .getProjectGroupMappingById(fProjGroupRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectGroupMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig()
                    .getProjectGroupMappings());

            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=group&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++)
            {
                if (allMappings[i].getID() == fProjGroupRuleId)
                {
                    if ((i + 1) < allMappings.length)
                    {
                        int upIndex = allMappings[i + 1].getSortIndex();
                        int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex)
                        {
                            // Potential conflict; sort-index values are not
                            // unique
                            if (upIndex == 0)
                            {
                                // Both at zero: give this rule a non-zero index
                                mapping.setSortIndex(10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            else
                            {
                                // Push this rule below its neighbour
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            break;
                        }

                        allMappings[i + 1].setSortIndex(nowIndex);
                        allMappings[i + 1].save();
                        mapping.setSortIndex(upIndex);
                        mapping.save();
                        hasUpdated = true;
                        break;
                    }
                    else
                    {
                        // Last rule: push it further down
                        mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }
        else if (fProjKeywordRuleId > 0)
        {
            JEMHProjectKeywordMappingEntity mapping = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectKeywordMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectKeywordMappings()); url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId + "&section=rules&ruleType=keyword&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
            	if (allMappings[i].getID() == fProjKeywordRuleId) {
            		if ((i + 1) < allMappings.length) {
            			int upIndex = allMappings[i + 1].getSortIndex();
            			int nowIndex = mapping.getSortIndex();
            			if (upIndex == nowIndex) {
            				// Potential conflict; sort-index values are not unique
            				if (upIndex == 0) {
            					// Both at zero: give this rule a non-zero index
            					mapping.setSortIndex(10);
            					mapping.save();
            					hasUpdated = true;
            				}
            				else {
            					// Push this rule below its neighbour
            					mapping.setSortIndex(nowIndex + 10);
            					mapping.save();
            					hasUpdated = true;
            				}
            				break;
            			}

            			allMappings[i + 1].setSortIndex(nowIndex);
            			allMappings[i + 1].save();
            			mapping.setSortIndex(upIndex);
            			mapping.save();
            			hasUpdated = true;
            			break;
            		}
            		else {
            			// Last rule: push it further down
            			mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
            			mapping.save();
            			hasUpdated = true;
            		}
            		break;
            	}
            }
        }

        if (hasUpdated)
        {
            fAos.saveJEMHConfigEntity(null, fProfile);
        }
        this.getRedirect(url);
        return null;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({ RequestMethod.POST })
    public String doUpdateScriptRule()
    {
        String retVal = null;
        // A script rule id is required, and validation uses the project key of the rule's own
        // mapping.
        if (fProjScriptRuleId == 0) {
            throw new IllegalStateException("projScriptRuleId not set");
        }

        JEMHProjectScriptMappingEntity scriptMapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
        String targetProjectKey = scriptMapping.getProjectConfig().getProjectKey();
        validateUpdate(targetProjectKey);

        boolean hasErrors = getHasErrors();
        if (!hasErrors) {
            if (fMappingRuleSection == null) {
                retVal = updateScriptRuleConfiguration(scriptMapping);
            }
            else if (fMappingRuleSection.contentEquals("issue")) {
                // For script rules the issue section also stores the auto-join group settings,
                // which updateRuleIssue does not write.
                retVal = updateRuleIssue(scriptMapping);
                scriptMapping.setAutoJoinGroups(fAutoJoinGroups);
                scriptMapping.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);
                scriptMapping.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
                scriptMapping.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);
            }
            else if (fMappingRuleSection.contentEquals("email")) {
                JEMHProjectEmailConfEntity ruleEmailConfig = scriptMapping.getEmailConfig();
                if (ruleEmailConfig == null) {
                    JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
                    emailConfig.setScriptRule(scriptMapping);
                    fAos.saveJEMHConfigEntity(emailConfig, fProfile);
                }

                retVal = updateRuleEmail(scriptMapping);
            }

            hasErrors = getHasErrors();
            if (!hasErrors) {
                if (scriptMapping.getEmailConfig() != null) {
                    LOG.error("TODO fixme");
                }

                scriptMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                scriptMapping.setUpdatedBy(getLoggedInUser().getKey());
                fAos.saveJEMHConfigEntity(scriptMapping, fProfile);
            }
        }

        if (hasErrors) {
            initRuleIds();
            // retVal will be null from validation. Setting it to new value for
            // struts processing.
            fIsEdit = true;
            retVal = SUCCESS;
        }
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId + "&section=rules&ruleType=script" + (fMappingRuleSection != null ? "&ruleSec=" + fMappingRuleSection : "") + "&projScriptMapId=" + fProjScriptRuleId + "&atl_token=" + getFormToken();
        this.getRedirect(url);
        return retVal;

    }
    
    private String updateScriptRuleConfiguration(JEMHProjectScriptMappingEntity scriptMapping) {
        
        // Script, engine and language must all be non-null, checked in that order with at most one
        // error. An empty language or engine, such as setScriptLanguage leaves when no engine
        // suffix is given, is stored as null.
        boolean doContinue = true;

        {
            // Script, engine and language must all be present
            if (fScript == null) {
                addError("projectScriptMapping", "Script field cannot be empty");
                doContinue = false;
            }
            else if (fScriptEngine == null) {
                addError("projectScriptMapping", "Script Engine field cannot be empty");
                doContinue = false;
            }
            else if (fScriptLanguage == null) {
                addError("projectScriptMapping", "Script Language field cannot be empty");
                doContinue = false;
            }


            if (doContinue) {
                int rulePriority = 0;
                if (fRulePriorityStr != null) {
                    try {
                        rulePriority = Integer.parseInt(fRulePriorityStr);
                    }
                    catch (NumberFormatException nfe) {
                        LOG.info(nfe);
                    }
                }
                scriptMapping.setRulePriority(rulePriority);

                int sortIndex = 0;
                if (fSortIndex != null) {
                    try {
                        sortIndex = Integer.parseInt(fSortIndex);
                    }
                    catch (NumberFormatException nfe) {
                        LOG.info(nfe);
                    }
                }
                scriptMapping.setSortIndex(sortIndex);
                scriptMapping.setDescription(fRuleDescription);
                scriptMapping.setScript(fScript);

                if (fScriptLanguage.equalsIgnoreCase("")) {
                    scriptMapping.setLanguage(null);
                }
                else {
                    scriptMapping.setLanguage(fScriptLanguage);
                }

                if (fScriptEngine.equalsIgnoreCase("")) {
                    scriptMapping.setEngine(null);
                }
                else {
                    scriptMapping.setEngine(fScriptEngine);
                }

                scriptMapping.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
                scriptMapping.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);
                scriptMapping.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);

                scriptMapping.save();
            }
        }
        
        return SUCCESS;
    }


    /**
     *
     * Method used to check if group rule key already exists.
     *
     * @param groupBean
     * @return true if another rule uses the same group
     */
    public boolean groupRuleHasDuplicateKey(ProjectGroupMappingBean groupBean)
    {
        // Reads fProjectConfigBeanForEdit, so a mapping must be loaded. The group comparison is
        // case-sensitive, and the bean's own rule id is excluded.
        List<ProjectGroupMappingBean> groupMappings = fProjectConfigBeanForEdit.getProjectGroupMappings();
        for (ProjectGroupMappingBean eachDomainBean : groupMappings)
        {
            // The same key on the rule itself is not a duplicate
            if (eachDomainBean.getGroup().equals(groupBean.getGroup()) && eachDomainBean.getRuleId() != groupBean.getRuleId()) return true;
        }
        return false;
    }

    /**
     *
     * Method used to check if keyword rule key already exists.
     *
     * @param keywordBean
     * @return true if another rule uses the same keywords
     */
    public boolean keywordRuleHasDuplicateKey(ProjectKeywordMappingBean keywordBean)
    {
        // Reads fProjectConfigBeanForEdit. The keyword comparison is exact, and the bean's own
        // rule id is excluded.
        List<ProjectKeywordMappingBean> keywordMappings = fProjectConfigBeanForEdit.getProjectKeywordMappings();
        for (ProjectKeywordMappingBean eachKeywordBean : keywordMappings)
        {
            // The same key on the rule itself is not a duplicate
            if (eachKeywordBean.getKeywords().equals(keywordBean.getKeywords()) && eachKeywordBean.getRuleId() != keywordBean.getRuleId()) return true;
        }
        return false;
    }

    /**
     *
     * Method used to check if domain rule key already exists.
     *
     * @param domainBean
     * @return true if another rule uses the same domain regexp
     */
    public boolean domainRuleHasDuplicateKey(ProjectDomainMappingBean domainBean)
    {
        // Reads fProjectConfigBeanForEdit. The regexp text is compared exactly, not by what it
        // matches, and the bean's own rule id is excluded.
        List<ProjectDomainMappingBean> domainMappings = fProjectConfigBeanForEdit.getProjectDomainMappings();
        for (ProjectDomainMappingBean eachDomainBean : domainMappings)
        {
            // The same key on the rule itself is not a duplicate
            if (eachDomainBean.getDomainRegexp().equals(domainBean.getDomainRegexp()) && eachDomainBean.getRuleId() != domainBean.getRuleId()) return true;
        }
        return false;
    }

    /**
     *
     * Checks if Domain Rule already exists with same Name.
     *
     * @return true if another rule has the same domain regexp or the domain
     *         regexp is empty while rules exist; an error is added in both cases
     */
    public boolean checkRuleNameDoesntExist()
    {
        // Checks only when the mapping already has domain rules. A missing submitted regexp is an
        // error; otherwise the first other rule with exactly the same regexp adds an error.
        // Returns true in both error cases.
        boolean exists = false;

        if (fProjectConfigBeanForEdit.getProjectDomainMappings() != null && !fProjectConfigBeanForEdit.getProjectDomainMappings().isEmpty())
        {
            if (fProjectDomainMapping == null || fProjectDomainMapping.isEmpty())
            {
                addError("projectDomainMapping", fProjectDomainMappingErrorMessage);
                return true;
            }
            List<ProjectDomainMappingBean> domainMappings = fProjectConfigBeanForEdit.getProjectDomainMappings();
            for (ProjectDomainMappingBean domainRegex : domainMappings)
            {

                if (domainRegex.getDomainRegexp().equals(fProjectDomainMapping) && domainRegex.getRuleId() != fProjDomainRuleId)
                {
                    addError("projectDomainMapping", "There is already a Domain Mapping with the same Email Domain Rules: \"" + fProjectDomainMapping + "\"");

                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({ RequestMethod.POST })
    public String doUpdateDomainRule()
    {
        String retVal = null;
        // A domain rule id is required, and validation uses the project key of the rule's own
        // mapping.
        if (fProjDomainRuleId == 0) {
            throw new IllegalStateException("projDomainRuleId not set");
        }

        JEMHProjectDomainMappingEntity mapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);
        String targetProjectKey = mapping.getProjectConfig().getProjectKey();
        validateUpdate(targetProjectKey);

        boolean hasErrors = getHasErrors();

        if (!hasErrors) {
            JEMHProjectDomainMappingEntity domainMapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);

            if (fMappingRuleSection == null) {
                retVal = updateDomainRuleConfiguration(domainMapping);
            }
            else if (fMappingRuleSection.contentEquals("issue")) {
                // For domain rules the issue section also stores the auto-join group settings.
                retVal = updateRuleIssue(domainMapping);
                domainMapping.setAutoJoinGroups(fAutoJoinGroups);
                domainMapping.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
                domainMapping.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);
                domainMapping.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);
            }
            else if (fMappingRuleSection.contentEquals("email")) {
                JEMHProjectEmailConfEntity ruleEmailConfig = mapping.getEmailConfig();
                if (ruleEmailConfig == null) {
                    JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
                    emailConfig.setDomainRule(domainMapping);
                    fAos.saveJEMHConfigEntity(emailConfig, fProfile);
                }

                retVal = updateRuleEmail(domainMapping);
            }
            else if (fMappingRuleSection.contentEquals("cfDefaults")) {
            }

            hasErrors = getHasErrors();

            if (!hasErrors) {
                domainMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                domainMapping.setUpdatedBy(getLoggedInUser().getKey());
                fAos.saveJEMHConfigEntity(domainMapping, fProfile);
            }
        }

        if (hasErrors) {
            initRuleIds();
            // retVal will be null from validation. Setting it to new value for
            // struts processing.
            fIsEdit = true;
            retVal = SUCCESS;
        }
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId + "&section=rules&ruleType=domain" + (fMappingRuleSection != null ? "&ruleSec=" + fMappingRuleSection : "") + "&projDomainMapId=" + fProjDomainRuleId + "&atl_token=" + getFormToken();
        this.getRedirect(url);
        return retVal;
    }

    private String updateDomainRuleConfiguration(JEMHProjectDomainMappingEntity domainMapping) {
        // Stores priority and sort index with fallbacks of 0, plus the description, regexp and
        // addressee flag. validateUpdate has already compiled the regexp.
        int rulePriority = 0;
        if (fRulePriorityStr != null) {
            try {
                rulePriority = Integer.parseInt(fRulePriorityStr);
            }
            catch (NumberFormatException nfe) {
                LOG.info(nfe);
            }
        }
        domainMapping.setRulePriority(rulePriority);

        int sortIndex = 0;
        if (fSortIndex != null) {
            try {
                sortIndex = Integer.parseInt(fSortIndex);
            }
            catch (NumberFormatException nfe) {
                LOG.info(nfe);
            }
        }
        domainMapping.setSortIndex(sortIndex);
        domainMapping.setDescription(fRuleDescription);
        domainMapping.setDomainRegexp(fProjectDomainMapping);
        domainMapping.setAddressee(fAddressee);

        domainMapping.save();
        return SUCCESS;

    }

   private String updateRuleIssue(final IJEMHMetaProjectMappingRule pRuleMapping )
   {
      // Copies the shared issue defaults onto any rule type through the common interface. The
      // component is stored as submitted here, without the blank-entry cleanup that updateIssue
      // applies.
      pRuleMapping.setComponent( fComponent );
      pRuleMapping.setIssueType( fIssueType );
      pRuleMapping.setPriority( fPriority );
      pRuleMapping.setAffectsVersion( fAffectsVersion );
      pRuleMapping.setFixForVersion( fFixForVersion );
      pRuleMapping.setLabels( fLabels );

      //* resolve the REPORTER to a user key
      final ApplicationUser user = fUserManager.getUserByName( fReporter );

      if ( user != null )
      {
         pRuleMapping.setReporter( user.getKey() );
      }
      else if ( fReporter == null )
      {
         pRuleMapping.setReporter( null );
      }

      //* resolve the ASSIGNEE to a user key
      final ApplicationUser repUser = fUserManager.getUserByName( fAssignee );

      if ( repUser != null )
      {
         pRuleMapping.setAssignee( repUser.getKey() );
      }
      else if ( fAssignee == null )
      {
         pRuleMapping.setAssignee( null );
      }

      final List<String> allWatchers = new ArrayList<>();
      String allWatcherKeys = null;

      if ( fWatchers != null )
      {
         final String [] split = fWatchers.split( "," );

         for ( String s : split )
         {
            s = s.trim();

            final ApplicationUser watcherUser = fUserManager.getUserByName( s );

            if ( watcherUser != null )
            {
               allWatchers.add( watcherUser.getKey() );
            }
         }

         allWatcherKeys = String.join( ",", allWatchers );
      }

      pRuleMapping.setWatchers( allWatcherKeys );


      pRuleMapping.setSecurityLevel( fSecurityLevel );
      pRuleMapping.setViewableBy( fViewableBy );


      return "success";
   }

   private String updateRuleEmail(IJEMHMetaProjectMappingRule pRuleMapping)
   {
      // Updates the email config only when the rule already has one; the callers create it first
      // when it is missing.
      String retVal = null;
      if ( pRuleMapping.getEmailConfig() != null )
      {
         updateEmailConfig( pRuleMapping.getEmailConfig() );
      }
      return retVal;
   }

   private void validateUpdate( final String pProjectKey )
   {
      // Collects a field error for every bad value instead of stopping at the first; only the
      // duplicate-project check returns at once. The project found from pProjectKey by name or key
      // enables the project-specific checks for reporter and assignee permissions, components,
      // issue type and versions, and those checks are skipped when it cannot be resolved. The
      // domain regexp is required only on the domain rule's main settings page.
      if ( fProjDomainRuleId > 0 && fMappingRuleSection == null )
      {
         if ( fProjectDomainMapping != null && !fProjectDomainMapping.isEmpty() )
         {
            checkRuleNameDoesntExist();
         }
         else
         {
            addError( "projectDomainMapping", fProjectDomainMappingErrorMessage );
         }
      }

      // Group rule requests must name a group that exists.
      if ( fProjGroupRuleId > 0 )
      {
         if ( fProjectGroupMapping == null )
         {
            addError( "projectGroupMapping", "No group was set" );
         }
         else
         {
            final Group group = getUserManager().getGroup( fProjectGroupMapping );

            if ( group == null )
            {
               addError( "projectGroupMapping", "The group (" + fProjectGroupMapping + ") could not be found" );
            }
         }
      }

      // Rule priority must parse as an int of 0 or more, so both "-1" and "x" add an error.
      if ( fRulePriorityStr != null )
      {
         try
         {
            final int i = Integer.parseInt( fRulePriorityStr );

            if ( i < 0 )
            {
               addError( "rulePriority", "The rulePriority (" + fRulePriorityStr + ") must be 0 or higher" );
            }
         }
         catch ( final NumberFormatException nfe )
         {
               addError( "rulePriority", "The rulePriority (" + fRulePriorityStr + ") is not a valid number" );
         }
      }

      Project p = null;

      // A missing project key is an error except for the default mapping, which may have none.
      if ( pProjectKey == null )
      {
         if ( !fIsDefaultMapping )
         {
            addError( "project", "Project cannot be found (by name or KEY): " + fProjectKey );
            addErrorMessage( "No project key was defined, this is mandatory for a Project Mapping!" );
         }
      }
      else
      {

         p = fJiraDataHelper.getProjectByNameOrKey(pProjectKey);
      }

      if ( p != null )
      {
         // The reporter must exist and have the create-issue permission in the project; the check
         // is skipped for the default mapping.
         final boolean filtering = fReporter != null;

         if ( filtering && !fIsDefaultMapping)
         {
            final ApplicationUser u = getUserManager().getUserByName( fReporter );

            if ( u == null )
            {
               addError( "reporter", "The reporter (" + fReporter + ") could not be found" );
            }
            else
            {
               final boolean canCreate = ComponentAccessor.getPermissionManager().hasPermission( ProjectPermissions.CREATE_ISSUES, p, u );

               if ( !canCreate )
               {
                  addError( "reporter", "The reporter user [" + fReporter + "] requires that CREATE_ISSUE privilege for project ["+fProjectKey+"]." );
               }
            }
         }
      }
      // An assignee written as "$reporter" is a placeholder and is not checked. Any other assignee
      // must exist, and outside the default mapping must be assignable in the project.
      if ( fAssignee != null && !fAssignee.equalsIgnoreCase( "$" + IJEMHDataTypes.VARIABLE_REPLACEMENTS.reporter.name() ) )
      {
         final ApplicationUser user = getUserManager().getUserByName( fAssignee );

         if ( user == null )
         {
            addError( "assignee", "The assignee (" + fAssignee + ") could not be found" );
         }
         else
         {
            if ( !fIsDefaultMapping && p != null )
            {
               final boolean isAssignable = ComponentAccessor.getPermissionManager().hasPermission( ProjectPermissions.ASSIGNABLE_USER, p, user );

               if ( !isAssignable )
               {
                  addError( "assignee", "The assignee user [" + fAssignee + "] requires the ASSIGNABLE_USER privilege for project ["+fProjectKey+"]." );
               }
            }
         }
      }

      // Each comma-separated watcher must resolve after trimming; the error shows the untrimmed
      // entry.
      if ( fWatchers != null )
      {
         final String [] split = fWatchers.split( "," );

         for ( final String s : split )
         {
            final String aUser = s.trim();

            final ApplicationUser user = getUserManager().getUserByName( aUser );

            if ( user == null )
            {
               addError( "watchers", "The user (" + s + ") could not be found" );
            }
         }
      }

      if ( p != null )
      {
         if ( !fIsDefaultMapping )
         {
            // Another non-default mapping with the same key, compared ignoring case, blocks the
            // update and ends validation. fProfile must be loaded.
            final JEMHProjectMappingEntity [] projectMappings = fProfile.getConfiguration().getProjectMappings();

            for ( final JEMHProjectMappingEntity aConfig : projectMappings )
            {
               if ( fProjectKey != null && aConfig.getProjectKey() != null && aConfig.getProjectKey().equalsIgnoreCase( fProjectKey ) && aConfig.getID() != fProjectConfigId && !aConfig.isDefault() )
               {
                  addError( "project", "This update cannot be completed, a mapping for the project (" + fProjectKey + ") already exists." );
                  return;
               }
            }
         }
         // Components may be given by name, ignoring case, or by numeric id. The error lists the
         // project's components, or "n/a" when it has none.
         if ( fComponent != null && fComponent.trim().length() > 0 )
         {
            final Collection<ProjectComponent> pci = p.getProjectComponents();

            final String [] components = EMHStringUtils.extractMultipleValuesFrom( fComponent );

            for ( final String component : components )
            {
               if ( component.trim().length() != 0 )
               {
                  ProjectComponent match = null;

                  for ( final ProjectComponent aComponent : pci )
                  {
                     if ( aComponent.getName().equalsIgnoreCase( component ) )
                     {
                        match = aComponent;
                        break;
                     }
                     //* also accept the component id
                     if ( (""+aComponent.getId()).equals( component ) )
                     {
                        match = aComponent;
                        break;
                     }
                  }

                  if ( match == null )
                  {
                     String choices = EMHStringUtils.toCSV( pci );

                     if ( choices.length() == 0 )
                     {
                        choices = "n/a";
                     }

                     addError( "component", "The component (" + component + ") is not a valid Component (ID or Name) for the defaultProject (" + p.getKey() + "), choices are: " + choices );
                  }
               }
            }

         }
         // The issue type is matched by name, ignoring case, against the project's issue types.
         if ( this.fIssueType != null )
         {
            final Collection<IssueType> issueTypes = p.getIssueTypes();
            boolean matched = false;

            for ( IssueType aType : issueTypes )
            {
               if ( aType.getName().equalsIgnoreCase( this.fIssueType ) )
               {
                  matched = true;
                  break;
               }
            }

            if ( !matched )
            {
               addError( "issueType", "The issueType (" + this.fIssueType + ") is not valid for project [" + p.getKey() + "]" );
            }
         }

         // Versions are looked up by name within the project through the data helper; a null
         // result means not found.
         if ( this.fAffectsVersion != null )
         {
            Version v = fJiraDataHelper.getVersion( p.getKey(), fAffectsVersion );

            if ( v == null )
            {
               this.addError( "affectsVersion", "The affectsVersion (" + this.fAffectsVersion + ") is not valid for project [" + p.getKey() + "]" );
            }
         }

         if ( this.fFixForVersion != null )
         {
            final Version v = fJiraDataHelper.getVersion( p.getKey(), fFixForVersion );

            if ( v == null )
            {
               this.addError( "fixForVersion", "The fixForVersion (" + this.fFixForVersion + ") is not valid for project [" + p.getKey() + "]" );
            }
         }
      }


      // The group custom field must exist, by name or id, and be a multi-group field type.
      if ( fJoinGroupToCustomField != null )
      {
         final CustomField cf = fJiraDataHelper.getCustomFieldByNameOrId( fJoinGroupToCustomField );

         if ( cf == null )
         {
            addError( "joinGroupToCustomField", "The custom field (" + fJoinGroupToCustomField + ") could not be found." );
         }
         else
         {
            final CustomFieldType type = cf.getCustomFieldType();

            if ( !( type instanceof MultiGroupCFType ) )
            {
               addError( "joinGroupToCustomField", "The custom field (" + fJoinGroupToCustomField + ") must be a MultiGroupCFType, but is: " + type.getName() );
            }
         }
      }


      // Adding a group to a role needs the profile's privileged user, who must exist and find the
      // role by name without errors.
      if ( fAddGroupToRole != null && p != null )
      {
         String privilegedUser = this.fProfile.getConfiguration().getPrivilegedUser();

         if ( privilegedUser != null )
         {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            final ApplicationUser privUser = ComponentAccessor.getUserManager().getUserByKey( privilegedUser );

            if ( privUser != null )
            {

               final  ProjectRoleService projectRoleService = ComponentAccessor.getComponent(ProjectRoleService.class);

               final ProjectRole r = projectRoleService.getProjectRoleByName( privUser, fAddGroupToRole, errorCollection );

               if ( errorCollection.hasAnyErrors() || r == null )
               {
                  addError( "addGroupToUserRole", "The addGroupToUserRole field specified role [" + this.fAddGroupToRole + "] could not be found." );
               }

            }
            else
            {
               addError( "addGroupToUserRole", "The addGroupToUserRole field requires elevated privileges.  The user [" + privilegedUser + "] is set but cannot be found.  Please update the privilegedUser in the Security Section." );
            }

         }
         else
         {
            addError( "addGroupToUserRole", "The addGroupToUserRole field requires elevated privileges, please set the privilegedUser in the Security Section." );
         }
      }

      // Security level names are matched exactly against the levels the privileged user can see in
      // the project. A null list, such as with no privileged user or an unresolved project, is
      // reported as its own error.
      if ( fSecurityLevel != null )
      {
         final ApplicationUser privilegedUser = fAccessor.getUserManager().getUserByKey( fProfile.getConfiguration().getPrivilegedUser() );
         final List<IssueSecurityLevel> securityLevels = getSecurityLevelsForProject( privilegedUser, pProjectKey );
         boolean matched = false;

         if ( securityLevels != null )
         {
            for ( final IssueSecurityLevel issueSecurityLevel : securityLevels )
            {
               if ( issueSecurityLevel.getName().equals( fSecurityLevel ) )
               {
                  matched = true;
                  break;
               }
            }

            if ( !matched )
            {
               addError( "securityLevel", "The security level specified (" + fSecurityLevel + ") cannot be found for project [" + pProjectKey + "] in the context of privileged user [" + privilegedUser +"]" );
            }
         }
         else
         {
            addError( "securityLevel", "NO security levels can be found for project [" + pProjectKey + "] in the context of privileged user [" + privilegedUser +"]" );
         }
   }

      //* check viewableBy
      if ( fViewableBy!=null )
      {
         // viewableBy may be a project role, found by exact lookup and then by name ignoring case,
         // or a group. When it is neither, the error lists the known roles.
         String groupLevel = null;

         final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponentOfType( ProjectRoleManager.class );
         ProjectRole role = projectRoleManager.getProjectRole( this.fViewableBy );
         final Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles();

         if ( role == null )
         {
            //* fall back to a case insensitive match on the role name
            for ( final ProjectRole projectRole : projectRoles )
            {
               if ( projectRole.getName().equalsIgnoreCase( fViewableBy ) )
               {
                  role = projectRole;
                  break;
               }
            }
         }

         if ( role == null )
         {
            final Group aGroup = fAccessor.getGroupManager().getGroup( this.fViewableBy );

            //* This is a group, we're good
            if ( aGroup != null )
            {
               groupLevel = this.fViewableBy;
            }
            else
            {
               LOG.debug( "validate() ViewableBy, the given comment viewable value [" + this.fViewableBy + "] was not resolvable to a group" );
            }
         }

         if ( role == null && groupLevel == null )
         {
            this.addError( "viewableBy", "The given viewableBy value [" + this.fViewableBy + "] did not match either a [" + fProjectKey + "] project role or a group.  Known roles in the project are: " + EMHStringUtils.toCSV( projectRoles ) );
         }
      }


      // Every comma-separated auto-join group must exist after trimming.
      if ( fAutoJoinGroups != null )
      {
         final String [] split = fAutoJoinGroups.split( "," );
         final GroupManager gm = fAccessor.getGroupManager();

         for ( String s : split )
         {
            s = s.trim();
            final Group g = gm.getGroup( s );

            if ( g == null )
            {
               addError( "autoJoinGroups", "Group not found: " + s );
            }
         }
      }

      // Precedence actions must be values that MessageFilterActionValue knows.
      if ( fPrecedenceBulkAction != null && !isValidPrecedenceAction( fPrecedenceBulkAction ) )
      {
         addError( "precedenceBulkAction", "Not valid action: " + fPrecedenceBulkAction );
      }

      if ( fPrecedenceJunkAction != null && !isValidPrecedenceAction( fPrecedenceJunkAction ) )
      {
         addError( "precedenceJunkAction", "Not valid action: " + fPrecedenceJunkAction );
      }

      if ( fPrecedenceListAction != null && !isValidPrecedenceAction( fPrecedenceListAction ) )
      {
         addError( "precedenceListAction", "Not valid action: " + fPrecedenceListAction );
      }

      if ( fXSpamAction != null && IJEMHDataTypes.SpamHandling.valueOf( fXSpamAction ) == null)
      {
         addError( "spamAction", "Not valid action: " + fXSpamAction );
      }

      if ( fFingerPrintAction != null && IJEMHDataTypes.FingerprintHandlingActions.valueOf( fFingerPrintAction ) == null)
      {
         addError( "fingerprintAction", "Not valid action: " + fFingerPrintAction );
      }

      if ( fArchivedIssueAction != null && IJEMHDataTypes.ArchivedIssueHandlingActions.valueOf( fArchivedIssueAction ) == null)
      {
         addError( "archivedIssueAction", "Not valid action: " + fArchivedIssueAction );
      }

      // The domain regexp must compile with java.util.regex, and the syntax message is shown in
      // the error.
      if ( fProjectDomainMapping != null )
      {
         try
         {
            Pattern.compile( fProjectDomainMapping );
         }
         catch ( final PatternSyntaxException pse )
         {
            addError( "projectDomainMapping", "Regexp isn't valid: " + pse.getLocalizedMessage() );
         }
      }

      if ( fAutoJoinGroups != null )
      {
         final String [] split = fAutoJoinGroups.split( "," );
         final GroupManager gm = fAccessor.getGroupManager();

         for ( String s : split )
         {
            s = s.trim();
            final Group g = gm.getGroup( s );

            if ( g == null )
            {
               addError( "autoJoinGroups", "Group not found: " + s );
            }
         }
      }

   }

   /*
    * Check for custom field existence
    */
   public boolean isValidCustomField( final String cfId )
      {
      final CustomField cf = fCustomFieldManager.getCustomFieldObject( cfId );

      return cf != null;
      }

   public String getCustomFieldType( final String cfId )
   {
      // Returns null for a null id, an unknown field or a field with no type.
      String cfTypeName = null;

      if ( cfId != null )
      {
         final CustomField cf = fCustomFieldManager.getCustomFieldObject( cfId );

         if ( cf != null )
         {
            final CustomFieldType type = cf.getCustomFieldType();

            if ( type != null )
            {
               cfTypeName = type.getName();
            }
         }
      }

      return cfTypeName;
   }

   private boolean isValidPrecedenceAction( final String pAction )
   {
      return IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains( pAction );
   }

   public String getProjectRolesAsCSV( final String pProjectString )
   {
      final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponentOfType( ProjectRoleManager.class );
      final Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles();

      return EMHStringUtils.toCSV( projectRoles );
   }

   public List<IssueSecurityLevel> getSecurityLevelsForProject( final String pProjectString )
   {
      List<IssueSecurityLevel> ret = null;
      // Resolves the profile's privileged user first, so fProfile must be loaded. Returns null for
      // a null project string.
      if ( pProjectString != null )
      {
         final ApplicationUser privilegedUser = fAccessor.getUserManager().getUserByKey( fProfile.getConfiguration().getPrivilegedUser() );
         ret = getSecurityLevelsForProject( privilegedUser, pProjectString );
      }

      return ret;
   }

   public List<IssueSecurityLevel> getSecurityLevelsForProject( final ApplicationUser pPrivilegedUser, final String pProjectString )
   {
      List<IssueSecurityLevel> securityLevels = null;

      // The project lookup tries the key ignoring case, then the exact name. Returns null when the
      // user, the project string or the project is missing.
      if ( pPrivilegedUser != null && pProjectString != null )
      {
         Project project = fAccessor.getProjectManager().getProjectObjByKeyIgnoreCase( pProjectString );

         // Maybe the caller has tried project name not key, so lets check name too
         if ( project == null )
         {
            project = fAccessor.getProjectManager().getProjectObjByName( pProjectString );
         }

         if ( project != null )
         {
            securityLevels = fAccessor.getIssueSecurityLevelManager().getUsersSecurityLevels( project, pPrivilegedUser );
         }
      }

      return securityLevels;
   }

   @RequiresXsrfCheck
   @WebSudoRequired
   @SupportedMethods( { RequestMethod.GET } )
   public String doEdit()
   {
      String ret = null;

      // Non-default mappings are checked for a project that is set and resolvable; problems become
      // errors, but the form still opens in edit mode. setProjConfigId must have loaded the
      // entity.
      if ( !testForRedirect() )
      {
         if ( !fProjectConfigEntityForEdit.isDefault() )
         {
            if ( fProjectConfigEntityForEdit.getProjectKey() == null )
            {
               this.addError( "project", getText( "jemh.configuration.field.projectMapping.projectNotSet" ) );
               this.addErrorMessage( getText( "jemh.configuration.field.projectMapping.projectNotSet" ) );
            }
            else
            {
               final Project p = getProjectByNameOrKey(fProjectConfigEntityForEdit.getProjectKey() );

               if ( p == null )
               {
                  this.addError( "project", getText( "jemh.configuration.field.projectMapping.projectNotFoundReselect" ) );
                  this.addErrorMessage( getText( "jemh.configuration.field.projectMapping.projectNotFoundReselect" ) );
               }
            }
         }

         initRuleIds();

         this.fIsEdit = true;
         ret = "success";
      }
      return ret;
   }


   @RequiresXsrfCheck
   @WebSudoRequired
   @SupportedMethods( { RequestMethod.GET } )
   public String doViewMapping()
   {
      String ret = null;

      if ( !testForRedirect() )
      {
         // Switches the view to the read-only project-mapping page when no redirect is pending.
         setCustomViewType( "project-mapping" );


         ret = "success";
      }
      return ret;
   }

   public Project getProjectByNameOrKey( final String pNameOrKey )
   {
      return fJiraDataHelper.getProjectByNameOrKey( pNameOrKey );
   }

   /**
    * Get URI for the avatar of the project with the given key
    * @param pKey the project key
    * @return the avatar URI
    */
   public URI getProjectAvatarUri( final String pKey )
   {
      return fJiraDataHelper.getProjectAvatarUri( pKey );
   }

   @Override
   public String getUserAvatarUrl( final String pAvatarUserId )
   {
      // Looks the user up by username and asks for the small avatar as seen by the logged-in user.
      final ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByName( pAvatarUserId );
      return fAccessor.getAvatarService().getAvatarAbsoluteURL( getLoggedInUser(), avatarUser, Avatar.Size.SMALL ).toASCIIString();
   }

   public String getPriorityIconUri( final String pNameOrId )
   {
      return fJiraDataHelper.getPriorityIconUri( pNameOrId );
   }

	public String getIssueTypeIconUri(String issueTypeNameOrId) {
		return fJiraDataHelper.getIssueTypeIconUri(issueTypeNameOrId);
	}

	public boolean isEditAction() {
		return fIsEdit;
	}

	public boolean isCreate() {
		return "create".equals(command);
	}

	@RequiresXsrfCheck
	@WebSudoRequired
	@SupportedMethods(RequestMethod.GET)
	public String doDelete() {
		// The default mapping is never deleted, and the redirect to the mapping list happens
		// either way. After a delete the profile's cache entry is dropped; unlike rule deletes, no
		// profile save is called.
		if (!testForRedirect()) {
			if (fProjectConfigId > 0) {
				JEMHProjectMappingEntity toDelete = fAos.getProjectConfigById(fProjectConfigId);
				if (!toDelete.isDefault()) {
					fAos.delete(toDelete);
					fJemhCacheManager.deleteProfileFromCache(fProfileId);
				}
				String deleteRedirectUrl = "/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?configId="
						+ fProfileId + "&atl_token=" + getFormToken();
				getRedirect(deleteRedirectUrl);
			}
		}
		return null;
	}

	@RequiresXsrfCheck
	@WebSudoRequired
	@SupportedMethods(RequestMethod.GET)
	public String doDeleteMapping() {
		if (!testForRedirect()) {
			// Deletes one rule, checking script, domain, group and keyword ids in that order. The
			// redirect URL is built before the delete, while the parent is still reachable. With
			// no rule id nothing is saved and no redirect is made.
			boolean hasUpdated = false;
			String redirectUrl = null;
			if (fProjScriptRuleId > 0) {
				JEMHProjectScriptMappingEntity toDelete = fAos.getProjectScriptMappingById(fProjScriptRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=script&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			} else if (fProjDomainRuleId > 0) {
				JEMHProjectDomainMappingEntity toDelete = fAos.getProjectDomainMappingById(fProjDomainRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=domain&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			} else if (fProjGroupRuleId > 0) {
				JEMHProjectGroupMappingEntity toDelete = fAos.getProjectGroupMappingById(fProjGroupRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=group&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			} else if (fProjKeywordRuleId > 0) {
				JEMHProjectKeywordMappingEntity toDelete = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=keyword&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			}

			if (hasUpdated) {
				fAos.saveJEMHConfigEntity(null, fProfile);
				getRedirect(redirectUrl);
			}
		}
		return null;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreate() {
		String ret = null;
		// The first mapping of a profile becomes the default, with one preset attachment filter
		// key, the default filter actions and archived-issue mail rejected. Later mappings inherit
		// archived-issue handling.
		if (!testForRedirect()) {
			boolean makeDefault = false;
			if (fProfile.getConfiguration().getProjectMappings().length == 0) {
				// No project mappings; Make this one default!
				makeDefault = true;
			}

			JEMHProjectMappingEntity pmConfig = fAos.createProjectConfiguration();
			pmConfig.setConfiguration(fConfiguration);
			pmConfig.setDefaultLabelHandling(IJEMHDataTypes.DEFAULT_LABEL_HANDLING.inherit.name());
			pmConfig.setSortMethod(IJEMHDataTypes.ProjectMappingSortMethods.byKey.name());

			JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
			emailConfig.setProjectMapping(pmConfig);
			if (makeDefault) {
				pmConfig.setDefault(true);
				pmConfig.setAttFilters("jemh-attfilter-winmaildat");
				fAos.setDefaultPMFilterActions(emailConfig);
				emailConfig.setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT.name());
			} else {
				emailConfig.setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.INHERIT.name());
			}
			// The mapping is saved without the profile and the email config with it. The profile
			// is then flushed, and fProfile, fConfiguration and fProfileBean are reloaded.
			fAos.saveJEMHConfigEntity(pmConfig, null);
			fAos.saveJEMHConfigEntity(emailConfig, fProfile);
			fAos.flush(fProfile);

			fProfile = fAos.getProfileById(fProfile.getID());
			fConfiguration = fProfile.getConfiguration();
			fProfileBean = fJemhCacheManager.getProfile(fProfileId);
			// A rulePriority evaluation strategy, compared ignoring case, is passed to the
			// exporter as a flag when the bean is built.
			boolean evaluationIsByPriority = fConfiguration.getProjectMappingEvalStrategy() != null
					&& fConfiguration.getProjectMappingEvalStrategy().equalsIgnoreCase(
							IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name());

			fProjectConfigBeanForEdit = ProfileExporter.projectMappingEntityToBean(true, pmConfig, fAos,
					evaluationIsByPriority);
			// The form opens on the new mapping in edit mode instead of redirecting.
			fProjectConfigId = pmConfig.getID();
			fIsEdit = true;

			ret = "success";
		}
		return ret;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateKeywordMapping() {
		if (!testForRedirect()) {
			// Creates a keyword rule with placeholder keywords and an empty email config, then
			// opens it for editing.
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			JEMHProjectKeywordMappingEntity mappingRule = fAos.createProjectKeywordMapping("testing");
			mappingRule.setProjectConfig(projectConfig);
			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setKeywordRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
					+ "&section=rules&ruleType=keyword&projKeywordMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();

			getRedirect(redirectUrl);
		}
		return null;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateDomainMapping() {
		if (!testForRedirect()) {
			// Creates a domain rule with a placeholder regexp and an empty email config, then
			// opens it for editing.
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			JEMHProjectDomainMappingEntity mappingRule = fAos.createProjectDomainMapping(".*@localhost");
			mappingRule.setProjectConfig(projectConfig);
			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setDomainRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + projectConfig.getID()
					+ "&section=rules&ruleType=domain&projDomainMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();

			getRedirect(redirectUrl);
		}
		return null;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateScriptMapping() {
		if (!testForRedirect()) {
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			// getDefaultLanguage throws IllegalStateException when no ECMAScript engine is
			// installed, so no rule is created in that case.
			String language = getDefaultLanguage();

			JEMHProjectScriptMappingEntity mappingRule = fAos.createProjectScriptMapping(null, language);
			mappingRule.setProjectConfig(projectConfig);
			mappingRule.setLanguage("ECMAScript");
			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setScriptRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + projectConfig.getID()
					+ "&section=rules&ruleType=script&projScriptMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();

			getRedirect(redirectUrl);
		}
		return null;
	}

	private String getDefaultLanguage() {
		String language;
		List<ScriptEngineFactory> available;

		// Returns the language name of the first factory whose language is ECMAScript, ignoring
		// case. Both an empty factory list and a missing ECMAScript factory throw
		// IllegalStateException.
		language = null;
		available = fScriptManager.getEngineFactories();
		if (available.isEmpty()) {
			throw new IllegalStateException("Can't create a Script rule with no engines available");
		}
		for (ScriptEngineFactory anEngine : available) {
			if (anEngine.getLanguageName().equalsIgnoreCase("ECMAScript")) {
				language = anEngine.getLanguageName();
				break;
			}
		}
		if (language == null) {
			throw new IllegalStateException("Expected to find: ECMAScript engine, didn't");
		}
		return language;
	}

	@RequiresXsrfCheck
	@WebSudoRequired
	@SupportedMethods(RequestMethod.GET)
	public String doCreateGroupMapping() {
		if (!testForRedirect()) {
			// Creates a group rule with a placeholder group and an empty email config, then opens
			// it for editing.
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			JEMHProjectGroupMappingEntity mappingRule = fAos.createProjectGroupMapping("some-group");
			mappingRule.setProjectConfig(projectConfig);

			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setGroupRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + projectConfig.getID()
					+ "&section=rules&ruleType=group&projGroupMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();
			getRedirect(redirectUrl);
		}
		return null;
	}

	public int getProjectGroupRuleId() {
		return fProjGroupRuleId;
	}

	public int getProjectDomainRuleId() {
		return fProjDomainRuleId;
	}

	public int getProjectKeywordRuleId() {
		return fProjKeywordRuleId;
	}

	public int getProjectScriptRuleId() {
		return fProjScriptRuleId;
	}

	public int getWfRuleId() {
		return fWorkflowRuleId;
	}

	public void setSection(String section) {
		this.setJemhFormSection(section);
	}

	public void setProjectGroupMapping(String value) {
		fProjectGroupMapping = this.getNulled(value);
	}

	public void setProjectDomainMapping(String regexp) {
		fProjectDomainMapping = this.getNulled(regexp);
	}

	public void setIsAddressee(String value) {
		// Checkbox value: only "on", in any case, is true, and a null value would throw
		// NullPointerException.
		fAddressee = value.equalsIgnoreCase("on");
	}

	/**
	 * Convenience method to 'peek' into the privileged user (only valid when
	 * this.fProfile instance is valid)
	 * 
	 * @return String
	 */
	public String getPrivilegedUser() {
		String privUserStr = null;
		if (fProfile != null) {
			privUserStr = fProfile.getConfiguration().getPrivilegedUser();
		}
		return privUserStr;
	}

	public String[] getProjectRoles() {
		// Returns an empty array unless a mapping is loaded and the privileged user resolves. A
		// missing privileged user also adds a field error shown on the form. Roles are listed as
		// the privileged user sees them, and a lookup error is logged and leaves the array empty.
		String[] roleNames = new String[0];

		if (fProjectConfigId > 0) {
			ApplicationUser privUser = null;
			String privUserStr = getPrivilegedUser();
			if (privUserStr != null) {
				privUser = ComponentAccessor.getUserManager().getUserByKey(privUserStr);
			} else {
				addError("addGroupToRole",
					"NOTE! There is no 'privilegedUser' defined in the main Configuration [Security] section that is required to access and manipulate roles.");
			}

			if (privUser != null) {
				JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
				ProjectRoleService projectRoleService = ComponentAccessor
					.getComponent(ProjectRoleService.class);
				ErrorCollection errorCollection = new SimpleErrorCollection();
				Collection<ProjectRole> roles = projectRoleService.getProjectRoles(privUser, errorCollection);

				if (!errorCollection.hasAnyErrors()) {
					roleNames = new String[roles.size()];
					int i = 0;
					for (ProjectRole projectRole : roles) {
						roleNames[i++] = projectRole.getName();
					}
				} else {
					LOG.info("Ran into some trouble looking up roles for project [" + projectConfig.getProjectKey()
							+ "]");
				}
			} else {
				LOG.info("Unable to lookup options for project roles, no privilegedUser set.");
			}
		}
		return roleNames;
	}

	public String getComponentId(String projectKeyOrID, String componentNameOrID) {
		// The component is trimmed before the lookup, so a null component throws.
		return fJiraDataHelper.getComponentId(projectKeyOrID, componentNameOrID.trim());
	}

	@Override
	public String getTabClassAddition(String tabName) {
		// Only the profiles tab is marked as selected on these pages.
		return (tabName.equals("profiles") ? "aui-nav-selected" : "");
	}

	public void setProjConfigId(String value) {
		// Loads everything an action on one mapping needs: the entity, its configuration, the
		// owning profile entity and id, the cached profile bean and the mapping bean. If the
		// cached bean lacks this mapping, it is built from the entity, with the priority flag set
		// when the profile's evaluation strategy is rulePriority. Text that is not a number throws
		// NumberFormatException.
		String s = this.getNulled(value);
		if (s != null) {
			fProjectConfigId = Integer.parseInt(s);
			fProjectConfigEntityForEdit = fAos.getProjectConfigById(fProjectConfigId);
			if (fProjectKey == null) {
				// Note; the PC id has given us this, don't override if found in
				// URL
				fProjectKey = fProjectConfigEntityForEdit.getProjectKey();
			}
			fConfiguration = fProjectConfigEntityForEdit.getConfiguration();
			// Also need profile entity and ID
			fProfile = fConfiguration.getJEMHProfileEntity();
			fProfileId = fProfile.getID();
			fProfileBean = fJemhCacheManager.getProfile(fProfileId);
			fProjectConfigBeanForEdit = this.getProjectConfigForEdit();
			if (fProjectConfigBeanForEdit == null) {
				String profileEvalStrategy = fProfileBean.getConfiguration().getProjectMappingEvalStrategy();
				boolean evaluationIsByPriority = profileEvalStrategy != null
						&& profileEvalStrategy.equalsIgnoreCase(IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name());
				fProjectConfigBeanForEdit = ProfileExporter.projectMappingEntityToBean(true, fProjectConfigEntityForEdit,
						fAos, evaluationIsByPriority);
			}
		}
	}

	public void setProjGroupMapId(String value) {
		// Besides the id, the form switches to the rules section with the matching rule type; the
		// script, domain and keyword setters below do the same.
		String s = this.getNulled(value);
		if (s != null) {
			fProjGroupRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("group");
		}
	}

	public void setProjScriptMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjScriptRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("script");
		}
	}

	public void setProjDomainMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjDomainRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("domain");
		}
	}

	public void setProjKeywordMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjKeywordRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("keyword");
		}
	}

	public void setConfigId(String configIdStr) {
		// Used when no mapping id is present, as in doCreate, which needs fConfiguration. Loads
		// the configuration, profile entity, profile id and cached bean, and text that is not a
		// number throws.
		int configId = Integer.parseInt(configIdStr);
		fConfiguration = fAos.getConfigurationById(configId);
		fProfile = fConfiguration.getJEMHProfileEntity();
		fProfileId = fProfile.getID();
		fProfileBean = fJemhCacheManager.getProfile(fProfileId);

		String defaultReporter = fConfiguration.getReporterUserName();
		if ((defaultReporter != null) && !defaultReporter.equals("admin")) {
			LOG.warn("Non admin User > default reporter [" + defaultReporter + "] config (id="
					+ fConfiguration.getID() + ") object=" + fConfiguration + ", profile (id="
					+ fProfile.getID() + ") object=" + fProfile);
			LOG.info("------");
		}
	}

	public void setFieldId(String value) {
		// Sets the custom field default id, parsed with no null handling.
		fCFDefaultId = Integer.parseInt(value);
	}

	public void setProject(String project) {
		fProjectKey = this.getNulled(project);
	}

	public void setComponent(String[] component) {
		// No selection, or a single blank entry, clears the component; otherwise the selections
		// are joined as CSV.
		if ((component == null) || (component.length == 0)
				|| ((component.length == 1) && (component[0].trim().length() == 0))) {
			fComponent = null;
		} else {
			fComponent = EMHStringUtils.toCSV(component);
		}
	}

	public void setReporter(String reporter) {
		fReporter = this.getNulled(reporter);
	}

	public void setAssignee(String assignee) {
		fAssignee = this.getNulled(assignee);
	}

	public void setDefaultLabelHandling(String value) {
		String valStr = this.getNulled(value);
		if (valStr != null) {
			fDefaultLabelHandling = IJEMHDataTypes.DEFAULT_LABEL_HANDLING.valueOf(valStr);
		}
	}

	public void setAgentCommentVisibility(String visibility) {
		String visValue = getNulled(visibility);
		if (visValue != null) {
			fAgentCommentVisibility = IJEMHDataTypes.JsdCommentVisibilityType.valueOf(visValue);
		}
	}

	public void setCollabCommentVisibility(String visibility) {
		String visValue = getNulled(visibility);
		if (visValue != null) {
			fCollabCommentVisibility = IJEMHDataTypes.JsdCommentVisibilityType.valueOf(visValue);
		}
	}

	public void setAddUninvolvedSenders(String value) {
		fAddUninvolvedSenders = value.equalsIgnoreCase("on");
	}

	public void setJoinGroupFromDomain(String value) {
		fJoinGroupFromDomain = value.equalsIgnoreCase("on");
	}

	public void setAddGroupToRole(String value) {
		fAddGroupToRole = this.getNulled(value);
	}

	public void setJoinGroupToCustomField(String cf) {
		fJoinGroupToCustomField = this.getNulled(cf);
	}

	public void setIssueType(String issueType) {
		fIssueType = this.getNulled(issueType);
	}

	public void setPriority(String priority) {
		fPriority = this.getNulled(priority);
	}

	// mapping setter/getters
	public void setAffectsVersion(String affectsVersion) {
		this.fAffectsVersion = getNulled(affectsVersion);
	}

	public void setFixForVersion(String fixForVersion) {
		this.fFixForVersion = getNulled(fixForVersion);
	}

	public void setLabels(String labels) {
		// Spaces become dashes, in line with Jira's rule that a label holds no spaces, so "needs
		// review" becomes "needs-review".
		String tmp = getNulled(labels);
		if (tmp != null) {
			tmp = tmp.replace(" ", "-");
		}
		this.fLabels = tmp;
	}

	public void setViewableBy(String viewable) {
		this.fViewableBy = getNulled(viewable);
	}

	public void setSecurityLevel(String securityLevel) {
		this.fSecurityLevel = getNulled(securityLevel);
	}

	public boolean hasComponentSelected(String[] csv, String componentName) {
		// Case-insensitive match; false when either argument is null.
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

	public void setProjectKeywordMapping(String keywords) {
		// Lower-cased, so keywords are stored and compared for duplicates in one case.
		String str = getNulled(keywords);
		if (str != null)
			str = str.toLowerCase();
		this.fKeywords = str;
	}

	public void setIncludeBodyInKeywordScan(String value) {
		this.fIncludeBodyInKeywordScan = value.equalsIgnoreCase("on");
	}

	public void setSortMethod(String value) {
		this.fSortMethod = getNulled(value);
	}

	public IJEMHDataTypes.ProjectMappingSortMethods[] getSortMethods() {
		return IJEMHDataTypes.ProjectMappingSortMethods.values();
	}

	public void setSortIndex(String sortIndex) {
		this.fSortIndex = getNulled(sortIndex);
	}

	public void setAutoJoinGroups(String groups) {
		this.fAutoJoinGroups = getNulled(groups);
	}

	public void setAutoJoinGroupsCondition(String condition) {
		this.fAutoJoinGroupsCondition = condition;
	}

	public IJEMHDataTypes.UserAutoJoinGroupCondition[] getAutoJoinGroupCondOptions() {
		return IJEMHDataTypes.UserAutoJoinGroupCondition.values();
	}

	public void setAutoJoinGroupsAudience(String audience) {
		this.fAutoJoinGroupsAudience = audience;
	}

	public void setIncludeNewUsers(String value) {
		this.fIncludeAutoCreatedUsers = value;
	}

	public IJEMHDataTypes.ProjectMappingAutoJoinNewUsers[] getIncludeNewUsersConditions() {
		return IJEMHDataTypes.ProjectMappingAutoJoinNewUsers.values();
	}

	public void setWatchers(String watchers) {
		this.fWatchers = getNulled(watchers);
	}

	public void setRulePriority(String prio) {
		this.fRulePriorityStr = getNulled(prio);
	}

	public void setIsDefaultMapping(String value) {
		// Accepts "on" or "true" in any case; a null value would throw.
		this.fIsDefaultMapping = value.equalsIgnoreCase("on")
				|| value.equalsIgnoreCase("true");
	}

	public IJEMHDataTypes.DEFAULT_LABEL_HANDLING[] getDefaultLabelHandlingOptions() {
		return IJEMHDataTypes.DEFAULT_LABEL_HANDLING.values();
	}

	public IJEMHDataTypes.JsdCommentVisibilityType[] getAgentCommentVisibilityOptions() {
		return IJEMHDataTypes.JsdCommentVisibilityType.values();
	}

	public IJEMHDataTypes.JsdCommentVisibilityType[] getCollabCommentVisibilityOptions() {
		return IJEMHDataTypes.JsdCommentVisibilityType.values();
	}



	public String getDefaultSchemeName(Project project) {
		// Returns the workflow that the project's scheme maps under the null issue type key, which
		// is the scheme's default. When there is none, the alphabetically first mapped name is
		// used, so mappings {Bug: "WF-B", Task: "WF-A"} give "WF-A". An empty mapping throws from
		// list.get.
		AssignableWorkflowScheme scheme = ComponentAccessor
				.getWorkflowSchemeManager().getWorkflowSchemeObj(project);
		Map<String, String> schemeMap = scheme.getMappings();

		String name = schemeMap.get(null);
		if (name == null) {
			List<String> list = new ArrayList<String>(
					schemeMap.values());
			list.sort(new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
			name = list.get(0);
		}
		return name;
	}

	public boolean isWorkflowExists(String workflowName) {
		return ComponentAccessor.getWorkflowManager().getWorkflow(workflowName) != null;
	}

	@HtmlSafe
	public String getEncodedWorkflowName(String name) {
		// URL-encodes the name for links, so "My Flow" becomes "My+Flow"; null stays null.
		String ret = null;
		if (name != null) {
			try {
				ret = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOG.error("UnsupportedEncodingException in getEncodedWorkflowName: "
						+ e.getLocalizedMessage(), e);
				ret = name;
			}
		}
		return ret;
	}

	public List<EnhancedWorkflowRuleBean> getWorkflowRules(
			ProjectMappingItemBean projectConfig) {

		// Wraps each rule bean and orders the list by rule id, ascending. The list is empty when
		// the mapping has no rule list.
		List<EnhancedWorkflowRuleBean> enhancedRules = new ArrayList<EnhancedWorkflowRuleBean>();
		List<WorkflowRuleBean> rules = projectConfig.getWorkflowRules();
		if (rules != null) {
			for (WorkflowRuleBean workflowRuleBean : rules) {
				EnhancedWorkflowRuleBean wrb = new EnhancedWorkflowRuleBean(
						workflowRuleBean);
				enhancedRules.add(wrb);
			}

			enhancedRules.sort(new Comparator<EnhancedWorkflowRuleBean>() {
				@Override
				public int compare(EnhancedWorkflowRuleBean o1,
						EnhancedWorkflowRuleBean o2) {
					return Integer.compare(o1.getRuleId(),
							o2.getRuleId());
				}
			});
		}
		return enhancedRules;
	}

	public List<Status> get(Project p) {
		// Returns the statuses of the workflow that the project's scheme uses for the null issue
		// type key.
		AssignableWorkflowScheme scheme = ComponentAccessor
				.getWorkflowSchemeManager().getWorkflowSchemeObj(p);
		scheme.getId();
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager()
				.getWorkflowFromScheme(scheme, null);

		return workflow.getLinkedStatusObjects();
	}

	public List<String> getWorkflowNames(Project p) {
		// For a project, returns the union of the workflows its issue types use through the board
		// workflow service, in no fixed order. With no project, returns every active workflow on
		// the instance.
		List<String> workflowList = new ArrayList<String>();
		Set<String> workflowSet = new HashSet<String>();
		if (p != null) {
			Collection<IssueType> issueTypeInProject = p.getIssueTypes();
			for (IssueType anIssueType : issueTypeInProject) {
				Collection<JiraWorkflow> workflows = fAccessor
						.getBoardWorkflowService().getJiraWorkflows(p,
								anIssueType.getId());

				Set<String> retrievedWorkflowNames = workflows
						.stream().map(JiraWorkflow::getName)
						.collect(Collectors.toSet());
				workflowSet.addAll(retrievedWorkflowNames);
			}
			workflowList = new ArrayList<String>(workflowSet);
		} else {
			// fetch all active workflows
			Collection<JiraWorkflow> allActiveWorkflows = ComponentAccessor
					.getWorkflowManager().getActiveWorkflows();
			for (JiraWorkflow jiraWorkflow : allActiveWorkflows) {
				workflowList.add(jiraWorkflow.getName());
			}
		}

		return workflowList;
	}

	public boolean isWorkflowValidForProject(String workflowName,
			String projectKey) {
		// False when the key or name does not resolve to a project.
		boolean valid = false;
		Project p = getProjectByNameOrKey(projectKey);
		if (p != null) {
			List<String> workflowNames = getWorkflowNames(p);
			valid = workflowNames.contains(workflowName);
		}
		return valid;
	}

	public List<KeyValueBean> getTransitions(
			EnhancedWorkflowRuleBean wre) {
		// Lists every action of the named workflow as id and name pairs, sorted by name. Empty
		// when no workflow is named or it does not exist.
		List<KeyValueBean> transitions = new ArrayList<KeyValueBean>();
		String workflowName = wre.getWorkflowName();
		if (workflowName != null) {
			JiraWorkflow targetWorkflow = ComponentAccessor
					.getWorkflowManager().getWorkflow(workflowName);
			if (targetWorkflow != null) {
				Collection<ActionDescriptor> allActions = targetWorkflow
						.getAllActions();
				for (ActionDescriptor actionDescriptor : allActions) {
					transitions.add(new KeyValueBean(actionDescriptor.getId()
							+ "", actionDescriptor.getName() + ""));
				}
				transitions.sort(new Comparator<KeyValueBean>() {
					@Override
					public int compare(KeyValueBean o1, KeyValueBean o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
			}
		}

		return transitions;
	}

	public List<KeyValueBean> getStatuses(EnhancedWorkflowRuleBean wre) {
		// Lists the workflow's linked statuses as id and name pairs sorted by name, skipping null
		// entries.
		List<KeyValueBean> statuses = new ArrayList<KeyValueBean>();
		String workflowName = wre.getWorkflowName();
		if (workflowName != null) {
			JiraWorkflow targetWorkflow = ComponentAccessor
					.getWorkflowManager().getWorkflow(workflowName);
			if (targetWorkflow != null) {
				List<Status> linkedStatusObjects = targetWorkflow
						.getLinkedStatusObjects();
				for (Status aStatus : linkedStatusObjects) {
					if (aStatus != null)
						statuses.add(new KeyValueBean(aStatus.getId(), aStatus
								.getName()));
				}
				statuses.sort(new Comparator<KeyValueBean>() {
					@Override
					public int compare(KeyValueBean o1, KeyValueBean o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
			}
		}
		return statuses;
	}

	public boolean isStatusSelected(String statusId,
			JEMHWorkflowRuleEntity wre) {
		// Stored status ids are a CSV, and each entry is trimmed before exact comparison, so "1,
		// 3" selects "3".
		boolean selected = false;
		if (wre.getFromStatuses() != null) {
			String[] split = wre.getFromStatuses().split(",");
			for (String s : split) {
				if (s.trim().equals(statusId)) {
					selected = true;
					break;
				}
			}
		}
		return selected;
	}

	public boolean isTransitionSelected(String transitionId,
			JEMHWorkflowRuleEntity wre) {
		boolean selected = false;
		if (wre.getTransitions() != null) {
			String[] split = wre.getTransitions().split(",");
			for (String s : split) {
				if (s.trim().equals(transitionId)) {
					selected = true;
					break;
				}
			}
		}
		return selected;
	}

	public String getWorkflowStatusName(String workflowName, long statusId) {
		// The numeric id is compared as a string with each linked status id; null when the
		// workflow or status is not found.
		String name = null;
		JiraWorkflow targetWorkflow = ComponentAccessor.getWorkflowManager()
				.getWorkflow(workflowName);
		if (targetWorkflow != null) {
			List<Status> linkedStatusObjects = targetWorkflow
					.getLinkedStatusObjects();
			for (Status aStatus : linkedStatusObjects) {
				if (aStatus != null) {
					if (aStatus.getId().equals(String.valueOf(statusId))) {
						name = aStatus.getName();
						break;
					}
				}
			}
		}
		return name;
	}

	public String getWorkflowTransitionName(String workflowName, long transitionId) {
		String name = null;
		JiraWorkflow targetWorkflow = ComponentAccessor.getWorkflowManager()
				.getWorkflow(workflowName);
		if (targetWorkflow != null) {
			Collection<ActionDescriptor> allActions = targetWorkflow
					.getAllActions();
			for (ActionDescriptor anAction : allActions) {
				if (anAction.getId() == transitionId) {
					name = anAction.getName();
					break;
				}
			}
		}
		return name;
	}

	public Project getProjectForRule(JEMHWorkflowRuleEntity wre) {
		// Same parent precedence as getProjectConfigForRule. A key that no longer resolves adds a
		// page error and returns null.
		String key = null;
		if (wre.getProjectConfig() != null)
			key = wre.getProjectConfig().getProjectKey();
		else if (wre.getDomainRule() != null)
			key = wre.getDomainRule().getProjectConfig().getProjectKey();
		else if (wre.getKeywordRule() != null)
			key = wre.getKeywordRule().getProjectConfig().getProjectKey();
		else if (wre.getGroupRule() != null)
			key = wre.getGroupRule().getProjectConfig().getProjectKey();
		Project p = null;
		if (key != null) {
			p = ComponentAccessor.getProjectManager().getProjectObjByKey(key);
			if (p == null)
				this.addErrorMessage("The related project cannot be found");
		}
		return p;
	}

	public IJEMHDataTypes.RUN_WORKFLOW_CONDITION[] getRunWorkflowConditionOptions() {
		return IJEMHDataTypes.RUN_WORKFLOW_CONDITION.values();
	}

	// filters
	public List<IJEMHAttachmentFilterProvider> getAllAttachmentFilters() {
		return fModuleFactory.getAttachmentFilterProviders();
	}

	public boolean isAttachmentFilterEnabled(String key) {
		// Exact match against the stored CSV, without trimming.
		boolean matched = false;
		String rawFilterCsv = fProjectConfigEntityForEdit.getAttFilters();
		if (rawFilterCsv != null) {
			String[] enabledFilterKeys = rawFilterCsv.split(",");
			for (String enabledFilterKey : enabledFilterKeys) {
				if (key.equals(enabledFilterKey)) {
					matched = true;
					break;
				}
			}
		}
		return matched;
	}

	public void setEnabledAttachmentFilter(String[] keys) {
		// Empty keys are skipped and the others are trimmed before being added.
		for (String key : keys) {
			if (key.length() > 0) {
				fAttachmentFilters.add(key.trim());
			}
		}
	}

	public List<IJEMHAttachmentFilterProvider> getAttFiltersFor(String csv) {
		List<IJEMHAttachmentFilterProvider> ret = null;
		// Null for a null CSV or when no providers exist. Keys with no matching provider are
		// skipped, and the order follows the CSV.
		if (csv != null) {
			List<IJEMHAttachmentFilterProvider> allFilters = getAllAttachmentFilters();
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

	public List<IJEMHAttachmentFilterProvider> getInheritedAttFiltersFor(
			ProjectMappingItemBean e) {
		// Returns the filters of the profile's default mapping, or null when there is no default.
		List<IJEMHAttachmentFilterProvider> ret = null;
		List<ProjectMappingItemBean> allMappings = this.fProfileBean
				.getConfiguration().getProjectMappings();
		ProjectMappingItemBean defaultMapping = null;
		for (ProjectMappingItemBean allMapping : allMappings) {
			if (allMapping.isDefault()) {
				defaultMapping = allMapping;
				break;
			}
		}
		if (defaultMapping != null) {
			ret = getAttFiltersFor(defaultMapping.getAttachmentFilters());
		}
		return ret;

	}

	public String[] getPrecedenceActionOptions() {
		// Offers only the values that MessageFilterActionValue marks as shown.
		ArrayList<String> options = new ArrayList<String>();
		for (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue anOption : IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.getShownValues()) {
			options.add(anOption.getName());
		}

		return options.toArray(new String[0]);
	}

	public IJEMHDataTypes.FingerprintHandlingActions[] getFingerprintHandlingActions() {
		return IJEMHDataTypes.FingerprintHandlingActions.values();
	}

	public IJEMHDataTypes.ArchivedIssueHandlingActions[] getArchivedIssueHandlingActions() {
		return IJEMHDataTypes.ArchivedIssueHandlingActions.values();
	}

	public IJEMHDataTypes.SpamHandling[] getSpamHandlingActions() {
		return IJEMHDataTypes.SpamHandling.values();
	}

	public String getPrecedenceAction(ProjectEmailConfigBean emailConfig,
			String val) {
		// Reads one key from the CSV precedence string, so key junk in "bulk=A,junk=B" gives B. A
		// null config or key gives null; the private overload below does the same for entities.
		String ret = null;
		if (emailConfig != null && val != null) {
			ret = EMHStringUtils.getValueFromCSVKeyValue(
					emailConfig.getPrecedenceActions(), val);
		}
		return ret;
	}

	private String getPrecedenceAction(JEMHProjectEmailConfEntity emailConfig,
			String val) {
		String ret = null;
		if (emailConfig != null && val != null) {
			ret = EMHStringUtils.getValueFromCSVKeyValue(
					emailConfig.getPrecedenceActions(), val);
		}
		return ret;
	}

	public void setPrecedenceBulkAction(String action) {

		// Values that MessageFilterActionValue.contains rejects are ignored and leave the field
		// null. An IllegalArgumentException from the check is logged; the junk and list setters
		// work the same way.
		try {
			if (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains(action)) {
				this.fPrecedenceBulkAction = action;
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Action set [" + action
					+ "] is not a valid Processed Bulk Action Value", e);
		}
	}

	public void setPrecedenceJunkAction(String action) {
		try {
			if (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains(action)) {
				this.fPrecedenceJunkAction = action;
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Action set [" + action
					+ "] is not a valid Processed Junk Action Value", e);
		}
	}

	public void setPrecedenceListAction(String action) {
		try {
			if (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains(action)) {
				this.fPrecedenceListAction = action;
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Action set [" + action
					+ "] is not a valid Processed List Action Value", e);
		}
	}

	public void setSpamAction(String action) {
		this.fXSpamAction = getNulled(action);
	}

	public String getForwardActionCustomHeaders(ProjectEmailConfigBean emailConfig) {
		String forwardActionCustomHeaders = null;
		if (emailConfig != null) {
			forwardActionCustomHeaders = emailConfig.getForwardActionCustomHeaders();
		}
		return forwardActionCustomHeaders;
	}

	public void setForwardActionCustomHeaders(String headers) {
		this.fForwardActionCustomHeaders = headers;
	}

	public String getDropActionCustomHeaders(ProjectEmailConfigBean emailConfig) {
		String dropActionCustomHeaders = null;
		if (emailConfig != null) {
			dropActionCustomHeaders = emailConfig.getDropActionCustomHeaders();
		}
		return dropActionCustomHeaders;
	}

	public void setDropActionCustomHeaders(String headers) {
		this.fDropActionCustomHeaders = headers;
	}

	public String getDropGroupActionCustomHeaders(ProjectEmailConfigBean emailConfig) {
		String dropGroupActionCustomHeaders = null;
		if (emailConfig != null) {
			dropGroupActionCustomHeaders = emailConfig.getDropGroupActionHeaders();
		}
		return dropGroupActionCustomHeaders;
	}

	public void setDropGroupActionCustomHeaders(String headers) {
		this.fDropGroupActionCustomHeaders = headers;
	}

	public void setFingerprintAction(String action) {
		this.fFingerPrintAction = getNulled(action);
	}

	public void setScriptContent(String script) {
		this.fScript = script;
	}

	// value is "language" or "language_engine"
	public void setScriptLanguage(String language) {
		// "ECMAScript_X" gives language ECMAScript and engine X. With no underscore the engine
		// becomes empty, which updateScriptRuleConfiguration stores as null, and a null argument
		// throws.
		this.fScriptLanguage = language.split("_")[0];
		if (language.split("_").length > 1) {
			this.fScriptEngine = language.split("_")[1];
		} else {
			this.fScriptEngine = "";
		}
	}

    /**
     * Sets the script engine to use.
     * @param engine a name of the script engine to use for rules.
     */
    public void setScriptEngine(String engine) {
        fScriptEngine = engine;
    }

     /**
     * Returns a list of installed script engines.
     * @return a list of installed script engines.
     * @throws Exception for any problems.
     */
    public List<ScriptBean> getInstalledScriptEngines() throws Exception {
        return fScriptEngineManager.getInstalledScriptEngines();
    }

    /**
     * Returns the test cases configured for the cached profile.
     * @param profile not used; the cached profile is used for the lookup.
     * @return the list of test cases, or null if there are none.
     */
    public List<TestCaseBean> getProjectTestCases(ProfileBean profile) {
        // Test cases are read for the fProfile entity, so it must be loaded; null is returned
        // rather than an empty list.
        final List<TestCaseBean> tcbList = new ArrayList<TestCaseBean>();
        final JEMHTestCaseEmailEntity[] all = fAos.getAllTestCaseEmails(fProfile);
        for (int i = 0; i < all.length; i++) {
            tcbList.add(new TestCaseBean(all[i]));
        }
        return ((tcbList.size() > 0) ? tcbList : null);
    }

    /**
     * Returns a JIRA project for a given key. This can be used to get the user friendly
     * name.
     * @param key the project key to query for.
     * @return a JIRA project or null if not found.
     */
    public Project getProject(String key) {
        return fProjectManager.getProjectObjByKeyIgnoreCase(key);
    }

    /**
     * Adds the fake script context additions and a placeholder result to the context.
     * @return a new sorted list of the context keys.
     */
    @HtmlSafe
    public List<String> getGenericScriptContextKeys() {
        // Adds the fake script additions and a placeholder result to the shared context map
        // itself, so later value lookups on the same action also see them. The keys come back
        // sorted.
        fGenericContext.putAll(fContextProvider.getFakeScriptContextAdditions());
        fGenericContext.put("result", new ScriptRuleResult()); /* placeholder result object. */
        final List<String> keys = new ArrayList<String>(fGenericContext.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Returns URL to Javadocs for given context key.
     * @param key the context key to get the URL for.
     * @return the URL to appropriate Javadocs or null.
     */
    @HtmlSafe
    public String getUrlForContextKey(String key) {
        String ret = null;
        // Array values are documented under their element class. Dynamic proxies are documented
        // under the part of their toString before '@', so a proxy printing "a.b.Foo@1f" maps to
        // a.b.Foo.
        final Object o = fGenericContext.get(key);
        if (o != null) {
            String asName;
            if (o.getClass().isArray()) {
                asName = o.getClass().getComponentType().getName();
            } else {
                asName = o.getClass().getName();
            }
            if (asName.startsWith("com.sun.proxy.$Proxy")) {
                final String clazzStr = o.toString();
                final int atIdx = clazzStr.indexOf('@');
                if (atIdx > 0) {
                    asName = clazzStr.substring(0, atIdx);
                }
            }
            ret = getUrlFrom(asName);
        }
        return ret;
    }

    private String getUrlFrom(String name) {
        // Cuts any nested-class suffix after '$', then picks a documentation base by package
        // prefix. A class with no known prefix must be one of the listed implementation classes,
        // or IllegalStateException is thrown.
        String ret = null;
        final String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
        if (name != null) {
            if (name.indexOf('$') != -1) {
                name = name.substring(0, name.indexOf('$'));
            }
            if (name.equals("com.atlassian.jira.datetime.DateTimeFormatterImpl")) {
                name = "com.atlassian.jira.datetime.DateTimeFormatter";
            }
            String baseurl = null;
            if (name.equals("com.opensymphony.util.TextUtils")) {
                baseurl = "https://code.google.com/p/oscore/source/browse/trunk/src/java";
            } else if (name.startsWith("com.atlassian.core.")) {
                baseurl = "https://docs.atlassian.com/atlassian-core/5.0.8/atlassian-core/apidocs/";
            } else if (name.startsWith("com.atlassian.plugin.")) {
                baseurl = "https://docs.atlassian.com/DAC/javadoc/plugins/2.10/reference/";
            } else if (name.startsWith("com.atlassian.")) {
                final String jiraApiVersion = fSystemConfigHelper.getJiraApiVersion();
                baseurl = "https://docs.atlassian.com/jira/" + jiraApiVersion + "/";
            } else if (name.startsWith("java.")) {
                baseurl = "https://docs.oracle.com/javase/8/docs/api/";
            } else if (name.startsWith("org.apache.velocity.")) {
                baseurl = "https://velocity.apache.org/engine/2.0/apidocs/";
            } else if (name.startsWith("org.apache.commons.lang.")) {
                baseurl = "http://commons.apache.org/proper/commons-lang/javadocs/api-2.6/";
            } else if (name.startsWith("javax.mail.")) {
                baseurl = "https://javaee.github.io/javamail/docs/api/";
            } else if (name.startsWith("com.rentavan.jira.emh")) {
                baseurl = "http://apidocs.example/emh/" + jemhApiVersion + "/";
            }
            if (baseurl != null) {
                // The class path is appended with dots turned into slashes, so java.util.List
                // becomes the base plus "java/util/List.html".
                ret = baseurl + name.replace('.', '/') + ".html";
            } else { /* classes documented under their interface names. */
                switch (name) {
                    case "com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils":
                        ret = "http://apidocs.example/emh/" + jemhApiVersion
                                + "/com/rentavan/jira/emh/api/IJEMHVelocityContextUtils.html";
                        break;
                    case "com.rentavan.jira.emh.velocity.JemhDateUtils":
                        ret = "http://apidocs.example/emh/" + jemhApiVersion
                                + "/com/rentavan/jira/emh/api/util/IJEMHVelocityDateUtil.html";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager":
                        ret = "http://apidocs.example/emh/" + jemhApiVersion
                                + "/com/rentavan/jira/emh/api/util/IJEMHDirectiveSetLinkManager.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectSchemaFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectSchemaFacade.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeFacade.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeAttributeFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeAttributeFacade.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectFacade.html";
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + name);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the class name of a context object for a given key.
     * @param key the context key to get the value of.
     * @return a class name or "(null) really" if there is no value.
     */
    @HtmlSafe
    public String getGenericContextValue(String key) {
        // Uses the canonical class name, or for proxies the part of toString before '@'. Product
        // classes are replaced by their interface names, and a null value yields "(null) really".
        String name = null;
        final Object o = fGenericContext.get(key);
        if (o != null) {
            final String nameStr = o.getClass().getCanonicalName();
            if (nameStr.startsWith("com.sun.proxy.$Proxy")) {
                final String clazzStr = o.toString();
                final int atIdx = clazzStr.indexOf('@');
                if (atIdx > 0) {
                    name = clazzStr.substring(0, atIdx);
                }
            } else {
                name = nameStr;
            }
            // Product classes are shown under their public interface names. Any other
            // com.rentavan name that is not listed below throws IllegalStateException.
            if ((name != null) && name.startsWith("com.rentavan")) {
                switch (name) {
                    case "com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils":
                        name = "com.rentavan.jira.emh.api.IJEMHVelocityContextUtils";
                        break;
                    case "com.rentavan.jira.emh.velocity.JemhDateUtils":
                        name = "com.rentavan.jira.emh.api.util.IJEMHVelocityDateUtil";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager":
                        name = "com.rentavan.jira.emh.api.util.IJEMHDirectiveSetLinkManager";
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + name);
                }
            }
        } else {
            name = "(null) really";
        }
        return name;
    }

    /**
     * Returns a toString() value of a context object for a given key.
     * @param key the context key to get the value of.
     * @return a context value or "(null) really" if there is no value.
     */
    @HtmlSafe
    public String getGenericContextValueAsString(String key) {
        String name = null;
        final Object o = fGenericContext.get(key);
        // Drops the "@hash" tail of default toString output, so "Foo@1a2b" gives "Foo". A string
        // that starts with '@' is kept whole.
        if (o != null) {
            name = o.toString();
            final int atIdx = name.indexOf('@');
            if (atIdx > 0) {
                name = name.substring(0, atIdx);
            }
        } else {
            name = "(null) really";
        }
        return name;
    }

    /**
     * Returns the issue link types.
     * @return the list of link types.
     */
    public Collection<IssueLinkType> getIssueLinkTypes() {
        return fAccessor.getIssueLinkTypeManager().getIssueLinkTypes(true);
    }

    /**
     * Used to set the name (i.e. type, actually) of the link.
     * @param linkName the name (i.e. type, actually) of the link.
     */
    public void setAutolinkName(String linkName) {
        fAutolinkName = getNulled(linkName);
    }

    /**
     * Returns the test cases configured for the cached profile.
     * @param profile not used; the cached profile is used for the lookup.
     * @return the list of test cases.
     */
    public List<TestCaseBean> getTestCases(ProfileBean profile) {
        final List<TestCaseBean> tcbList = new ArrayList<TestCaseBean>();
        // Unlike getProjectTestCases, an empty list is returned when there are none; fProfile must
        // be loaded.
        final JEMHTestCaseEmailEntity[] entities = fAos.getAllTestCaseEmails(fProfile);
        for (int i = 0; i < entities.length; i++) {
            tcbList.add(new TestCaseBean(entities[i]));
        }
        return tcbList;
    }

    /**
     * Setter called by WebWork.
     * @param cleanupRegexps the cleanup regular expressions.
     */
    public void setCleanupRegexps(String[] cleanupRegexps) {
        fCleanupRegexps = cleanupRegexps;
    }

    /**
     * Setter called by WebWork.
     * @param delimiterRegexps the delimiter regular expressions.
     */
    public void setDelimiterRegexps(String[] delimiterRegexps) {
        fDelimiterRegexps = delimiterRegexps;
    }

    /**
     * Sets the type of the rule.
     * @param ruleType the type of the rule
     */
    public void setRuleType(String ruleType) {
        fRuleType = ruleType;
    }

    /**
     * Returns the current type of the rule.
     * @return the type of the rule.
     */
    public String getRuleType() {
        return fRuleType;
    }

    /**
     * Returns true if a rule is active.
     * @return true if a rule is active.
     */
    public boolean isRuleActive() {
        // True for any of the four nested rule ids; a workflow rule id alone does not count.
        return ((fProjScriptRuleId > 0) || (fProjDomainRuleId > 0) || (fProjGroupRuleId > 0) || (fProjKeywordRuleId > 0));
    }

    /**
     * Setter used by WebWork.
     * @param selected what should be done with archived issues.
     */
    public void setArchivedIssueAction(String selected) {
        fArchivedIssueAction = selected;
    }

    /**
     * Returns true if a component has been archived (i.e. can't be used).
     * @param component the component to test.
     * @return true if a component has been archived (i.e. can't be used).
     */
    public boolean isComponentArchived(ProjectComponent component) {
        return fJiraCompatService.isComponentArchived(component);
    }

    /**
     * Returns true if this JIRA instance is licensed for server clustering.
     * @return true if this JIRA instance is licensed for server clustering.
     */
    public boolean isJiraClusterLicensed() {
        return this.fJiraDataHelper.isJiraClusterLicensed();
    }

    /**
     * Returns true if the passed in project is (seems to be) a service desk project.
     * @param p the project to check
     * @return true if valid service desk project.
     */
    public boolean isServiceDeskProject(Project p) {
        boolean isSd = false;
        // A null project is never a service desk project.
        if (p != null) {
            isSd = EMHProjectAuthUtils.isJSDProject(p);
        }
        return isSd;
    }

    /**
     * Sets the mapping rule section the user is looking at.
     * @param sec the section to go to
     */
    public void setRuleSec(String sec) {
        this.fMappingRuleSection = sec;
    }

    /**
     * Returns the section the user is looking at.
     * @return the section to render
     */
    public String getRuleSec() {
        return this.fMappingRuleSection;
    }

    /**
     * Returns a list of advisories to show at the top of mapping configuration.
     * @return a list of advisories.
     */
    public List<AdvisoryBean> getSpecificProjectMappingsAdvisories() {
        // Reads fProjectConfigBeanForEdit without a null check, so a mapping must be loaded.
        return fAdviceManager.getSpecificMappingsAdvisories(fProjectConfigBeanForEdit.getId(), fProfileBean);
    }

}
