/* Host stand-in (stubs/): Jira's UserEvent; only the members this plug-in calls. */
package com.atlassian.jira.event.user;

public interface UserEvent
{
	com.atlassian.jira.user.ApplicationUser getUser();

	int getEventType();
}
