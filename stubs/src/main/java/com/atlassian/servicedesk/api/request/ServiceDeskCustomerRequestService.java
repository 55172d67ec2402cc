/* Host stand-in (stubs/): the service management app's ServiceDeskCustomerRequestService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request;

import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskCustomerRequestService
{
	CustomerRequestIssueQuery.Builder newIssueQueryBuilder();

	CustomerRequest getCustomerRequest(ApplicationUser user, CustomerRequestIssueQuery query);
}
