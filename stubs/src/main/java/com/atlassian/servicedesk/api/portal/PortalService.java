/* Host stand-in (stubs/): the service management app's PortalService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.portal;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface PortalService
{
	Portal getPortalForProject(ApplicationUser user, Project project);
}
