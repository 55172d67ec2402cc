/* Host stand-in (stubs/): Jira's PermissionSchemeService, permission schemes and their projects; only the members this plug-in calls. */
package com.atlassian.jira.permission;

import java.util.List;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionSchemeService
{
	ServiceOutcome<? extends List<PermissionScheme>> getPermissionSchemes(ApplicationUser user);

	ServiceOutcome<PermissionScheme> getSchemeAssignedToProject(ApplicationUser user, Long projectId);

	ServiceOutcome<PermissionScheme> createPermissionScheme(ApplicationUser user, PermissionSchemeInput input);

	ServiceResult assignPermissionSchemeToProject(ApplicationUser user, Long schemeId, Long projectId);

	ServiceResult deletePermissionScheme(ApplicationUser user, Long schemeId);
}
