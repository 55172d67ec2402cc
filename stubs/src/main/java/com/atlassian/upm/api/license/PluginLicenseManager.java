/* Host stand-in (stubs/): the plugin manager (UPM)'s PluginLicenseManager; only the members this plug-in calls. */
package com.atlassian.upm.api.license;

public interface PluginLicenseManager
{
	/**
	 * The licence of the plug-in; the stand-in host holds none, so it answers none().
	 */
	com.atlassian.upm.api.util.Option<com.atlassian.upm.api.license.entity.PluginLicense> getLicense();

	String getPluginKey();
}
