/*
 * Carries one keyword mapping rule for JAXB export and import as a KeywordMapping element. It
 * holds the match keywords, whether the body is searched too, the issue field values to apply, a
 * rule id, a sort index and a rule priority, and linked user, email config and custom field beans.
 * No access type is declared, so JAXB binds each public getter and setter pair as an XML property.
 * Setters store their arguments as given, so lists and sets stay shared with the caller.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Project keyword mapping data bean.
 * 
 */
@XmlRootElement(name = "KeywordMapping")
public class ProjectKeywordMappingBean
{
    /**
     * Primitive int, so a bean whose rule id was never set reports 0 rather than null.
     */
    private int ruleId;
    /**
     * False unless set; the is-prefixed getter exposes it as the includeBodyInSearch property.
     */
    private boolean includeBodyInSearch;
    private String keywords;
    private String affectsVersion;
    private String component;
    private String fixForVersion;
    private String group;
    private String issueType;
    private String labels;
    private String priority;
    private String securityLevel;
    private String viewableBy;
    /**
     * Exposed as the property sortIndex, because JAXB names properties after getSortIndex and
     * setSortIndex; renaming only this field leaves the XML unchanged.
     */
    private int sortOrder;
    /**
     * Separate from sortOrder and from the priority string; a primitive int that stays 0 until
     * setRulePriority is called.
     */
    private int rulePriority;
    /**
     * Null until setCustomFields is called; the setter keeps the caller's list rather than a copy.
     */
    private List<CustomFieldDefaultItemBean> fCustomFields;
    private ProjectEmailConfigBean emailConfig;
    private String description;

    /**
     * Link to a ProjectMappingItemBean, whose keyword mapping list holds beans of this type;
     * nothing here sets it when this bean is added to such a list.
     */
    private ProjectMappingItemBean fParentItemBean;

    /**
     * Null until set; both watcher and single user beans are stored by reference.
     */
    private Set<JEMHUserBean> fWatcherUsers;
    private JEMHUserBean fAssigneeUser, fReporterUser;

    /**
     * The annotations sit on the setter and JAXB applies them to the whole customFields property.
     * Entries are written inside one CustomFields wrapper, each under the root element name of its
     * own bean class.
     */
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

    public int getRulePriority()
    {
        return rulePriority;
    }

    public void setRulePriority(int rulePriority)
    {
        this.rulePriority = rulePriority;
    }

    public boolean isIncludeBodyInSearch()
    {
        return includeBodyInSearch;
    }

    public void setIncludeBodyInSearch(boolean includeBodyInSearch)
    {
        this.includeBodyInSearch = includeBodyInSearch;
    }

    public String getKeywords()
    {
        return keywords;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public String getAffectsVersion()
    {
        return affectsVersion;
    }

    public String getComponent()
    {
        return component;
    }

    public String getFixForVersion()
    {
        return fixForVersion;
    }

    public String getGroup()
    {
        return group;
    }

    public String getIssueType()
    {
        return issueType;
    }

    public String getLabels()
    {
        return labels;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setAffectsVersion(String affectsVersion)
    {
        this.affectsVersion = affectsVersion;
    }

    public void setComponent(String component)
    {
        this.component = component;
    }

    public void setFixForVersion(String fixForVersion)
    {
        this.fixForVersion = fixForVersion;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setIssueType(String issueType)
    {
        this.issueType = issueType;
    }

    public void setLabels(String labels)
    {
        this.labels = labels;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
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

    public void setSortIndex(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public int getSortIndex()
    {
        return sortOrder;
    }

    public ProjectEmailConfigBean getEmailConfig()
    {
        return emailConfig;
    }

    public void setEmailConfig(ProjectEmailConfigBean emailConfig)
    {
        this.emailConfig = emailConfig;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(int ruleId)
    {
        this.ruleId = ruleId;
    }

    /**
     * Bound under the property name parentMapping, after the getter and setter, not after the
     * field.
     */
    public ProjectMappingItemBean getParentMapping()
    {
        return fParentItemBean;
    }

    public void setParentMapping(ProjectMappingItemBean parent)
    {
        this.fParentItemBean = parent;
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
     * bean class; a null set leaves the wrapper out.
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
