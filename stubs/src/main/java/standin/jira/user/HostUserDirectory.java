/*
 * Stand-in host (stubs/): the host's in-memory user directory, seeded from the settings (the groups; the users with their
 * full names, email addresses and groups; the HTTP server checks the settings' passwords itself): Jira's UserManager,
 * UserUtil, UserSearchService, UserService (validated creation) and GroupManager, and the user directory's (Crowd's)
 * DirectoryManager over its one internal directory.
 */
package standin.jira.user;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.WarningCollection;

import standin.HostSettings;

/**
 * Holds users, groups and memberships in three maps guarded by the object's lock, seeded from the
 * settings' group and user lists, and serves every user, group and directory interface from them.
 * Users are stored under HostUser.keyOf, their trimmed lower-case name, so user names match
 * ignoring case; groups sit under HostGroup.keyOf of their names, and each group's members are
 * kept as user keys that group queries turn back into users through the user map. Ids start at
 * 10000 and rise by one for each user added, whether from the settings or by createUser, which
 * accepts only a result that passed validateCreateUser and joins the new user to the new-user
 * groups. Groups named in a user's settings are created when missing, while addUserToGroup accepts
 * only a group and a user that already exist.
 */
public class HostUserDirectory implements UserManager, UserUtil, UserSearchService, UserService, GroupManager, DirectoryManager
{
	/** The one directory the host's users live in. */
	static final Directory INTERNAL_DIRECTORY = new InternalDirectory();

	private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	private final SecureRandom fRandom = new SecureRandom();
	/** User key to user, in the order they were created. */
	private final Map<String, HostUser> fUsers = new LinkedHashMap<>();
	/** Group key to group, sorted by key. */
	private final Map<String, HostGroup> fGroups = new TreeMap<>();
	/** Group key to the keys of its members. */
	private final Map<String, Set<String>> fMembers = new LinkedHashMap<>();
	private long fNextId = 10000;

	/** The directory a fresh host holds: the groups and users of the settings. */
	public HostUserDirectory(HostSettings settings)
	{
		for (String group : settings.getList("groups"))
		{
			addGroup(group);
		}
		for (String name : settings.getList("users"))
		{
			HostUser user = addUser(name, settings.getUserSetting(name, "fullName"), settings.getUserSetting(name, "email"),
					INTERNAL_DIRECTORY.getId());
			for (String group : settings.getList("user." + name + ".groups"))
			{
				addMember(addGroup(group), user);
			}
		}
	}

	private synchronized HostUser addUser(String name, String displayName, String emailAddress, long directoryId)
	{
		HostUser user = new HostUser(fNextId++, name.trim(), displayName == null ? name.trim() : displayName, emailAddress, directoryId);
		fUsers.put(user.getKey(), user);
		return user;
	}

	private synchronized HostGroup addGroup(String name)
	{
		return fGroups.computeIfAbsent(HostGroup.keyOf(name), key -> new HostGroup(name.trim()));
	}

	private synchronized void addMember(Group group, ApplicationUser user)
	{
		fMembers.computeIfAbsent(HostGroup.keyOf(group.getName()), key -> new LinkedHashSet<>()).add(user.getKey());
	}

	// users

	@Override
	public synchronized ApplicationUser getUserByKey(String userKey)
	{
		return userKey == null ? null : fUsers.get(userKey);
	}

	@Override
	public synchronized ApplicationUser getUserByName(String userName)
	{
		return userName == null ? null : fUsers.get(HostUser.keyOf(userName));
	}

	@Override
	public synchronized Optional<ApplicationUser> getUserById(Long id)
	{
		return fUsers.values().stream().filter(user -> id != null && user.getId() == id).map(ApplicationUser.class::cast).findFirst();
	}

	@Override
	public synchronized int getTotalUserCount()
	{
		return fUsers.size();
	}

	@Override
	public synchronized Collection<ApplicationUser> getAllApplicationUsers()
	{
		return new ArrayList<>(fUsers.values());
	}

