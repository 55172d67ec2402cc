/*
 * Inspects the field-processor part of a ConfigurationBean and records a PieceOfAdvice through
 * addAdvice for each problem it finds. validate runs the regular-expression processor checks first
 * and the Nagios checks second inside one try block, so an exception in the first stops the second
 * and is handed to handleException under the field-processor section. Projects are looked up by
 * key with case ignored, then by name; custom fields are resolved through the CustomFieldManager
 * held in fCfm and through the data accessor. Every advice item gets priority 3 and the same
 * section text.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;

import java.util.List;

/**
 * Checks for issues in field-processor related config
 */
public class FieldProcessorSectionCheck extends AbstractCheck {

    /**
     * Message key for the section heading; it labels every advice item in this class and is also
     * passed to handleException.
     */
    private static final String FP_SECTION = "advisory.section.fieldProcessors";
    /**
     * Fetched once in the constructor and used only to test whether an issue-association value is
     * a custom field ID.
     */
    private CustomFieldManager fCfm;

    public FieldProcessorSectionCheck(IJEMHActiveObjectService aos,
            JiraDataAccessor jda, IAdviceStore store, ConfigurationBean bean) {
        super(aos, jda, store, bean);
        fCfm = ComponentAccessor.getCustomFieldManager();
    }

    @Override
    public void validate() {
        try {
            checkRegexpConfigurations();
            checkNagiosConfiguration();
        } catch (Exception ex) {
            handleException(FP_SECTION, ex);
        }
    }

