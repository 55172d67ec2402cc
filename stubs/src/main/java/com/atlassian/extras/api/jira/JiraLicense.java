/* Host stand-in (stubs/): the Atlassian platform's JiraLicense; only the members this plug-in calls. */
package com.atlassian.extras.api.jira;

public interface JiraLicense
{
	com.atlassian.extras.api.Product getProduct();

	String getProperty(String name);

	int getMaximumNumberOfUsers();

	boolean isEvaluation();

	String getDescription();

	com.atlassian.extras.api.Organisation getOrganisation();

	com.atlassian.extras.api.LicenseType getLicenseType();
}
