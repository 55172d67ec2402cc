/* Host stand-in (stubs/): Jira's AssigneeResolver; only the members this plug-in calls. */
package com.atlassian.jira.plugin.assignee;

public interface AssigneeResolver
{
}
