/* Host stand-in (stubs/): Jira's ProjectRoleActors; only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

import java.util.Set;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectRoleActors
{
	java.util.Set<RoleActor> getRoleActors();

	boolean contains(ApplicationUser user);

	Set<RoleActor> getRoleActorsByType(String type);
}
