/* Host stand-in (stubs/): Jira's ProjectRoleService; only the members this plug-in calls. */
package com.atlassian.jira.bc.projectroles;

import java.util.Collection;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectRoleService
{
	ProjectRole getProjectRoleByName(String name, ErrorCollection errorCollection);

	ProjectRole getProjectRoleByName(ApplicationUser user, String name, ErrorCollection errorCollection);

	Collection<ProjectRole> getProjectRoles(ApplicationUser user, ErrorCollection errorCollection);

	boolean hasProjectRolePermission(Project project);

	ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project, ErrorCollection errorCollection);

	void addActorsToProjectRole(Collection<String> actors, ProjectRole projectRole, Project project, String actorType, ErrorCollection errorCollection);
}
