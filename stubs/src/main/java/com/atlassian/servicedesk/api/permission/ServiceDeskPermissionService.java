/* Host stand-in (stubs/): the service management app's ServiceDeskPermissionService; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.permission;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;

public interface ServiceDeskPermissionService
{
	boolean isAgent(ApplicationUser user, ServiceDesk serviceDesk);

	boolean isCustomer(ApplicationUser user, Issue issue);
}
