/*
 * Stand-in host (stubs/): the host's project roles, as a fresh Jira holds them: Jira's ProjectRoleManager and
 * ProjectRoleService. The roles Users, Developers and Administrators; by default every project has the group
 * jira-software-users in Users and Developers and jira-administrators in Administrators; a project's actors can be
 * added to.
 */
package standin.jira.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/**
 * Keeps three fixed project roles and their actors in memory, answering both the manager's plain
 * lookups and the service's calls that report problems into an ErrorCollection. A project reads
 * the shared default actors until its first successful addActorsToProjectRole, which copies every
 * role's defaults into a map of the project's own and adds to that, so a change to one project
 * never reaches another. Membership is resolved through the user directory on each call: a group
 * actor stands for the group's current members, and a user actor for the user with its key. Adding
 * needs the logged-in user to hold global or project administration, and adds nothing when any
 * name fails.
 */
public class HostProjectRoles implements ProjectRoleManager, ProjectRoleService
{
	/** The actor types: a group (its name the parameter) and a user (its key the parameter). */
	static final String GROUP_ACTOR = "atlassian-group-role-actor";
	static final String USER_ACTOR = "atlassian-user-role-actor";

	private final HostUserDirectory fDirectory;
	private final HostPermissions fPermissions;
	private final List<Role> fRoles = List.of(new Role(10000L, "Users"), new Role(10001L, "Developers"), new Role(10002L, "Administrators"));
	/** The actors of each role in a project that has none of its own. */
	private final Map<Long, Set<Actor>> fDefaultActors = new HashMap<>();
	/** Project id to role id to actors, for the projects whose actors were changed. */
	private final Map<Long, Map<Long, Set<Actor>>> fProjectActors = new HashMap<>();

	public HostProjectRoles(HostUserDirectory directory, HostPermissions permissions)
	{
		fDirectory = directory;
		fPermissions = permissions;
		fDefaultActors.put(10000L, Set.of(new Actor(GROUP_ACTOR, "jira-software-users")));
		fDefaultActors.put(10001L, Set.of(new Actor(GROUP_ACTOR, "jira-software-users")));
		fDefaultActors.put(10002L, Set.of(new Actor(GROUP_ACTOR, HostPermissions.ADMINISTRATORS_GROUP)));
	}

	// roles

	@Override
	public ProjectRole getProjectRole(String name)
	{
		return fRoles.stream().filter(role -> role.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	@Override
	public ProjectRole getProjectRole(Long id)
	{
		return fRoles.stream().filter(role -> role.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public Collection<ProjectRole> getProjectRoles()
	{
		return new ArrayList<>(fRoles);
	}

	@Override
	public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project)
	{
		List<ProjectRole> ret = new ArrayList<>();
		for (ProjectRole role : fRoles)
		{
			if (isUserInProjectRole(user, role, project))
			{
				ret.add(role);
			}
		}
		return ret;
	}

	@Override
	public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project)
	{
		return user != null && projectRole != null && project != null && getProjectRoleActors(projectRole, project).contains(user);
	}

	private synchronized Set<Actor> actors(ProjectRole role, Project project)
	{
		Map<Long, Set<Actor>> own = fProjectActors.get(project.getId());
		return new LinkedHashSet<>(own != null ? own.get(role.getId()) : fDefaultActors.get(role.getId()));
	}

	@Override
	public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project)
	{
		return projectRole == null || project == null ? null : new Actors(actors(projectRole, project));
	}

	// the service: the same, with errors reported

	@Override
	public ProjectRole getProjectRoleByName(String name, ErrorCollection errorCollection)
	{
		ProjectRole ret = getProjectRole(name);
		if (ret == null)
		{
			errorCollection.addErrorMessage("There is no project role named " + name + ".");
		}
		return ret;
	}

	@Override
	public ProjectRole getProjectRoleByName(ApplicationUser user, String name, ErrorCollection errorCollection)
	{
		return getProjectRoleByName(name, errorCollection);
	}

	@Override
	public Collection<ProjectRole> getProjectRoles(ApplicationUser user, ErrorCollection errorCollection)
	{
		return getProjectRoles();
	}

	/** Whether the logged-in user may change the project's role actors: an administrator, or an administrator of the project. */
	@Override
	public boolean hasProjectRolePermission(Project project)
	{
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		return fPermissions.hasPermission(GlobalPermissionKey.ADMINISTER, user)
				|| fPermissions.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
	}

	@Override
	public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project, ErrorCollection errorCollection)
	{
		if (projectRole == null || project == null)
		{
			errorCollection.addErrorMessage("A project role and a project must be given.");
			return null;
		}
		return getProjectRoleActors(projectRole, project);
	}

