/* Host stand-in (stubs/): Jira's IssueUtilsBean; only the members this plug-in calls. */
package com.atlassian.jira.issue;

public class IssueUtilsBean
{
}
