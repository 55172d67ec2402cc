package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.ui.ao.JEMHFeatureEnablementEntity;

/**
 * Caches feature enablement from AO.
 * 
 */
public class JEMHCachedFeatureEnablement implements IJEMHCachedFeatureEnablement {

	/**
	 * Whether issue ad-hoc [per-issue email] is enabled
	 */
	private boolean isIssueAdHocEnabled = false;
	/**
	 * Whether the new UI is enabled
	 */
	private boolean isNewUIEnabled = false;

	/**
	 * Copies the feature flags from the AO entity.
	 * 
	 * @param entity
	 */
	public JEMHCachedFeatureEnablement(JEMHFeatureEnablementEntity entity) {
		// entity must not be null. The flags are set through the overridable setters, so a
		// subclass override runs during construction, before the subclass has finished
		// initialising.
		setIssueAdHocEnabled(entity.isIssueAdHocEnabled());
		setNewUIEnabled(entity.isNewUIEnabled());

	}

	/**
	 * Whether ad-hoc notifications are enabled per issue.
	 * 
	 * @return false if disabled, true if enabled
	 */
	@Override
	public boolean isIssueAdHocEnabled() {
		return isIssueAdHocEnabled;
	}

	@Override
	public void setIssueAdHocEnabled(boolean isIssueAdHocEnabled) {
		this.isIssueAdHocEnabled = isIssueAdHocEnabled;
	}

	@Override
	public boolean isNewUIEnabled() {
		return isNewUIEnabled;
	}

	@Override
	public void setNewUIEnabled(boolean isNewUIEnabled) {
		this.isNewUIEnabled = isNewUIEnabled;
	}

}
