/* Host stand-in (stubs/): Jira's LicenseDetails; only the members this plug-in calls. */
package com.atlassian.jira.license;

public interface LicenseDetails
{
	com.atlassian.extras.api.jira.JiraLicense getJiraLicense();

	String getDescription();

	String getOrganisation();

	boolean isEvaluation();

	LicensedApplications getLicensedApplications();

	boolean isUnlimitedNumberOfUsers();
}
