/*
 * Serializable cached holder of two feature flags, issue ad hoc and new UI, each with getter and
 * setter.
 */
package com.rentavan.jira.emh.service.cache;

import java.io.Serializable;

/**
 * Cached feature enablement
 * 
 */
public interface IJEMHCachedFeatureEnablement extends Serializable {
	public boolean isIssueAdHocEnabled();

	public void setIssueAdHocEnabled(boolean isIssueAdHocEnabled);

	public boolean isNewUIEnabled();

	public void setNewUIEnabled(boolean isNewUIEnabled);

}