	@Override
	public String generateRandomPassword()
	{
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			ret.append(PASSWORD_CHARACTERS.charAt(fRandom.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return ret.toString();
	}

	@Override
	public Optional<Directory> getDefaultCreateDirectory()
	{
		return Optional.of(INTERNAL_DIRECTORY);
	}

	@Override
	public synchronized Collection<ApplicationUser> getJiraAdministrators()
	{
		List<ApplicationUser> ret = new ArrayList<>();
		for (ApplicationUser user : fUsers.values())
		{
			if (ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user))
			{
				ret.add(user);
			}
		}
		return ret;
	}

	@Override
	public synchronized Iterable<ApplicationUser> findUsersByEmail(String email)
	{
		List<ApplicationUser> ret = new ArrayList<>();
		for (HostUser user : fUsers.values())
		{
			if (email != null && user.getEmailAddress() != null && user.getEmailAddress().trim().equalsIgnoreCase(email.trim()))
			{
				ret.add(user);
			}
		}
		return ret;
	}

	@Override
	public Iterable<String> findUserKeysByEmail(String email)
	{
		List<String> ret = new ArrayList<>();
		findUsersByEmail(email).forEach(user -> ret.add(user.getKey()));
		return ret;
	}

	// creating users

	/** Checks a request to create a user: an administrator asks, the name is free, the email address and full name are given, the directory exists. */
	@Override
	public synchronized CreateUserValidationResult validateCreateUser(CreateUserRequest request)
	{
		ErrorCollection errors = new SimpleErrorCollection();
		if (request == null)
		{
			errors.addErrorMessage("No user to create was given.");
			return new CreateUserValidationResult(null, errors, new Warnings());
		}
		if (request.getLoggedInUser() == null
				|| !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, request.getLoggedInUser()))
		{
			errors.addErrorMessage("You do not have the permission to create users.");
		}
		String name = request.getUsername();
		if (name == null || name.trim().isEmpty())
		{
			errors.addError("username", "You must specify a username.");
		}
		else if (!name.equals(name.trim()) || name.contains("<") || name.contains(">") || name.contains("&"))
		{
			errors.addError("username", "The username must not contain '<', '>' or '&', nor begin or end with a space.");
		}
		else if (getUserByName(name) != null)
		{
			errors.addError("username", "A user with that username already exists.");
		}
		if (request.getDisplayName() == null || request.getDisplayName().trim().isEmpty())
		{
			errors.addError("displayName", "You must specify a full name.");
		}
		if (request.getEmailAddress() == null || request.getEmailAddress().trim().isEmpty())
		{
			errors.addError("email", "You must specify an email address.");
		}
		else
		{
			try
			{
				new InternetAddress(request.getEmailAddress().trim(), true).validate();
			}
			catch (AddressException e)
			{
				errors.addError("email", "You must specify a valid email address.");
			}
		}
		if (request.getDirectoryId() != null && !request.getDirectoryId().equals(INTERNAL_DIRECTORY.getId()))
		{
			errors.addError("directoryId", "The user directory " + request.getDirectoryId() + " does not exist.");
		}
		return new CreateUserValidationResult(request, errors, new Warnings());
	}

	/** Creates the user of a valid request, a member of the groups that new users join (those that give access to Jira). */
	@Override
	public synchronized ApplicationUser createUser(CreateUserValidationResult result) throws CreateException
	{
		if (result == null || !result.isValid())
		{
			throw new IllegalStateException("The user can only be created from a valid validation result");
		}
		CreateUserRequest request = result.getCreateUserRequest();
		if (getUserByName(request.getUsername()) != null)
		{
			throw new CreateException("A user with the username " + request.getUsername() + " already exists");
		}
		HostUser user = addUser(request.getUsername(), request.getDisplayName().trim(), request.getEmailAddress().trim(),
				INTERNAL_DIRECTORY.getId());
		for (String group : HostPermissions.NEW_USER_GROUPS)
		{
			addMember(addGroup(group), user);
		}
		return user;
	}

	// groups

	@Override
	public boolean groupExists(String groupName)
	{
		return getGroup(groupName) != null;
	}

	@Override
	public boolean groupExists(Group group)
	{
		return group != null && groupExists(group.getName());
	}

	@Override
	public synchronized Collection<Group> getAllGroups()
	{
		return new ArrayList<>(fGroups.values());
	}

