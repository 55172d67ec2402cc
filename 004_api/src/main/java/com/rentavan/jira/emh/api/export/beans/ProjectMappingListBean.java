/*
 * Summarizes one project mapping for a listing as a ProjectMappingList element. It holds the id,
 * project key, image source, default and archived flags, and six counts of advisories, custom
 * field defaults and domain, group, keyword and script rules. Values come in either through the
 * full constructor or through the setters after the no-argument constructor that JAXB uses.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A bean with information about a project mapping. Includes just main
 * project mapping data and some count information.
 * 
 *
 */
@XmlRootElement(name = "ProjectMappingList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProjectMappingListBean
{
    private int id;
    private String projectKey;
    private String projectImageSrc;
    private boolean isDefault;
    private boolean isArchived;
    /**
     * Nothing here checks that these counts are non-negative or that they match any list size;
     * they hold whatever the caller computed.
     */
    private int advisoryCount, cfDefaultCount, domainRuleCount, groupRuleCount, keywordRuleCount, scriptRuleCount;

    /**
     * Required for objects used in JAXB marshalling to work.
     */
    public ProjectMappingListBean()
    {
        super();
    }

    /**
     * Assigns the eleven arguments to fields in the order they are listed. The last six are
     * adjacent ints, so swapping two of them, such as keywordRuleCount and scriptRuleCount, still
     * compiles and only shows up as wrong counts.
     */
    public ProjectMappingListBean(int id, String projectKey, String projectImageSrc, boolean isDefault, boolean isArchived,
            int advisoryCount, int cfDefaultCount, int domainRuleCount, int groupRuleCount, int keywordRuleCount, int scriptRuleCount)
    {
        super();
        this.id = id;
        this.projectKey = projectKey;
        this.projectImageSrc = projectImageSrc;
        this.isDefault = isDefault;
        this.isArchived = isArchived;
        this.advisoryCount = advisoryCount;
        this.cfDefaultCount = cfDefaultCount;
        this.domainRuleCount = domainRuleCount;
        this.groupRuleCount = groupRuleCount;
        this.keywordRuleCount = keywordRuleCount;
        this.scriptRuleCount = scriptRuleCount;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return this.id;
    }

    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    public String getProjectKey()
    {
        return this.projectKey;
    }

    /**
     * Stored as given, with no check on its form.
     */
    public void setProjectImageSrc(String imgSrc)
    {
        this.projectImageSrc = imgSrc;
    }

    public String getProjectImageSrc()
    {
        return this.projectImageSrc;
    }

    public void setIsDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    /**
     * Named getIsDefault, so JAXB binds the property isDefault together with setIsDefault.
     * Renaming it to isDefault() would turn the property into default and break that pairing.
     */
    public boolean getIsDefault()
    {
        return this.isDefault;
    }

    public void setIsArchived(boolean isArchived)
    {
        this.isArchived = isArchived;
    }

    /**
     * Same naming rule as getIsDefault: the property and element are named isArchived.
     */
    public boolean getIsArchived()
    {
        return this.isArchived;
    }

    public void setAdvisoryCount(int advisoryCount)
    {
        this.advisoryCount = advisoryCount;
    }

    public int getAdvisoryCount()
    {
        return this.advisoryCount;
    }

    public void setCfDefaultCount(int cfDefaultCount)
    {
        this.cfDefaultCount = cfDefaultCount;
    }

    public int getCfDefaultCount()
    {
        return this.cfDefaultCount;
    }

    public void setDomainRuleCount(int domainRuleCount)
    {
        this.domainRuleCount = domainRuleCount;
    }

    public int getDomainRuleCount()
    {
        return this.domainRuleCount;
    }

    public void setGroupRuleCount(int grpRuleCount)
    {
        this.groupRuleCount = grpRuleCount;
    }

    public int getGroupRuleCount()
    {
        return this.groupRuleCount;
    }

    public void setKeywordRuleCount(int keywordRuleCount)
    {
        this.keywordRuleCount = keywordRuleCount;
    }

    public int getKeywordRuleCount()
    {
        return this.keywordRuleCount;
    }

    public void setScriptRuleCount(int scriptRuleCount)
    {
        this.scriptRuleCount = scriptRuleCount;
    }

    public int getScriptRuleCount()
    {
        return this.scriptRuleCount;
    }
}
