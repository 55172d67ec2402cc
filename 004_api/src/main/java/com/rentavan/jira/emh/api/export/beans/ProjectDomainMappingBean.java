/*
 * Holds one domain mapping rule for XML under a DomainMapping root element: a domain pattern
 * string with the issue field values, user custom field name/value pairs, security and visibility
 * settings, email settings and auto-join group settings that go with it. Access is JAXB's default,
 * so public getter/setter pairs become XML properties. Custom fields and watcher users sit inside
 * wrapper elements, each item named by its own class's root element. The bean links back to its
 * parent project mapping and holds the assignee, reporter and watchers as JEMHUserBean objects,
 * next to the deprecated plain-string assignee and reporter.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DomainMapping")
public class ProjectDomainMappingBean {

    /**
     * An int, so a rule whose id was never set reads and serializes as 0.
     */
    private int ruleId;
    private String affectsVersion;
    private String component;
    private String fixForVersion;
    /**
     * Stored exactly as given; nothing in this bean compiles or checks the pattern.
     */
    private String domainRegexp;
    private String issueType;
    private String labels;
    private String priority;
    private boolean addressee;
    private String assignee;
    /**
     * The three numbered name/value pairs are separate fields; the bean does not require that a
     * value has a matching name or the reverse.
     */
    private String userCustomFieldName;
    private String userCustomFieldValue;
    private String userCustomFieldName2;
    private String userCustomFieldValue2;
    private String userCustomFieldName3;
    private String userCustomFieldValue3;
    private String securityLevel;
    private String viewableBy;
    private String reporter;
    /**
     * Exposed as the autoJoinGroups property through getAutoJoinGroups and setAutoJoinGroups, so
     * autoJoinGroups rather than the field name is what appears in XML.
     */
    private String csvAutoJoinGroups;

    private String autoJoinGroupsCondition;
    private String autoJoinNewUserGroupsCondition;
    private String autoJoinGroupsAudience;

    /**
     * Exposed as the sortIndex property, so the XML carries sortIndex; it is kept apart from
     * rulePriority, and both read 0 when unset.
     */
    private int sortOrder;
    private int rulePriority;

    /**
     * Null until setCustomFields is called; a null list leaves the CustomFields wrapper out of the
     * XML.
     */
    private List<CustomFieldDefaultItemBean> fCustomFields;
    private ProjectEmailConfigBean emailConfig;
    private String description;

    /**
     * Back reference to the owning project mapping, set by callers through setParentMapping; the
     * bean never fills it in itself.
     */
    private ProjectMappingItemBean fParentItemBean;
    /**
     * Held as a Set, so user beans that are equal by JEMHUserBean's own equals appear only once.
     */
    private Set<JEMHUserBean> fWatcherUsers;
    /**
     * Kept independently of the deprecated assignee string; setting one never changes the other.
     */
    private JEMHUserBean fAssigneeUser;
    private JEMHUserBean fReporterUser;

    /**
     * Annotations on the setter still apply to the customFields property: the list goes inside a
     * CustomFields wrapper, and each item's element comes from CustomFieldDefaultItemBean's root
     * element declaration.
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

    public String getDomainRegexp() {
        return domainRegexp;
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

    public void setDomainRegexp(String regex) {
         this.domainRegexp = regex;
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

    public void setAddressee(boolean addressee) {
        this.addressee = addressee;
    }

    public boolean isAddressee() {
        return addressee;
    }

    public void setUserCustomFieldValue(String userCustomFieldValue) {
        this.userCustomFieldValue = userCustomFieldValue;
    }

    public String getUserCustomFieldValue() {
        return userCustomFieldValue;
    }

    public void setUserCustomFieldName(String userCustomFieldName) {
        this.userCustomFieldName = userCustomFieldName;
    }

    public String getUserCustomFieldName() {
        return userCustomFieldName;
    }

    public void setUserCustomFieldName2(String userCustomFieldName2) {
        this.userCustomFieldName2 = userCustomFieldName2;
    }

    public String getUserCustomFieldName2() {
        return userCustomFieldName2;
    }

    public void setUserCustomFieldValue2(String userCustomFieldValue2) {
        this.userCustomFieldValue2 = userCustomFieldValue2;
    }

    public String getUserCustomFieldValue2() {
        return userCustomFieldValue2;
    }

    public void setUserCustomFieldName3(String userCustomFieldName3) {
        this.userCustomFieldName3 = userCustomFieldName3;
    }

    public String getUserCustomFieldName3() {
        return userCustomFieldName3;
    }

    public void setUserCustomFieldValue3(String userCustomFieldValue3) {
        this.userCustomFieldValue3 = userCustomFieldValue3;
    }

    public String getUserCustomFieldValue3() {
        return userCustomFieldValue3;
    }

    /**
     * The plain-string reporter is stored beside fReporterUser; the two are never synchronised, so
     * a caller reading one does not see changes made through the other.
     */
    @Deprecated
    public void setReporter(String reporter) {
        this.reporter = reporter;
    }

    @Deprecated
    public String getReporter() {
        return reporter;
    }

    /**
     * Same as the reporter: this string and fAssigneeUser are stored independently.
     */
    @Deprecated
    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Deprecated
    public String getAssignee() {
        return assignee;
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

    public String getAutoJoinGroupsCondition() {
        return autoJoinGroupsCondition;
    }

    public void setAutoJoinGroupsCondition(String autoJoinGroupsCondition) {
        this.autoJoinGroupsCondition = autoJoinGroupsCondition;
    }

    public String getAutoJoinNewUserGroupsCondition() {
        return autoJoinNewUserGroupsCondition;
    }

    public void setAutoJoinNewUserGroupsCondition(String autoJoinNewUserGroupsCondition) {
        this.autoJoinNewUserGroupsCondition = autoJoinNewUserGroupsCondition;
    }

    public String getAutoJoinGroupsAudience() {
        return autoJoinGroupsAudience;
    }

    public void setAutoJoinGroupsAudience(String autoJoinGroupsAudience) {
        this.autoJoinGroupsAudience = autoJoinGroupsAudience;
    }

    /**
     * Returns the back reference set through setParentMapping, or null if none was set.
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
     * Watchers are written inside a watcherUsers wrapper, each entry under JEMHUserBean's own root
     * element name; a null set leaves the wrapper out.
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
