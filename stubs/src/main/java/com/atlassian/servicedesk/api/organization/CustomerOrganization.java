/* Host stand-in (stubs/): the service management app's CustomerOrganization; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.organization;

public interface CustomerOrganization
{
	int getId();

	String getName();
}
