package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used to hold details of a particular list of limits
 * for one section.
 *
 */
@XmlRootElement(name="LimitSectionBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LimitSectionBean {

    /**
     * The limit section
     */
    private IJEMHDataTypes.SectionLimit fSection;
    
    /**
     * List of limits
     */
    private List<LimitBean> fLimits;

    /**
     * @return the fSection
     */
    public IJEMHDataTypes.SectionLimit getSection() {
        return fSection;
    }

    /**
     * @param pSection the fSection to set
     */
    public void setSection( IJEMHDataTypes.SectionLimit pSection ) {
        this.fSection = pSection;
    }

    /**
     * @return the fLimits
     */
    public List<LimitBean> getLimits() {
        // With no wrapper annotation each limit is written as a repeated limits element; a null
        // list writes none, and unmarshalling with none leaves it null.
        return fLimits;
    }

    /**
     * @param pLimits the fLimits to set
     */
    public void setLimits( List<LimitBean> pLimits ) {
        // The list is stored by reference, not copied.
        this.fLimits = pLimits;
    }

}
