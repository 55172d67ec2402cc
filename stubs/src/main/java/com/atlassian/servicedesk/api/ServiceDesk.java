/* Host stand-in (stubs/): the service management app's ServiceDesk; only the members this plug-in calls. */
package com.atlassian.servicedesk.api;

public interface ServiceDesk
{
	int getId();
}
