package com.rentavan.jira.emh.api.integration;

import com.rentavan.jira.emh.api.integration.beans.AdHocDefaultsBean;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;

/**
 * 
 * Interface for providing access to manipulation of AdHoc settings for use in
 * integration testing.
 * 
 */
public interface ITAdHocManager {

	/**
	 * Get the global AdHoc settings
	 */
	public AdHocDefaultsBean getGlobalAdHocSettings();
	
	/**
	 * Set the global AdHoc settings
	 */
	public void setGlobalAdHocSettings(final AdHocDefaultsBean globalSettings);

	/**
	 * Get a boolean indicating if AdHoc is enabled or not
	 */
	public boolean isAdHocEnabled();
	
	/**
	 * Set a boolean indicating if AdHoc is enabled or not
	 */
	public void setAdHocEnabled(final boolean enabled);
	
	/**
	 * Get the AdHoc security settings.
	 * @return
	 */
	public ProjectAdHocSecurityBean getGlobalSecurity();
	
	/**
	 * Set the AdHoc security settings.
	 */
	public void setGlobalSecurity(ProjectAdHocSecurityBean security);
}
