/* Host stand-in (stubs/): the service management app's CustomerRequestTypeQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.type;

import com.atlassian.servicedesk.api.requesttype.RequestType;

public interface CustomerRequestTypeQuery
{
	interface Builder
	{
		Builder requestType(RequestType requestType);

		Builder requestOverrideSecurity(boolean override);

		CustomerRequestTypeQuery build();
	}
}
