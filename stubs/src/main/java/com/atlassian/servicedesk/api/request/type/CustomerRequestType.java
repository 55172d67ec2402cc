/* Host stand-in (stubs/): the service management app's CustomerRequestType; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.type;

public interface CustomerRequestType
{
	String getValue();
}
