/* Host stand-in (stubs/): Jira's GroupManager, the host's groups and their members; only the members this plug-in calls. */
package com.atlassian.jira.security.groups;

import java.util.Collection;
import java.util.Set;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;

public interface GroupManager
{
	boolean groupExists(String groupName);

	boolean groupExists(Group group);

	Collection<Group> getAllGroups();

	Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException;

	Group getGroup(String groupName);

	Group getGroupEvenWhenUnknown(String groupName);

	Group getGroupObject(String groupName);

	boolean isUserInGroup(String username, String groupName);

	boolean isUserInGroup(ApplicationUser applicationUser, Group group);

	boolean isUserInGroup(ApplicationUser applicationUser, String groupName);

	boolean isUserInGroups(ApplicationUser applicationUser, Set<String> groupNames);

	Collection<ApplicationUser> getUsersInGroup(String groupName);

	Collection<ApplicationUser> getUsersInGroup(String groupName, Boolean includeInactive);

	Page<ApplicationUser> getUsersInGroup(String groupName, Boolean includeInactive, PageRequest pageRequest);

	Collection<ApplicationUser> getUsersInGroup(Group group);

	int getUsersInGroupCount(Group group);

	int getUsersInGroupCount(String groupName);

	Collection<String> getNamesOfDirectMembersOfGroups(Collection<String> groupNames, int level);

	Collection<String> filterUsersInAllGroupsDirect(Collection<String> usernames, Collection<String> groupNames);

	Collection<String> getUserNamesInGroup(Group group);

	Collection<String> getUserNamesInGroups(Collection<Group> groups);

	Collection<String> getUserNamesInGroup(String groupName);

	Collection<ApplicationUser> getDirectUsersInGroup(Group group);

	Collection<Group> getGroupsForUser(String username);

	Collection<Group> getGroupsForUser(ApplicationUser applicationUser);

	Collection<String> getGroupNamesForUser(String username);

	Collection<String> getGroupNamesForUser(ApplicationUser applicationUser);

	Collection<String> getAllGroupNames();

	Set<ApplicationUser> getConnectUsers();

	void addUserToGroup(ApplicationUser applicationUser, Group group);
}
