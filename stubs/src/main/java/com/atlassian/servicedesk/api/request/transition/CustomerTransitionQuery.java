/* Host stand-in (stubs/): the service management app's CustomerTransitionQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.transition;

public interface CustomerTransitionQuery
{
	interface Builder
	{
		Builder issue(Long issueId);

		CustomerTransitionQuery build();
	}
}
