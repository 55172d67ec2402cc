package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.EnhancedWorkflowRuleBean;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.IJEMHMetaProjectMappingRule;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Customisable per-project mapping configuration.
 * 
 */
@SupportedMethods(value = { RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab {

    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);
    
    // Injected components
    private final transient JiraStaticAccessor fAccessor;
    private final transient IJEMHActiveObjectService fAos;
    private final transient IJEMHVelocityManager fVelocityManager;
    private final transient ApplicationProperties fJiraApplicationProperties;
    private final transient CustomFieldManager fCustomFieldManager;
    private final transient APIAccessor fApiAccessor;
    private final transient ProjectManager fProjectManager;
    // Configuration parameters
    private final transient Map<String,Object> fGenericContext;

    private int fProjectConfigId;
    private int fProjGroupRuleId;
    private int fProjDomainRuleId;
    private int fProjKeywordRuleId;
    private int fProjScriptRuleId;
    private boolean fIsEdit;
    private String fProjectKey;

    // used for parsing posted form rule sub-form elements
    private String fRuleProperties;
    private String fRuleRunAsUserKey;
    private String fRuleTransitions;
    private String fRuleStatuses;
    private IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION fRuleDuring;
    private String fRuleWorkflowName;
    private String fRuleDescription;
    // The run-as condition used when none is posted.
    private IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS fRunAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;
    private String fWorkflowIssueTypes;
    
    private int fWorkflowRuleId;
    private int fCFDefaultId;
    private String fCustomFieldId;
    private String fCustomFieldValueStr;
    private IJEMHDataTypes.CustomFieldValueTypes fCustomFieldValueType;
    private String fCustomFieldApplyRule;

    // Starts empty so the isEmpty check in updateAttachments works when no filters are posted.
    private List<String> fAttachmentFilters = new ArrayList<>();
    private String fScriptLanguage;
    private String fScriptEngine;

    private transient JEMHProfileEntity fProfile;

    /**
     * Returns whether the specified <code>projectConfig</code> object has no script, domain,
     * group or keyword rule definitions.
     */
    public boolean hasNoRules(ProjectMappingItemBean projectConfig) {
        // True only when all four getters return null. An empty rule array is not null, so it
        // makes this return false.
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
        // Precedence is a direct project config first, then the domain rule, keyword rule and
        // group rule. The result is 0 when none of these is set.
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
        // A blank value falls back to emailSenderUserOnly. A value that names no enum constant
        // makes valueOf throw IllegalArgumentException.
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
		// Multiple selected issue types are stored as one comma-separated string.
		this.fWorkflowIssueTypes = this.getNulled(EMHStringUtils.toCSV(workflowIssueTypes));
    }
	
	// With no workflow name the list is empty. fProjectConfigId must name an existing project
	// config.
	public List<IssueType> getWorkflowIssueTypesAsList(EnhancedWorkflowRuleBean wre) {

		String workflowName = wre.getWorkflowName();
		
		List<IssueType> validIssueTypesList = new ArrayList<>();
		if (workflowName != null) {
			JEMHProjectMappingEntity projectConfig = this.fAos.getProjectConfigById(fProjectConfigId);
			Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectConfig.getProjectKey());
			// When the mapping's project key matches no project, every issue type on the instance
			// is offered instead of the workflow's types.
			if (project != null) {
				validIssueTypesList = new ArrayList<IssueType>(
						fAccessor.getJiraDataAccessor().getIssueTypesFromWorkflowMap(project, workflowName).values());
			} else {
				validIssueTypesList = new ArrayList<IssueType>(fAccessor.getJiraDataAccessor().getIssueTypes());
			}
		}

		return validIssueTypesList;
	}
	
	// Returns the given name only when it is valid. Otherwise it returns null, including when
	// either argument is null or empty.
	public String getWorkflowIssueTypeName(String issueTypeName, String workflowName) {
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
				// The name must be a key of the workflow's issue type map and map to a non-null
				// value.
				if ((validIssueTypesMap.containsKey(issueTypeName)) && (validIssueTypesMap.get(issueTypeName) != null)) {
					name = issueTypeName;
				}
			} else {
				// Special, fast validation where we don't have a project maps (so no niked name issue)
				Collection<IssueType> allIssueTypesOnInstance = fAccessor.getIssueTypeManager().getIssueTypes();
				// Without a project, the name is checked against the names of all issue types on
				// the instance.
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
        // No blank fallback here: valueOf throws NullPointerException on null and
        // IllegalArgumentException on an unknown name.
        fRuleDuring = IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.valueOf(during);
    }

    /**
     * Sets the workflow status list for a workflow rule.
     * @param statuses The list of status names for a workflow rule.
     */
    public void setStatuses(String[] statuses) {
        // Status names are stored as one comma-separated string.
        fRuleStatuses = this.getNulled(EMHStringUtils.toCSV(statuses));
    }

    /**
     * Sets the workflow transition list for a workflow rule.
     * @param transitions The list of transition names for a workflow rule.
     */
    public void setTransitions(String[] transitions) {
        // Transition names are stored as one comma-separated string.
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
        String username = this.getNulled(runAsUser);
        // The user is looked up by username, but the user key is what gets stored.
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(username);
        // When no user matches, the previously set run-as key is kept unchanged.
        if(user != null){
            fRuleRunAsUserKey = user.getKey();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Custom Field Default setter methods
    // //////////////////////////////////////////////////////////////////////////////////////
    public void setWorkflowRuleId(String id) {
        // A non-blank ID also switches the form to the workflow-rule section and the workflow rule
        // type. A non-numeric ID makes parseInt throw NumberFormatException.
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
        // Sets edit mode and reinitialises the rule IDs before the custom field default editor is
        // rendered.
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
        // A blank value defaults to Text. Otherwise the enum name must match exactly, or valueOf
        // throws.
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
        // Unlike the other setters, the rule text is stored as given, without getNulled.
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
        // Null or empty content returns "" without calling the velocity manager.
        if ((contentToRender != null) && (contentToRender.length() > 0)) {
            try {
                // The instance base URL is passed so rendered links resolve against this Jira
                // instance.
                String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
                // Rendering errors are returned as text starting with "EXCEPTION:" instead of
                // being thrown, so the page still renders.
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
        // An update needs a profile, a positive default ID and passing validation. Otherwise the
        // edit form is shown again with edit mode set and "success" returned. A successful update
        // returns null after issuing the redirect.
        if (((fProfile != null) && (fCFDefaultId > 0)) && (validateCFDefaultUpdate())) {
            // Save the metadata
            JEMHProjectCfDefault cfDefForUpdate = this.fAos.getCustomFieldDefault(fCFDefaultId);
            // The project config ID is taken from the stored default rather than the request, so
            // the redirect returns to the mapping that owns it.
            fProjectConfigId = cfDefForUpdate.getProjectMapping().getID();
            cfDefForUpdate.setCustomFieldId(this.fCustomFieldId);
            cfDefForUpdate.setCustomFieldValueType(this.fCustomFieldValueType.name());
            cfDefForUpdate.setCustomFieldDefault(this.fCustomFieldValueStr);
            cfDefForUpdate.setApplyRule(this.fCustomFieldApplyRule);
            cfDefForUpdate.setScriptLanguage(this.fScriptLanguage);
            cfDefForUpdate.setScriptEngine(this.fScriptEngine);
            // Records the update time and the key of the logged-in user as the updater on every
            // save.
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

        boolean isValid = true;

        /* 0. Ensure essential managed data state */
        if (fProfile == null) {
            // If profile wasn't found, it wouldn't have been set from primary editCFDefaults caller method
            // (so we check both this and custom field default ID for a prematurely terminated request).
            if (fCFDefaultId < 1) {
                return false;
            }
        }

        // The target counts as top-level only when all four rule IDs are below 1. Any positive
        // rule ID makes it a rule-level default.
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
        // Errors are accumulated rather than returned at once, so one response can report both a
        // missing field ID and a missing entity ID.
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

            // Same test for the stored candidate: it is top-level only when it has no script,
            // domain, group or keyword rule.
            boolean duplicateCheckCandidateIsTopLevel = cfDef.getScriptRule() == null
                    && cfDef.getDomainRule() == null
                    && cfDef.getGroupRule() == null
                    && cfDef.getKeywordRule() == null;

            // Only check items that are actually set up:
            if (!StringUtils.isEmpty(cfDef.getCustomFieldId())) {

                // Stored defaults are expected to have positive IDs. A non-positive ID is reported
                // as a validation failure.
                if (cfDef.getID() < 1) {
                    // Shouldn't happen
                    String msg = "During custom field default validation: Found a pre-existing custom field default entity with no ID set";
                    LOG.error(msg);
                    addErrorMessage(msg, ErrorCollection.Reason.VALIDATION_FAILED);
                    isValid = false;
                }
                // This returns as soon as any error exists, including errors from step 1. It is
                // only reached when at least one existing default has a custom field ID set.
                if (!isValid) {
                    return isValid;
                }

                // 2.1 check if existing def is being bypassed
                if (cfDef.getCustomFieldId().equals(fCustomFieldId) && (cfDef.getID() != fCFDefaultId)) {
                	// Duplicate condition is only invalid for same rules, not between one rule and a sibling rule
                	if (validationTargetIsTopLevel && duplicateCheckCandidateIsTopLevel) {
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
        String cfName = null;
        // Returns null when the ID names no custom field.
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
        List<CustomField> customFields = new ArrayList<>();

        // Returns an empty list when no project matches the given name or key.
        Project project = getProjectByNameOrKey(projectKey);
        if (project != null) {
            List<CustomField> allCustomFields = fCustomFieldManager.getCustomFieldObjects();
            for (CustomField customField : allCustomFields) {
                // Fields available to all projects are included, as well as fields associated with
                // this project.
                if (customField.isAllProjects() || customField.getAssociatedProjectObjects().contains(project))
                    customFields.add(customField);
            }

        }

        return customFields;
    }

    public int getCustomFieldCount(IJEMHMetaProjectMappingRule rule) {
        int count = 0;

        // Any other rule type gives a count of 0.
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
        // Only the first field of this type is used when several exist.
        CustomField foundCf = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:vp-origin");
        return ((foundCf != null) ? foundCf.getId() : null);
    }

    public List<RequestTypeBean> getRequestTypes(String projectKey) {
        IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
        List<RequestTypeBean> types;
        
        // Without the service desk API the list is empty. With it, an unknown project key returns
        // every request type instead of that project's types.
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
        String retVal = null;
        // Section setup only happens for a positive config ID.
        if (fProjectConfigId > 0) {
            setupConfigSection();
        }
        // An unknown or zero config ID finds no entity, so nothing is saved and null is returned.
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
                // An unrecognised section still saves the entity unchanged and returns "success".
                default:
                    retVal = "success";
                    break;
            }

            // The save runs after whichever section handler was used, even when that handler
            // recorded errors. updateAttachments leaves the entity untouched in that case.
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

            // An empty filter list is stored as null rather than as an empty CSV string.
            if (fAttachmentFilters.isEmpty())
                projectConfig.setAttFilters(null);
            else
                projectConfig.setAttFilters(EMHStringUtils.toCSV(this.fAttachmentFilters.toArray()));

            // Redirects back to the same form section of the mapping just saved.
            String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section=" + getJemhFormSection() + "&projConfigId=" + projectConfig.getID()
                    + "&atl_token=" + this.getFormToken();
            this.getRedirect(url);

        } else {
            fIsEdit = true;
            retVal = "success";
        }

        return retVal;
    }
}
