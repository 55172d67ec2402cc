/* Host stand-in (stubs/): Jira's WorklogService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.worklog;

import java.util.Date;
import java.util.List;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;

public interface WorklogService
{
	WorklogResult validateCreate(JiraServiceContext jiraServiceContext, WorklogInputParameters params);

	com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateInputParameters params);

	Worklog createAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent);

	Worklog createWithNewRemainingEstimate(JiraServiceContext jiraServiceContext, com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent);

	Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult, boolean dispatchEvent);

	List<Worklog> getByIssueVisibleToUser(JiraServiceContext jiraServiceContext, Issue issue);

	boolean hasPermissionToCreate(JiraServiceContext jiraServiceContext, Issue issue, boolean isEditableCheckRequired);

	Worklog getById(JiraServiceContext jiraServiceContext, Long id);

	boolean hasPermissionToDelete(JiraServiceContext jiraServiceContext, Worklog worklog);

	boolean hasPermissionToUpdate(JiraServiceContext jiraServiceContext, Worklog worklog);

	boolean isTimeTrackingEnabled();

	// The legacy forms: a worklog is validated from its fields and handed back as a Worklog.

	/** The legacy nested name of a validated worklog with the new remaining estimate to set. */
	interface WorklogNewEstimateResult extends com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult
	{
	}

	Worklog validateCreate(JiraServiceContext jiraServiceContext, Issue issue, String timeSpent, Date startDate, String comment, String groupLevel,
			String roleLevelId);

	WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext jiraServiceContext, Issue issue, String timeSpent, Date startDate,
			String comment, String groupLevel, String roleLevelId, String newEstimate);

	Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent);

	Worklog createAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent);

	Worklog validateDelete(JiraServiceContext jiraServiceContext, Long worklogId);

	WorklogNewEstimateResult validateDeleteWithNewEstimate(JiraServiceContext jiraServiceContext, Long worklogId, String newEstimate);

	void deleteAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent);

	void deleteAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent);

	void deleteWithNewRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent);

	Worklog validateUpdate(JiraServiceContext jiraServiceContext, Long worklogId, String timeSpent, Date startDate, String comment, String groupLevel,
			String roleLevelId);

	WorklogNewEstimateResult validateUpdateWithNewEstimate(JiraServiceContext jiraServiceContext, Long worklogId, String timeSpent, Date startDate,
			String comment, String groupLevel, String roleLevelId, String newEstimate);

	Worklog updateAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent);

	Worklog updateAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, Worklog worklog, boolean dispatchEvent);

	Worklog updateWithNewRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogNewEstimateResult worklogNewEstimate, boolean dispatchEvent);

	boolean hasPermissionToCreate(JiraServiceContext jiraServiceContext, Issue issue);
}
