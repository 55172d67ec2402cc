/* Host stand-in (stubs/): Jira's RoleActor; only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

public interface RoleActor
{
	java.util.Set<com.atlassian.jira.user.ApplicationUser> getUsers();

	String getDescriptor();

	String getParameter();
}
