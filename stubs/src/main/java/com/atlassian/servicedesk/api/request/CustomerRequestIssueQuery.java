/* Host stand-in (stubs/): the service management app's CustomerRequestIssueQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.request;

public interface CustomerRequestIssueQuery
{
	interface Builder
	{
		Builder issue(Long issueId);

		CustomerRequestIssueQuery build();
	}
}
