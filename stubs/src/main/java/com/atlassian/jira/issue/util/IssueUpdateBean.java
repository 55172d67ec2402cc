/* Host stand-in (stubs/): Jira's IssueUpdateBean; only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public class IssueUpdateBean
{
	private final com.atlassian.jira.issue.Issue fChangedIssue;
	private final com.atlassian.jira.issue.Issue fOriginalIssue;
	private final Long fEventTypeId;
	private final com.atlassian.jira.user.ApplicationUser fApplicationUser;
	private com.atlassian.jira.issue.comments.Comment fComment;
	private com.atlassian.jira.issue.worklog.Worklog fWorklog;
	private java.util.Collection<com.atlassian.jira.issue.history.ChangeItemBean> fChangeItems;
	private boolean fDispatchEvent = true;
	private java.util.Map fParams = new java.util.HashMap();
	/**
	 * isSendMail always gives true in this stub, unlike Jira's bean, where setSendMail can turn
	 * mail off.
	 */
	private final boolean fSendMail = true;
	/**
	 * isSubtasksUpdated always gives false in this stub, unlike Jira's bean, where
	 * setSubtasksUpdated can change it.
	 */
	private final boolean fSubtasksUpdated = false;

	public IssueUpdateBean(com.atlassian.jira.issue.Issue changedIssue, com.atlassian.jira.issue.Issue originalIssue, Long eventTypeId,
			com.atlassian.jira.user.ApplicationUser applicationUser)
	{
		fChangedIssue = changedIssue;
		fOriginalIssue = originalIssue;
		fEventTypeId = eventTypeId;
		fApplicationUser = applicationUser;
	}

	public IssueUpdateBean(org.ofbiz.core.entity.GenericValue changedIssue, org.ofbiz.core.entity.GenericValue originalIssue, Long eventTypeId,
			com.atlassian.jira.user.ApplicationUser applicationUser)
	{
		this(toIssue(changedIssue), toIssue(originalIssue), eventTypeId, applicationUser);
	}

	private static com.atlassian.jira.issue.Issue toIssue(org.ofbiz.core.entity.GenericValue issueGV)
	{
		return issueGV != null ? com.atlassian.jira.component.ComponentAccessor.getIssueFactory().getIssue(issueGV) : null;
	}

	public com.atlassian.jira.issue.Issue getChangedIssue()
	{
		return fChangedIssue;
	}

	public com.atlassian.jira.issue.Issue getOriginalIssue()
	{
		return fOriginalIssue;
	}

	public java.util.Collection<com.atlassian.jira.issue.history.ChangeItemBean> getChangeItems()
	{
		return fChangeItems;
	}

	public boolean isDispatchEvent()
	{
		return fDispatchEvent;
	}

	public Long getEventTypeId()
	{
		return fEventTypeId;
	}

	public com.atlassian.jira.user.ApplicationUser getApplicationUser()
	{
		return fApplicationUser;
	}

	public com.atlassian.jira.issue.comments.Comment getComment()
	{
		return fComment;
	}

	public void setComment(com.atlassian.jira.issue.comments.Comment comment)
	{
		fComment = comment;
	}

	public com.atlassian.jira.issue.worklog.Worklog getWorklog()
	{
		return fWorklog;
	}

	public void setWorklog(com.atlassian.jira.issue.worklog.Worklog worklog)
	{
		fWorklog = worklog;
	}

	public void setChangeItems(java.util.Collection<com.atlassian.jira.issue.history.ChangeItemBean> changeItems)
	{
		fChangeItems = changeItems;
	}

	public void setDispatchEvent(boolean dispatchEvent)
	{
		fDispatchEvent = dispatchEvent;
	}

	public java.util.Map getParams()
	{
		return fParams;
	}

	public void setParams(java.util.Map params)
	{
		fParams = params;
	}

	public boolean isSendMail()
	{
		return fSendMail;
	}

	public boolean isSubtasksUpdated()
	{
		return fSubtasksUpdated;
	}
}
