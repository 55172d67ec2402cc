package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.license.CreateIssueLicenseCheck;
import com.atlassian.jira.license.LicenseCheck;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.archiving.ArchivedProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.customer.NoExceptionsCallable;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;

import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class EMHProjectAuthUtils {
	private static final Logger LOG = Logger
			.getLogger(EMHProjectAuthUtils.class);

	/**
	 * The possible outcomes of determineCreationMethod.
	 */
	public enum IssueCreationMethod {
		asSender,
		asNonJiraSenderWithDefaultReporter,
		proxiedCreateWithDefaultReporter,
		asSenderViaCustomerContextService;
	}

	/**
	 * returns true if the supplied project is currently 'archived'
	 * @param project project to check
	 * @return true if the project is currently 'archived'
	 */
	public static boolean isArchivedProject(Project project) {
		// A null project throws NullPointerException here instead of returning false.
		Objects.requireNonNull(project);
		ArchivedProjectManager archivedProjectManager = ComponentAccessor.getComponentOfType(ArchivedProjectManager.class);
		return archivedProjectManager.isProjectArchived(project);
	}

	public static boolean isUserCanCreateIssues(Project project, ApplicationUser user) {
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
		final ProjectPermissionKey projectPerm = ProjectPermissions.CREATE_ISSUES;
		return permissionManager.hasPermission(projectPerm, project,user);
	}

	/**
	 * Returns true if this is a jira software project
	 * @param project the project to inspect
	 * @return true if this is a jira software project
	 */
	public static boolean isSoftwareProject(Project project) {
		// These checks compare against the fixed project type keys software, business and
		// service_desk.
		String projectType = project.getProjectTypeKey().getKey();
		return projectType != null && projectType.equals("software");
	}

	/**
	 * Returns true if this is a jira business project
	 * @param project the project to inspect
	 * @return true if this is a jira business project
	 */
	public static boolean isBusinessProject(Project project) {
		String projectType = project.getProjectTypeKey().getKey();
		return projectType != null && projectType.equals("business");
	}

	public static boolean isJSDProject(Project project) {
		final String projectType = project.getProjectTypeKey().getKey();
		return projectType != null && projectType.equals("service_desk");
	}

	/**
	 * Returns true if this user has a right to use jira. (i.e. has a valid license)
	 * @param project
	 * @param user
	 * @return true is a user has a right to use the jira system
	 */
	public static boolean isHasRightToUse(final Project project, final ApplicationUser user) {
		// The result depends only on the user; the project argument is not consulted.
		final CreateIssueLicenseCheck checker = ComponentAccessor.getComponent(CreateIssueLicenseCheck.class);
		final LicenseCheck.Result canUse = checker.evaluateWithUser(user);
		return canUse.isPass();
	}



	/**
	 * Determines which method is available for the creation of an issue and returns the
	 * method.
	 * @param u  the application user
	 * @return the method which should be used to create this issue
	 */
	public static IssueCreationMethod determineCreationMethod(final ApplicationUser u, final Project issueProject, final IJemhJsdApi jsdApi, final boolean flexibleReporterEnabled, final boolean treatUnprivAsJira) {
		IssueCreationMethod method = null;

		if (u==null) {
			return IssueCreationMethod.asNonJiraSenderWithDefaultReporter;
		}
		final boolean hasIssuePermission = isUserCanCreateIssues(issueProject, u);
		final boolean hasRightToUse = isHasRightToUse(issueProject, u);
		final boolean isJsdProject = isJSDProject(issueProject);
		if (jsdApi != null && isJsdProject
				&& ! isServiceDeskAgent(u,issueProject,jsdApi)) {
			// The cast selects the NoExceptionsCallable overload so the lambda returns a Boolean
			// without declaring exceptions.
			final boolean userCanCreateIssues = jsdApi.runInCustomerContext((NoExceptionsCallable<Boolean>) () -> EMHProjectAuthUtils.isUserCanCreateIssues(issueProject, u));
			if (userCanCreateIssues) {
				return IssueCreationMethod.asSenderViaCustomerContextService;
			} else {
				return IssueCreationMethod.asNonJiraSenderWithDefaultReporter;
			}
		} else {
			if (hasIssuePermission && hasRightToUse) {
				method = IssueCreationMethod.asSender;
			} else if (
					(!hasIssuePermission && (!flexibleReporterEnabled || !treatUnprivAsJira))) {
				method = IssueCreationMethod.asNonJiraSenderWithDefaultReporter;
			} else {
				method = IssueCreationMethod.proxiedCreateWithDefaultReporter;
			}
		}


		// Only reached on the non-service-desk path; the early returns above skip this log.
		LOG.debug("issue creation method for ["+u.getName()+"] in project "+issueProject.getKey()+" : " + method.name());


		return method;
	}

	/**
	 * Returns true if this user is in the JSD 'team' role (valid for jsd projects only)
	 * @param projectObj
	 * @param contextUser
	 */
	public static boolean isInJsdTeamRole(final Project projectObj,
			final ApplicationUser contextUser) {
		boolean inRole = false;
		// Always false for non-service-desk projects, or when no team role is configured.
		if (isJSDProject(projectObj)) {
			final ProjectRole jsdTeamRole = EntityPropertyUtils.getJSMTeamRole();
			if (jsdTeamRole != null) {
				inRole = isUserInProjectRole(contextUser, projectObj, jsdTeamRole);
			}
		}
		return inRole;
	}

	public static boolean isServiceDeskAgent(final ApplicationUser user, final Project project, final IJemhJsdApi jsdApi) {
		boolean isAgent = false;
		// The API is only called for service desk projects, so other projects never touch jsdApi.
		if (isJSDProject(project)) {
			isAgent = jsdApi.isAgentForProject(project, user);
		}
		return isAgent;
	}

	@SuppressWarnings("deprecation")
	private static boolean isUserInProjectRole(final ApplicationUser contextUser, final Project targetProject, final ProjectRole role)
	{
		boolean ret = false;
		// A null project or role yields false. Direct role membership is checked first. Group
		// actors are checked only if that fails, stopping at the first group that contains the
		// user.
		if ((targetProject != null) && (role != null))
		{
			final GroupManager gm = JiraDataAccessor.getAccessor().getGroupManager();
			final ProjectRoleManager prm = ComponentAccessor.getComponent(ProjectRoleManager.class);

			ret = prm.isUserInProjectRole(contextUser, role, targetProject);
			if (!ret)
			{
				final ProjectRoleActors actors = prm.getProjectRoleActors(role, targetProject);
				final Set<RoleActor> groupActors = actors.getRoleActorsByType("atlassian-group-role-actor");

				for(final RoleActor aGroupRoleActor : groupActors)
				{
					final String param = aGroupRoleActor.getParameter();
					ret = gm.isUserInGroup(contextUser, param);
					if (ret) {
						break;
					}
				}

			}

		}

		return ret;
	}

	public static boolean hasPermission(final ProjectPermissionKey permission, final Issue issue,
			final ApplicationUser user) {
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
		return permissionManager.hasPermission(permission, issue, user);
	}

	public static boolean hasProjectPermission(final ProjectPermissionKey permissionKey,final  Project projectObj, final ApplicationUser user) {
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
		return permissionManager.hasPermission(permissionKey, projectObj,user);
	}
}
