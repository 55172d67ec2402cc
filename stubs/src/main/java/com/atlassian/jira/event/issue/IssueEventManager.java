/* Host stand-in (stubs/): Jira's IssueEventManager; only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface IssueEventManager
{
	void dispatchEvent(IssueEventBundle issueEventBundle);

	void dispatchEvent(Long eventTypeId, com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser remoteUser, com.atlassian.jira.issue.comments.Comment comment,
			com.atlassian.jira.issue.worklog.Worklog worklog, org.ofbiz.core.entity.GenericValue changelog, java.util.Map params, boolean sendMail, boolean subtasksUpdated);

	void dispatchRedundantEvent(Long eventTypeId, com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser remoteUser, com.atlassian.jira.issue.comments.Comment comment,
			com.atlassian.jira.issue.worklog.Worklog worklog, org.ofbiz.core.entity.GenericValue changelog, java.util.Map params, boolean sendMail, boolean subtasksUpdated);
}
