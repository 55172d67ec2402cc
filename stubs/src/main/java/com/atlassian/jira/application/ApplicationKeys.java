/* Host stand-in (stubs/): Jira's ApplicationKeys; only the members this plug-in calls. */
package com.atlassian.jira.application;

public interface ApplicationKeys
{
	com.atlassian.application.api.ApplicationKey CORE = new com.atlassian.application.api.ApplicationKey("jira-core");

	com.atlassian.application.api.ApplicationKey SOFTWARE = new com.atlassian.application.api.ApplicationKey("jira-software");

	com.atlassian.application.api.ApplicationKey SERVICE_DESK = new com.atlassian.application.api.ApplicationKey("jira-servicedesk");
}
