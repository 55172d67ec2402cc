/* Host stand-in (stubs/): Jira's CreateIssueLicenseCheck; only the members this plug-in calls. */
package com.atlassian.jira.license;

public interface CreateIssueLicenseCheck extends LicenseCheck
{
}
