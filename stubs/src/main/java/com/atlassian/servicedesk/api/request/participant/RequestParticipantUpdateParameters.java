/* Host stand-in (stubs/): the service management app's RequestParticipantUpdateParameters; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.participant;

import java.util.Set;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.request.CustomerRequest;

public interface RequestParticipantUpdateParameters
{
	interface Builder
	{
		Builder customerRequest(CustomerRequest customerRequest);

		Builder requestParticipants(Set<ApplicationUser> users);

		RequestParticipantUpdateParameters build();
	}
}
