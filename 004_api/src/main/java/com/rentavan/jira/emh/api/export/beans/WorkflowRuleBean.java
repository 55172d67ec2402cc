/*
 * Describes one workflow rule for XML export: the workflow name, when it applies, run and run-as
 * conditions, source statuses, transitions, properties, an optional run-as user and an issue-type
 * filter. Every value is stored and returned as given, with no parsing. Alphabetical accessor
 * order makes JAXB write the properties sorted by name rather than in declaration order.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "WorkflowRule")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class WorkflowRuleBean {
    private String workflow;
    private String during;
    private String runCondition;
    private String fromStatuses;
    private String transitions;
    private String runAsCondition;
    private String properties;
    private String description;
    private int fId;
    /**
     * Nested user bean for the run-as identity; it stays null until setRunAsUser is called.
     */
    private JEMHUserBean fRunAsUser;
    private String fRunWhenIssueTypes;
    
    public void setWorkflow(String name) {
    	workflow = name;
    }

	public String getWorkflow() {
		return workflow;
	}

	/**
	 * The accessor pair names this property useDuring, so callers and bean-based mapping see that
	 * name, not the field name during.
	 */
	public String getUseDuring() {
		return during;
	}

	public void setUseDuring(String useDuring) {
		this.during = useDuring;
	}

	public String getRunCondition() {
		return runCondition;
	}

	public void setRunCondition(String condition) {
		this.runCondition = condition;
	}

	public String getFromStatuses() {
		return fromStatuses;
	}

	/**
	 * Status IDs arrive as one comma-separated string and are kept unsplit.
	 */
	public void setFromStatuses(String statusIdCsv) {
		this.fromStatuses = statusIdCsv;
	}

	public String getTransitions() {
		return transitions;
	}

	public void setTransitions(String csvIds) {
		this.transitions = csvIds;
	}

	public void setRunAsCondition(String runAsCondition) {
		this.runAsCondition = runAsCondition;
	}

	public String getRunAsCondition() {
		return runAsCondition;
	}

	/**
	 * @return the properties
	 */
	public String getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(String properties) {
		this.properties = properties;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setId(int id) {
		this.fId = id;
	}

	public int getId() {
		return fId;
	}

	public JEMHUserBean getRunAsUser() {
		return fRunAsUser;
	}

	public void setRunAsUser(JEMHUserBean userBean) {
		this.fRunAsUser = userBean;
	}

	public String getRunWhenIssueTypes() {
		return fRunWhenIssueTypes;
	}

	public void setRunWhenIssueTypes(String issueTypeNames) {
		this.fRunWhenIssueTypes = issueTypeNames;
	}
}
