/* Host stand-in (stubs/): Jira's ProjectRole; only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

public interface ProjectRole
{

	Long getId();

	String getName();
}
