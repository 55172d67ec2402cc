/* Host stand-in (stubs/): Jira's ApplicationRoleManager; only the members this plug-in calls. */
package com.atlassian.jira.application;

import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationRoleManager
{
	boolean hasAnyRole(ApplicationUser user);
}
