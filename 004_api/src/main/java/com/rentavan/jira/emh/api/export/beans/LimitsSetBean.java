package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean representation of a set of limits.
 *
 */
@XmlRootElement(name="LimitsSetBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LimitsSetBean {

    /**
     * Email Entity limits
     */
    private List<LimitBean> fLimits;

    /**
     * @return the fLimits
     */
    public List<LimitBean> getLimits() {
        // Mapped through the accessors as repeated limits elements with no wrapper; null until
        // set.
        return fLimits;
    }

    /**
     * @param pLimits the fLimits to set
     */
    public void setLimits( List<LimitBean> pLimits ) {
        this.fLimits = pLimits;
    }
}
