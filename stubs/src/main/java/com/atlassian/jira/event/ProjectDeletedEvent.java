/* Host stand-in (stubs/): Jira's ProjectDeletedEvent; only the members this plug-in calls. */
package com.atlassian.jira.event;

public interface ProjectDeletedEvent
{
	Long getId();

	String getKey();

	java.util.Date getTime();

	com.atlassian.jira.user.ApplicationUser getUser();
}
