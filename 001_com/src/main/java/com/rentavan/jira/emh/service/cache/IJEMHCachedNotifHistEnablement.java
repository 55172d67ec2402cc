package com.rentavan.jira.emh.service.cache;

import java.io.Serializable;

/**
 * Notification History cached object data view.
 * 
 */
public interface IJEMHCachedNotifHistEnablement extends Serializable {

	/**
	 * Every value here has a setter, so one cached instance can be updated in place.
	 */
	public boolean isEnabled();

	public void setEnabled(boolean isEnabled);

	/**
	 * Returns the project ID
	 * 
	 * @return ID
	 */
	public long getProjectId();

	public void setProjectId(long projectId);

	public long getLastChecked();

	public void setLastChecked(long lastChecked);

}
