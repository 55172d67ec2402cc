/* Host stand-in (stubs/): Jira's NotificationTypeManager; only the members this plug-in calls. */
package com.atlassian.jira.notification;

public interface NotificationTypeManager
{
	NotificationType getNotificationType(String id);
}
