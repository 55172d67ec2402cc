/* Host stand-in (stubs/): Jira's IssueSecurityLevelPermission; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevelPermission
{
	String getType();
}
