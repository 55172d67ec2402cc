/*
 * Offers null-tolerant group lookups and membership changes over Jira's GroupManager and UserUtil,
 * fetched once from JiraStaticAccessor in the constructor. Lookups return null or false for null
 * or empty input instead of calling Jira, and create and add skip work that is already done. Each
 * membership check clears Jira's request cache first, so a change made earlier in the same request
 * is seen.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.cache.request.RequestCacheController;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.integration.ITGroupManager;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of the {@link com.rentavan.jira.emh.api.integration.ITGroupManager}
 * interface.
 * @see com.rentavan.jira.emh.api.integration.ITGroupManager
 */
@ExportAsService
@Component
public class DefaultITGroupManager
implements ITGroupManager {

    /**
     * Both are taken from the accessor once at construction and reused for every call.
     */
    private final GroupManager fGroupManager;
    private final UserUtil     fUserUtil;

    @Autowired
    public DefaultITGroupManager(final JiraStaticAccessor jiraStaticAccessor) {
        this.fGroupManager = jiraStaticAccessor.getGroupManager();
        this.fUserUtil     = jiraStaticAccessor.getUserUtil();
    }

    public Collection<Group> getGroupsForUser(final ApplicationUser user) {
        // A null user yields null, not an empty collection, so callers must check for null.
        Collection<Group> groupCollection = null;
        if (user != null) {
            groupCollection = fGroupManager.getGroupsForUser(user);
        }
        return groupCollection;
    }

    public Group getGroup(final String name) {
        Group group = null;
        // Null or empty names return null without querying Jira.
        if ((name != null) && !name.isEmpty()) {
            group = fGroupManager.getGroup(name);
        }
        return group;
    }

    public Group createGroup(final String name)
    throws OperationNotPermittedException, InvalidGroupException {
        // Return the existing group if there is one, otherwise create it.
        Group g = fGroupManager.getGroup(name);
        // Creation happens only when the lookup finds nothing, so calling this with an existing
        // name returns that group unchanged.
        if (g == null) {
            g = fGroupManager.createGroup(name);
        }
        return g;
    }

    public void addUserToGroup(final ApplicationUser aUser, final Group group)
    throws OperationNotPermittedException, GroupNotFoundException, UserNotFoundException,
    OperationFailedException {
        // Checking membership first makes the call a no-op for users already in the group.
        if (!fGroupManager.isUserInGroup(aUser, group)) {
            fGroupManager.addUserToGroup(aUser, group);
        }
    }

    public void removeUserFromGroup(final ApplicationUser user, final String groupName)
    throws PermissionException, RemoveException {
        Group group = fGroupManager.getGroup(groupName);
        // This goes through the local isUserInGroup, so the request cache is cleared and null
        // inputs give false; removal is silently skipped when the group is missing or the user is
        // not a member.
        if ((group != null) && isUserInGroup(user, group)) {
            fUserUtil.removeUserFromGroup(group, user);
        }
    }

    public boolean isUserInGroup(final ApplicationUser user, final Group group) {
        // Clearing request-scoped caches keeps a membership change made earlier in this request
        // from being hidden by a cached answer.
        RequestCacheController.clearAll();
        final boolean result;
        if ((group != null) && (user != null)) {
            result = fGroupManager.isUserInGroup(user, group);
        } else {
            result = false;
        }
        return result;
    }

    public boolean isUserInGroup(final String username, final Group group) {
        RequestCacheController.clearAll();
        final boolean result;
        if ((group != null) && (username != null) && !username.isEmpty()) {
            // Jira is queried by username and group name here, not by user and group objects.
            result = fGroupManager.isUserInGroup(username, group.getName());
        } else {
            result = false;
        }
        return result;
    }

    public boolean isUserInGroup(final ApplicationUser user, final String groupName) {
        boolean result = false;
        RequestCacheController.clearAll();

        // Short-circuit order means groupExists is called only for a non-null, non-empty name.
        if ((user != null) && (groupName != null) && !groupName.isEmpty() &&
            fGroupManager.groupExists(groupName))
        {
            Group group = getGroup(groupName);
            // The delegated overload clears the request cache a second time before the actual
            // check.
            result = isUserInGroup(user,group);
        }

        return result;
    }

    public boolean groupExists(final String groupName) {
        boolean result = false;
        if ((groupName != null) && !groupName.isEmpty()) {
            result = fGroupManager.groupExists(groupName);
        }
        return result;
    }

    public Collection<ApplicationUser> getUsersInGroup(final Group group) {
        Collection<ApplicationUser> result = null;
        // A null group yields null rather than an empty collection.
        if (group != null) {
            result = fGroupManager.getUsersInGroup(group);
        }
        return result;
    }
}
