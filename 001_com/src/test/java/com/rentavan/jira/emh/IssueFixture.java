package com.rentavan.jira.emh;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** Issues of the started host's project TEST, created as a user creates them. */
public final class IssueFixture
{
	private IssueFixture()
	{
	}

	/** A new bug reported by admin. */
	public static Issue create(String summary)
	{
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		IssueService issues = ComponentAccessor.getIssueService();
		Long projectId = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId();
		return issues.create(admin, issues.validateCreate(admin, issues.newIssueInputParameters().setProjectId(projectId)
				.setIssueTypeId("1").setSummary(summary).setReporterId("admin"))).getIssue();
	}
}
