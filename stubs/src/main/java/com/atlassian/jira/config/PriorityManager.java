/* Host stand-in (stubs/): Jira's PriorityManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

public interface PriorityManager
{
	Priority createPriority(String name, String description, String iconUrl, String color);
}
