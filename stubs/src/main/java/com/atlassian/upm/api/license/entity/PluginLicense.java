/* Host stand-in (stubs/): the plugin manager (UPM)'s PluginLicense; only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

public interface PluginLicense
{
	boolean isValid();

	com.atlassian.upm.api.util.Option<LicenseError> getError();

	boolean isEvaluation();

	boolean isDataCenter();

	com.atlassian.upm.api.util.Option<org.joda.time.DateTime> getExpiryDate();

	com.atlassian.upm.api.util.Option<org.joda.time.DateTime> getMaintenanceExpiryDate();

	org.joda.time.DateTime getPurchaseDate();

	com.atlassian.upm.api.util.Option<String> getSupportEntitlementNumber();

	LicenseType getLicenseType();

	Organization getOrganization();

	com.atlassian.upm.api.util.Option<Integer> getMaximumNumberOfUsers();
}
