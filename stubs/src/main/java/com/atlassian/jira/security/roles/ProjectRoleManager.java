/* Host stand-in (stubs/): Jira's ProjectRoleManager; only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

import java.util.Collection;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectRoleManager
{

	ProjectRole getProjectRole(String name);

	ProjectRole getProjectRole(Long id);

	Collection<ProjectRole> getProjectRoles();

	Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);

	boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);

	ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project);
}
