package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * the wfrule table defn.
 */
@Table("wfrule")
public interface JEMHWorkflowRuleEntity extends JEMHEntity  {

	/**
	 * @param value a project rule setter
	 */
	public void setProjectConfig(JEMHProjectMappingEntity value);
	/**
	 * Project, domain, keyword and group links are four separate foreign key columns on the same
	 * row.
	 */
	public JEMHProjectMappingEntity getProjectConfig();

	/**
	 * @param value a domain rule setter
	 */
	public void setDomainRule(JEMHProjectDomainMappingEntity value);
	public JEMHProjectDomainMappingEntity getDomainRule();

	/**
	 * @param value a keyword rule setter
	 */
	public void setKeywordRule(JEMHProjectKeywordMappingEntity value);
	public JEMHProjectKeywordMappingEntity getKeywordRule();

	/**
	 * @param value a group rule setter
	 */
	public void setGroupRule(JEMHProjectGroupMappingEntity value);
	public JEMHProjectGroupMappingEntity getGroupRule();
	
	/**
	 * @param value a workflow setter
	 */
	public void setWorkflow(String value);
	public String getWorkflow();
	
	/**
	 * @param value the rule use setter
	 */
	public void setUseDuring(String value);
	public String getUseDuring();
	
	/**
	 * @param value the run condition setter
	 */
	public void setRunCondition(String value);
	/**
	 * Run condition, statuses, transitions, run as and issue types use the default string column
	 * length; only properties and description are unlimited.
	 */
	public String getRunCondition();
	
	/**
	 * @param value a from statuses setter
	 */
	public void setFromStatuses(String value);
	public String getFromStatuses();
	
	/**
	 * @param value the rule transitions setter
	 */
	public void setTransitions(String value);
	public String getTransitions();
	
	/**
	 * @param value the run as condition setter
	 */
	public void setRunAsCondition(String value);
	public String getRunAsCondition();
	
	
	// run as value
	public String getRunAs();
	public void setRunAs(String value);
	
	/**
	 * @return the set of properties for use by the run condition
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getProperties();
	public void setProperties(String value);
	

	/**
	 * @param value the workflow description setter
	 */
	@StringLength(StringLength.UNLIMITED)
	public void setDescription(String value);
	public String getDescription();
	

	/**
	 * @param value the issue types the rule should run on setter
	 */
	public void setRunWhenIssueTypes(String value);
	public String getRunWhenIssueTypes();
}
