/* Host stand-in (stubs/): Jira's UserUtil; only the members this plug-in calls. */
package com.atlassian.jira.user.util;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.user.ApplicationUser;

public interface UserUtil
{
	void addUserToGroup(Group group, ApplicationUser user) throws PermissionException, AddException;

	void removeUserFromGroup(Group group, ApplicationUser user) throws PermissionException, RemoveException;

	SortedSet<String> getGroupNamesForUser(String userName);

	Set<Group> getGroupsForUser(String userName);

	Collection<ApplicationUser> getJiraAdministrators();
}
