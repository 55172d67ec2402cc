/* Host stand-in (stubs/): Jira's IssueService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue;

import java.util.Map;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueService
{
	IssueInputParameters newIssueInputParameters();

	CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters);

	CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters);

	IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult);

	UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters);

	IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult);

	IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail);

	TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

	IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

	AssignValidationResult validateAssign(ApplicationUser user, Long issueId, String assignee);

	IssueResult assign(ApplicationUser user, AssignValidationResult assignResult);

	/** The outcome of a validation: valid or not, its errors, and the issue it is for. */
	public interface IssueValidationResult extends ServiceResult
	{
		MutableIssue getIssue();
	}

	public interface IssueResult extends IssueValidationResult
	{
	}

	public interface CreateValidationResult extends IssueValidationResult
	{
	}

	public interface TransitionValidationResult extends IssueValidationResult
	{
	}

	public interface AssignValidationResult extends IssueValidationResult
	{
	}

	public interface UpdateValidationResult extends IssueValidationResult
	{
		/** Field id to the value the update sets. */
		Map<String, Object> getFieldValuesHolder();
	}
}
