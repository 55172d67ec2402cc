/* Host stand-in (stubs/): the service management app's UsersInOrganizationQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface UsersInOrganizationQuery
{
	interface Builder
	{
		Builder customerOrganization(CustomerOrganization organization);

		Builder pagedRequest(PagedRequest pagedRequest);

		UsersInOrganizationQuery build();
	}
}
