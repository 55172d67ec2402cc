/* Host stand-in (stubs/): the service management app's ApprovalService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.approval;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface ApprovalService
{
	ApprovalQuery.Builder newQueryBuilder();

	PagedResponse<Approval> getApprovals(ApplicationUser user, ApprovalQuery query);

	Approval answerApproval(ApplicationUser user, Approval approval, ApprovalDecisionType decision);

	boolean canAnswerApproval(ApplicationUser user, Approval approval);
}
