/*
 * Declares operations on Jira groups using Crowd and Jira types: looking up, creating and checking
 * groups, listing a group's members and a user's groups, and adding or removing a member. Groups
 * are passed either as Group objects or by name. Failures surface as the checked Crowd and Jira
 * exceptions each method declares.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * 
 * Interface which defines necessary functions for interacting with JIRA groups.
 * 
 */
public interface ITGroupManager {
	
    public Group getGroup(String groupname);
    
    public Collection<Group> getGroupsForUser(ApplicationUser jiraUser);
    
    public Group createGroup(String group) throws OperationNotPermittedException, InvalidGroupException;
    
    public void removeUserFromGroup(ApplicationUser user, String groupName) throws PermissionException, RemoveException;
    
    /**
     * Three overloads answer the same membership question. They take the user as an
     * ApplicationUser or a username, and the group as a Group or a name.
     */
    public boolean isUserInGroup(ApplicationUser user, Group group);
    
    public boolean isUserInGroup(String username, Group group);
    
    public boolean isUserInGroup(ApplicationUser user, String groupName);
    
    /**
     * Adding needs a Group object while removal takes a group name, so a caller holding only a
     * name calls getGroup first.
     */
    public void addUserToGroup (ApplicationUser user, Group group) throws OperationNotPermittedException, GroupNotFoundException, UserNotFoundException, OperationFailedException;

	public boolean groupExists(String groupName);

	public Collection<ApplicationUser> getUsersInGroup(Group group);
}
