/* Host stand-in (stubs/): Jira's ApplicationUser; only the members this plug-in calls. */
package com.atlassian.jira.user;

public interface ApplicationUser
{
	String getKey();

	String getName();

	String getDisplayName();

	String getEmailAddress();

	String getUsername();

	boolean isActive();

	long getDirectoryId();
}
