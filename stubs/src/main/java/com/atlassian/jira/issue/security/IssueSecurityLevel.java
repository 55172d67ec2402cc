/* Host stand-in (stubs/): Jira's IssueSecurityLevel; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevel
{
	Long getId();

	String getName();

	Long getSchemeId();
}
