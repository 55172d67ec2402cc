/* Host stand-in (stubs/): the service management app's CustomerRequestTypeService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.type;

import com.atlassian.servicedesk.api.user.CheckedUser;

public interface CustomerRequestTypeService
{
	CustomerRequestTypeQuery.Builder newQueryBuilder();

	CustomerRequestType getCustomerRequestType(CheckedUser user, CustomerRequestTypeQuery query);
}
