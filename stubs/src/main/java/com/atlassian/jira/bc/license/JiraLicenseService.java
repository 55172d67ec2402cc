/* Host stand-in (stubs/): Jira's JiraLicenseService; only the members this plug-in calls. */
package com.atlassian.jira.bc.license;

public interface JiraLicenseService
{
}
