package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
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
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;
import com.rentavan.jira.emh.ui.ao.bean.UICustomFieldDefaultBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.script.ScriptEngineManager;
import org.apache.log4j.Logger;

/**
 * Admin action for editing a profile's project mappings and their sub-rules. It accepts GET and
 * POST, and web sudo is required. The copy actions below are limited to GET and also need an XSRF
 * token.
 */
@SupportedMethods(value = {RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab
{
    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);
    // Services and cached entities are held in transient fields, so they are left out of
    // serialization. After deserialization those fields are null, including the final ones,
    // because the constructor does not run again.
    private static final long serialVersionUID = 4170450774261004351L;
    private static final boolean IS_FOR_UI_CONFIG = true;
    private static final String REPORTER = "reporter";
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
    private final transient Map<String, Object> fGenericContext;
    private final transient IJEMHCacheManager fJemhCacheManager;
    private final transient IJEMHAdviceManager fAdviceManager;
    // Field initializers run after the super constructor and before the constructor body, so
    // getText can already use the parent's message source here. The text is resolved once per
    // action instance.
    private final transient String fProjectDomainMappingErrorMessage = getText("jemh.mappingrules.projectdomainmapping.errormessage");
    // action params
    private static final String PROJECT_DOMAIN_MAPPING_ERROR = "projectDomainMapping";
    private static final String PROJECT_GROUP_MAPPING_ERROR = "projectGroupMapping";
    private static final String PROJECT_KEYWORD_MAPPING_ERROR = "projectKeywordMapping";
    private static final String NONE_OPTION = "(none)";
    private int fProjectConfigId;
    private int fProfileId;
    private int fProjGroupRuleId;
    private int fProjDomainRuleId;
    private int fProjKeywordRuleId;
    private int fProjScriptRuleId;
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
    private String fRulePriorityStr;
    private boolean fIsDefaultMapping;
    private String fRuleProperties;
    private String fRuleRunAsUserKey;
    private String fRuleTransitions;
    private String fRuleStatuses;
    private IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION fRuleDuring;
    private String fRuleWorkflowName;
    private String fRuleDescription;
    // Default run-as option, used when the request does not set one.
    private IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS fRunAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;
    // Default condition, also restored by setRunWorkflowCondition when no condition is given.
    private IJEMHDataTypes.RUN_WORKFLOW_CONDITION fRunWorkflowCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
    private String fWorkflowIssueTypes;
    private int fWorkflowRuleId;
    private int fCFDefaultId;
    private String fCustomFieldId;
    private String fCustomFieldValueStr;
    private IJEMHDataTypes.CustomFieldValueTypes fCustomFieldValueType;
    private String fCustomFieldApplyRule;
    private IJEMHDataTypes.DEFAULT_LABEL_HANDLING fDefaultLableHandling;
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
    // Null until set, so null means no regexps were supplied, which differs from an empty array.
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
    private transient JEMHProfileEntity fProfile;
    private transient JEMHProjectMappingEntity fProjectConfigEntityForEdit;
    private transient JEMHConfigEntity fConfiguration;
    private transient JEMHDataService fJEMHDataService;
    private transient ProfileBean fProfileBean;
    private transient ProjectMappingItemBean fProjectConfigBeanForEdit;
    private transient UICustomFieldDefaultBean fCustomFieldDefaultforEdit;
    private transient ProjectScriptMappingBean fProjectScriptMappingBeanForEdit;
    private transient ProjectGroupMappingBean fProjectGroupMappingBeanForEdit;
    private transient ProjectDomainMappingBean fProjectDomainMappingBeanForEdit;
    private transient ProjectKeywordMappingBean fProjectKeywordMappingBeanForEdit;
    private transient EnhancedWorkflowRuleBean fWorkflowRuleForEdit;
    private String fMappingRuleSection;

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
        // A separate javax.script manager is built for each action instance. Its no-argument
        // constructor discovers engines through the thread context class loader.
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
        // The generic context is captured once, for the user logged in when the action is built.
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
        // Returns the first mapping flagged as default, or null when none is flagged. It goes
        // through getProfileBean, so an unset or unknown profile id throws instead of returning
        // null.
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

    public ProfileBean getProfileBean()
    {
        // Loads the profile lazily and caches it for the life of this action instance. fProfileId
        // must be positive. An unknown id throws IllegalArgumentException rather than returning
        // null.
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
        // Only a hit is cached. When no mapping matches fProjectConfigId, the list is scanned
        // again on every call.
        if (fProjectConfigBeanForEdit == null)
        {
            // Reads fProfileBean directly, not through getProfileBean, so the profile must already
            // be loaded on this instance before the call.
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
        // Looked up only when a positive CF default id was supplied. The bean's custom field is
        // null when the stored entity has no field id.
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
        String cfDefault = "";
        // Returns an empty string unless getCustomFieldDefaultForEdit has already filled
        // fCustomFieldDefaultforEdit and the entity still exists. The value returned is the data
        // service's shared ECMA default, not anything read from the entity.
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
        if (!testForRedirect())
        {
            // The source rule is read first because its project mapping is needed to attach the
            // copy.
            JEMHWorkflowRuleEntity rule = fAos.getWorkflowRuleById(fWorkflowRuleId);
            JEMHWorkflowRuleEntity copiedRule = fAos.copyWorkflowRule(fWorkflowRuleId);
            JEMHProjectMappingEntity projectMapping = rule.getProjectConfig();
            // The copy is attached explicitly to the same project mapping as its source before it
            // is saved.
            copiedRule.setProjectConfig(projectMapping);
            fAos.saveJEMHConfigEntity(copiedRule, fProfile);
            // Sends the user back to the workflow section of the edit page for the owning mapping.
            String url = EDIT_PROJECT_MAPPING_PATH + "projConfigId=" + projectMapping.getID() + "&section=workflow&atl_token=" + getFormToken();
            getRedirect(url);
        }
        // Returns null whether or not the copy ran. Any response comes from the redirect set up
        // above.
        return null;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = {RequestMethod.GET})
    public String doCopyCFDefault()
    {
        if (!testForRedirect())
        {
            JEMHProjectCfDefault cfd = fAos.getCustomFieldDefault(Integer.valueOf(fCFDefaultId));
            JEMHProjectMappingEntity projectMapping = cfd.getProjectMapping();
            String url = "";
            // The first positive sub-rule id wins, checked in this order: script, domain, group,
            // keyword. With none set, the copy is attached to the project mapping alone.
            if(fProjScriptRuleId > 0)
            {
                JEMHProjectScriptMappingEntity scriptMapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
                // Enum valueOf throws IllegalArgumentException when the stored apply rule or value
                // type is not an exact constant name, and NullPointerException when it is null.
                // The copy then fails before anything is saved.
                JEMHProjectCfDefault copiedCfDefault = fAos.createProjectCustomField(projectMapping, scriptMapping, cfd.getCustomFieldId(), cfd.getCustomFieldDefault(), IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfd.getApplyRule()), IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfd.getCustomFieldValueType()), cfd.getScriptLanguage(), cfd.getScriptEngine());
                fAos.saveJEMHConfigEntity(copiedCfDefault, fProfile);
                // The sub-rule id is passed back so the edit page reopens the same rule. The form
                // token lets the next request pass its XSRF check.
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
                // This overload takes the script engine before the script language, unlike the
                // sub-rule overloads above.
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
        final String name = getNulled(condition);
        if (name != null)
        {
            // valueOf matches constant names exactly and is case-sensitive. An unknown name throws
            // IllegalArgumentException while request parameters are being bound.
            fRunWorkflowCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.valueOf(name);
        }
        else
        {
            // default when no condition is given
            fRunWorkflowCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
        }
    }

}
