/* Host stand-in (stubs/): the service management app's OrganizationsQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface OrganizationsQuery
{
	interface Builder
	{
		Builder serviceDeskId(Integer serviceDeskId);

		Builder pagedRequest(PagedRequest pagedRequest);

		OrganizationsQuery build();
	}
}
