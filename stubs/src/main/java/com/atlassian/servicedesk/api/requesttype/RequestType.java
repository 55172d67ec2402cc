/* Host stand-in (stubs/): the service management app's RequestType; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.requesttype;

public interface RequestType
{
	int getId();

	String getName();

	String getDescription();

	int getPortalId();

	long getIconId();

	long getIssueTypeId();
}
