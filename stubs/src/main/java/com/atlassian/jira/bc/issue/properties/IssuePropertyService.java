/* Host stand-in (stubs/): Jira's IssuePropertyService; only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.properties;

public interface IssuePropertyService
{
}
