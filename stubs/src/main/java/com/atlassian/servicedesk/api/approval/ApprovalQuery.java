/* Host stand-in (stubs/): the service management app's ApprovalQuery; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.approval;

public interface ApprovalQuery
{
	interface Builder
	{
		Builder issue(Long issueId);

		ApprovalQuery build();
	}
}
