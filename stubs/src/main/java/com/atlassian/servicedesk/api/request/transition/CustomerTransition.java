/* Host stand-in (stubs/): the service management app's CustomerTransition; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.transition;

public interface CustomerTransition
{
	int getTransitionId();

	String getOriginalTransitionName();
}
