/*
 * Wraps a list of monthly usage items behind the summary interface; the list starts null and the
 * setter stores the caller's list reference as given.
 */
package com.rentavan.jira.emh.rest.ui.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MonthlyUsageSummaryBean implements IJEMHMonthlyUsageSummary {

    /**
     * transient only keeps the list out of Java serialization; the public getter and setter still
     * expose it as a property.
     */
    private transient List<IJEMHMonthlyUsageItem> monthlyUsageBeans = null;

    public MonthlyUsageSummaryBean() {

    }

    @Override
    public List<IJEMHMonthlyUsageItem> getMonthlyUsageBeans() {
        return monthlyUsageBeans;
    }

    @Override
    public void setMonthlyUsageBeans(List<IJEMHMonthlyUsageItem> monthlyUsageBeans) {
        this.monthlyUsageBeans = monthlyUsageBeans;
    }

}
