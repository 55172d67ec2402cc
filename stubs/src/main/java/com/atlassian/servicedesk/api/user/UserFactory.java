/* Host stand-in (stubs/): the service management app's UserFactory; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.user;

import com.atlassian.jira.user.ApplicationUser;

public interface UserFactory
{
	CheckedUser getUncheckedUser();

	CheckedUser wrap(ApplicationUser user);
}
