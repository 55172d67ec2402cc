/* Host stand-in (stubs/): Jira's JiraContextTreeManager; only the members this plug-in calls. */
package com.atlassian.jira.issue.context.manager;

public class JiraContextTreeManager
{
}
