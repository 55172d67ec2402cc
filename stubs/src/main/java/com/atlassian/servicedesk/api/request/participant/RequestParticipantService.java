/* Host stand-in (stubs/): the service management app's RequestParticipantService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.participant;

import com.atlassian.jira.user.ApplicationUser;

public interface RequestParticipantService
{
	RequestParticipantUpdateParameters.Builder newUpdateBuilder();

	void addRequestParticipants(ApplicationUser user, RequestParticipantUpdateParameters parameters);
}
