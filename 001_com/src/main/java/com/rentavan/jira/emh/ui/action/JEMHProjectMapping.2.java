package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.service.EnhancedWorkflowRuleBean;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Project mapping configuration admin page class for:
 * customfields/default/workflow/script mapping for a JIRA project
 */
@SupportedMethods(value = { RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab {
    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);
    private final transient IJEMHActiveObjectService fAos;
    private final transient UserManager fUserManager;
    // Resolved once, when the action instance is constructed, and reused for every domain mapping
    // error.
    private final transient String fProjectDomainMappingErrorMessage = getText("jemh.mappingrules.projectdomainmapping.errormessage");

    private int fProjectConfigId;
    private int fProfileId;
    private int fProjGroupRuleId;
    private int fProjDomainRuleId;
    private int fProjKeywordRuleId;
    private int fProjScriptRuleId;
    private boolean fIsEdit;
    private String fProjectDomainMapping;
    private String fRuleProperties;
    private String fRuleRunAsUserKey;
    private String fRuleTransitions;
    private String fRuleStatuses;
    private IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION fRuleDuring;
    private String fRuleWorkflowName;
    private String fRuleDescription;
    // Defaults apply when the request does not set these values.
    private IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS fRunAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;
    private IJEMHDataTypes.RUN_WORKFLOW_CONDITION fRunWorkflowCondition =
            IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
    private String fWorkflowIssueTypes;
    private int fWorkflowRuleId;
    private int fCFDefaultId;
    private String fScriptLanguage;
    private String fScriptEngine;
    //UI helpers:
    private transient Collection<IssueType> fIssueTypeObjects;
    private transient JEMHProfileEntity fProfile;
    private transient ProfileBean fProfileBean;
    private transient ProjectMappingItemBean fProjectConfigBeanForEdit;
    private transient ProjectScriptMappingBean fProjectScriptMappingBeanForEdit;
    private transient ProjectGroupMappingBean fProjectGroupMappingBeanForEdit;
    private transient ProjectDomainMappingBean fProjectDomainMappingBeanForEdit;
    private transient ProjectKeywordMappingBean fProjectKeywordMappingBeanForEdit;
    private transient EnhancedWorkflowRuleBean fWorkflowRuleForEdit;
    private String fMappingRuleSection;



    /**
     * create new workflow rule action impl
     *
     * @return null - avoid returning Alternative View
     */
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods(value = { RequestMethod.GET })
    public String doCreateWorkflowRule() {
        // Work happens only when testForRedirect() returns false. Otherwise nothing is created and
        // null is returned.
        if (!testForRedirect()) {
            // Zero means the URL parameter was absent, since int fields default to 0.
            if (fProfileId == 0) {
                throw new IllegalStateException("need url param for Profile id=x");
            }
            if (fProjectConfigId == 0) {
                throw new IllegalStateException("need url param for ProjectMappingConfig projConfigId=x");
            }

            final JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
            // Checked here because projectConfig is used again to build the redirect, even after a
            // failed create.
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
            // A new rule starts with placeholder properties and description, empty status and step
            // lists, comment-time use, and the current user as run-as user. The admin is expected
            // to edit these afterwards.
            final String properties = "key1=value1";
            final String description = "changeme!";
            JEMHWorkflowRuleEntity rule;
            try {
                String workflowName;
                // The stored project key may not resolve to a project. In that case the JIRA
                // default workflow name is used.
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
            }

            // redirect back to the workflow section of the project mapping:
            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                    + projectConfig.getID() + "&section=workflow&atl_token=" + getFormToken();
            getRedirect(url);
        }

        // A redirect has already been issued when work was done, so no view name is returned.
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
            // Uses the same order as the creation branch, so the redirect returns to the rule that
            // received the new default.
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
        String ret = null;
        if (!testForRedirect()) {
            if (fWorkflowRuleId > 0) {
                // we need to find the project-config and redirect to via that ID
                final JEMHWorkflowRuleEntity rule = fAos.getWorkflowRuleById(fWorkflowRuleId);
                // Read before the delete, so the redirect target is still known once the rule is
                // gone.
                final int projectConfigId = rule.getProjectConfig().getID();
                fAos.delete(rule);
                // After the delete, only the profile is passed to this call, with no entity.
                fAos.saveJEMHConfigEntity(null, fProfile);
                final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                        + projectConfigId + "&section=workflow&atl_token=" + getFormToken();
                getRedirect(url);
            } else {
                // With no rule id, no delete happens and the page is rendered instead of
                // redirected.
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
        String ret = null;
        if (!testForRedirect()) {
            if (fCFDefaultId > 0) {
                // we need to find the project-config and redirect to via that ID
                final JEMHProjectCfDefault cfDefault = fAos.getCustomFieldDefault(fCFDefaultId);
                // Read before the delete, so the redirect target is still known once the default
                // is gone.
                final int projectConfigId = cfDefault.getProjectMapping().getID();
                fAos.delete(cfDefault);

                final String url;
                // Here the order is domain, script, group, keyword, and each rule link also
                // carries a ruleType.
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
                // With no default id, no delete happens and the page is rendered instead of
                // redirected.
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
        IssueType issueType = null;
        // The issue type list is fetched once per action instance and reused by later calls.
        if (fIssueTypeObjects == null) {
            fIssueTypeObjects = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
        }
        for (final IssueType anIssueType : fIssueTypeObjects) {
            // IDs are compared as strings, so typeId 10002 matches the issue type whose id is
            // "10002". Returns null when nothing matches.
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
        // Only one kind of item is prefetched per request, in the order workflow rule, domain,
        // script, keyword, group. Any other ids set in the same request are ignored here.
        if (fWorkflowRuleId > 0) {
            this.setCustomEditType("workflow-rule");
            final List<ProjectMappingItemBean> listOfMappings
                    = fProfileBean.getConfiguration().getProjectMappings();
            for (final ProjectMappingItemBean aProjectMappingItemBean : listOfMappings) {
                // The rule is searched only under the project mapping whose id matches
                // fProjectConfigId. If projConfigId is missing or wrong, the rule is not found
                // even when it exists.
                if (aProjectMappingItemBean.getId() == fProjectConfigId) {
                    final List<WorkflowRuleBean> projectWorkflowRules = aProjectMappingItemBean.getWorkflowRules();
                    for (final WorkflowRuleBean aRuleBean : projectWorkflowRules) {
                        if (aRuleBean.getId() == fWorkflowRuleId) {
                            fWorkflowRuleForEdit = new EnhancedWorkflowRuleBean(aRuleBean);
                            break;
                        }
                    }
                    // Stops after the first matching project mapping, whether or not the inner
                    // loop found the rule.
                    break;
                }
            }
            // Reached both when the mapping id matched nothing and when the rule id is absent from
            // that mapping.
            if (fWorkflowRuleForEdit == null) {
                throw new IllegalArgumentException("Workflow rule not found: " + fWorkflowRuleId);
            }
        } else if (fProjDomainRuleId > 0) {
            this.setCustomEditType("project-mapping");
            final JEMHProjectDomainMappingEntity entity = fAos.getProjectDomainMappingById(fProjDomainRuleId);
            fProjectDomainMappingBeanForEdit = ProfileExporter.buildProjectDomainMappingRule(true, entity, fAos);
            // Validation runs only when no rule sub-section was requested. Opening a sub-section,
            // such as cfDefaults, skips it.
            if (this.fMappingRuleSection == null) {
                // validate domain regexp:
                if (fProjectDomainMappingBeanForEdit.getDomainRegexp() == null
                        || fProjectDomainMappingBeanForEdit.getDomainRegexp().isEmpty()) {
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
                        // Exact, case-sensitive match on the whole keyword string. Keywords "a,b"
                        // and "b,a" do not count as duplicates.
                        if (thisKeywordBean.getKeywords().equals(fProjectKeywordMappingBeanForEdit.getKeywords())) {
                            // A match on the rule being edited is not a duplicate.
                            if (thisKeywordBean.getRuleId() != fProjectKeywordMappingBeanForEdit.getRuleId()) {
                                addError("projectKeywordMapping", "There is already a Keyword Mapping with the same Keywords: \"" + fProjectKeywordMappingBeanForEdit.getKeywords() + "\"");
                                // Stops at the first duplicate, so at most one duplicate error is
                                // added.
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
                    for (final ProjectGroupMappingBean thisGroupBean : allGroupBeans) {
                        // Exact, case-sensitive string match on the group name.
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
        String ret = null;
        // Without a loaded profile or a positive rule id, nothing is saved and the edit form is
        // shown instead.
        if (fProfile != null && fWorkflowRuleId > 0) {
            final JEMHWorkflowRuleEntity ruleForUpdate = fAos.getWorkflowRuleById(fWorkflowRuleId);

            // Reset from the stored rule, not the request, so the redirect goes to the project
            // mapping that actually owns the rule.
            fProjectConfigId = getProjectConfigForRule(ruleForUpdate);

            ruleForUpdate.setWorkflow(fRuleWorkflowName);
            ruleForUpdate.setDescription(fRuleDescription);
            // fRuleDuring has no default, unlike the run conditions, so the request must supply it
            // before name() is called.
            ruleForUpdate.setUseDuring(fRuleDuring.name());
            ruleForUpdate.setFromStatuses(fRuleStatuses);
            ruleForUpdate.setTransitions(fRuleTransitions);
            ruleForUpdate.setProperties(fRuleProperties);
            ruleForUpdate.setRunWhenIssueTypes(fWorkflowIssueTypes);
            ruleForUpdate.setRunCondition(fRunWorkflowCondition.name());
            ruleForUpdate.setRunAsCondition(fRunAsCondition.name());
            // A run-as user is kept only for nominatedUserOnly. Every other option clears it.
            if (fRunAsCondition == IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.nominatedUserOnly) {
                // lookup rule user:
                final ApplicationUser runAsUser = this.fUserManager.getUserByKey(fRuleRunAsUserKey);
                if (runAsUser != null) {
                    ruleForUpdate.setRunAs(runAsUser.getKey());
                } else {
                    // An unknown user key does not block the save. The rule is saved with no
                    // run-as user.
                    LOG.error("User not found by key: " + fRuleRunAsUserKey + ", clearing runAs user");
                    ruleForUpdate.setRunAs(null);
                }
            } else {
                ruleForUpdate.setRunAs(null);
            }
            ruleForUpdate.setUpdated(new Timestamp(System.currentTimeMillis()));
            // Requires a logged-in user. getKey() is called on the result without a check.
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


    // All run-as options in enum declaration order, for the edit form.
    public IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS[] getRunAsOptions() {
        return IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.values();
    }

}
