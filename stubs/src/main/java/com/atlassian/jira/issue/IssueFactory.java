/* Host stand-in (stubs/): Jira's IssueFactory; only the members this plug-in calls. */
package com.atlassian.jira.issue;

public interface IssueFactory
{
}
