/* Host stand-in (stubs/): Jira's DefaultIssueChangeHolder; only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public class DefaultIssueChangeHolder
{
}
