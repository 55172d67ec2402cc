/* Host stand-in (stubs/): Jira's JiraLicenseService; only the members this plug-in calls. */
package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

public interface JiraLicenseService
{
	String getServerId();

	Iterable<LicenseDetails> getLicenses();
}
