/* Host stand-in (stubs/): Jira's ProjectRoleActors; only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

public interface ProjectRoleActors
{
}
