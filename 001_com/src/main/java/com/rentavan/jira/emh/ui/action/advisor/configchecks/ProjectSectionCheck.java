/*
 * Checks the project mappings in an exported ConfigurationBean against the live Jira instance and
 * records a PieceOfAdvice for each problem it finds. validate calls checkProjectMappings, which
 * finds the default mapping, reports duplicate defaults, then validates the mappings one by one:
 * archived or renamed projects, workflow rules, precedence actions, role, reporter, assignee,
 * watchers, issue type, priority, custom field defaults, and the group, domain, keyword and script
 * rules beneath each non-default mapping. Every rule kind ends in mappingRuleValidation for the
 * shared assignee, watcher, issue type, priority and precedence checks. Catch addresses that
 * addressee domain rules make redundant are reported last, up to ADVISORY_MAX_LENGTH items. If
 * anything throws, the rest of the section is skipped and the exception goes to handleException.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.CustomFieldDefaultItemBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectEmailConfigBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration advisory checks: Project mappings
 */
public class ProjectSectionCheck extends AbstractCheck {
    /**
     * Used only by saveRedundantCatchEmailAddress, which logs each catch address matched by a
     * domain rule.
     */
    private static final Logger LOG = Logger.getLogger(ProjectSectionCheck.class);
    /**
     * i18n key for the section heading. Nearly every advice item here uses it as its section, and
     * validate passes it to handleException when the section fails. The catch address advice is
     * the one exception, with its own section key.
     */
    private static final String PROJECT_MAPPINGS_SECTION = "advisory.section.projectMappings";
    /**
     * Placeholder text put into advice messages when a project key, priority or issue type cannot
     * be resolved. validateIssueTypeForRule writes the same literal directly.
     */
    private static final String UNDEFINED = "undefined";
    /**
     * Assignee value compared case-insensitively. An assignee equal to this text is not treated as
     * a user key, so no user lookup or permission check is made for it.
     */
    private static final String REPORTER_VELOCITY = "$reporter";
    /**
     * Rule-level and project-level scope keys (this one and INVALID_PROJECT). Their text is
     * inserted into issue type and priority messages, so a reader can tell whether the bad value
     * sits on a mapping rule or on the project mapping itself.
     */
    private static final String INVALID_RULE = "advisory.projectmapping.rulescope.summary";
    private static final String INVALID_PROJECT = "advisory.projectmapping.projectscope.summary";
    /**
     * Splits a precedence entry into an action name and a bulk action. Only the first '=' counts,
     * so "NAME=drop" yields name "NAME" and action "drop".
     */
    private static final String EQUALS_SIGN = "=";
    /**
     * Upper limit on the number of redundant catch address advice items across one whole
     * checkRedundantCatchEmailAddresses run. The match after the twentieth returns from that
     * method at once.
     */
    private static final int ADVISORY_MAX_LENGTH = 20;

    /**
     * Custom field type key compared case-insensitively in validateCustomFieldDefaults. Only
     * defaults on fields of this type get the request type versus issue type check.
     */
    private final static String fCustomerRequestTypeCFKey = "com.atlassian.servicedesk:vp-origin";

    /**
     * The managers are looked up once, when the check is built, and reused for every project,
     * group and custom field lookup during validation.
     */
    private ProjectManager fProjectManager = ComponentAccessor.getProjectManager();

    /**
     * Obtained through JiraDataAccessor.getAccessor() rather than through the jda passed to the
     * constructor. Used only to resolve group names in validateGroupMappings.
     */
    private GroupManager fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();

    private CustomFieldManager fCustomFieldManager = ComponentAccessor.getCustomFieldManager();

    /**
     * The same accessor given to the superclass. Kept here for priority and issue type validity
     * checks, issue type lookup and workflow issue type maps.
     */
    private JiraDataAccessor fJda;

    /**
     * Supplies the API used by isRequestTypeAssociatedToIssueType. When getJsdApi() returns null,
     * the request type check is skipped without advice.
     */
    private APIAccessor fApiAccessor;

    /**
     * Java runs the manager field initializers after super returns, so they are set before jda and
     * apiAccessor are stored and before any check can run.
     */
    public ProjectSectionCheck(IJEMHActiveObjectService aos, JiraDataAccessor jda, IAdviceStore store,
            ConfigurationBean bean, APIAccessor apiAccessor) {
        super(aos, jda, store, bean);
        fJda = jda;
        fApiAccessor = apiAccessor;
    }

    /**
     * Entry point for this section. The whole project mapping walk runs inside one try block. Any
     * runtime exception, such as an invalid rule regex in Pattern.compile or a missing workflow
     * scheme, stops the remaining checks and is passed to handleException with the section key
     * instead of propagating.
     */
    @Override
    public void validate() {
        try {
            checkProjectMappings();
        } catch (Exception e) {
            handleException(PROJECT_MAPPINGS_SECTION, e);
        }
    }

    /**
     * Looks the role up by name through ProjectRoleService. A null result or any error in the
     * collection produces one priority-3 advice that names the project key and the role text. The
     * project is used only for its key in the message.
     */
    private void checkProjectRoleValid(Project project, String addGroupToRole) {

        ProjectRoleService projectRoleService = ComponentAccessor
                .getComponent(ProjectRoleService.class);
        // A new collection for each call, so errors from one role lookup cannot mark a later,
        // valid role as missing.
        SimpleErrorCollection errorCollection = new SimpleErrorCollection();
        ProjectRole pr = projectRoleService.getProjectRoleByName(addGroupToRole, errorCollection);
        if (pr == null || errorCollection.hasAnyErrors()) {

            PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            a.setSummary(getI18nHelper().getText("advisory.addGroupToRole.summary", project.getKey(), addGroupToRole));
            a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            a.setImpact(
                    getI18nHelper().getText("advisory.addGroupToRole.impact", project.getKey(), addGroupToRole));
            a.setNextSteps(getI18nHelper().getText("advisory.addGroupToRole.nextSteps"));
            a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            addAdvice(a);
        }
    }