	/** Adds groups (by name) or users (by key or name) to the project's role, when the logged-in user may and none is there yet. */
	@Override
	public synchronized void addActorsToProjectRole(Collection<String> actors, ProjectRole projectRole, Project project, String actorType,
			ErrorCollection errorCollection)
	{
		if (projectRole == null || project == null)
		{
			errorCollection.addErrorMessage("A project role and a project must be given.");
			return;
		}
		if (!hasProjectRolePermission(project))
		{
			errorCollection.addErrorMessage("You do not have the permission to change the roles of project " + project.getKey() + ".");
			return;
		}
		Set<Actor> current = actors(projectRole, project);
		List<Actor> toAdd = new ArrayList<>();
		for (String name : actors)
		{
			Actor actor = null;
			if (GROUP_ACTOR.equals(actorType) && fDirectory.getGroup(name) != null)
			{
				actor = new Actor(GROUP_ACTOR, fDirectory.getGroup(name).getName());
			}
			else if (USER_ACTOR.equals(actorType))
			{
				ApplicationUser user = fDirectory.getUserByKey(name) != null ? fDirectory.getUserByKey(name) : fDirectory.getUserByName(name);
				actor = user == null ? null : new Actor(USER_ACTOR, user.getKey());
			}
			if (actor == null)
			{
				errorCollection.addErrorMessage("There is no " + actorType + " named " + name + ".");
			}
			else if (current.contains(actor))
			{
				errorCollection.addErrorMessage(name + " is already in the role " + projectRole.getName() + ".");
			}
			else
			{
				toAdd.add(actor);
			}
		}
		if (!errorCollection.hasAnyErrors())
		{
			Map<Long, Set<Actor>> own = fProjectActors.computeIfAbsent(project.getId(), id -> {
				Map<Long, Set<Actor>> copy = new LinkedHashMap<>();
				fDefaultActors.forEach((role, defaults) -> copy.put(role, new LinkedHashSet<>(defaults)));
				return copy;
			});
			own.get(projectRole.getId()).addAll(toAdd);
		}
	}

	private static final class Role implements ProjectRole
	{
		private final Long fId;
		private final String fName;

		Role(Long id, String name)
		{
			fId = id;
			fName = name;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		@Override
		public String getName()
		{
			return fName;
		}

		@Override
		public String toString()
		{
			return fName;
		}
	}

	/** A group or a user in a role. */
	private final class Actor implements RoleActor
	{
		private final String fType;
		private final String fParameter;

		Actor(String type, String parameter)
		{
			fType = type;
			fParameter = parameter;
		}

		@Override
		public Set<ApplicationUser> getUsers()
		{
			if (GROUP_ACTOR.equals(fType))
			{
				return new LinkedHashSet<>(fDirectory.getUsersInGroup(fParameter));
			}
			ApplicationUser user = fDirectory.getUserByKey(fParameter);
			return user == null ? new LinkedHashSet<>() : new LinkedHashSet<>(List.of(user));
		}

		/** The group's name, or the user's display name. */
		@Override
		public String getDescriptor()
		{
			ApplicationUser user = USER_ACTOR.equals(fType) ? fDirectory.getUserByKey(fParameter) : null;
			return user != null ? user.getDisplayName() : fParameter;
		}

		@Override
		public String getParameter()
		{
			return fParameter;
		}

		@Override
		public boolean equals(Object other)
		{
			return other instanceof Actor && fType.equals(((Actor) other).fType) && fParameter.equalsIgnoreCase(((Actor) other).fParameter);
		}

		@Override
		public int hashCode()
		{
			return fType.hashCode();
		}
	}

	private static final class Actors implements ProjectRoleActors
	{
		private final Set<RoleActor> fActors;

		Actors(Set<Actor> actors)
		{
			fActors = new LinkedHashSet<>(actors);
		}

		@Override
		public Set<RoleActor> getRoleActors()
		{
			return new LinkedHashSet<>(fActors);
		}

		@Override
		public boolean contains(ApplicationUser user)
		{
			return fActors.stream().anyMatch(actor -> actor.getUsers().contains(user));
		}

		@Override
		public Set<RoleActor> getRoleActorsByType(String type)
		{
			Set<RoleActor> ret = new LinkedHashSet<>();
			for (RoleActor actor : fActors)
			{
				if (((Actor) actor).fType.equals(type))
				{
					ret.add(actor);
				}
			}
			return ret;
		}
	}
}
