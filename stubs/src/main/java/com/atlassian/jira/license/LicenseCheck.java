/* Host stand-in (stubs/): Jira's LicenseCheck; only the members this plug-in calls. */
package com.atlassian.jira.license;

public interface LicenseCheck
{
}