	@Override
	public synchronized Collection<String> getAllGroupNames()
	{
		List<String> ret = new ArrayList<>();
		for (Group group : fGroups.values())
		{
			ret.add(group.getName());
		}
		return ret;
	}

	@Override
	public synchronized Group createGroup(String groupName) throws InvalidGroupException
	{
		if (groupName == null || groupName.trim().isEmpty() || groupExists(groupName))
		{
			throw new InvalidGroupException();
		}
		return addGroup(groupName);
	}

	@Override
	public synchronized Group getGroup(String groupName)
	{
		return groupName == null ? null : fGroups.get(HostGroup.keyOf(groupName));
	}

	@Override
	public Group getGroupEvenWhenUnknown(String groupName)
	{
		Group group = getGroup(groupName);
		return group != null ? group : new HostGroup(groupName);
	}

	@Override
	public Group getGroupObject(String groupName)
	{
		return getGroup(groupName);
	}

	private synchronized Set<String> memberKeys(String groupName)
	{
		Set<String> members = groupName == null ? null : fMembers.get(HostGroup.keyOf(groupName));
		return members == null ? Collections.emptySet() : new LinkedHashSet<>(members);
	}

	@Override
	public boolean isUserInGroup(String username, String groupName)
	{
		return username != null && memberKeys(groupName).contains(HostUser.keyOf(username));
	}

	@Override
	public boolean isUserInGroup(ApplicationUser applicationUser, Group group)
	{
		return applicationUser != null && group != null && memberKeys(group.getName()).contains(applicationUser.getKey());
	}

	@Override
	public boolean isUserInGroup(ApplicationUser applicationUser, String groupName)
	{
		return applicationUser != null && memberKeys(groupName).contains(applicationUser.getKey());
	}

