/* Host stand-in (stubs/): Jira's IssueSecurityLevelManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevelManager
{
}
