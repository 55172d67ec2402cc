/* Host stand-in (stubs/): the service management app's Approval; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.approval;

public interface Approval
{
	int getId();

	String getName();
}
