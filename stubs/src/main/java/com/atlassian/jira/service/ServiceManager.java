/* Host stand-in (stubs/): Jira's ServiceManager; only the members this plug-in calls. */
package com.atlassian.jira.service;

public interface ServiceManager
{
	java.util.Collection<JiraServiceContainer> getServices();

	JiraServiceContainer getServiceWithId(Long id) throws Exception;
}
