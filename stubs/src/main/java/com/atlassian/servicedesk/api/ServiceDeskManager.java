/* Host stand-in (stubs/): the service management app's ServiceDeskManager; only the members this plug-in calls. */
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;

public interface ServiceDeskManager
{
	ServiceDesk getServiceDeskForProject(Project project);
}
