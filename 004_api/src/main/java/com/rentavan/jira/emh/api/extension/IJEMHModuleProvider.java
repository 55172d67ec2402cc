package com.rentavan.jira.emh.api.extension;

/**
 * Api used by modules that are dynamically plugged in to the email handler.
 * Modules are given a key which is defined in their definition.  This allows a 
 * user editable display name and user friendly description of the module
 * 
 */
public interface IJEMHModuleProvider {

	/**
	 * Get the unique key which identifies this instance of the interface.
	 * The key must not contain any 'weird' characters such as slashes, spaces etc.
	 * 
	 * @return Key which identifies this interface implementation.
	 */
	public String getKey();
	
	/**
	 * get the vendor of this module
	 * @return the vendor
	 */
	public String getVendor();	
	
	/**
	 * get a url to the vendors website
	 * @return a url to the vendors website
	 */
	public String getVendorUrl();	
	

	/**
	 * get a user friendly name to help the user identify this module
	 * @return the user friendly name to help the user identify this module
	 */
	public String getName();
	
	/**
	 * A descriptive text to explain what this module does.  Displayed to JIRA admins
	 * 
	 * @return the descriptive text to explain what this module does.
	 */
	public String getDescription();
	
	/**
	 * are there any dependent services for this module to work
	 * @return true if the module is usable
	 */
	public boolean isUsable();
	
	/**
	 * if it is not usable if this method returns anything but null it will be displayed  
	 * @return null or a status description
	 */
	public String getStatus();
}
