/*
 * Turns a stored project custom field default into a UI bean. It adds the field's display name and
 * type from the Jira custom field and records which single rule entity the default belongs to. The
 * rule kind is held as an enum but handed out as its name string.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.atlassian.jira.issue.fields.CustomField;
import com.rentavan.jira.emh.api.export.beans.CustomFieldDefaultItemBean;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;

public class UICustomFieldDefaultBean extends CustomFieldDefaultItemBean {
	
	public static enum RuleType {
		domain, group, keyword, script
	}

	/**
	 * The entity must not be null, but cf may be; with a null cf, the name and system field type
	 * are left unset.
	 */
	public UICustomFieldDefaultBean(JEMHProjectCfDefault e, CustomField cf) {
		if (cf != null) {
			// the name of the cf
			this.setName(cf.getName());
			// system field type (the cf type name)
			this.setSystemFieldType(cf.getCustomFieldType().getName());
		}
		this.setId(e.getID());
		this.setApplyRule(e.getApplyRule());
		this.setCustomFieldValueType(e.getCustomFieldValueType());
		// the cf value
		this.setValue(e.getCustomFieldDefault());
		this.setSystemFieldId(e.getCustomFieldId());
		this.setScriptEngine(e.getScriptEngine());
		this.setScriptLanguage(e.getScriptLanguage());
		
		// the target rule entity reference
		if (e.getDomainRule() != null) {
			// Rule references are tested in the order domain, script, keyword, group, and only the
			// first non-null one is kept, so an entity with both a script and a keyword rule
			// reports script. With none, the rule type stays null and the rule id stays 0.
			this.setRuleType(RuleType.domain);
			this.setRuleId(e.getDomainRule().getID());
		} else if (e.getScriptRule() != null) {
			this.setRuleType(RuleType.script);
			this.setRuleId(e.getScriptRule().getID());
		} else if (e.getKeywordRule() != null) {
			this.setRuleType(RuleType.keyword);
			this.setRuleId(e.getKeywordRule().getID());
		} else if (e.getGroupRule() != null) {
			this.setRuleType(RuleType.group);
			this.setRuleId(e.getGroupRule().getID());
		}
	}
	
	private RuleType fRt = null;
	private int fRuleId;

	public void setRuleId(int id) {
		fRuleId = id;
	}
	
	public int getRuleId() {
		return fRuleId;
	}
	
	public void setRuleType(RuleType rt) {
		this.fRt = rt;
	}
	
	/**
	 * Returns the enum constant's name, for example keyword, or null when the constructor found no
	 * rule reference.
	 */
	public String getRuleType() {
		return fRt != null ? fRt.name() : null;
	}
	
}
