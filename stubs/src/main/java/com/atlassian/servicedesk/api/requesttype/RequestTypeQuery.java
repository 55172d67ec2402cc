/* Host stand-in (stubs/): the service management app's RequestTypeQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.requesttype;

import java.util.Optional;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface RequestTypeQuery
{
	Optional<Integer> serviceDesk();

	interface Builder
	{
		Builder serviceDesk(int serviceDeskId);

		Builder requestOverrideSecurity(boolean override);

		Builder pagedRequest(PagedRequest pagedRequest);

		RequestTypeQuery build();
	}
}
