/*
 * Holds the list of daily usage items behind the IJEMHDailyUsageSummary interface, with no
 * processing of its own.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.service.cache.IJEMHDailyUsageSummary;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Initial implementation for the summary of daily plugin usage. 
 *
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DailyUsageSummaryBean implements IJEMHDailyUsageSummary {
	/**
	 * Null until set. The transient modifier keeps the list out of Java serialization, and the
	 * accessors hand out the same list reference.
	 */
	private transient List<IJEMHDailyUsageItem> dailyUsageBeans = null;
	
	@Override
	public List<IJEMHDailyUsageItem> getDailyUsageBeans() {
		return this.dailyUsageBeans;
	}

	@Override
	public void setDailyUsageBeans(List<IJEMHDailyUsageItem> dailyUsageBeans) {
		this.dailyUsageBeans = dailyUsageBeans;
	}	
}
