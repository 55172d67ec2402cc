/* Host stand-in (stubs/): Jira's NotificationType; only the members this plug-in calls. */
package com.atlassian.jira.notification;

public interface NotificationType
{
	java.util.List<NotificationRecipient> getRecipients(com.atlassian.jira.event.issue.IssueEvent event, String argument);
}