    /**
     * Takes two paths. A list holding only the default mapping is validated alone, or reported if
     * its key is blank. Any other list, including one with several defaults or none, is walked
     * item by item, followed by the redundant catch address check and one combined advice for
     * mappings whose project cannot be resolved. A null mapping list produces no advice at all.
     */
    private void checkProjectMappings() {
        ConfigurationBean jce = getConfig();
        // Project mapping checks
        List<ProjectMappingItemBean> projectMappings = jce.getProjectMappings();
        // The default is found before any mapping is checked, because every other mapping falls
        // back to its issue type, priority and project.
        ProjectMappingItemBean defaultProjectMapping = getDefaultProjectMapping(projectMappings);
        String defaultProjectMappingIssueType = defaultProjectMapping != null ? defaultProjectMapping.getIssueType() : null;
        String defaultProjectMappingPriority = defaultProjectMapping != null ? defaultProjectMapping.getPriority() : null;
        // Resolved once, ignoring case. It is null when there is no default or when its key
        // matches no project, and every later fallback then reports UNDEFINED.
        Project defaultProjectMappingProjectObj = defaultProjectMapping != null ? fProjectManager.getProjectObjByKeyIgnoreCase(defaultProjectMapping.getProjectKey()) : null;

        // An empty but non-null list takes the multi-mapping branch, loops zero times and produces
        // no mapping advice.
        if (projectMappings != null) {

            // Find duplicate default project mappings
            findDefaultMappingDuplicates(projectMappings);

            // Mappings whose project cannot be resolved are only counted. The last one seen is
            // kept to carry the single summary advice.
            ProjectMappingItemBean emptyProjectMapping = null;
            int emptyProjectMappings = 0;

            // Only the default mapping is present
            if ((projectMappings.size() == 1) && (defaultProjectMapping != null)) {
                //Only validate the default mapping if it has a project key
                if ((defaultProjectMapping.getProjectKey() != null) && (!defaultProjectMapping.getProjectKey().isEmpty())) {
                    // The default is passed as both the default and the current mapping, with its
                    // resolved project (possibly null) in both project slots.
                    validateProjectMapping(defaultProjectMapping, defaultProjectMappingIssueType, defaultProjectMappingPriority, defaultProjectMappingProjectObj, defaultProjectMapping, defaultProjectMapping.getProjectKey(), defaultProjectMappingProjectObj);
                } else {
                    //There is only the default mapping, which is set blank. this is not a useful config.
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(1);
                    a.setSummary(getI18nHelper().getText("advisory.defaultMappingAloneWithNoKey.summary"));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.defaultMappingAloneWithNoKey.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.defaultMappingAloneWithNoKey.nextSteps"));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(defaultProjectMapping, a);
                }
            } else {
                // Non-default mappings whose key resolves to no project are counted and skipped.
                // Every other non-default mapping is validated against the default. A default is
                // validated only when its key is non-empty.
                for (ProjectMappingItemBean projectMapping : projectMappings) {
                    String projectKey = projectMapping.getProjectKey();
                    // Ignoring case, a stored key such as "abc" still resolves project ABC. The
                    // renamed-key check in validateProjectMapping catches keys that are no longer
                    // current.
                    Project projectObj = fProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
                    // Don't delete from list whilst we iterate over it.
                    // But not the default project mapping, which has no project key
                    if (!projectMapping.isDefault() && projectObj == null) {
                        emptyProjectMapping = projectMapping;
                        emptyProjectMappings++;
                    } else {
                        if (!projectMapping.isDefault()) {
                            // Only non-default mappings with a resolved project get here, so
                            // projectObj is non-null for them in validateProjectMapping and the
                            // rule checks below it.
                            validateProjectMapping(defaultProjectMapping, defaultProjectMappingIssueType, defaultProjectMappingPriority, defaultProjectMappingProjectObj, projectMapping, projectKey, projectObj);
                        } else if ((defaultProjectMapping != null) && (defaultProjectMapping.getProjectKey() != null) && (!defaultProjectMapping.getProjectKey().isEmpty())) {
                            //validate the project key of the default mapping if it has been set
                            validateProjectMapping(defaultProjectMapping, defaultProjectMappingIssueType, defaultProjectMappingPriority, defaultProjectMappingProjectObj, defaultProjectMapping, defaultProjectMapping.getProjectKey(), defaultProjectMappingProjectObj);
                        }
                    }
                }

                // Runs after every mapping is validated and only on this multi-mapping path. It
                // may add up to ADVISORY_MAX_LENGTH further advice items.
                checkRedundantCatchEmailAddresses(jce, projectMappings);

                // One combined advice rather than one per mapping. For example, three mappings
                // whose keys match no project give a single priority-2 advice with count 3,
                // attached to the last of the three.
                if (emptyProjectMappings > 0) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(2);
                    a.setSummary(getI18nHelper()
                            .getText("advisory.projectMappingMissingProject.summary", emptyProjectMappings));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMappingMissingProject.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMappingMissingProject.nextSteps"));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(emptyProjectMapping, a);
                }
            }
        }
    }

    /**
     * Scans until a second default appears. However many extra defaults exist, at most one
     * priority-1 advice is raised.
     */
    private void findDefaultMappingDuplicates(List<ProjectMappingItemBean> projectMappings) {
        boolean hasDefault = false;
        boolean hasDuplicateDefaults = false;
        for (ProjectMappingItemBean pm : projectMappings) {
            if (pm.isDefault() && hasDefault) {
                hasDuplicateDefaults = true;
                break;
            } else if (pm.isDefault()) {
                hasDefault = true;
            }
        }

        if (hasDuplicateDefaults) {
            // Create advisory and break.
            PieceOfAdvice advisory = new PieceOfAdvice();
            advisory.setPriority(1);
            advisory.setSummary(
                    getI18nHelper().getText("advisory.severalDefaultProjectMappings.summary"));
            advisory.setImpact(getI18nHelper().getText("advisory.severalDefaultProjectMappings.impact"));
            advisory.setNextSteps(getI18nHelper().getText("advisory.severalDefaultProjectMappings.nextSteps"));
            advisory.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            // The only advice in this class that sets an AdviceType.
            advisory.setType(PieceOfAdvice.AdviceType.ProjectMappings);
            advisory.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            // The advice is attached to a newly created, empty mapping bean rather than to any of
            // the duplicate defaults.
            ProjectMappingItemBean pm = new ProjectMappingItemBean();
            addAdvice(pm, advisory);
        }
    }

    /**
     * Validation order for one mapping: custom field defaults, archived and renamed project checks
     * (only with a resolved project), workflow rules, mapping-level precedence actions, then role,
     * reporter, assignee, watchers, issue type and priority. For non-default mappings, the group,
     * domain, keyword and script rules follow. The default arguments supply fallback values, and
     * projectObj is null only for a default mapping whose key matches no project.
     */
    private void validateProjectMapping(ProjectMappingItemBean defaultProjectMapping, String defaultProjectMappingIssueType, String defaultProjectMappingPriority, Project defaultProjectMappingProjectObj, ProjectMappingItemBean projectMapping, String projectKey, Project projectObj) {
        // Runs for every mapping that reaches this method, including a default whose project could
        // not be resolved.
        validateCustomFieldDefaults(projectMapping);

        // Check each project & rules associated with this project mapping
        if (projectObj != null) {
            // An archived project still resolves, so this check does not stop the checks that
            // follow.
            if (EMHProjectAuthUtils.isArchivedProject(projectObj)) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText("advisory.archivedProjMapping.summary", projectKey));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.archivedProjMapping.impact", projectKey));
                a.setNextSteps(getI18nHelper().getText("advisory.archivedProjMapping.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(projectMapping, a);
            }
            // projectObj was already found by an ignore-case lookup. If the current-key lookup now
            // finds nothing, the stored key is not the project's current key. The second lookup
            // fetches the current key for the message; a mapping storing OLD for a project now
            // keyed NEW names both keys.
            if ((!projectKeyExistsWithCurrentKey(projectKey))) {
                String currentKey = fProjectManager.getProjectObjByKeyIgnoreCase(projectKey).getKey();
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(1);
                a.setSummary(getI18nHelper().getText("advisory.renamedProjectKey.summary", projectKey, currentKey));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.renamedProjectKey.impact", projectKey));
                a.setNextSteps(getI18nHelper().getText("advisory.renamedProjectKey.nextSteps", currentKey));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(projectMapping, a);
            }
        }

        //now check the workflow rules
        if ((projectMapping.getWorkflowRules() != null) && (!projectMapping.getWorkflowRules().isEmpty())) {
            // Workflow rules are checked even when projectObj is null; validateMappingWorkflow
            // then checks them against every workflow on the instance.
            validateMappingWorkflow(projectObj, projectMapping);
        }

        //now check the email config
        if (projectMapping.getEmailConfig() != null) {
            // Mapping-level precedence actions only. Rule-level email configs are checked from
            // mappingRuleValidation.
            validateProjectMappingEmailConfig(projectObj, projectMapping);
        }

        //don't bother checking out the default if projectObj isn't set
        if (!projectMapping.isDefault() || (projectObj != null)) {

            // The "Default " prefix comes from the enum constant's name plus a space, and is
            // placed in the issue type and priority advice for the default mapping.
            String projectMappingType = "";
            if (projectMapping.isDefault()) {
                projectMappingType = IJEMHDataTypes.ProjectMappingType.Default.name() + " ";
            }
            // Any non-null value is looked up as a role name, including an empty string.
            String addGroupToRole = projectMapping.getAddGroupToRole();
            if (addGroupToRole != null) {
                checkProjectRoleValid(projectObj, addGroupToRole);
            }
            // Only the reporter's key is passed on. validateMappingReporter checks that the user
            // exists and has CREATE_ISSUES on the project.
            if (projectMapping.getReporterUser() != null) {
                validateMappingReporter(projectObj, projectMapping.getReporterUser().getKey());
            }
            if (projectMapping.getAssignee() != null) {
                validateMappingAssignee(projectObj, projectMapping.getAssignee());
            }

            // Validate mapping watchers.
            if (projectMapping.getWatcherUsers() != null) {
                // The label is built from the mapping's stored key, which may differ in case from
                // the resolved project key.
                validateMappingWatcher(projectObj, "project: " + projectMapping.getProjectKey(), projectMapping.getWatcherUsers());
            }

            // A non-default mapping here always has a resolved project, so the default key serves
            // as evaluatedProjectKey only for a default whose project is null. That case is
            // excluded by the guard above.
            String defaultProjectKey = (defaultProjectMappingProjectObj != null) ? defaultProjectMappingProjectObj.getKey() : UNDEFINED;
            String evaluatedProjectKey = (projectObj != null) ? projectObj.getKey() : defaultProjectKey;

            //work out the priorities and keys etc
            String defaultPriorityName = ((defaultProjectMappingPriority != null) && (!defaultProjectMappingPriority.isEmpty())) ? defaultProjectMappingPriority : UNDEFINED;
            String evaluatedPriorityName = ((projectMapping.getPriority() != null) && (!projectMapping.getPriority().isEmpty())) ? projectMapping.getPriority() : defaultPriorityName;
            // True for a non-default mapping whose project key equals the default's project key.
            // That selects the shorter inherited-priority summary in issueTypeAndPriorityCheck.
            boolean isPriorityInherited = evaluatedProjectKey.equals(defaultProjectKey) && (!projectMapping.isDefault());
            // Validity is judged on the raw values, not the evaluated name.
            // validateMappingPriority only tests for null, so an empty mapping priority is looked
            // up as it is rather than falling back to the default's priority.
            boolean isPriorityValid = validateMappingPriority(projectObj, defaultProjectMappingProjectObj, projectMapping.getPriority(), defaultProjectMappingPriority);

            String defaultMappingIssueType = ((defaultProjectMappingIssueType != null) && (!defaultProjectMappingIssueType.isEmpty())) ? defaultProjectMappingIssueType : UNDEFINED;
            String evaluatedIssueType = ((projectMapping.getIssueType() != null) && (!projectMapping.getIssueType().isEmpty())) ? projectMapping.getIssueType() : defaultMappingIssueType;
            // Unlike the priority check, an empty issue type counts as unset here and falls back
            // to the default mapping's issue type.
            boolean isIssueTypeValid = validateMappingIssueType(projectObj, defaultProjectMappingProjectObj, projectMapping.getIssueType(), defaultProjectMappingIssueType);

            // Non-default mappings get mapping-level advice and then their rule checks. The
            // default mapping gets only the mapping-level advice, attached to itself, and its
            // rules are not walked.
            if (!projectMapping.isDefault()) {
                issueTypeAndPriorityCheck(evaluatedPriorityName, isPriorityInherited, isPriorityValid, evaluatedIssueType, isIssueTypeValid, projectMappingType, evaluatedProjectKey, projectMapping);

                validateMappingRulesForProjectMapping(evaluatedProjectKey, projectMapping, defaultProjectMapping, projectObj, defaultProjectMappingProjectObj, isIssueTypeValid, isPriorityValid);
            } else {
                issueTypeAndPriorityCheck(evaluatedPriorityName, isPriorityInherited, isPriorityValid, evaluatedIssueType, isIssueTypeValid, projectMappingType, evaluatedProjectKey, defaultProjectMapping);
            }
        }
    }

    /**
     * Raises up to two priority-3 advice items, one for each false validity flag, both attached to
     * the given mapping. The message names the evaluated priority or issue type and the project
     * key, so an inherited value is shown under the mapping that inherited it.
     */
    private void issueTypeAndPriorityCheck(String evaluatedPriorityName, boolean isPriorityInherited, boolean isPriorityValid, String evaluatedIssueTypeName, boolean isIssueTypeValid, String projectMappingType, String evaluatedProjectKey, ProjectMappingItemBean projectMapping) {
        if (!isPriorityValid) {
            PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            // An inherited priority gets one fixed message with no project or priority detail.
            // Otherwise the summary names the mapping type, project key, project scope and
            // evaluated priority.
            a.setSummary((isPriorityInherited) ? getI18nHelper().getText("advisory.projectMappingsPriorityInherited")
                    : "" + getI18nHelper().getText("advisory.projectMappingPriorityNotFound.summary", projectMappingType,
                            evaluatedProjectKey, getI18nHelper().getText(INVALID_PROJECT), evaluatedPriorityName));
            a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            a.setImpact(getI18nHelper().getText("advisory.projectMappingPriorityNotFound.impact"));
            a.setNextSteps(getI18nHelper().getText("advisory.projectMappingPriorityNotFound.nextSteps"));
            a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            addAdvice(projectMapping, a);
        }
        if (!isIssueTypeValid) {
            PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            a.setSummary("" + getI18nHelper().getText("advisory.projectMappingIssueTypeNotFound.summary",
                    projectMappingType, evaluatedProjectKey, getI18nHelper().getText(INVALID_PROJECT), evaluatedIssueTypeName));
            a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            a.setImpact(getI18nHelper().getText("advisory.projectMappingIssueTypeNotFound.impact"));
            a.setNextSteps(getI18nHelper().getText("advisory.projectMappingIssueTypeNotFound.nextSteps"));
            a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            addAdvice(projectMapping, a);
        }
    }

    /**
     * The mapping-level validity flags are passed down, so rule-level issue type and priority are
     * checked only where the mapping's own value failed. Each non-null rule list is handled by its
     * own validator.
     */
    private void validateMappingRulesForProjectMapping(String evaluatedProjectKey, ProjectMappingItemBean projectMapping, ProjectMappingItemBean defaultProjectMapping, Project projectObj, Project defaultProjectMappingProjectObj, boolean isIssueTypeValid, boolean isPriorityValid) {
        List<ProjectGroupMappingBean> groupMappings = projectMapping.getProjectGroupMappings();
        List<ProjectDomainMappingBean> domainMappings = projectMapping.getProjectDomainMappings();
        List<ProjectKeywordMappingBean> keywordMappings = projectMapping.getProjectKeywordMappings();
        List<ProjectScriptMappingBean> scriptMappings = projectMapping.getProjectScriptMappings();

        // Only the case where all four lists are null counts as an empty mapping. Empty but
        // non-null lists count as present, so they produce no advice and nothing to iterate.
        if ((groupMappings == null) && (domainMappings == null) && (keywordMappings == null) && (scriptMappings == null)) {
            PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            a.setSummary(
                    getI18nHelper().getText("advisory.emptyProjectMapping.summary", evaluatedProjectKey));
            a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            a.setImpact(getI18nHelper().getText("advisory.emptyProjectMapping.impact", evaluatedProjectKey));
            a.setNextSteps(getI18nHelper().getText("advisory.emptyProjectMapping.nextSteps"));
            a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            addAdvice(projectMapping, a);
        } else {
            if (groupMappings != null) {
                validateGroupMappings(projectObj, defaultProjectMappingProjectObj, groupMappings, defaultProjectMapping, projectMapping, isIssueTypeValid, isPriorityValid);
            }
            if (domainMappings != null) {
                validateDomainMappings(projectObj, defaultProjectMappingProjectObj, domainMappings, defaultProjectMapping, projectMapping, isIssueTypeValid, isPriorityValid);
            }
            if (keywordMappings != null) {
                validateKeywordMappings(projectObj, defaultProjectMappingProjectObj, keywordMappings, defaultProjectMapping, projectMapping, isIssueTypeValid, isPriorityValid);
            }
            if (scriptMappings != null) {
                validateScriptMappings(projectObj, defaultProjectMappingProjectObj, scriptMappings, defaultProjectMapping, projectMapping, isIssueTypeValid, isPriorityValid);
            }
        }
    }

    /**
     * With a resolved project, each rule's workflow must belong to that project's workflow scheme.
     * Without one, the workflow only has to exist on the instance. Rules that pass either test go
     * on to validateWorkflowRule.
     */
    private void validateMappingWorkflow(Project p, ProjectMappingItemBean projectMapping) {
        List<WorkflowRuleBean> workflowRules = projectMapping.getWorkflowRules();
        String projectMappingType = "";
        if (projectMapping.isDefault()) {
            projectMappingType = "Default ";
        }
        // Used only in the not-valid-for-project message, whose branch already has a non-null
        // project.
        String projectKey = (p != null) ? p.getKey() : UNDEFINED;
        List<String> workflowList = new ArrayList<>();
        // Every workflow on the instance is fetched once and reused for each rule's name lookup in
        // this method and in validateWorkflowRule.
        Collection<JiraWorkflow> allWorkflows = ComponentAccessor.getWorkflowManager().getWorkflows();

        if (p != null) {
            // Get the workflow scheme for the project
            AssignableWorkflowScheme scheme = ComponentAccessor.getWorkflowSchemeManager()
                    .getWorkflowSchemeObj(p);

            // Get the names of the workflows in the scheme
            workflowList.addAll(scheme.getMappings().values());

            for (WorkflowRuleBean aRule : workflowRules) {

                // Names are compared exactly and case-sensitively. A workflow outside the scheme
                // is reported whether or not it exists elsewhere; existsAtAll is shown as the text
                // "true" or "false" in the summary.
                if (!workflowList.contains(aRule.getWorkflow())) {
                    //check whether the workflow is valid at all
                    boolean existsAtAll = false;
                    for (JiraWorkflow jiraWorkflow : allWorkflows) {
                        if (jiraWorkflow.getName().equals(aRule.getWorkflow())) {
                            existsAtAll = true;
                            break;
                        }
                    }

                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText(
                            "advisory.projectMapping.workflowRule.workflowNotValidForProject.summary",
                            projectMappingType, projectMapping.getId(), aRule.getWorkflow(),
                            "" + existsAtAll, projectKey));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper()
                            .getText("advisory.projectMapping.workflowRule.workflowNotValidForProject.impact"));
                    a.setNextSteps(getI18nHelper()
                            .getText("advisory.projectMapping.workflowRule.workflowNotValidForProject.nextSteps",
                                    "" + projectMapping.getId()));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    // This advice and the others in the workflow checks are added without a
                    // mapping, unlike the issue type and priority advice.
                    addAdvice(a);
                } else {
                    validateWorkflowRule(aRule, allWorkflows, p, projectMapping);
                }
            }
        } else {
            // project is null, must be the default - see if the workflow is valid at all
            for (JiraWorkflow jiraWorkflow : allWorkflows) {
                workflowList.add(jiraWorkflow.getName());
            }

            for (WorkflowRuleBean aRule : workflowRules) {

                if (!workflowList.contains(aRule.getWorkflow())) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText(
                            "advisory.projectMapping.workflowRule.workflowNotFound.summary", projectMappingType,
                            projectMapping.getId(), aRule.getWorkflow(), "none"));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper()
                            .getText("advisory.projectMapping.workflowRule.workflowNotFound.impact"));
                    a.setNextSteps(getI18nHelper()
                            .getText("advisory.projectMapping.workflowRule.workflowNotFound.nextSteps",
                                    "" + projectMapping.getId()));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                } else {
                    validateWorkflowRule(aRule, allWorkflows, p, projectMapping);
                }
            }
        }
    }

    /**
     * The null check repeats the caller's guard, so this method also works if called with a
     * mapping that has no email config. Blank precedence text is skipped.
     */
    private void validateProjectMappingEmailConfig(Project project, ProjectMappingItemBean projectMapping) {

        String projectKey = (project != null) ? project.getKey() : UNDEFINED;
        String projectMappingType = (projectMapping.isDefault()) ? "Default " : "";

        ProjectEmailConfigBean emailConfig = projectMapping.getEmailConfig();
        if (emailConfig != null) {
            String precedenceActions = emailConfig.getPrecedenceActions();
            if ((precedenceActions != null) && (!precedenceActions.isEmpty())) {
                validateProjectMappingPrecedenceBulkAction(precedenceActions, projectMapping, projectKey, projectMappingType);
            }
        }
    }

    /**
     * Checks each comma-separated precedence entry of a mapping's email config. The part after '='
     * must be one of the shown MessageFilterActionValue names; non-default mappings may also use
     * the literal "null". The action "ignore" raises a separate advice. Both items can fire for
     * the same entry.
     */
    private void validateProjectMappingPrecedenceBulkAction(String precedenceActions, ProjectMappingItemBean projectMapping, String projectKey, String projectMappingType) {
        String precedenceBulkAction = null;
        String precedenceActionName = null;

        boolean isDefaultMapping = projectMapping.isDefault();
        Set<String> dropDownBulkValue = IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.getShownNames();
        if(!isDefaultMapping){
            // Only non-default mappings accept "null". The same text on the default mapping is
            // reported as invalid.
            dropDownBulkValue.add("null");
        }

        for (String precedenceFilter : EMHStringUtils.splitAndTrim(precedenceActions)) {
            // Reset for every entry. Otherwise an entry without a recognised precedence type would
            // be judged with the previous entry's action.
            precedenceBulkAction = null;
            // Entries that contain no PRECEDENCE_TYPES constant name are ignored rather than
            // reported.
            if (containsAny(precedenceFilter)) {
                // substringAfter returns an empty string when there is no '=', so an entry holding
                // only a type name is skipped by the empty check below.
                precedenceBulkAction = StringUtils.substringAfter(precedenceFilter, EQUALS_SIGN);
                precedenceActionName = StringUtils.substringBefore(precedenceFilter, EQUALS_SIGN);
            }

            if (precedenceBulkAction != null && !precedenceBulkAction.isEmpty()) {
                // Membership is exact and case-sensitive, so an action differing only in case from
                // a shown name is reported as invalid.
                boolean isBulkActionValid = dropDownBulkValue.contains(precedenceBulkAction);
                if (!isBulkActionValid) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText("advisory.projectMapping.emailConfig.precedence.invalid.summary", precedenceActionName, precedenceBulkAction, projectMappingType, projectKey));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMapping.emailConfig.precedence.invalid.impact", precedenceActionName, precedenceBulkAction));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMapping.emailConfig.precedence.invalid.nextSteps", precedenceActionName));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }
                if (precedenceBulkAction.equals("ignore")) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText("advisory.projectMapping.emailConfig.precedence.historic.summary", projectMappingType, Integer.toString(projectMapping.getId()), projectKey, precedenceActionName));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMapping.emailConfig.precedence.historic.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMapping.emailConfig.precedence.historic.nextSteps", Integer.toString(projectMapping.getId()), precedenceActionName));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }
            }
        }
    }

    /**
     * Case-sensitive substring test: an entry matches if any PRECEDENCE_TYPES constant's name
     * appears anywhere in it, before or after the '='.
     */
    private boolean containsAny(String precedenceFilter)
    {
        return Arrays.stream(IJEMHDataTypes.PRECEDENCE_TYPES.values())
                .anyMatch(s -> precedenceFilter.contains(s.name()));
    }

    /**
     * Rule-level version of validateProjectMappingEmailConfig. Null config and blank precedence
     * text are skipped, and ruleName is carried into the messages.
     */
    private void validateRuleEmailConfig(Project project, ProjectMappingItemBean projectMapping, String ruleName, ProjectEmailConfigBean emailConfig) {
        String projectKey = (project != null) ? project.getKey() : UNDEFINED;
        String projectMappingType = (projectMapping.isDefault()) ? "Default " : "";

        if (emailConfig != null) {
            String precedenceActions = emailConfig.getPrecedenceActions();
            if ((precedenceActions != null) && (!precedenceActions.isEmpty())) {
                validateMappingRulePrecedenceBulkAction(precedenceActions, projectMapping, projectKey, projectMappingType, ruleName);
            }
        }

    }

    /**
     * Same parsing as the mapping-level check, but the allowed actions here are a fixed list of
     * five, compared ignoring case, and "null" is not accepted. The historic "ignore" check below
     * is case-sensitive, so "IGNORE" passes validation without that advice.
     */
    private void validateMappingRulePrecedenceBulkAction(String precedenceActions, ProjectMappingItemBean projectMapping, String projectKey, String projectMappingType, String ruleName) {
        String precedenceBulkAction = null;
        String precedenceActionName = null;
        for (String precedenceFilter : EMHStringUtils.splitAndTrim(precedenceActions)) {
            precedenceBulkAction = null;
            if(containsAny(precedenceFilter)){
                precedenceBulkAction = StringUtils.substringAfter(precedenceFilter, EQUALS_SIGN);
                precedenceActionName = StringUtils.substringBefore(precedenceFilter, EQUALS_SIGN);
            }

            if (precedenceBulkAction != null && !precedenceBulkAction.isEmpty()) {
                boolean isBulkActionValid = precedenceBulkAction.equalsIgnoreCase("forward")
                        || precedenceBulkAction.equalsIgnoreCase("allow")
                        || precedenceBulkAction.equalsIgnoreCase("drop")
                        || precedenceBulkAction.equalsIgnoreCase("dropAndExit")
                        || precedenceBulkAction.equalsIgnoreCase("ignore");
                if (!isBulkActionValid) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText("advisory.projectMappingRule.emailConfig.precedence.invalid.summary", precedenceActionName, precedenceBulkAction, projectMappingType, projectKey, ruleName));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMappingRule.emailConfig.precedence.invalid.impact", precedenceActionName, precedenceBulkAction));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMappingRule.emailConfig.precedence.invalid.nextSteps", precedenceActionName));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }

                if (precedenceBulkAction.equals("ignore")) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText("advisory.projectMappingRule.emailConfig.precedence.historic.summary", projectMappingType, Integer.toString(projectMapping.getId()), projectKey, ruleName, precedenceActionName));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMappingRule.emailConfig.precedence.historic.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMappingRule.emailConfig.precedence.historic.nextSteps", Integer.toString(projectMapping.getId()), precedenceActionName));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }
            }
        }
    }

    /**
     * Finds the rule's workflow by exact name among all workflows. Only when the workflow is found
     * and a project is present does it go on to check the rule's issue types.
     */
    private void validateWorkflowRule(WorkflowRuleBean workflowRule,
            Collection<JiraWorkflow> allWorkflows, Project project, ProjectMappingItemBean projectMapping) {
        //validate the workflow
        JiraWorkflow matchedWorkflow = null;
        for (JiraWorkflow jiraWorkflow : allWorkflows) {
            if (jiraWorkflow.getName().equals(workflowRule.getWorkflow())) {
                matchedWorkflow = jiraWorkflow;
                break;
            }
        }

        // A missing workflow and a missing project each raise their own priority-3 advice. Both
        // can fire for one rule, and either one skips the issue type check.
        if ((matchedWorkflow == null) || (project == null)) { //no point in checking for a valid issue type in this workflow if the workflow isn't valid for this project
            String projectMappingType = "";
            if (projectMapping.isDefault()) {
                projectMappingType = "Default ";
            }
            // The text "none" stands in for the key in the workflow-not-found message, unlike
            // UNDEFINED used elsewhere.
            String projectKey = (project == null) ? "none" : project.getKey();

            if (matchedWorkflow == null) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText("advisory.projectMapping.workflowRule.workflowNotFound.summary",
                        projectMappingType, projectMapping.getId(), workflowRule.getWorkflow(), projectKey));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMapping.workflowRule.workflowNotFound.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMapping.workflowRule.workflowNotFound.nextSteps",
                        "" + projectMapping.getId()));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(a);
            }
            if (project == null) {
                PieceOfAdvice b = new PieceOfAdvice();
                b.setPriority(3);
                b.setSummary(getI18nHelper().getText("advisory.projectMapping.workflowRule.projectNotFound.summary",
                        projectMappingType, projectMapping.getId(), workflowRule.getId()));
                b.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                b.setImpact(getI18nHelper().getText("advisory.projectMapping.workflowRule.projectNotFound.impact"));
                b.setNextSteps(getI18nHelper().getText("advisory.projectMapping.workflowRule.projectNotFound.nextSteps"));
                b.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(b);
            }
        } else {
            // Reached only with a matched workflow and a non-null project.
            checkWorkflowRuleIssueTypes(workflowRule, project, projectMapping);
        }
    }

    /**
     * Called only for non-default mappings, whose project is resolved, so project.getKey() has a
     * project to read. Each keyword rule gets its own empty-keyword check before the shared rule
     * validation.
     */
    private void validateKeywordMappings(Project project, Project defaultMappingProject, List<ProjectKeywordMappingBean> keywordMappings, ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, boolean pmIssueTypeValid, boolean pmPriorityValid) {

        for (ProjectKeywordMappingBean keywordMapping : keywordMappings) {
            String keyWords = keywordMapping.getKeywords();
            // StringUtils.isEmpty treats null and "" alike, so the summary may show the text null
            // for the missing keywords.
            if (StringUtils.isEmpty(keyWords)) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText("advisory.projectMappingKeywordRule.summary", keyWords,
                        (project.getKey())));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingKeywordRule.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingKeywordRule.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(currentProjectMapping, a);
            }

            // This label identifies the rule in every advice item raised for it; null keywords
            // give "keyword: null".
            String ruleName = "keyword: " + keywordMapping.getKeywords();
            // A rule without an assignee user passes null, and mappingRuleValidation then skips
            // the assignee check.
            String assignee = (keywordMapping.getAssigneeUser() != null) ? keywordMapping.getAssigneeUser().getKey()
                    : null;
            ProjectEmailConfigBean emailConfig = keywordMapping.getEmailConfig();
            Collection<JEMHUserBean> watchers = keywordMapping.getWatcherUsers();

            //common mapping rule validations
            mappingRuleValidation(project, defaultMappingProject, defaultProjectMapping, currentProjectMapping, pmIssueTypeValid, pmPriorityValid, ruleName, emailConfig, keywordMapping.getIssueType(), keywordMapping.getPriority(), watchers, assignee);
        }
    }

    /**
     * Looks up the assignee by user key. An unknown key raises priority-3 advice whose impact text
     * is supplied by the caller. A known user needs ASSIGNABLE_USER on the project; when the
     * project is null, isAssignable stays false, so a known user is still reported as not
     * assignable. The keywords parameter receives the rule label.
     */
    private void createMappingAdvisory(Project po, String assignee, String keywords, String text) {
        String projectKey = (po != null) ? po.getKey() : UNDEFINED;
        ApplicationUser u = getUserManager().getUserByKey(assignee);
        if (u == null) {
            PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            a.setSummary(getI18nHelper().getText("advisory.projectMappingRuleAssigneeNotFound.summary", projectKey,
                    keywords, assignee));
            a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            a.setImpact(text);
            a.setNextSteps(getI18nHelper().getText("advisory.projectMappingRuleAssigneeNotFound.nextSteps"));
            a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            addAdvice(a);
        } else {
            boolean isAssignable = false;
            if (po != null) {
                // Permission is checked only when there is a project, and is otherwise treated as
                // missing.
                isAssignable = ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.ASSIGNABLE_USER,
                        po, u);
            }
            if (!isAssignable) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(2);
                a.setSummary(getI18nHelper().getText("advisory.projectMappingAssigneeNotAssignable.summary",
                        projectKey, u.getName()));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingAssigneeNotAssignable.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingAssigneeNotAssignable.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(a);
            }
        }
    }

    /**
     * As with keyword rules, the project is assumed resolved. A rule with a null or empty domain
     * regex is reported, but still goes through the shared checks with the label "domain: null" or
     * "domain: ".
     */
    private void validateDomainMappings(Project project, Project defaultMappingProject, List<ProjectDomainMappingBean> domainMappings, ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, boolean pmIssueTypeValid, boolean pmPriorityValid) {

        for (ProjectDomainMappingBean domainMapping : domainMappings) {
            String regexp = domainMapping.getDomainRegexp();
            if (StringUtils.isEmpty(regexp)) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText("advisory.projectMappingDomainRuleRegex.summary", regexp,
                        (project.getKey())));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingDomainRuleRegex.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingDomainRuleRegex.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(currentProjectMapping, a);
            }

            String ruleName = "domain: " + regexp;
            String assignee = (domainMapping.getAssigneeUser() != null) ? domainMapping.getAssigneeUser().getKey()
                    : null;
            ProjectEmailConfigBean emailConfig = domainMapping.getEmailConfig();
            Collection<JEMHUserBean> watchers = domainMapping.getWatcherUsers();

            mappingRuleValidation(project, defaultMappingProject, defaultProjectMapping, currentProjectMapping, pmIssueTypeValid, pmPriorityValid, ruleName, emailConfig, domainMapping.getIssueType(), domainMapping.getPriority(), watchers, assignee);
        }
    }

    /**
     * Checks that each rule's group exists, then runs the shared rule validation. A null group
     * name skips the existence advice but not the shared checks.
     */
    private void validateGroupMappings(Project project, Project defaultMappingProject, List<ProjectGroupMappingBean> groupMappings, ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, boolean pmIssueTypeValid, boolean pmPriorityValid) {

        String projectKey = (project != null) ? project.getKey() : UNDEFINED;

        //check each group
        for (ProjectGroupMappingBean groupMapping : groupMappings) {
            String groupName = groupMapping.getGroup();
            String ruleName = "group: " + groupMapping.getGroup();
            // The lookup runs before the null test, so a null group name is also passed to
            // getGroup.
            Group group = fGroupManager.getGroup(groupName);
            if (groupName != null) {
                if (group == null) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper()
                            .getText("advisory.projectMappingMissingGroup.summary", groupName, projectKey));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMappingMissingGroup.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMappingMissingGroup.nextSteps"));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(currentProjectMapping, a);
                }
            }
            //check the assignee, watchers and email
            String assignee = (groupMapping.getAssigneeUser() != null) ? groupMapping.getAssigneeUser().getKey() : null;
            ProjectEmailConfigBean emailConfig = groupMapping.getEmailConfig();
            Collection<JEMHUserBean> watchers = groupMapping.getWatcherUsers();

            mappingRuleValidation(project, defaultMappingProject, defaultProjectMapping, currentProjectMapping, pmIssueTypeValid, pmPriorityValid, ruleName, emailConfig, groupMapping.getIssueType(), groupMapping.getPriority(), watchers, assignee);
        }
    }

    /**
     * Each script rule is labelled by its rule id when that id is non-zero, otherwise by its
     * description. A missing script raises priority-3 advice and a missing language raises
     * priority-4 advice, before the shared checks run.
     */
    private void validateScriptMappings(Project project, Project defaultMappingProject, List<ProjectScriptMappingBean> scriptMappings, ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, boolean pmIssueTypeValid, boolean pmPriorityValid) {

        //check the details
        for (ProjectScriptMappingBean scriptMapping : scriptMappings) {
            // A rule id of 0 is treated as no id, so the description labels the rule instead.
            String ruleName = (scriptMapping.getRuleId() != 0) ? "script id: " + scriptMapping.getRuleId()
                    : "script: " + scriptMapping.getDescription();
            String assignee = (scriptMapping.getAssigneeUser() != null) ? scriptMapping.getAssigneeUser().getKey()
                    : null;
            ProjectEmailConfigBean emailConfig = scriptMapping.getEmailConfig();
            Collection<JEMHUserBean> watchers = scriptMapping.getWatcherUsers();
            String script = scriptMapping.getScript();
            if (StringUtils.isEmpty(script)) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText("advisory.projectMappingScriptRuleScript.summary", script,
                        (project.getKey())));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingScriptRuleScript.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingScriptRuleScript.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(currentProjectMapping, a);
            }

            String language = scriptMapping.getLanguage();
            if (StringUtils.isEmpty(language)) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(4);
                a.setSummary(getI18nHelper().getText("advisory.projectMappingScriptRuleLanguage.summary", language,
                        (project.getKey())));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingScriptRuleLanguage.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingScriptRuleLanguage.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(currentProjectMapping, a);
            }

            mappingRuleValidation(project, defaultMappingProject, defaultProjectMapping, currentProjectMapping, pmIssueTypeValid, pmPriorityValid, ruleName, emailConfig, scriptMapping.getIssueType(), scriptMapping.getPriority(), watchers, assignee);
        }
    }

    /**
     * Shared checks for one mapping rule of any kind, in this order: assignee, watchers,
     * rule-level issue type and priority, then precedence actions. Issue type and priority are
     * checked only when a project is present and the mapping's own value was found invalid; a
     * valid mapping-level issue type therefore suppresses per-rule issue type advice.
     */
    private void mappingRuleValidation(Project project, Project defaultMappingProject, ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, boolean pmIssueTypeValid, boolean pmPriorityValid, String ruleName, ProjectEmailConfigBean emailConfig, String issueType, String priority, Collection<JEMHUserBean> watchers, String assignee) {
        //assigned to a specific local or remote jira user
        if ((assignee != null) && (!assignee.isEmpty()) && (!assignee.equalsIgnoreCase(REPORTER_VELOCITY))) {
            createMappingAdvisory(project, assignee, ruleName,
                    getI18nHelper().getText("advisory.projectMappingRuleAssigneeNotFound.impact"));
        }

        // Validate mapping watchers.
        if ((watchers != null) && (!watchers.isEmpty())) {
            // Copied into a set so each distinct watcher, as judged by JEMHUserBean equality, is
            // looked up once.
            Set<JEMHUserBean> watchersSet = new HashSet<>(watchers);
            validateMappingWatcher(project, ruleName, watchersSet);
        }

        if (project != null) {
            if (!pmIssueTypeValid) {
                validateIssueTypeForRule(defaultProjectMapping, currentProjectMapping, issueType, ruleName, project, defaultMappingProject);
            }
            if (!pmPriorityValid) {
                validatePriorityForRule(defaultProjectMapping, currentProjectMapping, priority, ruleName, project);
            }
        }

        // Always runs, whether or not a project resolved; a null project appears as UNDEFINED in
        // the message.
        validateRuleEmailConfig(project, currentProjectMapping, ruleName, emailConfig);
    }

    // Only called for the ProjectMapping Assignee
    private void validateMappingAssignee(Project p, String assignee) {
        if ((p != null) && (assignee != null) && (!assignee.equalsIgnoreCase(REPORTER_VELOCITY))) {
            ApplicationUser u = getUserManager().getUserByKey(assignee);
            if (u == null) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(2);
                a.setSummary(getI18nHelper()
                        .getText("advisory.projectMappingAssigneeNotFound.summary", p.getKey(), assignee));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingAssigneeNotFound.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingAssigneeNotFound.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(a);
            } else {
                boolean isAssignable = ComponentAccessor.getPermissionManager()
                        .hasPermission(ProjectPermissions.ASSIGNABLE_USER, p, u);
                if (!isAssignable) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(2);
                    a.setSummary(getI18nHelper().getText("advisory.projectMappingAssigneeNotAssignable.summary",
                            p.getKey(), u.getName()));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMappingAssigneeNotAssignable.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMappingAssigneeNotAssignable.nextSteps"));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }
            }
        }
    }

    /**
     * Chooses the priority and project to test. A set mapping priority is tried on the mapping's
     * project, or else on the default's project. An unset one falls back to the default's priority
     * on those same projects. With no priority anywhere, or no project to test on, the result is
     * false. For example, priority null, default "High" and project ABC test "High" on ABC.
     */
    private boolean validateMappingPriority(Project project, Project defaultMappingProject, String priority, String defaultMappingPriority) {
        boolean isPriorityValid = false;
        if (priority != null) {
            if (project != null) {
                //priority is not null, try the current project first
                isPriorityValid = isPriorityValid(project, priority);
            } else if (defaultMappingProject != null) {
                //priority is not null, try the default mapping project
                isPriorityValid = isPriorityValid(defaultMappingProject, priority);
            }
        } else if (defaultMappingPriority != null) {
            //try the default mapping priority on the current mapping project
            if (project != null) {
                isPriorityValid = isPriorityValid(project, defaultMappingPriority);
            } else if (defaultMappingProject != null) {
                //try the default mapping priority on the default mapping project
                isPriorityValid = isPriorityValid(defaultMappingProject, defaultMappingPriority);
            }
        }
        return isPriorityValid;
    }

    /**
     * Valid only if the priority resolves globally by name or id and also passes fJda's name check
     * for the project. An id that resolves globally can still fail the project check, which is
     * done by name.
     */
    private boolean isPriorityValid(Project p, String priority) {
        boolean isPriorityValid = false;
        Priority priorityObj = getAccessor().getPriorityByNameOrId(priority);
        boolean isPriorityValidForProject = fJda.isPriorityNameValidForProject(p, priority);
        if (priorityObj != null && isPriorityValidForProject) {
            isPriorityValid = true;
        }

        return isPriorityValid;
    }

    /**
     * Same fallback order as validateMappingPriority, but empty strings count as unset. For
     * example, issue type "" with default "Bug" tests "Bug" on the mapping's project.
     */
    private boolean validateMappingIssueType(Project project, Project defaultMappingProject, String evaluatedIssueTypeId, String defaultMappingIssueTypeId) {
        boolean isIssueTypeValid = false;
        if ((evaluatedIssueTypeId != null) && (!evaluatedIssueTypeId.isEmpty())) {
            if (project != null) {
                //issuetypeid is not null, try the current project first
                isIssueTypeValid = isIssueTypeValid(project, evaluatedIssueTypeId);
            } else if (defaultMappingProject != null) {
                //issuetypeid is not null, try the default mapping project
                isIssueTypeValid = isIssueTypeValid(defaultMappingProject, evaluatedIssueTypeId);
            }
        } else if ((defaultMappingIssueTypeId != null) && (!defaultMappingIssueTypeId.isEmpty())) {
            //try the default mapping issue type id on the current mapping project
            if (project != null) {
                isIssueTypeValid = isIssueTypeValid(project, defaultMappingIssueTypeId);
            } else if (defaultMappingProject != null) {
                //try the default mapping issue type id on the default mapping project
                isIssueTypeValid = isIssueTypeValid(defaultMappingProject, defaultMappingIssueTypeId);
            }
        }
        return isIssueTypeValid;
    }

    /**
     * An issue type available to the project matches if its id or its name equals the given text
     * exactly, so configurations may store either. Comparison is case-sensitive, and the first
     * match ends the search.
     */
    private boolean isIssueTypeValid(Project project, String issueTypeNameOrId) {
        boolean isIssueTypeValid = false;

        Collection<IssueType> issueTypes = getAccessor().getIssueTypes(project.getKey());
        //Validate whether configuration is with IssueTypeId or IssueTypeName
        IssueType matched = null;
        // We can give ID or Name
        for (IssueType anIssueType : issueTypes) {
            if (((anIssueType.getId() != null) && (anIssueType.getId().equals(issueTypeNameOrId)))
                    || ((anIssueType.getName() != null) && (anIssueType.getName().equals(issueTypeNameOrId)))) {
                matched = anIssueType;
                break;
            }
        }

        if (matched != null) {
            isIssueTypeValid = true;
        }

        return isIssueTypeValid;
    }

    /**
     * Only checks that each watcher key names an existing user; no permission is checked. Each
     * missing watcher gets its own priority-2 advice, added without a mapping.
     */
    private void validateMappingWatcher(Project p, String ruleName, Set<JEMHUserBean> watchers) {
        String projectKey = (p != null) ? p.getKey() : UNDEFINED;
        for (JEMHUserBean watcher : watchers) {
            ApplicationUser u = getUserManager().getUserByKey(watcher.getKey());
            if (u == null) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(2);
                a.setSummary(getI18nHelper().getText("advisory.projectMappingWatcherNotFound.summary", projectKey,
                        ruleName, watcher.getKey()));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingWatcherNotFound.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingWatcherNotFound.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(a);
            }
        }
    }

    // Only called for the ProjectMapping Reporter
    private void validateMappingReporter(Project p, String reporter) {
        if ((p != null) && (reporter != null)) {
            ApplicationUser u = getUserManager().getUserByKey(reporter);
            if (u == null) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(2);
                a.setSummary(getI18nHelper()
                        .getText("advisory.projectMappingReporterNotFound.summary", p.getKey(), reporter));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMappingReporterNotFound.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMappingReporterNotFound.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(a);
            } else {
                boolean isAssignable = ComponentAccessor.getPermissionManager()
                        .hasPermission(ProjectPermissions.CREATE_ISSUES, p, u);
                if (!isAssignable) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(2);
                    a.setSummary(getI18nHelper().getText("advisory.projectMappingReporterCannotCreate.summary",
                            p.getKey(), u.getName()));
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setImpact(getI18nHelper().getText("advisory.projectMappingReporterCannotCreate.impact"));
                    a.setNextSteps(getI18nHelper().getText("advisory.projectMappingReporterCannotCreate.nextSteps"));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }
            }
        }
    }

    /**
     * Each custom field default is resolved by its system field id. A missing field raises advice.
     * An existing field whose type key matches fCustomerRequestTypeCFKey gets its value checked
     * against the mapping's issue type.
     */
    private void validateCustomFieldDefaults(ProjectMappingItemBean projectMapping) {
        if (projectMapping != null) {
            List<CustomFieldDefaultItemBean> cfds = projectMapping.getCustomFields();

            if (cfds != null) {
                for (CustomFieldDefaultItemBean cfd : cfds) {
                    CustomField cf = fCustomFieldManager.getCustomFieldObject(cfd.getSystemFieldId());
                    if (cf == null) {
                        adviseCustomFieldDoesntExist(projectMapping, cfd);
                    } else {
                        CustomFieldType customFieldType = cf.getCustomFieldType();
                        // Null type or key checks come first, because not every custom field
                        // returns a type with a key.
                        if ((customFieldType != null) && (customFieldType.getKey() != null)
                                && customFieldType.getKey().equalsIgnoreCase(fCustomerRequestTypeCFKey)) { //request type ?
                            assertCfDefaultRequestTypeValueCompatibleWithIssueType(projectMapping, cfd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Substitutes fixed fallback text for a null project key or value type, so the message never
     * shows a blank. The advice is added without attaching the mapping.
     */
    private void adviseCustomFieldDoesntExist(ProjectMappingItemBean projectMapping, CustomFieldDefaultItemBean cfd) {
        String projKey = projectMapping.getProjectKey();
        String cfdValue = cfd.getCustomFieldValueType();
        PieceOfAdvice a = new PieceOfAdvice();
        a.setPriority(2);
        a.setSummary(
                getI18nHelper().getText("advisory.customFieldNotFound.summary", "" + cfd.getId(), ((projKey != null) ? projKey : "No Project Key")));
        a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
        a.setImpact(getI18nHelper().getText("advisory.customFieldNotFound.impact",
                (cfdValue != null) ? cfdValue : "No Value Provided"));
        a.setNextSteps(getI18nHelper().getText("advisory.customFieldNotFound.nextSteps"));
        a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
        addAdvice(a);
    }

    /**
     * The request type check applies only when the value type is "Text" (ignoring case), the value
     * is non-empty, and the mapping's issue type resolves by name or id. The project key must also
     * resolve through the case-sensitive getProjectObjByKey, unlike the ignore-case lookups
     * elsewhere. Any unmet condition skips the check silently.
     */
    private void assertCfDefaultRequestTypeValueCompatibleWithIssueType(ProjectMappingItemBean projectMapping, CustomFieldDefaultItemBean customFieldDefault) {
        String customFieldValueType = customFieldDefault.getCustomFieldValueType();
        if ((customFieldValueType != null) && (customFieldValueType.equalsIgnoreCase("Text"))) {

            String requestType = customFieldDefault.getValue();
            String issueType = projectMapping.getIssueType();
            if ((requestType != null) && (!requestType.isEmpty()) && (issueType != null)) {
                IssueType issueTypeObj = fJda.getIssueTypeByNameOrId(issueType);
                if (issueTypeObj != null) {
                    String projectKey = projectMapping.getProjectKey();
                    if (projectKey != null) {
                        Project project = fProjectManager.getProjectObjByKey(projectKey);
                        if (project != null) {
                            isRequestTypeAssociatedToIssueType(project, requestType, issueTypeObj, projectMapping, customFieldDefault);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the configured request type among the project's request types by key, ignoring case.
     * Advice is raised only when it exists but is not among the request types for the issue type.
     * A value matching no request type, or an absent API, produces no advice.
     */
    private void isRequestTypeAssociatedToIssueType(Project project, String requestType, IssueType issueTypeObj, ProjectMappingItemBean projectMapping, CustomFieldDefaultItemBean customFieldDefault) {
        IJemhJsdApi jemhJsdApi = fApiAccessor.getJsdApi();
        if (jemhJsdApi != null) {
            List<RequestTypeBean> allRequestTypes = jemhJsdApi.getRequestTypesForProject(project);
            //Identify chosen request type in list
            RequestTypeBean chosenRequestType = null;
            for (RequestTypeBean rtb : allRequestTypes) {
                if ((rtb.getKey() != null) && (rtb.getKey().equalsIgnoreCase(requestType))) {
                    chosenRequestType = rtb;
                    break;
                }
            }

            if (chosenRequestType != null) {
                //confirm the chosen request type is in the list for the IssueType
                boolean found = false;
                // Queried only after the request type is found, so an unknown value costs one API
                // call, not two.
                List<RequestTypeBean> issueTypeRequestTypes = jemhJsdApi.getRequestTypesForIssueType(project, issueTypeObj.getId());
                for (RequestTypeBean rtb : issueTypeRequestTypes) {
                    if ((rtb.getKey() != null) && (rtb.getKey().equalsIgnoreCase(chosenRequestType.getKey()))) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    createRequestTypeForIssueTypeAdvisory(projectMapping, customFieldDefault);
                }
            }
        }
    }

    /**
     * The summary, impact and next steps are passed to getText as literal English text, the
     * summary joined with the project key and the custom field default id, rather than as advisory
     * keys. The advice is attached to the mapping.
     */
    private void createRequestTypeForIssueTypeAdvisory(ProjectMappingItemBean projectMapping, CustomFieldDefaultItemBean customFieldDefault) {
        String projKey = projectMapping.getProjectKey();
        String cfdValue = customFieldDefault.getCustomFieldValueType();
        PieceOfAdvice a = new PieceOfAdvice();
        a.setPriority(2);
        a.setSummary(
                getI18nHelper().getText("Request type value is not associated to the chosen Project Mapping Issue Type for Project Mapping: " + projKey + "  Custom field default with id: " + customFieldDefault.getId(), "" + customFieldDefault.getId(), ((projKey != null) ? projKey : "Request type value is not associated to the chosen Project Mapping Issue Type")));
        a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
        a.setImpact(getI18nHelper().getText("Agents may not be able to see this Custom Field on Issues",
                (cfdValue != null) ? cfdValue : "Agents may not be able to see this Custom Field on Issues"));
        a.setNextSteps(getI18nHelper().getText("Choose a Request Type value that is associated to the Issue Type chosen in the Project Mapping "));
        a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
        addAdvice(projectMapping, a);
    }

    /**
     * Matches only a project whose current key equals the text, ignoring case. Callers use a false
     * result to detect a stored key that is not current.
     */
    private boolean projectKeyExistsWithCurrentKey(String key) {
        Project p = fProjectManager.getProjectByCurrentKeyIgnoreCase(key);
        return (p != null);
    }

    /**
     * Each issue type name in the rule's run-when list, split on commas and trimmed, must be a key
     * in the map of issue types for this project and workflow. Names are compared exactly. Every
     * unmatched name raises its own priority-2 advice.
     */
    private void checkWorkflowRuleIssueTypes(WorkflowRuleBean workflowRule, Project project, ProjectMappingItemBean projectMapping) {

        String workflowNameInRule = workflowRule.getWorkflow();
        String[] issueTypeNamesFromRule = EMHStringUtils.splitAndTrim(workflowRule.getRunWhenIssueTypes());
        String projectMappingType = projectMapping.isDefault() ? "Default " : "";
        String projectKey = project == null ? "none" : project.getKey();

        // Only proceed if there is at least one issue type specified
        if ((issueTypeNamesFromRule != null) && (issueTypeNamesFromRule.length > 0)) {
            // Iterate through all the issue types and check for issues
            for (String anIssueTypeNameFromRule : issueTypeNamesFromRule) {
                boolean isIssueTypeValid = false;

                // Look up the project / workflow scheme for its current issue type association.
                HashMap<String, IssueType> validIssueTypesForWorkflowName = fJda.getIssueTypesFromWorkflowMap(project,
                        workflowNameInRule);
                if (!validIssueTypesForWorkflowName.isEmpty() && validIssueTypesForWorkflowName.containsKey(anIssueTypeNameFromRule)) {
                    isIssueTypeValid = true;
                }

                // Rule issue type names != workflow issue type names
                if ((!isIssueTypeValid) && (project != null)) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(2);
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setSummary(getI18nHelper().getText(
                            "advisory.projectMapping.workflowRule.issueTypeNotFound.summary",
                            projectMappingType, projectKey, workflowRule.getId(), anIssueTypeNameFromRule,
                            workflowNameInRule));
                    a.setImpact(getI18nHelper().getText(
                            "advisory.projectMapping.workflowRule.issueTypeNotFound.impact",
                            Integer.toString(workflowRule.getId()), anIssueTypeNameFromRule));
                    a.setNextSteps(getI18nHelper()
                            .getText("advisory.projectMapping.workflowRule.issueTypeNotFound.nextSteps"));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                } else if ((!isIssueTypeValid) && (projectMapping.isDefault())) {
                    PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(2);
                    a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                    a.setSummary(
                            getI18nHelper().getText(
                                    "advisory.defaultProjectMapping.workflowRule.issueTypeNotFound.nullProject.summary",
                                    projectMapping.getId(), workflowRule.getId(), anIssueTypeNameFromRule,
                                    workflowNameInRule));
                    a.setImpact(getI18nHelper().getText(
                            "advisory.defaultProjectMapping.workflowRule.issueTypeNotFound.nullProject.impact",
                            Integer.toString(workflowRule.getId()),
                            anIssueTypeNameFromRule));
                    a.setNextSteps(getI18nHelper().getText(
                            "advisory.defaultProjectMapping.workflowRule.issueTypeNotFound.nullProject.nextSteps",
                            Integer.toString(workflowRule.getId()), workflowNameInRule));
                    a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                    addAdvice(a);
                }
            }

        }
    }

    /**
     * Picks the rule's issue type, else the mapping's, else the default mapping's, and tests it by
     * name on the mapping's project, or on the default's project when that is null. A value taken
     * from the mapping or the default gets an explanatory prefix. For example, rule "" and mapping
     * "Bug" test "Bug" with a from-mapping prefix. If nothing is found or valid, one priority-3
     * advice is attached to the mapping.
     */
    private void validateIssueTypeForRule(ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, String issueType, String ruleName, Project mappingProjObject, Project defaultMappingProject) {
        boolean isIssueTypeValid = false;
        String evaluatedIssueTypeName = UNDEFINED;
        String inheritedMessage = "";

        if (mappingProjObject != null) {
            if ((issueType != null) && (!issueType.isEmpty())) {
                //issuetypeName is not null, try it first
                evaluatedIssueTypeName = issueType;
                isIssueTypeValid = fJda.isIssueTypeNameValidForProject(mappingProjObject, issueType);
            } else if (currentProjectMapping.getIssueType() != null) {
                //try the current project mapping issuetypename
                evaluatedIssueTypeName = currentProjectMapping.getIssueType();
                inheritedMessage = getI18nHelper().getText(
                        "advisory.projectMapping.mappingRule.noValidIssueTypeFound.valueInheritedFrom.projectMapping",
                        currentProjectMapping.getIssueType());
                isIssueTypeValid = fJda.isIssueTypeNameValidForProject(mappingProjObject, currentProjectMapping.getIssueType());
            } else if ((defaultProjectMapping != null) && (defaultProjectMapping.getIssueType() != null)) {
                evaluatedIssueTypeName = defaultProjectMapping.getIssueType();
                //try the default mapping issue type name on the current mapping project
                inheritedMessage = getI18nHelper().getText(
                        "advisory.projectMapping.mappingRule.noValidIssueTypeFound.valueInheritedFrom.defaultProjectMapping",
                        defaultProjectMapping.getIssueType());
                isIssueTypeValid = fJda.isIssueTypeNameValidForProject(mappingProjObject, defaultProjectMapping.getIssueType());
            }
        } else if (defaultProjectMapping != null) {
            if ((issueType != null) && (!issueType.isEmpty())) {
                //issuetypeName is not null, try it first
                evaluatedIssueTypeName = issueType;
                isIssueTypeValid = fJda.isIssueTypeNameValidForProject(defaultMappingProject, issueType);
            } else if (currentProjectMapping.getIssueType() != null) {
                //try the current project mapping issuetypename
                evaluatedIssueTypeName = currentProjectMapping.getIssueType();
                inheritedMessage = getI18nHelper().getText(
                        "advisory.projectMapping.mappingRule.noValidIssueTypeFound.valueInheritedFrom.projectMapping",
                        currentProjectMapping.getIssueType());
                isIssueTypeValid = fJda.isIssueTypeNameValidForProject(defaultMappingProject, currentProjectMapping.getIssueType());
            } else if (defaultProjectMapping.getIssueType() != null) {
                evaluatedIssueTypeName = defaultProjectMapping.getIssueType(); //try the default mapping issue type name on the default mapping project
                inheritedMessage = getI18nHelper().getText(
                        "advisory.projectMapping.mappingRule.noValidIssueTypeFound.valueInheritedFrom.defaultProjectMapping",
                        defaultProjectMapping.getIssueType());
                isIssueTypeValid = fJda.isIssueTypeNameValidForProject(defaultMappingProject, defaultProjectMapping.getIssueType());
            }
        }

        if (!isIssueTypeValid) {
            // Names the project key; the text "undefined" is used when no mapping project exists.
            String projectMapping = (mappingProjObject != null) ? mappingProjObject.getKey() : "undefined";
            PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            a.setSummary(inheritedMessage + getI18nHelper().getText("advisory.projectMapping.mappingRule.noValidIssueTypeFound.summary",
                    projectMapping, getI18nHelper().getText(INVALID_RULE), ruleName, evaluatedIssueTypeName, projectMapping));
            a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
            a.setImpact(getI18nHelper().getText("advisory.projectMapping.mappingRule.noValidIssueTypeFound.impact"));
            a.setNextSteps(getI18nHelper().getText("advisory.projectMapping.mappingRule.noValidIssueTypeFound.nextSteps"));
            a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
            addAdvice(currentProjectMapping, a);
        }
    }

    /**
     * The rule, mapping and default priorities are each tested on the mapping's project. Advice
     * appears only when none of them is valid, so a rule priority "Urgent" that fails there is not
     * reported if the default's "High" passes. A null project does nothing.
     */
    private void validatePriorityForRule(ProjectMappingItemBean defaultProjectMapping, ProjectMappingItemBean currentProjectMapping, String priority, String ruleName, Project mappingProjObject) {
        boolean isMappingRulePriorityValid = false;
        boolean isProjectMappingRulePriorityValid = false;
        boolean isDefaultProjectMappingPriorityValid = false;

        if (mappingProjObject != null) {
            if ((priority != null)) {
                //priority is not null, try the current mapping
                isMappingRulePriorityValid = fJda.isPriorityNameValidForProject(mappingProjObject, priority);
            }

            if (currentProjectMapping.getPriority() != null) {
                //priority on the current mapping project
                isProjectMappingRulePriorityValid = fJda.isPriorityNameValidForProject(mappingProjObject, currentProjectMapping.getPriority());
            }

            if ((defaultProjectMapping != null) && (defaultProjectMapping.getPriority() != null)) {
                //try the default mapping priority on the current mapping project
                isDefaultProjectMappingPriorityValid = fJda.isPriorityNameValidForProject(mappingProjObject, defaultProjectMapping.getPriority());
            }

            if ((!isMappingRulePriorityValid) && (!isProjectMappingRulePriorityValid) && (!isDefaultProjectMappingPriorityValid)) {
                PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText("advisory.projectMapping.mappingRule.noValidPriorityFound.summary",
                        mappingProjObject.getKey(), getI18nHelper().getText(INVALID_RULE), ruleName));
                a.setSection(getI18nHelper().getText(PROJECT_MAPPINGS_SECTION));
                a.setImpact(getI18nHelper().getText("advisory.projectMapping.mappingRule.noValidPriorityFound.impact"));
                a.setNextSteps(getI18nHelper().getText("advisory.projectMapping.mappingRule.noValidPriorityFound.nextSteps"));
                a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                addAdvice(currentProjectMapping, a);
            }
        }
    }

    /**
     * For each non-default mapping, every domain rule marked as addressee has its comma-separated
     * regexes matched against the configured catch addresses. Each regex that matches at least one
     * catch address gives one priority-3 advice listing them. After ADVISORY_MAX_LENGTH items, the
     * next match returns at once, leaving later rules and mappings unchecked.
     */
    private void checkRedundantCatchEmailAddresses(ConfigurationBean configuration, List<ProjectMappingItemBean> projectMappings) {
        Map<String, List<String>> domainRuleMatchCatchEmails = null;
        int advisoryCount = 0;
        for (ProjectMappingItemBean projectMapping : projectMappings) {
            // The same configuration list is read again for every mapping; the method never
            // changes it.
            List<CatchAddressBean> catchEmails = configuration.getCatchAddresses();

            if (!projectMapping.isDefault()) {
                List<ProjectDomainMappingBean> projectDomainMappingBeans = projectMapping.getProjectDomainMappings();
                if (CollectionUtils.isNotEmpty(projectDomainMappingBeans)) {
                    for (ProjectDomainMappingBean projectDomainMappingBean : projectDomainMappingBeans) {
                        if (projectDomainMappingBean.isAddressee()) {
                            String csvDomainRegex = projectDomainMappingBean.getDomainRegexp();
                            domainRuleMatchCatchEmails = saveRedundantCatchEmailAddresses(csvDomainRegex, catchEmails);
                            if (MapUtils.isNotEmpty(domainRuleMatchCatchEmails)) {
                                // The map is a HashMap, so when one rule has several matching
                                // regexes, the order they are reported in, and so which are cut by
                                // the limit, is not fixed.
                                for (Map.Entry<String, List<String>> domainRuleMatchCatchEmail : domainRuleMatchCatchEmails.entrySet()) {
                                    if (advisoryCount < ADVISORY_MAX_LENGTH) {
                                        advisoryCount++;
                                        String catchEmailValue = String.join(", ", domainRuleMatchCatchEmail.getValue());
                                        PieceOfAdvice a = new PieceOfAdvice();
                                        a.setPriority(3);
                                        a.setSummary(getI18nHelper().getText(
                                                "advisory.projectMapping.domainMappingRule.catchEmailAddress.summary", projectMapping.getProjectKey(),
                                                projectDomainMappingBean.getRuleId(), domainRuleMatchCatchEmail.getKey(), catchEmailValue));
                                        a.setSection(getI18nHelper()
                                                .getText("advisory.projectMapping.domainMappingRule.catchEmailAddress.section"));
                                        a.setImpact(getI18nHelper()
                                                .getText("advisory.projectMapping.domainMappingRule.catchEmailAddress.impact"));
                                        a.setNextSteps(getI18nHelper()
                                                .getText("advisory.projectMapping.domainMappingRule.catchEmailAddress.nextSteps"));
                                        a.setLearnMoreURL("https://wiki.vendor.example/display/JEMH/2+-+Configuring+JEMH");
                                        addAdvice(a);
                                    } else {
                                        return;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Splits the CSV on commas and trims each regex, keeping only those that match at least one
     * catch address. A regex repeated in the CSV keeps its last result. A null or empty CSV
     * returns an empty map, never null.
     */
    private Map<String, List<String>> saveRedundantCatchEmailAddresses(String csvDomainRegex, List<CatchAddressBean> catchEmails) {
        Map<String, List<String>> domainRuleMatchCatchEmail = new HashMap<>();
        if (StringUtils.isNotEmpty(csvDomainRegex)) {
            List<String> redundantCatchEmails = null;
            String[] aRegexes = csvDomainRegex.split(",");// Split the CSV in to sets of Regex's
            for (int i = 0; i < aRegexes.length; i++) { // Lookup each regex
                String aRegexp = aRegexes[i].trim();
                redundantCatchEmails = saveRedundantCatchEmailAddress(aRegexp, catchEmails);
                if (CollectionUtils.isNotEmpty(redundantCatchEmails)) {
                    domainRuleMatchCatchEmail.put(aRegexp, redundantCatchEmails);
                }
            }
        }
        return domainRuleMatchCatchEmail;
    }

    private List<String> saveRedundantCatchEmailAddress(String ruleAddressExpression, List<CatchAddressBean> catchEmails) {
        // This method determines whether the regex addressee matches a plain value or a regex value that's saved as a
        // catch all email. If there is a match we can state that a catch email is not required and should be removed.
        List<String> redundantCatchEmails = new ArrayList<>();

        for (CatchAddressBean catchAddressBean : catchEmails) {
            String aCatchMail = catchAddressBean.getValue().trim().toLowerCase();
            boolean match = false;
            if (aCatchMail.equalsIgnoreCase(ruleAddressExpression)) {
                match = true; // There's a plain match
            } else if ((catchAddressBean.isPlain() && Pattern.compile(ruleAddressExpression, Pattern.CASE_INSENSITIVE).matcher(aCatchMail).matches())
                    || (catchAddressBean.isRegex() && ruleAddressExpression.toLowerCase().matches(aCatchMail))) {
                match = true;
            }
            if (match) {
                LOG.info("Matched Catch Email Address [" + aCatchMail + "] via rule criteria: " + ruleAddressExpression);
                // The lowercased, trimmed value is stored, so the advice may show the address in a
                // different case from the configuration.
                redundantCatchEmails.add(aCatchMail);
            }
        }
        return redundantCatchEmails;
    }

    /**
     * Returns the last mapping marked as default, or null when the list is null or has none. With
     * several defaults, the later ones win and the earlier ones are never used as the fallback.
     */
    private ProjectMappingItemBean getDefaultProjectMapping(List<ProjectMappingItemBean> projectMappings) {
        ProjectMappingItemBean defaultProjectMapping = null;
        if (projectMappings != null) {
            for (ProjectMappingItemBean projectMapping : projectMappings) {
                if (projectMapping.isDefault()) {
                    defaultProjectMapping = projectMapping;
                }
            }
        }
        return defaultProjectMapping;
    }
}
