/*
 * Serializable cache wrapper for daily usage items, set and read as one whole list, not item by
 * item.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.rest.ui.model.IJEMHDailyUsageItem;

import java.io.Serializable;
import java.util.List;

/**
 * Caches daily usage records.
 * 
 */
public interface IJEMHDailyUsageSummary extends Serializable {
	public void setDailyUsageBeans(List<IJEMHDailyUsageItem> usageBeanList);

	public List<IJEMHDailyUsageItem> getDailyUsageBeans();

}
