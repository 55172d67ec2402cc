package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.service.cache.IJEMHHourlyUsageSummary;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Bean holding a list of hourly usage items.
 */

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class HourlyUsageSummaryBean implements IJEMHHourlyUsageSummary {

    /**
     * The transient modifier only affects Java serialization. JAXB still reads the list through
     * the public getter. It is null until set.
     */
    private transient List<IJEMHHourlyUsageItem> hourlyUsageBeans = null;

    /**
     * gets the hourlyUsageBeans.
     *
     * @return the hourlyUsageBeans
     */
    @Override
    public List<IJEMHHourlyUsageItem> getHourlyUsageBeans() {
	return hourlyUsageBeans;
    }

    /**
     * Sets the hourlyUsageBeans.
     *
     * @param hourlyUsageBeans
     *            the hourlyUsageBeans to set
     */
    @Override
    public void setHourlyUsageBeans(List<IJEMHHourlyUsageItem> hourlyUsageBeans) {
	this.hourlyUsageBeans = hourlyUsageBeans;
    }
}
