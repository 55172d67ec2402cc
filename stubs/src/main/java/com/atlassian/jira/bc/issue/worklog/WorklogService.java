/* Host stand-in (stubs/): Jira's WorklogService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import java.util.List;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;

public interface WorklogService
{
	WorklogResult validateCreate(JiraServiceContext jiraServiceContext, WorklogInputParameters params);

	WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateInputParameters params);

	Worklog createAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent);

	Worklog createWithNewRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent);

	Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent);

	List<Worklog> getByIssueVisibleToUser(JiraServiceContext jiraServiceContext, Issue issue);

	boolean hasPermissionToCreate(JiraServiceContext jiraServiceContext, Issue issue, boolean isEditableCheckRequired);

	Worklog getById(JiraServiceContext jiraServiceContext, Long id);

	boolean hasPermissionToDelete(JiraServiceContext jiraServiceContext, Worklog worklog);

	boolean hasPermissionToUpdate(JiraServiceContext jiraServiceContext, Worklog worklog);

	boolean isTimeTrackingEnabled();
}
