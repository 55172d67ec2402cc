/*
 * Serializable cache wrapper for hourly usage items, set and read as one whole list, not item by
 * item.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.rest.ui.model.IJEMHHourlyUsageItem;

import java.io.Serializable;
import java.util.List;

/**
 * Caches hourly usage records.
 * 
 */
public interface IJEMHHourlyUsageSummary extends Serializable {
	public void setHourlyUsageBeans(List<IJEMHHourlyUsageItem> usageBeanList);

	public List<IJEMHHourlyUsageItem> getHourlyUsageBeans();
}
