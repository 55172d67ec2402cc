/*
 * Pairs a project key and a mapping id with an array of advisory beans, marshalled by JAXB as a
 * ProjectMappingWithAdvisories element.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ProjectMappingWithAdvisories")
public class ProjectMappingAdvisoriesBean
{
    private String fProjectKey;
    /**
     * Primitive int, so it is 0 until setProjectMappingId is called.
     */
    private int fProjectMappingId;
    private AdvisoryBean[] fMappingAdvisories;

    public void setProjectKey(String projectKey)
    {
        this.fProjectKey = projectKey;
    }

    public String getProjectKey()
    {
        return fProjectKey;
    }

    public void setProjectMappingId(int id)
    {
        this.fProjectMappingId = id;
    }

    public int getProjectMappingId()
    {
        return fProjectMappingId;
    }

    /**
     * Each array entry becomes one Advisory element inside a single Advisories wrapper; a null
     * array leaves the wrapper out, and the array is stored and returned without copying.
     */
    @XmlElement(name = "Advisory")
    @XmlElementWrapper(name = "Advisories")
    public AdvisoryBean[] getAdvisories()
    {
        return fMappingAdvisories;
    }

    public void setAdvisories(AdvisoryBean[] advisories)
    {
        this.fMappingAdvisories = advisories;
    }

}
