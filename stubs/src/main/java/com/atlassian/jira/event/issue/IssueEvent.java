/* Host stand-in (stubs/): Jira's IssueEvent; only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public class IssueEvent
{
	private final com.atlassian.jira.issue.Issue fIssue;
	private final com.atlassian.jira.user.ApplicationUser fUser;
	private final com.atlassian.jira.issue.comments.Comment fComment;
	private final com.atlassian.jira.issue.worklog.Worklog fWorklog;
	private final org.ofbiz.core.entity.GenericValue fChangeLog;
	private final java.util.Map fParams;
	private final Long fEventTypeId;
	private final boolean fSendMail;
	private final java.util.Date fTime = new java.util.Date();

	public IssueEvent(com.atlassian.jira.issue.Issue issue, java.util.Map params, com.atlassian.jira.user.ApplicationUser user, Long eventTypeId)
	{
		this(issue, user, null, null, null, params, eventTypeId);
	}

	public IssueEvent(com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.issue.comments.Comment comment,
			com.atlassian.jira.issue.worklog.Worklog worklog, org.ofbiz.core.entity.GenericValue changelog, java.util.Map params, Long eventTypeId)
	{
		this(issue, user, comment, worklog, changelog, params, eventTypeId, true, false);
	}

	/**
	 * In this stub the subtasksUpdated argument is ignored and not kept; Jira's IssueEvent stores
	 * it and reports it through isSubtasksUpdated().
	 */
	public IssueEvent(com.atlassian.jira.issue.Issue issue, com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.issue.comments.Comment comment,
			com.atlassian.jira.issue.worklog.Worklog worklog, org.ofbiz.core.entity.GenericValue changelog, java.util.Map params, Long eventTypeId,
			boolean sendMail, boolean subtasksUpdated)
	{
		fIssue = issue;
		fUser = user;
		fComment = comment;
		fWorklog = worklog;
		fChangeLog = changelog;
		fParams = params != null ? params : new java.util.HashMap();
		fEventTypeId = eventTypeId;
		fSendMail = sendMail;
	}

	public com.atlassian.jira.issue.Issue getIssue()
	{
		return fIssue;
	}

	public com.atlassian.jira.project.Project getProject()
	{
		return fIssue != null ? fIssue.getProjectObject() : null;
	}

	public com.atlassian.jira.user.ApplicationUser getUser()
	{
		return fUser;
	}

	public com.atlassian.jira.issue.comments.Comment getComment()
	{
		return fComment;
	}

	public com.atlassian.jira.issue.worklog.Worklog getWorklog()
	{
		return fWorklog;
	}

	public org.ofbiz.core.entity.GenericValue getChangeLog()
	{
		return fChangeLog;
	}

	public java.util.Map getParams()
	{
		return fParams;
	}

	public Long getEventTypeId()
	{
		return fEventTypeId;
	}

	public boolean isSendMail()
	{
		return fSendMail;
	}

	public java.util.Date getTime()
	{
		return fTime;
	}
}