	/** Whether the user is a member of any of the groups. */
	@Override
	public boolean isUserInGroups(ApplicationUser applicationUser, Set<String> groupNames)
	{
		for (String groupName : groupNames)
		{
			if (isUserInGroup(applicationUser, groupName))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized Collection<ApplicationUser> getUsersInGroup(String groupName)
	{
		List<ApplicationUser> ret = new ArrayList<>();
		for (String key : memberKeys(groupName))
		{
			ret.add(fUsers.get(key));
		}
		return ret;
	}

	/** The members; every user of the host is active. */
	@Override
	public Collection<ApplicationUser> getUsersInGroup(String groupName, Boolean includeInactive)
	{
		return getUsersInGroup(groupName);
	}

	@Override
	public Page<ApplicationUser> getUsersInGroup(String groupName, Boolean includeInactive, PageRequest pageRequest)
	{
		// Paged member lists throw here, where Jira's GroupManager returns a Page of the group's
		// members.
		throw new UnsupportedOperationException("pages of group members are not stood in");
	}

	@Override
	public Collection<ApplicationUser> getUsersInGroup(Group group)
	{
		return group == null ? new ArrayList<>() : getUsersInGroup(group.getName());
	}

	@Override
	public Collection<ApplicationUser> getDirectUsersInGroup(Group group)
	{
		// With no nested groups, direct and effective members are the same here, whereas Jira's
		// returns only the direct members when groups nest.
		return getUsersInGroup(group);
	}

	@Override
	public int getUsersInGroupCount(Group group)
	{
		return group == null ? 0 : getUsersInGroupCount(group.getName());
	}

	@Override
	public int getUsersInGroupCount(String groupName)
	{
		return memberKeys(groupName).size();
	}

	/** The names of the members of the groups (groups hold no groups here), at most limit of them. */
	@Override
	public Collection<String> getNamesOfDirectMembersOfGroups(Collection<String> groupNames, int limit)
	{
		Set<String> ret = new TreeSet<>();
		for (String groupName : groupNames)
		{
			ret.addAll(getUserNamesInGroup(groupName));
		}
		return new ArrayList<>(ret).subList(0, Math.min(Math.max(limit, 0), ret.size()));
	}

	/** Those of the user names whose users are members of every one of the groups. */
	@Override
	public Collection<String> filterUsersInAllGroupsDirect(Collection<String> usernames, Collection<String> groupNames)
	{
		List<String> ret = new ArrayList<>();
		for (String username : usernames)
		{
			if (groupNames.stream().allMatch(groupName -> isUserInGroup(username, groupName)))
			{
				ret.add(username);
			}
		}
		return ret;
	}

	@Override
	public Collection<String> getUserNamesInGroup(Group group)
	{
		return group == null ? new ArrayList<>() : getUserNamesInGroup(group.getName());
	}

	@Override
	public Collection<String> getUserNamesInGroups(Collection<Group> groups)
	{
		Set<String> ret = new LinkedHashSet<>();
		for (Group group : groups)
		{
			ret.addAll(getUserNamesInGroup(group));
		}
		return ret;
	}

	@Override
	public Collection<String> getUserNamesInGroup(String groupName)
	{
		List<String> ret = new ArrayList<>();
		for (ApplicationUser user : getUsersInGroup(groupName))
		{
			ret.add(user.getName());
		}
		return ret;
	}

	@Override
	public synchronized Set<Group> getGroupsForUser(String username)
	{
		Set<Group> ret = new LinkedHashSet<>();
		String key = HostUser.keyOf(username);
		for (Map.Entry<String, HostGroup> group : fGroups.entrySet())
		{
			if (key != null && memberKeys(group.getKey()).contains(key))
			{
				ret.add(group.getValue());
			}
		}
		return ret;
	}

	@Override
	public Collection<Group> getGroupsForUser(ApplicationUser applicationUser)
	{
		return applicationUser == null ? new ArrayList<>() : getGroupsForUser(applicationUser.getName());
	}

	@Override
	public SortedSet<String> getGroupNamesForUser(String username)
	{
		SortedSet<String> ret = new TreeSet<>();
		for (Group group : getGroupsForUser(username))
		{
			ret.add(group.getName());
		}
		return ret;
	}

	@Override
	public Collection<String> getGroupNamesForUser(ApplicationUser applicationUser)
	{
		return applicationUser == null ? new TreeSet<>() : getGroupNamesForUser(applicationUser.getName());
	}

	/** No Connect add-on is installed, so there are no add-on users. */
	@Override
	public Set<ApplicationUser> getConnectUsers()
	{
		return new LinkedHashSet<>();
	}

	/** Adds the user to the group when both exist; whether they do. */
	private synchronized boolean addExistingMember(Group group, ApplicationUser user)
	{
		boolean ret = getGroup(group.getName()) != null && getUserByKey(user.getKey()) != null;
		if (ret)
		{
			addMember(group, user);
		}
		return ret;
	}

	@Override
	public void addUserToGroup(ApplicationUser applicationUser, Group group)
	{
		if (!addExistingMember(group, applicationUser))
		{
			throw new IllegalArgumentException("No such group or user: " + group.getName() + ", " + applicationUser);
		}
	}

	@Override
	public void addUserToGroup(Group group, ApplicationUser user) throws AddException
	{
		if (!addExistingMember(group, user))
		{
			throw new AddException();
		}
	}

	@Override
	public synchronized void removeUserFromGroup(Group group, ApplicationUser user)
	{
		Set<String> members = fMembers.get(HostGroup.keyOf(group.getName()));
		if (members != null)
		{
			members.remove(user.getKey());
		}
	}

	// directories

	@Override
	public List<Directory> findAllDirectories()
	{
		return List.of(INTERNAL_DIRECTORY);
	}

	@Override
	public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException
	{
		if (directoryId != INTERNAL_DIRECTORY.getId())
		{
			throw new DirectoryNotFoundException();
		}
		return INTERNAL_DIRECTORY;
	}

	/** The host's internal user directory. */
	private static final class InternalDirectory implements Directory
	{
		@Override
		public Long getId()
		{
			return 1L;
		}

		@Override
		public String getName()
		{
			return "Jira Internal Directory";
		}
	}

	/** The warnings of a validation: the host's checks give none. */
	private static final class Warnings implements WarningCollection
	{
		@Override
		public Collection<String> getWarnings()
		{
			return new ArrayList<>();
		}

		@Override
		public boolean hasAnyWarnings()
		{
			return false;
		}
	}
}
