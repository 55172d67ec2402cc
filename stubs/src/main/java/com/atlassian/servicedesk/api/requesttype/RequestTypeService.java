/* Host stand-in (stubs/): the service management app's RequestTypeService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface RequestTypeService
{
	RequestTypeQuery.Builder newQueryBuilder();

	PagedResponse<RequestType> getRequestTypes(ApplicationUser user, RequestTypeQuery query);
}
