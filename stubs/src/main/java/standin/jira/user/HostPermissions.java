/*
 * Stand-in host (stubs/): the host's permission scheme, as a fresh Jira holds it: Jira's PermissionManager,
 * GlobalPermissionManager, ApplicationRoleManager and ApplicationAuthorizationService. Members of jira-administrators
 * hold the global administration permissions and every project permission; members of jira-software-users (and the
 * administrators) may use Jira (the software application, and the core one it includes) and hold the ordinary project
 * permissions (also as the WorkflowBasedPermissionManager: the workflow adds no grants). Service management is not
 * installed: nobody uses it. The host holds no licence, so no application counts as licensed.
 */
package standin.jira.user;

import java.util.List;
import java.util.Set;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.ProjectWidePermission;
import com.atlassian.jira.security.WorkflowBasedPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public class HostPermissions
		implements PermissionManager, WorkflowBasedPermissionManager, GlobalPermissionManager, ApplicationRoleManager, ApplicationAuthorizationService
{
	/** The group of the administrators. */
	static final String ADMINISTRATORS_GROUP = "jira-administrators";

	/** The groups whose members may use Jira (its software application). */
	static final List<String> APPLICATION_GROUPS = List.of("jira-software-users", ADMINISTRATORS_GROUP);

	/** The groups a new user joins: the default group of the software application. */
	static final List<String> NEW_USER_GROUPS = List.of("jira-software-users");

	/** The applications installed: Jira Software, which includes Jira Core. */
	private static final Set<ApplicationKey> INSTALLED_APPLICATIONS = Set.of(ApplicationKeys.SOFTWARE, ApplicationKeys.CORE);

	/** The project permissions every user of Jira holds. */
	private static final Set<String> USER_PROJECT_PERMISSIONS = Set.of("BROWSE_PROJECTS", "CREATE_ISSUES", "EDIT_ISSUES",
			"ASSIGN_ISSUES", "ASSIGNABLE_USER", "RESOLVE_ISSUES", "CLOSE_ISSUES", "TRANSITION_ISSUES", "SCHEDULE_ISSUES",
			"MOVE_ISSUES", "LINK_ISSUES", "ADD_COMMENTS", "EDIT_OWN_COMMENTS", "DELETE_OWN_COMMENTS", "CREATE_ATTACHMENTS",
			"DELETE_OWN_ATTACHMENTS", "WORK_ON_ISSUES", "EDIT_OWN_WORKLOGS", "DELETE_OWN_WORKLOGS", "VIEW_VOTERS_AND_WATCHERS",
			"VIEW_READONLY_WORKFLOW");

	/** The project permissions only the administrators hold. */
	private static final Set<String> ADMINISTRATOR_PROJECT_PERMISSIONS = Set.of("ADMINISTER_PROJECTS", "DELETE_ISSUES",
			"EDIT_ALL_COMMENTS", "DELETE_ALL_COMMENTS", "DELETE_ALL_ATTACHMENTS", "EDIT_ALL_WORKLOGS", "DELETE_ALL_WORKLOGS",
			"MANAGE_WATCHERS", "MODIFY_REPORTER", "SET_ISSUE_SECURITY");

	/** The ids of the legacy global permissions: administer, use and system administer. */
	private static final int ADMINISTER_ID = 0;
	private static final int USE_ID = 1;
	private static final int SYSTEM_ADMIN_ID = 44;

	private final GroupManager fGroups;

	public HostPermissions(GroupManager groups)
	{
		fGroups = groups;
	}

	private boolean isAdministrator(ApplicationUser user)
	{
		return user != null && user.isActive() && fGroups.isUserInGroup(user, ADMINISTRATORS_GROUP);
	}

	private boolean isJiraUser(ApplicationUser user)
	{
		return user != null && user.isActive() && fGroups.isUserInGroups(user, Set.copyOf(APPLICATION_GROUPS));
	}

	// global permissions

	@Override
	public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user)
	{
		if (permissionKey == GlobalPermissionKey.ADMINISTER || permissionKey == GlobalPermissionKey.SYSTEM_ADMIN)
		{
			return isAdministrator(user);
		}
		return permissionKey == GlobalPermissionKey.USE && isJiraUser(user);
	}

	@Override
	public boolean hasPermission(int permissionId, ApplicationUser user)
	{
		switch (permissionId)
		{
			case ADMINISTER_ID:
				return hasPermission(GlobalPermissionKey.ADMINISTER, user);
			case USE_ID:
				return hasPermission(GlobalPermissionKey.USE, user);
			case SYSTEM_ADMIN_ID:
				return hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
			default:
				return false;
		}
	}

	// project permissions

	@Override
	public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user)
	{
		if (permissionKey == null || project == null)
		{
			return false;
		}
		String key = permissionKey.permissionKey();
		return USER_PROJECT_PERMISSIONS.contains(key) && isJiraUser(user)
				|| (USER_PROJECT_PERMISSIONS.contains(key) || ADMINISTRATOR_PROJECT_PERMISSIONS.contains(key)) && isAdministrator(user);
	}

	@Override
	public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user, boolean issueCreation)
	{
		return hasPermission(permissionKey, project, user);
	}

	/** The issue's project's permission: the scheme has no issue-level grants. */
	@Override
	public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user)
	{
		return issue != null && hasPermission(permissionKey, issue.getProjectObject(), user);
	}

	@Override
	public ProjectWidePermission hasProjectWidePermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user)
	{
		return hasPermission(permissionKey, project, user) ? ProjectWidePermission.ALL_ISSUES : ProjectWidePermission.NO_ISSUES;
	}

	// applications

	@Override
	public boolean hasAnyRole(ApplicationUser user)
	{
		return isJiraUser(user);
	}

	/** None: the host holds no licence. */
	@Override
	public boolean isApplicationInstalledAndLicensed(ApplicationKey key)
	{
		return false;
	}

	@Override
	public boolean canUseApplication(ApplicationUser user, ApplicationKey key)
	{
		return INSTALLED_APPLICATIONS.contains(key) && isJiraUser(user);
	}

	/** No installed application has more users than it may. */
	@Override
	public boolean isExceeded(ApplicationKey key)
	{
		return false;
	}
}
