package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import java.sql.Timestamp;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Each public method runs inside an Active Objects transaction, so the rows a method creates are
 * written together with the rest of that call.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

	private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
	
    private ActiveObjects ao;
	
	private JiraStaticAccessor fJiraStaticAccessor;
	
	@Override
	public JEMHWorkflowRuleEntity createWorkflowRule(WorkflowRuleBean exportedBean) {
		
		// With no logged-in user the key stays null, so the row is written with a null CREATED_BY.
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}
		// CREATED is the time on this server when the row is made, not a time taken from the
		// imported bean.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// Each DBParam name must match a column of JEMHWorkflowRuleEntity. RUN_AS stores the
		// run-as user's name, or null when the bean has no run-as user.
		final JEMHWorkflowRuleEntity rule = ao.create(JEMHWorkflowRuleEntity.class,
				new DBParam("USE_DURING", exportedBean.getUseDuring()),
				new DBParam("WORKFLOW", exportedBean.getWorkflow()),
				new DBParam("RUN_WHEN_ISSUE_TYPES", exportedBean.getRunWhenIssueTypes()),
				new DBParam("RUN_CONDITION", exportedBean.getRunCondition()),
				new DBParam("FROM_STATUSES", exportedBean.getFromStatuses()),
				new DBParam("TRANSITIONS", exportedBean.getTransitions()),
				new DBParam("RUN_AS_CONDITION", exportedBean.getRunAsCondition()),
				new DBParam("RUN_AS", exportedBean.getRunAsUser() != null ? exportedBean.getRunAsUser().getName() : null),
				new DBParam("PROPERTIES", exportedBean.getProperties()),
				new DBParam("DESCRIPTION", exportedBean.getDescription()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", userkey));
		
		return rule;
	}
	
	@Override
	public JEMHWorkflowRuleEntity copyWorkflowRule(int ruleId) {
		
		JEMHWorkflowRuleEntity copied = null;
		// A missing id gives null here, so the copy returns null and nothing is created.
		JEMHWorkflowRuleEntity e = getWorkflowRuleById(ruleId);
		
		if (e != null) {
			ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
			String userkey = null;
			if (current != null) {
				userkey = current.getKey();
			}
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			
			// The copy takes every rule field from the source, including RUN_AS as its stored
			// string. CREATED and CREATED_BY are set afresh for the current user, so the copy does
			// not carry the source's creation details.
			copied = ao.create(JEMHWorkflowRuleEntity.class,
					new DBParam("USE_DURING", e.getUseDuring()),
					new DBParam("WORKFLOW", e.getWorkflow()),
					new DBParam("RUN_WHEN_ISSUE_TYPES", e.getRunWhenIssueTypes()),
					new DBParam("RUN_CONDITION", e.getRunCondition()),
					new DBParam("FROM_STATUSES", e.getFromStatuses()),
					new DBParam("TRANSITIONS", e.getTransitions()),
					new DBParam("RUN_AS_CONDITION", e.getRunAsCondition()),
					new DBParam("RUN_AS", e.getRunAs()),
					new DBParam("PROPERTIES", e.getProperties()),
					new DBParam("DESCRIPTION", e.getDescription()),
					new DBParam("CREATED", ts),
					new DBParam("CREATED_BY", userkey));
		}
		
		return copied;
	}

	@Override
	public void delete(JEMHWorkflowRuleEntity rule) {
		
		// The argument must be an Active Objects entity; anything else fails the cast to
		// RawEntity.
		ao.delete(new RawEntity[]{(RawEntity) rule});
	}
	
	@Override
	public JEMHWorkflowRuleEntity getWorkflowRuleById(int id) {
		
		// copyWorkflowRule treats a null result here as no such rule.
		JEMHWorkflowRuleEntity e = ao.get(JEMHWorkflowRuleEntity.class, id);
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String userkey = null;
		if (current != null) {
			userkey = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// A rule-less default starts with the literal field id "customfield_changeme!", an empty
		// default value, createAndComment and Text. Only PROJECT_MAPPING_ID links it, and no rule
		// id column is set.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", "customfield_changeme!"),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", userkey),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		// The id is read after create, so the log shows the id assigned to the new row.
		LOG.debug("Created CF default " + e.getID() + ", for Project Mapping [" + parentMapping.getProjectKey() + "] #" + parentMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping,
			String customFieldId, String value, IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType, String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		// Despite the variable name, this holds the user key, as in the other create methods.
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// applyRule and valType are stored by enum constant name, so both must be non-null and
		// renaming a constant changes what is written.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for Project Mapping [" + parentMapping.getProjectKey() + "] #" + parentMapping.getID() + ", to apply on: " + applyRule.name());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, final JEMHProjectScriptMappingEntity scriptMapping, String scriptLanguage, String scriptEngine) {
			
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// The script-rule variant starts with an empty CUSTOM_FIELD_ID instead of the literal used
		// by the rule-less variant. Only SCRIPT_RULE_ID is set among the rule id columns.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("SCRIPT_RULE_ID", scriptMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > ScriptRule #" + scriptMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, final JEMHProjectScriptMappingEntity scriptMapping, 
			String customFieldId, String value, IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType, String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// Both parentMapping and scriptMapping must be non-null, since their ids are read for the
		// link columns.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("SCRIPT_RULE_ID", scriptMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > ScriptRule #" + scriptMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping,
			JEMHProjectDomainMappingEntity domainMapping, String customFieldId, String value,
			IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType,
			String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		// Links the default to both the project mapping and the domain rule; domainMapping must be
		// non-null.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("DOMAIN_RULE_ID", domainMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > DomainRule #" + domainMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping,
			JEMHProjectGroupMappingEntity groupMapping, String customFieldId, String value,
			IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType,
			String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		// Links the default to both the project mapping and the group rule; groupMapping must be
		// non-null.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("GROUP_RULE_ID", groupMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > GroupRule #" + groupMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping,
			JEMHProjectKeywordMappingEntity keywordMapping, String customFieldId, String value,
			IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule, IJEMHDataTypes.CustomFieldValueTypes valType, 
			String scriptLanguage, String scriptEngine) {
		
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		// Links the default to both the project mapping and the keyword rule; keywordMapping must
		// be non-null.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("KEYWORD_RULE_ID", keywordMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", customFieldId),
				new DBParam("CUSTOM_FIELD_DEFAULT", value),
				new DBParam("APPLY_RULE", applyRule.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", valType.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > KeywordRule #" + keywordMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(final JEMHProjectMappingEntity parentMapping, final JEMHProjectDomainMappingEntity domainMapping, String scriptLanguage, String scriptEngine) {
			
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// Only DOMAIN_RULE_ID is set among the rule id columns, with the same empty field id and
		// default values as the script-rule variant.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("DOMAIN_RULE_ID", domainMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > DomainRule #" + domainMapping.getID());
		
		return e;
	}
	
	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping, JEMHProjectGroupMappingEntity groupMapping, String scriptLanguage, String scriptEngine) {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// Only GROUP_RULE_ID is set among the rule id columns, with empty field id and default
		// value.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("GROUP_RULE_ID", groupMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > GroupRule #" + groupMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity parentMapping, JEMHProjectKeywordMappingEntity keywordMapping, String scriptLanguage, String scriptEngine) {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if (current != null) {
			username = current.getKey();
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		// Only KEYWORD_RULE_ID is set among the rule id columns, with empty field id and default
		// value.
		final JEMHProjectCfDefault e = ao.create(JEMHProjectCfDefault.class,
				new DBParam("PROJECT_MAPPING_ID", parentMapping.getID()),
				new DBParam("KEYWORD_RULE_ID", keywordMapping.getID()),
				new DBParam("CUSTOM_FIELD_ID", ""),
				new DBParam("CUSTOM_FIELD_DEFAULT", ""),
				new DBParam("APPLY_RULE", IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name()),
				new DBParam("CUSTOM_FIELD_VALUE_TYPE", IJEMHDataTypes.CustomFieldValueTypes.Text.name()),
				new DBParam("CREATED", ts),
				new DBParam("CREATED_BY", username),
				new DBParam("SCRIPT_LANGUAGE", scriptLanguage),
				new DBParam("SCRIPT_ENGINE", scriptEngine));
		
		LOG.debug("Created CF default " + e.getID() + ", for parentMapping #" + parentMapping.getID() + " > KeywordRule #" + keywordMapping.getID());
		
		return e;
	}

	@Override
	public JEMHProjectCfDefault getCustomFieldDefault(int id) {
		
		JEMHProjectCfDefault e = ao.get(JEMHProjectCfDefault.class, id);
		return e;
	}

	@Override
	public void delete(JEMHProjectCfDefault customField) {
		// The argument must be an Active Objects entity; anything else fails the cast to
		// RawEntity.
		ao.delete(new RawEntity[]{(RawEntity) customField});
	}

	@Override
	public JEMHHealthcheckEntity getHealthcheck() {
		
		// This table is kept to a single healthcheck row. It is created on first use when none
		// exists, and if several rows are found, the first one returned by find is used.
		JEMHHealthcheckEntity[] all = ao.find(JEMHHealthcheckEntity.class);
		JEMHHealthcheckEntity e = null;
		if (all.length == 0) {
			//Create Instance of the single healthcheck object...
			e = ao.create(JEMHHealthcheckEntity.class);
		} else {
			e = all[0];
		}
		
		return e;
	}
	
	@Override
	public JEMHStaticResourceEntity[] getGlobalStaticResources() {
		
		// Global resources are those with no PROJECT value, newest first by CREATED.
		JEMHStaticResourceEntity[] all = ao.find(JEMHStaticResourceEntity.class, Query.select().where("PROJECT IS NULL").order("CREATED DESC"));
		return all;
	}
	
	@Override
	public JEMHStaticResourceEntity[] getProjectStaticResources(Project p) {
		
		// PROJECT holds the project key, so p must be non-null. Results are newest first.
		JEMHStaticResourceEntity[] all = ao.find(JEMHStaticResourceEntity.class, Query.select().where("PROJECT = ?", p.getKey()).order("CREATED DESC"));
		return all;
	}
	
	@Override
	public JEMHStaticResourceEntity[] getAllProjectStaticResources() {
		
		// Every resource tied to some project, across all projects, newest first.
		JEMHStaticResourceEntity[] all = ao.find(JEMHStaticResourceEntity.class, Query.select().where("PROJECT IS NOT NULL").order("CREATED DESC"));
		return all;
	}

	@Override
	public JEMHStaticResourceEntity[] getAllStaticResources() {
		
		// Global and project resources together, with no filter, newest first.
		JEMHStaticResourceEntity[] all = ao.find(JEMHStaticResourceEntity.class, Query.select().order("CREATED DESC"));
		return all;
	}
	
}
