/* Host stand-in (stubs/): the service management app's CustomerTransitionService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request.transition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface CustomerTransitionService
{
	CustomerTransitionQuery.Builder newQueryBuilder();

	PagedResponse<CustomerTransition> getCustomerTransitions(ApplicationUser user, CustomerTransitionQuery query);

	CustomerTransitionExecutionParameters.Builder newExecuteParameterBuilder();

	Issue executeCustomerTransition(ApplicationUser user, CustomerTransitionExecutionParameters parameters);
}
