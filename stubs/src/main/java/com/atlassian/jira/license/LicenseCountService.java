/* Host stand-in (stubs/): Jira's LicenseCountService; only the members this plug-in calls. */
package com.atlassian.jira.license;

public interface LicenseCountService
{
	int totalBillableUsers();
}
