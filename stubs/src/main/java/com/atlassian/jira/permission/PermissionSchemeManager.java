/* Host stand-in (stubs/): Jira's PermissionSchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

public interface PermissionSchemeManager
{
	Scheme getSchemeFor(Project project);
}
