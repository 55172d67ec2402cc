/*
 * Holds one group mapping rule for XML under a GroupMapping root element: a group value plus issue
 * field values, security level, visibility, a description and email settings. It has the same
 * properties as the domain mapping bean except for the domain pattern, addressee flag, user custom
 * field pairs, auto-join settings and the plain-string assignee and reporter. Public getter/setter
 * pairs become XML properties; custom fields and watchers sit inside wrapper elements. The bean
 * keeps a back reference to its parent project mapping.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GroupMapping")
public class ProjectGroupMappingBean {

    private int ruleId;
    private String affectsVersion;
    private String component;
    private String fixForVersion;
    /**
     * A plain string with no lookup or check here; setGroup and getGroup expose it as the group
     * property.
     */
    private String group;
    private String issueType;
    private String labels;
    private String priority;
    private String securityLevel;
    private String viewableBy;
    /**
     * Exposed as the sortIndex property, so XML carries sortIndex rather than sortOrder; it and
     * rulePriority read 0 when unset.
     */
    private int sortOrder;
    private int rulePriority;

    private List<CustomFieldDefaultItemBean> fCustomFields;
    private ProjectEmailConfigBean emailConfig;
    private String description;

    /**
     * Back reference to the owning project mapping, filled only by callers through
     * setParentMapping.
     */
    private ProjectMappingItemBean fParentItemBean;
    private JEMHUserBean fReporterUser;
    private JEMHUserBean fAssigneeUser;
    /**
     * A Set, so watchers that are equal by JEMHUserBean's equals are kept once.
     */
    private Set<JEMHUserBean> fWatcherUsers;

    /**
     * The setter carries the annotations for the customFields property: items go inside a
     * CustomFields wrapper, each named by CustomFieldDefaultItemBean's root element, and a null
     * list leaves the wrapper out.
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

    public String getGroup() {
        return group;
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

    public void setGroup(String group) {
        this.group = group;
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

    public void setSortIndex(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortIndex() {
        return this.sortOrder;
    }

    public ProjectEmailConfigBean getEmailConfig() {
        return emailConfig;
    }

    public void setEmailConfig(ProjectEmailConfigBean emailConfig) {
        this.emailConfig = emailConfig;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Returns null until setParentMapping has been called.
     */
    public ProjectMappingItemBean getParentMapping() {
        return fParentItemBean;
    }

    public void setParentMapping(ProjectMappingItemBean pib) {
        this.fParentItemBean = pib;
    }
    
    public JEMHUserBean getReporterUser() {
    	return this.fReporterUser;
    }

    public void setReporterUser(JEMHUserBean userBean) {
    	this.fReporterUser = userBean;
    }

    public JEMHUserBean getAssigneeUser() {
    	return this.fAssigneeUser;
    }

    public void setAssigneeUser(JEMHUserBean userBean) {
    	this.fAssigneeUser = userBean;
    }


    /**
     * Written inside a watcherUsers wrapper with each entry under JEMHUserBean's root element
     * name; a null set leaves the wrapper out of the XML.
     */
    @XmlElementWrapper(name = "watcherUsers")
    @XmlElementRef(name = "watcherUser")
    public Set<JEMHUserBean> getWatcherUsers() {
    	return this.fWatcherUsers;
    }

    public void setWatcherUsers(Set<JEMHUserBean> usersBean) {
    	this.fWatcherUsers = usersBean;
    }


}
