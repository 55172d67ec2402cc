/* Host stand-in (stubs/): the service management app's OrganizationService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface OrganizationService
{
	OrganizationsQuery.Builder newOrganizationsQueryBuilder();

	PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query);

	UsersInOrganizationQuery.Builder newUsersInOrganizationQuery();

	PagedResponse<ApplicationUser> getUsersInOrganization(ApplicationUser user, UsersInOrganizationQuery query);
}
