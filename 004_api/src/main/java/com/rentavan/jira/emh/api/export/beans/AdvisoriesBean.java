/*
 * Groups advisories for XML export under the Advisories element: profile advisories as Advisory
 * elements inside a ProfileAdvisories wrapper, per-mapping advisories inside MappingAdvisories,
 * one default mapping entry, and a total count. Each setter stores the array it is given without
 * copying it.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Advisories")
public class AdvisoriesBean {

    private AdvisoryBean[] fAdvisories;
    private ProjectMappingAdvisoriesBean fDefaultMapping;
    private ProjectMappingAdvisoriesBean[] fMappingAdvisories;
    private int fTotalAdvisories;

    @XmlElement(name = "Advisory")
    @XmlElementWrapper(name = "ProfileAdvisories")
    public AdvisoryBean[] getProfileAdvisories() {
        return fAdvisories;
    }

    public void setProfileAdvisories(AdvisoryBean[] advisories) {
        this.fAdvisories = advisories;
    }

    @XmlElementRef(name = "ProjectMappingAdvisories")
    @XmlElementWrapper(name = "MappingAdvisories")
    public ProjectMappingAdvisoriesBean[] getMappingAdvisories() {
        return fMappingAdvisories;
    }

    public void setMappingAdvisories(ProjectMappingAdvisoriesBean[] advisories) {
        fMappingAdvisories = advisories;
    }

    @XmlElementRef(name = "DefaultMappingAdvisories")
    public ProjectMappingAdvisoriesBean getDefaultMapping() {
        return fDefaultMapping;
    }

    public void setDefaultMapping(ProjectMappingAdvisoriesBean defaultMapping) {
        fDefaultMapping = defaultMapping;
    }

    /**
     * Returns only the stored count; nothing here derives it from the arrays, so whoever sets the
     * arrays must set this to match.
     */
    public int getTotalAdvisories() {
        return fTotalAdvisories;
    }

    public void setTotalAdvisories(int totalAdvisories) {
        this.fTotalAdvisories = totalAdvisories;
    }

}
