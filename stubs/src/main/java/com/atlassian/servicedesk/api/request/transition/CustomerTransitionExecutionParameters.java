/* Host stand-in (stubs/): the service management app's CustomerTransitionExecutionParameters; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.transition;

import com.atlassian.servicedesk.api.request.CustomerRequest;

public interface CustomerTransitionExecutionParameters
{
	interface Builder
	{
		Builder request(CustomerRequest request);

		Builder transitionId(int transitionId);

		CustomerTransitionExecutionParameters build();
	}
}
