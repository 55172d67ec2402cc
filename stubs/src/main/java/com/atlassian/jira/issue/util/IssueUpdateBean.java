/* Host stand-in (stubs/): Jira's IssueUpdateBean; only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public class IssueUpdateBean
{
}
