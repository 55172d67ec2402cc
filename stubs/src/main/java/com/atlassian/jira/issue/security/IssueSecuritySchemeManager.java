/* Host stand-in (stubs/): Jira's IssueSecuritySchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public interface IssueSecuritySchemeManager
{
}
