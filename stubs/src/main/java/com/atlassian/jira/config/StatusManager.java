/* Host stand-in (stubs/): Jira's StatusManager; only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

public interface StatusManager
{
	Status getStatus(String id);
}
