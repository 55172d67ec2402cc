/*
 * Holds the settings of one script mapping rule in the form JAXB writes and reads as a
 * ScriptMapping element. These are the rule id and ordering numbers, issue defaults kept as plain
 * strings, auto-join group settings, and the script text with its engine and language. Nested
 * beans hold the email configuration, custom field defaults, the parent mapping and the reporter,
 * assignee and watcher users. There is no logic: each setter stores its argument and each getter
 * returns that same reference. JAXB binds through the public accessor pairs, so element names
 * follow the accessor names, not the field names.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This represents a script mapping in XML export form.
 */
@XmlRootElement(name = "ScriptMapping")
public class ProjectScriptMappingBean {
	/**
	 * The int fields default to 0, so ruleId, sortIndex or rulePriority stays 0 when its element
	 * is absent from the XML being read.
	 */
	private int ruleId;
	private String affectsVersion;
	private String component;
	private String fixForVersion;
	private String issueType;
	private String labels;
	private String priority;
	private String securityLevel;
	private String viewableBy;
	/**
	 * Bound as the autoJoinGroups property through getAutoJoinGroups and setAutoJoinGroups, so the
	 * field name never appears in the XML.
	 */
	private String csvAutoJoinGroups;
	private String autoJoinGroupsCondition;
	private String autoJoinNewUserGroupsCondition;
	private String autoJoinGroupsAudience;
	/**
	 * Exposed only through setSortIndex and getSortIndex, so it is written as a sortIndex element,
	 * and renaming those accessors changes the exported element name.
	 */
	private int sortOrder;
	private int rulePriority;
	/**
	 * Null until setCustomFields is called, and getCustomFields hands back this same list, so a
	 * caller that adds to it changes the bean.
	 */
	private List<CustomFieldDefaultItemBean> fCustomFields;
	private ProjectEmailConfigBean emailConfig;
	private String description;
	private String script;
	private String engine;
	private String language;
	/**
	 * Bound as the parentMapping property via getParentMapping and setParentMapping.
	 */
	private ProjectMappingItemBean fParentItemBean;
	private JEMHUserBean fReporterUser;
	private JEMHUserBean fAssigneeUser;
	private Set<JEMHUserBean> fWatcherUsers;

	public String getEngine() {
		return engine;
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * JAXB takes these annotations from either accessor of a pair, so placing them on the setter
	 * still shapes the customFields property. The list goes inside a CustomFields wrapper, and
	 * each item takes its element name from CustomFieldDefaultItemBean's own root element
	 * declaration, because XmlElementRef uses its name attribute only for JAXBElement values. A
	 * null list writes no wrapper, while an empty list writes an empty CustomFields element.
	 */
	@XmlElementWrapper(name = "CustomFields")
	@XmlElementRef(name = "CustomField")
	public void setCustomFields(List<CustomFieldDefaultItemBean> fields) {
		this.fCustomFields = fields;
	}

	public List<CustomFieldDefaultItemBean> getCustomFields() {
		return fCustomFields;
	}

	public int getRulePriority() {
		return rulePriority;
	}

	public void setRulePriority(int rulePriority) {
		this.rulePriority = rulePriority;
	}

	public String getAffectsVersion() {
		return affectsVersion;
	}

	public String getComponent() {
		return component;
	}

	public String getFixForVersion() {
		return fixForVersion;
	}

	public String getIssueType() {
		return issueType;
	}

	public String getLabels() {
		return labels;
	}

	public String getPriority() {
		return priority;
	}

	public void setAffectsVersion(String affectsVersion) {
		this.affectsVersion = affectsVersion;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setFixForVersion(String fixForVersion) {
		this.fixForVersion = fixForVersion;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setSecurityLevel(String level) {
		this.securityLevel = level;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setViewableBy(String groupOrRole) {
		this.viewableBy = groupOrRole;
	}

	public String getViewableBy() {
		return viewableBy;
	}

	public String getAutoJoinGroups() {
		return csvAutoJoinGroups;
	}

	public void setAutoJoinGroups(String csvAutoJoinGroups) {
		this.csvAutoJoinGroups = csvAutoJoinGroups;
	}

	public void setSortIndex(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getSortIndex() {
		return sortOrder;
	}

	public ProjectEmailConfigBean getEmailConfig() {
		return emailConfig;
	}

	public void setEmailConfig(ProjectEmailConfigBean emailConfig) {
		this.emailConfig = emailConfig;
	}

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int id) {
		this.ruleId = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAutoJoinGroupsCondition() {
		return autoJoinGroupsCondition;
	}

	public void setAutoJoinGroupsCondition(String autoJoinGroupsCondition) {
		this.autoJoinGroupsCondition = autoJoinGroupsCondition;
	}

	public String getAutoJoinNewUserGroupsCondition() {
		return autoJoinNewUserGroupsCondition;
	}

	public void setAutoJoinNewUserGroupsCondition(String condition) {
		this.autoJoinNewUserGroupsCondition = condition;
	}

	public String getAutoJoinGroupsAudience() {
		return autoJoinGroupsAudience;
	}

	public void setAutoJoinGroupsAudience(String autoJoinGroupsAudience) {
		this.autoJoinGroupsAudience = autoJoinGroupsAudience;
	}

	public ProjectMappingItemBean getParentMapping() {
		return fParentItemBean;
	}

	public void setParentMapping(ProjectMappingItemBean pib) {
		fParentItemBean = pib;
	}

	public JEMHUserBean getReporterUser() {
		return fReporterUser;
	}

	public void setReporterUser(JEMHUserBean userBean) {
		this.fReporterUser = userBean;
	}

	public JEMHUserBean getAssigneeUser() {
		return fAssigneeUser;
	}

	public void setAssigneeUser(JEMHUserBean userBean) {
		this.fAssigneeUser = userBean;
	}

	/**
	 * Same pattern as the custom fields: a watcherUsers wrapper holds one element per
	 * JEMHUserBean, named by that class's root element declaration, and a null set leaves the
	 * wrapper out.
	 */
	@XmlElementWrapper(name = "watcherUsers")
	@XmlElementRef(name = "watcherUser")
	public Set<JEMHUserBean> getWatcherUsers() {
		return fWatcherUsers;
	}

	public void setWatcherUsers(Set<JEMHUserBean> usersBean) {
		this.fWatcherUsers = usersBean;
	}
}
