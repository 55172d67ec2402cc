/* Host stand-in (stubs/): Jira's JiraLicenseManager; only the members this plug-in calls. */
package com.atlassian.jira.license;

public interface JiraLicenseManager
{
	Iterable<LicenseDetails> getLicenses();
}
