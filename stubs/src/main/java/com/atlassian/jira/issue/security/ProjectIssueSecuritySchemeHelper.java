/* Host stand-in (stubs/): Jira's ProjectIssueSecuritySchemeHelper; only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

public interface ProjectIssueSecuritySchemeHelper
{
}
