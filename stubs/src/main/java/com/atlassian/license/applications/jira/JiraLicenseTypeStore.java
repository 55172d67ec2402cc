/* Host stand-in (stubs/): the Atlassian platform's JiraLicenseTypeStore; only the members this plug-in calls. */
package com.atlassian.license.applications.jira;

public class JiraLicenseTypeStore
{
}
