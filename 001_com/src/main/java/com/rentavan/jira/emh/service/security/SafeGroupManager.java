/*
 * Wraps another GroupManager and passes every overridden call except addUserToGroup straight
 * through to it. Lookups, membership checks, user listings and group creation therefore behave
 * exactly as the wrapped manager's do. addUserToGroup never delegates: it logs an error and throws
 * an AccessControlException, so code given this wrapper cannot add members to a group through that
 * method. The wrapped manager sits in one field, set by the constructor and read by every
 * delegating method.
 */
package com.rentavan.jira.emh.service.security;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;

import java.security.AccessControlException;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * GroupManager wrapper that delegates to the given manager but refuses
 * to add users to groups.
 */
public class SafeGroupManager implements GroupManager{

    /**
     * Delegate target, set once by the constructor and never null-checked. If it is null, every
     * delegating method fails with a NullPointerException, but addUserToGroup still throws its own
     * exception because it never reads this field.
     */
    private GroupManager fGroupManager;

    /**
     * Documentation reference appended to the refusal message, so the log entry and the thrown
     * exception both point the reader to the same explanation.
     */
    private static final String privilegeEscalationDoc = "https://docs.plugin-vendor.example/privilege-escalation";

    /**
     * Only addUserToGroup writes to this logger; the delegating methods log nothing.
     */
    private static final Logger LOG = Logger.getLogger(SafeGroupManager.class);

    /**
     * No checks or setup beyond storing the given manager; the wrapper holds no other state.
     */
    public SafeGroupManager (GroupManager groupManager){
        fGroupManager = groupManager;
    }

    @Override
    public boolean groupExists(String groupName) {
        return fGroupManager.groupExists(groupName);
    }

    @Override
    public boolean groupExists(@Nonnull Group group) {
        return fGroupManager.groupExists(group);
    }

    @Override
    public Collection<Group> getAllGroups() {
        return fGroupManager.getAllGroups();
    }

    /**
     * Creating groups still goes through, and any OperationNotPermittedException or
     * InvalidGroupException from the wrapped manager reaches the caller unchanged. Only adding
     * users to groups is blocked.
     */
    @Override
    public Group createGroup(String groupName)
            throws OperationNotPermittedException, InvalidGroupException {
        return fGroupManager.createGroup(groupName);
    }

    @Override
    public Group getGroup(String groupName) {
        return fGroupManager.getGroup(groupName);
    }

    @Override
    public Group getGroupEvenWhenUnknown(String groupName) {
        return fGroupManager.getGroupEvenWhenUnknown(groupName);
    }

    @Override
    public Group getGroupObject(String groupName) {
        return fGroupManager.getGroupObject(groupName);
    }

    @Override
    public boolean isUserInGroup(@Nullable String username, @Nullable String groupName) {
        return fGroupManager.isUserInGroup(username, groupName);
    }

    @Override
    public boolean isUserInGroup(@Nullable ApplicationUser applicationUser,
            @Nullable Group group) {
        return fGroupManager.isUserInGroup(applicationUser, group);
    }

    @Override
    public boolean isUserInGroup(@Nullable ApplicationUser applicationUser, @Nullable String groupName) {
        return fGroupManager.isUserInGroup(applicationUser, groupName);
    }

    @Override
    public boolean isUserInGroups(@Nullable ApplicationUser applicationUser, @Nullable Set<String> groupNames) {
        return fGroupManager.isUserInGroups(applicationUser, groupNames);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return fGroupManager.getUsersInGroup(groupName);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName,
            Boolean includeInactive) {
        return fGroupManager.getUsersInGroup(groupName, includeInactive);
    }

    /**
     * The PageRequest is forwarded as given, so page size and offset handling come entirely from
     * the wrapped manager.
     */
    @Override
    public Page<ApplicationUser> getUsersInGroup(String groupName,
            Boolean includeInactive, PageRequest pageRequest) {
        return fGroupManager.getUsersInGroup(groupName, includeInactive, pageRequest);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return fGroupManager.getUsersInGroup(group);
    }

    @Override
    public int getUsersInGroupCount(Group group) {
        return fGroupManager.getUsersInGroupCount(group);
    }

    @Override
    public int getUsersInGroupCount(String groupName) {
        return fGroupManager.getUsersInGroupCount(groupName);
    }

    /**
     * The level argument is passed on untouched; this wrapper gives it no meaning of its own.
     */
    @Override
    public Collection<String> getNamesOfDirectMembersOfGroups(
            Collection<String> groupNames, int level) {
        return fGroupManager.getNamesOfDirectMembersOfGroups(groupNames, level);
    }

    @Override
    public Collection<String> filterUsersInAllGroupsDirect(
            Collection<String> usernames, Collection<String> groupNames) {
        return fGroupManager.filterUsersInAllGroupsDirect(usernames, groupNames);
    }

    @Override
    public Collection<String> getUserNamesInGroup(Group group) {
        return fGroupManager.getUserNamesInGroup(group);
    }

    @Override
    public Collection<String> getUserNamesInGroups(Collection<Group> groups) {
        return fGroupManager.getUserNamesInGroups(groups);
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        return fGroupManager.getUserNamesInGroup(groupName);
    }

    @Override
    public Collection<ApplicationUser> getDirectUsersInGroup(Group group) {
        return fGroupManager.getDirectUsersInGroup(group);
    }

    @Override
    public Collection<Group> getGroupsForUser(String username) {
        return fGroupManager.getGroupsForUser(username);
    }

    @Override
    public Collection<Group> getGroupsForUser(@Nonnull ApplicationUser applicationUser) {
        return fGroupManager.getGroupsForUser(applicationUser);
    }

    @Override
    public Collection<String> getGroupNamesForUser(String username) {
        return fGroupManager.getGroupNamesForUser(username);
    }

    @Override
    public Collection<String> getGroupNamesForUser(@Nonnull ApplicationUser applicationUser) {
        return fGroupManager.getGroupNamesForUser(applicationUser);
    }

    @Override
    public Collection<String> getAllGroupNames() {
        return fGroupManager.getAllGroupNames();
    }

    @Override
    public Set<ApplicationUser> getConnectUsers() {
        return fGroupManager.getConnectUsers();
    }

    /**
     * Refuses every call whatever the arguments, including null user or group, and never reaches
     * the wrapped manager, so group membership stays unchanged.
     */
    @Override
    public void addUserToGroup(ApplicationUser applicationUser, Group group) {
        String msg = "addUserToGroup method restricted to prevent Privilege Escalation: " +
                "This is not a bug. For more info please see the following: " + privilegeEscalationDoc;
        // AccessControlException is an unchecked SecurityException, so it can be thrown here
        // without changing the interface's method signature.
        AccessControlException ace = new AccessControlException(msg);
        // The exception is logged together with its stack trace before it is thrown, so the log
        // shows which caller attempted the add even if that caller catches the exception.
        LOG.error(msg, ace);
        throw ace;
    }

}
