/* Host stand-in (stubs/): the Atlassian platform's LicenseType; only the members this plug-in calls. */
package com.atlassian.extras.api;

public enum LicenseType
{
	DEVELOPER, COMMUNITY, NON_PROFIT, OPEN_SOURCE, ACADEMIC
}