    /**
     * Acts only when a Nagios configuration exists. A named project that matches neither a project
     * key (case ignored) nor a project name gives one advice item. The resolution check then runs
     * whatever the project result: a resolution name unknown to ResolutionManager gives a "not
     * found" item, and a null resolution gives an "empty" item. Both resolution items share the
     * same impact and next-steps text.
     */
    private void checkNagiosConfiguration() {
        ConfigurationBean conf = getConfig();
        if (conf.getNagiosConfiguration() != null) {
            NagiosFPConfigBean nagiosConfig = conf.getNagiosConfiguration();
            String nagiosProject = nagiosConfig.getNagiosProject();
            if (nagiosProject != null) {
                ProjectManager projectManager = ComponentAccessor
                        .getProjectManager();
                Project aProject = projectManager
                        .getProjectObjByKeyIgnoreCase(nagiosProject);
                // Fallback so that a project's display name, not only its key, is accepted.
                if (aProject == null) {
                    aProject = projectManager.getProjectObjByName(nagiosProject);
                }
                if (aProject == null) {
                    final PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText(
                            "advisory.badNagiosProject.summary", nagiosProject));
                    a.setSection(getI18nHelper().getText(FP_SECTION));
                    a.setImpact(getI18nHelper().getText(
                            "advisory.badNagiosProject.impact"));
                    a.setNextSteps(getI18nHelper().getText(
                            "advisory.badNagiosProject.nextSteps"));
                    a.setLearnMoreURL("https://docs.example/wiki/configuring");
                    addAdvice(a);
                }
            }
            // Nagios resolution
            String resolution = nagiosConfig.getResolvedWorkflowResolution();
            // The && short-circuits, so getResolution is called only for a non-null name; the else
            // branch therefore fires only for a null resolution, never for one that was found.
            if (resolution != null
                    && ComponentAccessor.getComponentOfType(
                            ResolutionManager.class).getResolution(resolution) == null) {
                final PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText(
                        "advisory.fp.nagios.resolution.not.found.summary",
                        resolution));
                a.setSection(getI18nHelper().getText(FP_SECTION));
                a.setImpact(getI18nHelper().getText(
                        "advisory.fp.nagios.resolution.empty.impact"));
                a.setNextSteps(getI18nHelper().getText(
                        "advisory.fp.nagios.resolution.empty.nextSteps"));
                a.setLearnMoreURL("https://docs.example/wiki/configuring");
                addAdvice(a);
            } else if (resolution == null) {
                final PieceOfAdvice a = new PieceOfAdvice();
                a.setPriority(3);
                a.setSummary(getI18nHelper().getText(
                        "advisory.fp.nagios.resolution.empty.summary"));
                a.setSection(getI18nHelper().getText(FP_SECTION));
                a.setImpact(getI18nHelper().getText(
                        "advisory.fp.nagios.resolution.empty.impact"));
                a.setNextSteps(getI18nHelper().getText(
                        "advisory.fp.nagios.resolution.empty.nextSteps"));
                a.setLearnMoreURL("https://docs.example/wiki/configuring");
                addAdvice(a);
            }
        }
    }

    /**
     * Walks each regexp field-processor config and checks, in turn, its project list, its
     * issue-association custom field name, its field mappings' applyOn values against the global
     * directive behaviour, its issue-association custom field ID and its script type. A null or
     * empty config list produces no advice. The checks are independent, so one entry can yield
     * several advice items.
     */
    private void checkRegexpConfigurations() {
        ConfigurationBean conf = getConfig();
        if (conf.getRegexpProcConfig() != null
                && conf.getRegexpProcConfig().isEmpty() == false) {
            List<RegexpProcConfigBean> regexpConfig = conf
                    .getRegexpProcConfig();
            for (RegexpProcConfigBean jemhRegexpConfigurationEntity : regexpConfig) {
                final ProjectManager projectManager = ComponentAccessor
                        .getProjectManager();
                final String projectsStr = jemhRegexpConfigurationEntity
                        .getProjects();
                if (projectsStr != null) {
                    // The projects string is split into separate values. Each value is tried as a
                    // key (case ignored) and then as a name, and every unmatched value gets its
                    // own advice, so two bad entries give two items.
                    String[] projectKeysNames = EMHStringUtils
                            .extractMultipleValuesFrom(projectsStr);
                    for (String projectKeysName : projectKeysNames) {
                        Project aProject = projectManager
                                .getProjectObjByKeyIgnoreCase(projectKeysName);
                        if (aProject == null) {
                            aProject = projectManager
                                    .getProjectObjByName(projectKeysName);
                        }
                        if (aProject == null) {
                            final PieceOfAdvice a = new PieceOfAdvice();
                            a.setPriority(3);
                            a.setSummary(getI18nHelper().getText(
                                    "advisory.badRegexpProject.summary",
                                    projectKeysName));
                            a.setSection(getI18nHelper().getText(FP_SECTION));
                            a.setImpact(getI18nHelper().getText(
                                    "advisory.badRegexpProject.impact"));
                            a.setNextSteps(getI18nHelper().getText(
                                    "advisory.badRegexpProject.nextSteps"));
                            a.setLearnMoreURL("https://docs.example/wiki/configuring");
                            addAdvice(a);
                        }
                    }
                }
                // Project definition advice
                else if (conf.getProjectMappings() != null
                        && conf.getProjectMappings().isEmpty()) {
                    final PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText(
                            "advisory.noRegexpProject.summary"));
                    a.setSection(getI18nHelper().getText(FP_SECTION));
                    a.setImpact(getI18nHelper().getText(
                            "advisory.noRegexpProject.impact"));
                    a.setNextSteps(getI18nHelper().getText(
                            "advisory.noRegexpProject.nextSteps",
                            getI18nHelper().getText(
                                    "jemh.configuration.field.processor.regexp.allowProjectMappings")));
                    a.setLearnMoreURL("https://docs.example/wiki/configuring");
                    addAdvice(a);
                }
                // set of advice associated with the Custom Field / Issue
                // association
                // check if custom field name was set to ID
                if (jemhRegexpConfigurationEntity.getIssueAssociationCFSelection() != null
                        && jemhRegexpConfigurationEntity
                                .getIssueAssociationCFSelection().getName() != null
                        && jemhRegexpConfigurationEntity
                                .getIssueAssociationCFSelection().getName()
                                .equalsIgnoreCase("ID")) {
                    // The comparison ignores case, so a selection named "id" or "Id" also produces
                    // this advice; a null selection or a null name is skipped.
                    final PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(getI18nHelper().getText(
                            "advisory.badCustomFieldName.summary"));
                    a.setSection(getI18nHelper().getText(FP_SECTION));
                    a.setImpact(getI18nHelper().getText(
                            "advisory.badCustomFieldName.impact"));
                    a.setNextSteps(getI18nHelper().getText(
                            "advisory.badCustomFieldName.nextSteps"));
                    a.setLearnMoreURL("https://docs.example/wiki/configuring");
                    addAdvice(a);
                }
                // directive and create/comment
                String directiveBehaviour = conf
                        .getDirectiveProcessingBehaviour();
                List<RegexpFieldProcMappingBean> fieldMappings = jemhRegexpConfigurationEntity
                        .getFieldMappings();
                // directiveBehaviour comes from the global configuration, not from this entry.
                // When it is createorcomment, every mapping passes and the loop is skipped.
                if (fieldMappings != null && fieldMappings.isEmpty() == false
                        && directiveBehaviour.equals("createorcomment") == false) {

                    for (RegexpFieldProcMappingBean fieldMapping : fieldMappings) {

                        // Flags a mapping whose applyOn does not match the directive behaviour:
                        // applyOn "create" with behaviour "oncomment", or "comment" with
                        // "oncreate". Matching pairs such as "create" with "oncreate", and any
                        // other applyOn value, are not flagged.
                        if (("create"
                                .equals(fieldMapping.getApplyOn()) && directiveBehaviour
                                .equals("oncomment"))
                                || ("comment"
                                        .equals(fieldMapping.getApplyOn()) && directiveBehaviour
                                        .equals("oncreate"))) {
                            final PieceOfAdvice a = new PieceOfAdvice();
                            a.setPriority(3);
                            // The summary is filled with the entry ID, the mapping's applyOn and
                            // the behaviour; the impact text names the mapped field.
                            a.setSummary(getI18nHelper()
                                    .getText(
                                            "advisory.regexpFieldProc.mappingApplyOn.summary",
                                            jemhRegexpConfigurationEntity
                                                    .getId(), fieldMapping
                                                    .getApplyOn(),
                                            directiveBehaviour));
                            a.setSection(getI18nHelper().getText(FP_SECTION));
                            a.setImpact(getI18nHelper().getText(
                                    "advisory.regexpFieldProc.mappingApplyOn.impact",
                                    fieldMapping.getFieldName()));
                            a.setNextSteps(getI18nHelper()
                                    .getText(
                                            "advisory.regexpFieldProc.mappingApplyOn.nextSteps"));
                            a.setLearnMoreURL("https://docs.example/wiki/configuring");
                            addAdvice(a);
                        }
                    }
                }

                // custom-field / issue-association
                String issueAssociationFieldId = jemhRegexpConfigurationEntity
                        .getIssueAssociationCfId();
                // Prefix for every issue-association summary below. For example, a config named
                // Orders with ID 7 gives "Regular Expression Config [Orders] with ID [7]. ".
                String regexpConfigInfo = "Regular Expression Config ["
                        + jemhRegexpConfigurationEntity.getName()
                        + "] with ID ["
                        + jemhRegexpConfigurationEntity.getId()
                        + "]. ";
                // Three exclusive cases follow: an association field is set; none is set but a
                // value match is required; or none is set and no match is required.
                if (issueAssociationFieldId != null) {
                    // A custom field ID, or a name that resolves to a custom field as the
                    // regexp field processor resolves it, passes; anything else "does not exist".
                    boolean isCustomField = fCfm
                            .isCustomField(issueAssociationFieldId)
                            || getAccessor().getCustomFieldByNameOrId(issueAssociationFieldId) != null;
                    final String customFieldIdReferredString = "Custom Field with ID ["
                            + issueAssociationFieldId
                            + "] ";
                    if (isCustomField) {
                        // check whether it is a text field
                        CustomField cf = getAccessor()
                                .getCustomFieldByNameOrId(
                                        issueAssociationFieldId);
                        // Only the single-line text field type key passes, compared with case
                        // ignored; any other type gives advice. If the lookup by name or ID
                        // returns null, because isCustomField was true only through fCfm, nothing
                        // is reported.
                        if (cf != null
                                && !cf.getCustomFieldType()
                                        .getKey()
                                        .equalsIgnoreCase(
                                                "com.atlassian.jira.plugin.system.customfieldtypes:textfield")) {
                            final String summaryString = regexpConfigInfo
                                    + customFieldIdReferredString
                                    + getI18nHelper()
                                            .getText(
                                                    "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalid.type");
                            addAdvice(createIssueAssociationFieldAdvisory(summaryString));
                        }
                    } else {
                        // Custom field is not found
                        final String summaryString = regexpConfigInfo
                                + customFieldIdReferredString
                                + "does not exist "
                                + getI18nHelper()
                                        .getText(
                                                "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalid.missing");
                        // The summary reads prefix, then "Custom Field with ID [x] does not exist
                        // ", then localized text, and is wrapped in the shared issue-association
                        // advice.
                        addAdvice(createIssueAssociationFieldAdvisory(summaryString));
                    }
                } else if (jemhRegexpConfigurationEntity.isRequireValueMatch()) {
                    final String summaryString = regexpConfigInfo
                            + " No associated "
                            + "Custom Field was set "
                            + getI18nHelper()
                                    .getText(
                                            "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalid.required.impact");
                    final PieceOfAdvice a = new PieceOfAdvice();
                    a.setPriority(3);
                    a.setSummary(summaryString);
                    a.setSection(getI18nHelper().getText(FP_SECTION));
                    a.setImpact(getI18nHelper()
                            .getText(
                                    "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalid.required.impact"));
                    a.setNextSteps(getI18nHelper()
                            .getText(
                                    "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalidType.nextSteps"));
                    a.setLearnMoreURL("https://docs.example/wiki/configuring");
                    addAdvice(a);
                } else {
                    // A value source counts as in use only when valueType names the regexp (or
                    // script) enum constant and the matching regexp (or script) text is non-null.
                    boolean valueRegexpInUse = jemhRegexpConfigurationEntity
                            .getValueType() != null
                            && jemhRegexpConfigurationEntity
                                    .getValueType()
                                    .equals(JEMHRegexpConfigurationEntity.ValueType.regexp
                                            .name())
                            && jemhRegexpConfigurationEntity.getValueRegexp() != null;
                    boolean valueScriptInUse = jemhRegexpConfigurationEntity
                            .getValueType() != null
                            && jemhRegexpConfigurationEntity
                                    .getValueType()
                                    .equals(JEMHRegexpConfigurationEntity.ValueType.script
                                            .name())
                            && jemhRegexpConfigurationEntity.getValueScript() != null;

                    // Advice is given only when a value source is in use and a non-empty expected
                    // value is set while no association custom field is configured.
                    if ((valueRegexpInUse || valueScriptInUse)
                            && jemhRegexpConfigurationEntity.getExpectedValue() != null
                            && jemhRegexpConfigurationEntity.getExpectedValue()
                                    .isEmpty() == false) {
                        final String summaryString = regexpConfigInfo
                                + " No associated "
                                + "Custom Field was set "
                                + getI18nHelper()
                                        .getText(
                                                "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalid.impact");
                        addAdvice(createIssueAssociationFieldAdvisory(summaryString));
                    }
                }

                //check the issue association field processing section
                String issueAssociationValueType = (jemhRegexpConfigurationEntity.getValueType() != null ? jemhRegexpConfigurationEntity.getValueType() : null);
                // Script-type checks apply only when the value type is the script constant. A null
                // scriptType is treated the same as velocity and gets advice. Unlike the other
                // items, this one sets no learn-more link.
                if (null != issueAssociationValueType && issueAssociationValueType.equals((JEMHRegexpConfigurationEntity.ValueType.script.name()))) {
                    String issueAssociationScriptType = jemhRegexpConfigurationEntity.getScriptType();
                    if (issueAssociationScriptType == null || issueAssociationScriptType.equals((JEMHRegexpConfigurationEntity.ScriptType.velocity.name()))) {
                        final PieceOfAdvice a = new PieceOfAdvice();
                        a.setPriority(3);
                        a.setSummary(
                        		getI18nHelper().getText(
                        				"advisory.regexpFieldProc.configuration.issueAssociation.script.velocity.summary", jemhRegexpConfigurationEntity.getId()));
                        a.setSection(getI18nHelper().getText(FP_SECTION));
                        a.setImpact(getI18nHelper()
                            .getText(
                                "advisory.regexpFieldProc.configuration.issueAssociation.script.velocity.impact"));
                        a.setNextSteps(getI18nHelper()
                            .getText(
                                "advisory.regexpFieldProc.configuration.issueAssociation.script.velocity.nextSteps"));
                        addAdvice(a);
                    }
                    
                }
            }
        }
    }

    /**
     * Builds the shared advice for issue-association field problems from a summary built by the
     * caller: priority 3, the field-processor section, and the CustomField invalid impact and
     * invalidType next-steps texts. It returns without storing anything; callers pass the result
     * to addAdvice.
     */
    private PieceOfAdvice createIssueAssociationFieldAdvisory(
            final String summaryString) {
        final PieceOfAdvice a = new PieceOfAdvice();
        a.setPriority(3);
        a.setSummary(summaryString);
        a.setSection(getI18nHelper().getText(FP_SECTION));
        a.setImpact(getI18nHelper()
                .getText(
                        "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalid.impact"));
        a.setNextSteps(getI18nHelper()
                .getText(
                        "advisory.regexpFieldProc.configuration.issueAssociation.CustomField.invalidType.nextSteps"));
        a.setLearnMoreURL("https://docs.example/wiki/configuring");
        return a;
    }
}
