/* Host stand-in (stubs/): Jira's ProjectWidePermission; only the members this plug-in calls. */
package com.atlassian.jira.security;

/** Whether a user holds a project permission for all, none, or only some of the project's issues. */
public enum ProjectWidePermission
{
	ALL_ISSUES,
	NO_ISSUES,
	ISSUE_SPECIFIC
}
