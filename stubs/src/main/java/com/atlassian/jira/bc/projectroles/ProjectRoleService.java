/* Host stand-in (stubs/): Jira's ProjectRoleService; only the members this plug-in calls. */
package com.atlassian.jira.bc.projectroles;

public interface ProjectRoleService
{
}
