/*
 * Holds every setting of one project mapping for JAXB export and import as a ProjectMapping
 * element. This covers issue field defaults, group auto-join options, comment visibility strings,
 * attachment filters and email config. It also holds nested lists of group, domain, keyword and
 * script rules, workflow rules, custom field defaults, and body delimiter and cleanup regular
 * expressions. PUBLIC_MEMBER access binds each public getter and setter pair, so a new property
 * needs both methods before it reaches the XML. Each list property is annotated on its setter with
 * a wrapper and an element reference, and setters store arguments as given, sharing lists and sets
 * with the caller.
 */
package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains all the data values that may be set for a particular Project Mapping.  This class must follow the
 * bean criteria.
 *
 */
@XmlRootElement(name = "ProjectMapping")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProjectMappingItemBean
{
    /**
     * Primitive int, so 0 until setId is called.
     */
    private int id;
    private String addGroupToRole;
    private String affectsVersion;
    private String assignee;
    private String autoJoinGroups;
    private String autoJoinNewUserGroupsCondition;
    /**
     * String form of an IJEMHDataTypes.UserAutoJoinGroupCondition value, as the getter's javadoc
     * says; the setter does not check it against the enum.
     */
    private String autoJoinGroupsCondition;
    private String autoJoinGroupsAudience;
    private String component;
    private String fixForVersion;
    private String issueType;
    private String joinGroupToCustomField;
    private String priority;
    private String labels;
    private String projectKey;
    /**
     * Every nested rule list is null until its setter is called, and a null list marshals with no
     * wrapper element at all.
     */
    private List<ProjectGroupMappingBean> fGroupMappings;
    private List<ProjectDomainMappingBean> fDomainMappings;
    private List<ProjectKeywordMappingBean> fKeywordMappings;
    private List<ProjectScriptMappingBean> fScriptMappings;
    private boolean joinGroupFromDomain;
    private String securityLevel;
    private String viewableBy;
    /**
     * Starts as the string byKey, the name of that enum constant, so an exported mapping carries a
     * sort method even when setSortMethod is never called. The setter accepts any string,
     * including null.
     */
    private String sortMethod = IJEMHDataTypes.ProjectMappingSortMethods.byKey.name();
    /**
     * Bound as the property default through isDefault and setDefault.
     */
    private boolean fIsDefault;
    private List<WorkflowRuleBean> fWorkflowRules;
    private List<CustomFieldDefaultItemBean> fCustomFields;
    private String defaultLabelHandling;
    private String jsdAgentCommentVisibility;
    private String jsdCollabCommentVisibility;
    /**
     * Exposed as attachmentFilters, after its getter and setter, rather than under the field name.
     */
    private String attFilters;
    private ProjectEmailConfigBean emailConfig;
    /**
     * Written as an XML attribute of ProjectMapping rather than as a child element, because of the
     * annotation on its getter.
     */
    private String projectType;
    private List<ProjectMappingBodyDelimRegexpBean> fBodyDelimiterRegexps;
    private List<ProjectMappingCleanupRegexpBean> fCleanupRegexps;
    private boolean addUninvolvedSenders;
    /**
     * Null until set; stored by reference alongside the deprecated assignee string, which is a
     * separate field.
     */
    private JEMHUserBean fReporterUser, fAssigneeUser;
    private Set<JEMHUserBean> fWatcherUsers;

    /**
     * JAXB needs this no-argument constructor to create the bean when unmarshalling; it leaves
     * every field at its declared initial value.
     */
    public ProjectMappingItemBean()
    {
    }

    /**
     * JAXB takes the setter's annotations for the whole bodyDelimiterRegexps property. Each entry
     * is written as a BodyDelimRegexp element, the root name declared on
     * ProjectMappingBodyDelimRegexpBean, inside a BodyDelimRegexps wrapper.
     */
    @XmlElementWrapper(name = "BodyDelimRegexps")
    @XmlElementRef(name = "BodyDelimRegexp")
    public void setBodyDelimiterRegexps(List<ProjectMappingBodyDelimRegexpBean> bdregexp)
    {
        this.fBodyDelimiterRegexps = bdregexp;
    }

    public List<ProjectMappingBodyDelimRegexpBean> getBodyDelimiterRegexps()
    {
        return fBodyDelimiterRegexps;
    }

    /**
     * Each entry is written as a CleanupRegexp element, the root name of
     * ProjectMappingCleanupRegexpBean, inside a CleanupRegexps wrapper.
     */
    @XmlElementWrapper(name = "CleanupRegexps")
    @XmlElementRef(name = "CleanupRegexp")
    public void setCleanupRegexps(List<ProjectMappingCleanupRegexpBean> cleanup)
    {
        this.fCleanupRegexps = cleanup;
    }

    public List<ProjectMappingCleanupRegexpBean> getCleanupRegexps()
    {
        return fCleanupRegexps;
    }

    @XmlElementWrapper(name = "CustomFields")
    @XmlElementRef(name = "CustomField")
    public void setCustomFields(List<CustomFieldDefaultItemBean> csBeans)
    {
        fCustomFields = csBeans;
    }

    public List<CustomFieldDefaultItemBean> getCustomFields()
    {
        return fCustomFields;
    }

    /**
     * Entries are written inside a WorkflowRules wrapper under the root element name of their own
     * bean class.
     */
    @XmlElementWrapper(name = "WorkflowRules")
    @XmlElementRef(name = "WorkflowRule")
    public void setWorkflowRules(List<WorkflowRuleBean> workflowRules)
    {
        this.fWorkflowRules = workflowRules;
    }

    public List<WorkflowRuleBean> getWorkflowRules()
    {
        return fWorkflowRules;
    }

    @XmlElementWrapper(name = "ProjectGroupMappings")
    @XmlElementRef(name = "GroupMapping")
    public void setProjectGroupMappings(List<ProjectGroupMappingBean> groupMapping)
    {
        this.fGroupMappings = groupMapping;
    }

    public List<ProjectGroupMappingBean> getProjectGroupMappings()
    {
        return fGroupMappings;
    }

    /**
     * Entries are written as KeywordMapping elements, the root name of ProjectKeywordMappingBean,
     * inside ProjectKeywordMappings. Setting this list does not set the parent mapping on any
     * entry.
     */
    @XmlElementWrapper(name = "ProjectKeywordMappings")
    @XmlElementRef(name = "KeywordMapping")
    public void setProjectKeywordMappings(List<ProjectKeywordMappingBean> keywordMapping)
    {
        this.fKeywordMappings = keywordMapping;
    }

    public List<ProjectKeywordMappingBean> getProjectKeywordMappings()
    {
        return fKeywordMappings;
    }

    @XmlElementWrapper(name = "ProjectDomainMappings")
    @XmlElementRef(name = "DomainMapping")
    public void setProjectDomainMappings(List<ProjectDomainMappingBean> domainMapping)
    {
        this.fDomainMappings = domainMapping;
    }

    public List<ProjectDomainMappingBean> getProjectDomainMappings()
    {
        return fDomainMappings;
    }

    @XmlElementWrapper(name = "ProjectScriptMappings")
    @XmlElementRef(name = "ScriptMapping")
    public void setProjectScriptMappings(List<ProjectScriptMappingBean> scriptMapping)
    {
        this.fScriptMappings = scriptMapping;
    }

    public List<ProjectScriptMappingBean> getProjectScriptMappings()
    {
        return fScriptMappings;
    }

    public void setAddGroupToRole(String addGroupToRole)
    {
        this.addGroupToRole = addGroupToRole;
    }

    public String getAddGroupToRole()
    {
        return addGroupToRole;
    }

    public void setAffectsVersion(String affectsVersion)
    {
        this.affectsVersion = affectsVersion;
    }

    public String getAffectsVersion()
    {
        return affectsVersion;
    }

    /**
     * Assignee string kept beside the assigneeUser bean property; the two are independent fields,
     * so setting one leaves the other unchanged.
     */
    @Deprecated
    public void setAssignee(String assignee)
    {
        this.assignee = assignee;
    }

    @Deprecated
    public String getAssignee()
    {
        return assignee;
    }

    public void setComponent(String component)
    {
        this.component = component;
    }

    public String getComponent()
    {
        return component;
    }

    public void setFixForVersion(String fixForVersion)
    {
        this.fixForVersion = fixForVersion;
    }

    public String getFixForVersion()
    {
        return fixForVersion;
    }

    public void setIssueType(String issueType)
    {
        this.issueType = issueType;
    }

    public String getIssueType()
    {
        return issueType;
    }

    public void setJoinGroupToCustomField(String joinGroupToCustomField)
    {
        this.joinGroupToCustomField = joinGroupToCustomField;
    }

    public String getJoinGroupToCustomField()
    {
        return joinGroupToCustomField;
    }

    public void setLabels(String labels)
    {
        this.labels = labels;
    }

    public String getLabels()
    {
        return labels;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    public String getProjectKey()
    {
        return projectKey;
    }

    public String getAutoJoinGroups()
    {
        return this.autoJoinGroups;
    }

    public void setAutoJoinGroups(String autoJoinGroups)
    {
        this.autoJoinGroups = autoJoinGroups;
    }

    public boolean isJoinGroupFromDomain()
    {
        return joinGroupFromDomain;
    }

    public void setJoinGroupFromDomain(boolean joinGroupFromDomain)
    {
        this.joinGroupFromDomain = joinGroupFromDomain;
    }

    public void setSecurityLevel(String securityLevel)
    {
        this.securityLevel = securityLevel;
    }

    public String getSecurityLevel()
    {
        return securityLevel;
    }

    public void setViewableBy(String viewableBy)
    {
        this.viewableBy = viewableBy;
    }

    public String getViewableBy()
    {
        return viewableBy;
    }

    /**
     * Set the name of the sort method, by default {@link IJEMHDataTypes.ProjectMappingSortMethods#byKey}.
     */
    public void setSortMethod(String sortMethod)
    {
        this.sortMethod = sortMethod;
    }

    public String getSortMethod()
    {
        return sortMethod;
    }

    /**
     * Pairs with isDefault, so JAXB binds the property under the name default.
     */
    public void setDefault(boolean isDefault)
    {
        this.fIsDefault = isDefault;
    }

    /**
     * Indicates if this rule should be considered the default mapping for the project.
     * 
     * @return true if the rule is the default for the project.
     */
    public boolean isDefault()
    {
        return fIsDefault;
    }

    public void setDefaultLabelHandling(String defaultLabelHandling)
    {
        this.defaultLabelHandling = defaultLabelHandling;
    }

    public String getDefaultLabelHandling()
    {
        return this.defaultLabelHandling;
    }

    public String getAttachmentFilters()
    {
        return attFilters;
    }

    public void setAttachmentFilters(String attFilters)
    {
        this.attFilters = attFilters;
    }

    public ProjectEmailConfigBean getEmailConfig()
    {
        return emailConfig;
    }

    public void setEmailConfig(ProjectEmailConfigBean emailConfig)
    {
        this.emailConfig = emailConfig;
    }

    /**
     * @return the type of project this is configured for, written as an XML attribute.
     */
    @XmlAttribute
    public String getProjectType()
    {
        return projectType;
    }

    public void setProjectType(String projectType)
    {
        this.projectType = projectType;
    }

    /**
     * Both comment visibility values are plain strings stored without checks; the getter's javadoc
     * allows null.
     */
    public void setJsdAgentCommentVisibility(String jsdAgentCommentViz)
    {
        this.jsdAgentCommentVisibility = jsdAgentCommentViz;
    }

    /**
     * @return the role or group that this comment will have viewability limitations for, or null.
     */
    public String getJsdAgentCommentVisibility()
    {
        return jsdAgentCommentVisibility;
    }

    public void setJsdCollabCommentVisibility(String jsdCollabCommentViz)
    {
        this.jsdCollabCommentVisibility = jsdCollabCommentViz;
    }

    public String getJsdCollabCommentVisibility()
    {
        return jsdCollabCommentVisibility;
    }

    public boolean isAddUninvolvedSenders()
    {
        return addUninvolvedSenders;
    }

    public void setAddUninvolvedSenders(boolean addUninvovledSenders)
    {
        this.addUninvolvedSenders = addUninvovledSenders;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return this.id;
    }

    /**
     * Retrieve the condition when Group Auto Join should add a user to groups specified in the Auto Join Group List.
     * This is a string representation of {@link IJEMHDataTypes.UserAutoJoinGroupCondition}
     */
    public String getAutoJoinGroupsCondition()
    {
        return autoJoinGroupsCondition;
    }

    public void setAutoJoinGroupsCondition(String autoJoinGroupsCondition)
    {
        this.autoJoinGroupsCondition = autoJoinGroupsCondition;
    }

    /**
     * Return the array of possible values for the autoJoinGroupCondition field.
     * 
     * @return the array of values.
     */
    public IJEMHDataTypes.UserAutoJoinGroupCondition[] getAutoJoinNewUserGroupCondOptions()
    {
        // values() returns a new copy of the constants on each call. With no matching setter this
        // lone getter is not a pair that PUBLIC_MEMBER binds, so the options are not written into
        // the XML.
        return IJEMHDataTypes.UserAutoJoinGroupCondition.values();
    }

    /**
     * Distinct from autoJoinGroupsCondition; each condition is set and exported on its own.
     */
    public String getAutoJoinNewUserGroupsCondition()
    {
        return autoJoinNewUserGroupsCondition;
    }

    public void setAutoJoinNewUserGroupsCondition(String autoJoinNewUserGroupsCondition)
    {
        this.autoJoinNewUserGroupsCondition = autoJoinNewUserGroupsCondition;
    }

    /**
     * If a new user is added to Group Auto Join groups, should the new user only be allowed to view specific groups or roles?
     * 
     * @return the group or role to allow the new user to view them.
     * 
     * @see #getAutoJoinGroups()
     */
    public String getAutoJoinGroupsAudience()
    {
        return autoJoinGroupsAudience;
    }

    public void setAutoJoinGroupsAudience(String autoJoinGroupsAudience)
    {
        this.autoJoinGroupsAudience = autoJoinGroupsAudience;
    }

    public JEMHUserBean getReporterUser()
    {
        return fReporterUser;
    }

    public void setReporterUser(JEMHUserBean user)
    {
        fReporterUser = user;
    }

    public JEMHUserBean getAssigneeUser()
    {
        return fAssigneeUser;
    }

    public void setAssigneeUser(JEMHUserBean user)
    {
        fAssigneeUser = user;
    }

    /**
     * Each watcher is written inside a watcherUsers wrapper under the root element name of its own
     * bean class; a null set omits the wrapper.
     */
    @XmlElementWrapper(name = "watcherUsers")
    @XmlElementRef(name = "watcherUser")
    public Set<JEMHUserBean> getWatcherUsers()
    {
        return fWatcherUsers;
    }

    public void setWatcherUsers(Set<JEMHUserBean> users)
    {
        fWatcherUsers = users;
    }

}
