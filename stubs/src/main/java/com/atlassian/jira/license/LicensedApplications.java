/* Host stand-in (stubs/): Jira's LicensedApplications; only the members this plug-in calls. */
package com.atlassian.jira.license;

public interface LicensedApplications
{
	java.util.Set<com.atlassian.application.api.ApplicationKey> getKeys();
}
