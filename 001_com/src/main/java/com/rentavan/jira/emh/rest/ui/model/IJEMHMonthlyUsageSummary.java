package com.rentavan.jira.emh.rest.ui.model;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a list of monthly usage items.
 */

public interface IJEMHMonthlyUsageSummary extends Serializable {

    /**
     * Sets the monthlyUsageBeans.
     *
     * @param monthlyUsageBeans
     *            the monthlyUsageBeans to set
     */
    void setMonthlyUsageBeans(List<IJEMHMonthlyUsageItem> monthlyUsageBeans);

    /**
     * gets the monthlyUsageBeans.
     *
     * @return the monthlyUsageBeans
     */
    List<IJEMHMonthlyUsageItem> getMonthlyUsageBeans();

}
