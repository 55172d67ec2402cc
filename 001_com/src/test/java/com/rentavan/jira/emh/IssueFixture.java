package com.rentavan.jira.emh;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import java.util.function.Consumer;

/** Issues of the started host's project TEST, created as a user creates them. */
public final class IssueFixture
{
	private IssueFixture()
	{
	}

	/** A new bug reported by admin. */
	public static Issue create(String summary)
	{
		return create(summary, input -> {
		});
	}

	/** A new bug reported by admin, with the further input given (an assignee, custom field values...). */
	public static Issue create(String summary, Consumer<IssueInputParameters> further)
	{
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		IssueService issues = ComponentAccessor.getIssueService();
		Long projectId = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId();
		IssueInputParameters input = issues.newIssueInputParameters().setProjectId(projectId).setIssueTypeId("1").setSummary(summary)
				.setReporterId("admin");
		further.accept(input);
		return issues.create(admin, issues.validateCreate(admin, input)).getIssue();
	}
}
